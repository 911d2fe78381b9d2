/*
 * Sums area, perimeter and suitability per category for one contiguous range of plots and writes
 * them only into row threadID of arrays shared with the other tasks. It reads the individual and
 * global data without changing them.
 */
package es.ralvinor.gac.planning.general.fitness.bycategory;

import es.ralvinor.gac.planning.general.GlobalVars;
import es.ralvinor.gac.planning.utils.ArrayUtils;

public class ParallelIndividualFitnessByCategoryOuterLoop implements Runnable {

    private int firstPlot;
    private int lastPlot;
    private byte[] individual;
    private int[][] categoryPlots;
    private double[][] categoriesArea;
    private double[][] categoriesPerimeter;
    private double[][] categoriesAptitud;
    private int threadID;

    /**
     * The arrays are kept by reference, so the caller reads the results from the same arrays after
     * run returns; lastPlot is exclusive.
     */
    public ParallelIndividualFitnessByCategoryOuterLoop(byte[] individual,
            int firstPlot, int lastPlot, int[][] categoryPlots,
            double[][] categoriesArea, double[][] categoriesPerimeter,
            double[][] categoriesAptitud, int id) {
        this.individual = individual;
        this.firstPlot = firstPlot;
        this.lastPlot = lastPlot;
        this.categoryPlots = categoryPlots;
        this.categoriesArea = categoriesArea;
        this.categoriesPerimeter = categoriesPerimeter;
        this.categoriesAptitud = categoriesAptitud;
        this.threadID = id;
    }

    @Override
    public void run() {
        byte category;
        for (int plotIndex = firstPlot; plotIndex < lastPlot; plotIndex++) {
            category = this.getCategory(individual, plotIndex,
                    GlobalVars.variablePlotsNumber, GlobalVars.initialCat);
            // Category codes not below categoriesNumber are left out of all totals.
            if (category < GlobalVars.categoriesNumber) {
                categoryPlots[threadID][category]++;// we have category x visit!
                categoriesArea[threadID][category] += GlobalVars.area[plotIndex];
                categoriesPerimeter[threadID][category] += this.getPerimeter(
                        plotIndex, category);
                categoriesAptitud[threadID][category] += GlobalVars.aptitudes[ArrayUtils
                        .getPosition(plotIndex, GlobalVars.categoriesNumber,
                                category)];
            }
        }
    }

    /**
     * Each plot subtracts every same-category border once, and the neighbour on the other side
     * does the same, so the border ends up removed twice in total. This holds even when the two
     * plots fall in different ranges, since the rows are summed afterwards. Example: perimeters 10
     * and 8 sharing a border of 3 give 7 and 5, which sum to 12.
     */
    private final double getPerimeter(int plotIndex, byte category) {
        double spotPerimeter = 0;
        spotPerimeter = GlobalVars.perimeter[plotIndex];
        for (int j = GlobalVars.neighborsIndex[plotIndex]; j < GlobalVars.neighborsIndex[plotIndex + 1]; j++) {
            int neighborId = GlobalVars.neighbors[j];
            if (this.getCategory(individual, neighborId,
                    GlobalVars.variablePlotsNumber, GlobalVars.initialCat) == category) {
                spotPerimeter -= GlobalVars.neighborsFrontier[j];
            }
        }
        return spotPerimeter;
    }

    /**
     * Plots from variablePlotsNumber onward take their fixed category from initialCat instead of
     * the individual, so the individual is read only for variable plots.
     */
    protected final byte getCategory(byte[] individual, int plotIndex,
            int variablePlotsNumber, byte[] initialCat) {
        if (plotIndex < variablePlotsNumber) {
            return individual[plotIndex];
        } else {
            return initialCat[plotIndex];
        }
    }

}
