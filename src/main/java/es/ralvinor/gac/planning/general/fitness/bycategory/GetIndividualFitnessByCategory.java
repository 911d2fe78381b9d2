/*
 * Computes an individual's fitness from per-category totals of area, perimeter and suitability,
 * with subclasses supplying the compactness formula. getIndividualFitness builds the totals from
 * every plot and its neighbour list and can store them in a FitnessState. getNewIndividualFitness
 * takes such a state, adjusts it for one plot changing category and writes the result to a second
 * state. Both paths then sum compactness and suitability ratios per category and pass them to
 * calculateObjectiveFunction.
 */
package es.ralvinor.gac.planning.general.fitness.bycategory;

import es.ralvinor.gac.planning.general.GlobalVars;
import es.ralvinor.gac.planning.general.fitness.AbstractIndividualFitnessCalculation;
import es.ralvinor.gac.planning.general.fitness.FitnessState;
import es.ralvinor.gac.planning.utils.ArrayUtils;

/**
 * Fitness method with calculations made by categories.
 * 
 */
public abstract class GetIndividualFitnessByCategory extends AbstractIndividualFitnessCalculation {

    /**
     * @param categoryIndex index of the category from which the compactness is calculated.
     * @param categoryCompactnessRate array with the compactness weights.
     * @param categoriesArea area of the category.
     * @param categoriesPerimeter perimeter of the category.
     * @return the compactness for the category given.
     */
    protected abstract double compactnessCalculation(int categoryIndex,
            float[] categoryCompactnessRate, double[] categoriesArea,
            double[] categoriesPerimeter);

    /*
     * (non-Javadoc)
     * 
     * @see
     * es.ralvinor.gac.planning.general.fitness.AbstractIndividualFitnessCalculation#getNewIndividualFitness
     * (int, byte, byte[], es.ralvinor.gac.planning.general.fitness.FitnessState,
     * es.ralvinor.gac.planning.general.fitness.FitnessState, int[])
     */
    @Override
    public final double getNewIndividualFitness(int plot, byte newCat, byte[] individual,
            FitnessState state, FitnessState stateNew, int[] changeStats) {
        // Note that changeStats might be null as it is not used in this method
        return getNewIndividualFitness(plot, newCat, individual, state, stateNew);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * es.ralvinor.gac.planning.general.fitness.AbstractIndividualFitnessCalculation#getNewIndividualFitness
     * (int, byte, byte[], es.ralvinor.gac.planning.general.fitness.FitnessState,
     * es.ralvinor.gac.planning.general.fitness.FitnessState)
     */
    @Override
    public final double getNewIndividualFitness(int plot, byte newCat, byte[] individual,
            FitnessState state, FitnessState stateNew) {
        double compactness, aptitud;
        compactness = aptitud = 0;
        // The state arrays are cloned, so the caller's state still describes the unchanged
        // individual and only stateNew gets the new totals.
        double[] catAreaNew, catPerimeterNew, catAreaAptitudNew, catAptitudNew;
        // our initial state is the state of the individual
        catAreaNew = state.categoriesArea.clone();
        catPerimeterNew = state.categoriesPerimeter.clone();
        catAreaAptitudNew = state.categoriesAreaAptitud.clone();
        catAptitudNew = state.categoriesAptitud.clone();
        int position;
        byte nbCat;
        // preCat is read straight from the individual, so plot must be one of its indexes.
        byte preCat = individual[plot];
        // new area value
        catAreaNew[preCat] = catAreaNew[preCat] - GlobalVars.area[plot];
        catAreaNew[newCat] = catAreaNew[newCat] + GlobalVars.area[plot];
        catAreaAptitudNew[preCat] = catAreaAptitudNew[preCat] - GlobalVars.area[plot];
        catAreaAptitudNew[newCat] = catAreaAptitudNew[newCat] + GlobalVars.area[plot];
        // new suitability value
        catAptitudNew[preCat] = catAptitudNew[preCat]
                - GlobalVars.aptitudes[ArrayUtils.getPosition(plot,
                        GlobalVars.categoriesNumber, preCat)];
        catAptitudNew[newCat] = catAptitudNew[newCat]
                + GlobalVars.aptitudes[ArrayUtils.getPosition(plot,
                        GlobalVars.categoriesNumber, newCat)];
        // new perimeter value, then correct it for each neighbor by its category
        catPerimeterNew[preCat] = catPerimeterNew[preCat] - GlobalVars.perimeter[plot];
        // Moving the whole plot perimeter assumes no shared borders; the neighbour loop then
        // corrects both categories.
        catPerimeterNew[newCat] = catPerimeterNew[newCat] + GlobalVars.perimeter[plot];
        // The neighbours of plot are the entries from neighborsIndex[plot] up to
        // neighborsIndex[plot + 1]; neighborsFrontier holds the shared border length at the same
        // index.
        for (int i = GlobalVars.neighborsIndex[plot]; i < GlobalVars.neighborsIndex[plot + 1]; i++) {
            position = GlobalVars.neighbors[i];
            nbCat = this.getCategory(individual, position);
            // A border with a preCat neighbour was internal and already removed from both sides,
            // so it comes back twice; a border with a newCat neighbour becomes internal and is
            // removed twice. Example: a plot of perimeter 10 beside a newCat neighbour with
            // frontier 3 raises newCat's perimeter by 10 - 6 = 4.
            if (nbCat == preCat)
                catPerimeterNew[preCat] += 2.0 * GlobalVars.neighborsFrontier[i];
            else if (nbCat == newCat)
                catPerimeterNew[newCat] -= 2.0 * GlobalVars.neighborsFrontier[i];
        }
        // If no plot keeps preCat after the move, its totals are exactly zero, as in the full
        // recalculation.
        boolean preCatEmpty = preCat != newCat;
        // The scan stops at the first other plot still in preCat and does not run when the
        // category is unchanged.
        for (int p = 0; p < GlobalVars.plotsNumber && preCatEmpty; p++) {
            if (p != plot && this.getCategory(individual, p) == preCat)
                preCatEmpty = false;
        }
        // Zeroing drops any rounding residue left by the subtractions, so the != 0 tests below
        // skip the emptied category.
        if (preCatEmpty) {
            catAreaNew[preCat] = 0;
            catPerimeterNew[preCat] = 0;
            catAreaAptitudNew[preCat] = 0;
            catAptitudNew[preCat] = 0;
        }
        // As in getIndividualFitness, a zero perimeter or a zero suitability area skips that term,
        // which avoids dividing by zero.
        for (int i = 0; i < GlobalVars.categoriesNumber; i++) {
            if (catPerimeterNew[i] != 0)
                compactness += this.compactnessCalculation(i,
                        GlobalVars.categoryCompactnessRate, catAreaNew, catPerimeterNew);
            if (catAreaAptitudNew[i] != 0)
                aptitud += catAptitudNew[i] / catAreaAptitudNew[i];
        }

        // save the state for this new individual
        stateNew.categoriesArea = catAreaNew;
        stateNew.categoriesPerimeter = catPerimeterNew;
        stateNew.categoriesAreaAptitud = catAreaAptitudNew;
        stateNew.categoriesAptitud = catAptitudNew;
        stateNew.compactness = compactness;
        stateNew.suitability = aptitud;
        // return the proper fitness
        return calculateObjectiveFunction(compactness, aptitud);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * es.ralvinor.gac.planning.general.fitness.AbstractIndividualFitnessCalculation#getIndividualFitness
     * (byte[])
     */
    @Override
    public final double getIndividualFitness(byte[] individual) {
        // With no state the area limits are checked, so the result may be NaN.
        return getIndividualFitness(individual, null);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * es.ralvinor.gac.planning.general.fitness.AbstractIndividualFitnessCalculation#getIndividualFitness
     * (byte[], es.ralvinor.gac.planning.general.fitness.FitnessState)
     */
    @Override
    public final double getIndividualFitness(byte[] individual, FitnessState state) {
        // spot marks plots whose perimeter is already in their category's sum, and turn marks
        // plots already taken as the main plot; getPerimeter uses both to handle each shared
        // border once.
        boolean[] spot = new boolean[GlobalVars.plotsNumber];
        boolean[] turn = new boolean[GlobalVars.plotsNumber];
        double[] categoriesAreaAptitud = new double[GlobalVars.categoriesNumber];
        double[] categoriesPerimeter = new double[GlobalVars.categoriesNumber];
        double[] categoriesAptitud = new double[GlobalVars.categoriesNumber];
        byte category;
        for (int plotIndex = 0; plotIndex < GlobalVars.plotsNumber; plotIndex++) {
            category = getCategory(individual, plotIndex);
            // Plots whose category code is not below categoriesNumber take no part in any total.
            if (category < GlobalVars.categoriesNumber) {
                categoriesPerimeter[category] += getPerimeter(plotIndex, individual, category,
                        spot, turn);
                // Only plots below variablePlotsNumber add suitability and suitability area; the
                // rest add only perimeter.
                if (plotIndex < GlobalVars.variablePlotsNumber) {
                    categoriesAreaAptitud[category] += GlobalVars.area[plotIndex];
                    categoriesAptitud[category] += GlobalVars.aptitudes[ArrayUtils.getPosition(
                            plotIndex, GlobalVars.categoriesNumber, category)];
                }
                spot[plotIndex] = true;
                turn[plotIndex] = true;
            }
        }
        // Each category's total area is the area of its variable plots plus the fixed amount in
        // GlobalVars.categoriesArea.
        double[] categoriesArea = new double[GlobalVars.categoriesNumber];
        // total area: category area + category area aptitud
        for (int categoryIndex = 0; categoryIndex < GlobalVars.categoriesNumber; categoryIndex++)
            categoriesArea[categoryIndex] = categoriesAreaAptitud[categoryIndex]
                    + GlobalVars.categoriesArea[categoryIndex];
        // the area limits are only checked when no state is to be filled
        if ((state == null) && (!isRightMaxAndMinAreas(categoriesArea))) {
            // NaN marks an individual outside the area limits; when a state is given, the limits
            // are skipped and a value is computed.
            return Double.NaN;
        }
        double compactness = 0;
        double aptitud = 0;
        for (int categoryIndex = 0; categoryIndex < GlobalVars.categoriesNumber; categoryIndex++) {
            if (categoriesPerimeter[categoryIndex] != 0)
                compactness += compactnessCalculation(categoryIndex,
                        GlobalVars.categoryCompactnessRate, categoriesArea, categoriesPerimeter);
            if (categoriesAreaAptitud[categoryIndex] != 0)
                aptitud += (categoriesAptitud[categoryIndex] / categoriesAreaAptitud[categoryIndex]);
        }
        // Filling the caller's state gives getNewIndividualFitness its starting point.
        if (state != null)
            state.setCategoriesState(categoriesArea, categoriesPerimeter, categoriesAreaAptitud,
                    categoriesAptitud, compactness, aptitud);
        return calculateObjectiveFunction(compactness, aptitud);
    }

    /**
     * Returns what this plot adds to its category's perimeter: its own perimeter if not yet
     * counted, plus each uncounted same-category neighbour's perimeter, minus twice each shared
     * border not yet handled. Example: plots of perimeter 10 and 8 sharing a border of 3 give 10 +
     * 8 - 6 = 12 for the first plot, then 0 for the second.
     */
    private final double getPerimeter(int plotIndex, byte[] individual, byte category,
            boolean[] spot, boolean[] turn) {
        double spotPerimeter = 0;
        if (!spot[plotIndex]) {
            spotPerimeter = GlobalVars.perimeter[plotIndex];
        }
        for (int j = GlobalVars.neighborsIndex[plotIndex]; j < GlobalVars.neighborsIndex[plotIndex + 1]; j++) {
            int neighborId = GlobalVars.neighbors[j];
            if (getCategory(individual, neighborId) == category) {
                // An uncounted neighbour brings its perimeter minus the shared border from both
                // sides, and is marked so that its own turn starts at zero.
                if (!spot[neighborId]) {
                    spotPerimeter += GlobalVars.perimeter[neighborId]
                            - 2.0 * GlobalVars.neighborsFrontier[j];
                    spot[neighborId] = true;
                } else if (!turn[neighborId]) {
                    // A neighbour counted through another plot but not yet handled still holds
                    // this border, so it is removed twice now; a handled neighbour already removed
                    // it in its own pass.
                    spotPerimeter = spotPerimeter - 2.0 * GlobalVars.neighborsFrontier[j];
                }
            }
        }
        return spotPerimeter;
    }
}
