/*
 * Computes an individual's fitness by splitting the plots into contiguous ranges, one per thread.
 * Each ParallelIndividualFitnessByCategoryOuterLoop adds its range's area, perimeter and
 * suitability into its own row of shared per-thread arrays. After all tasks finish, the rows are
 * summed per category and turned into a circle-ratio compactness and a suitability ratio.
 * calculateObjectiveFunction then weighs these with the global compactness and suitability rates.
 * The arrays are read only after invokeAll has waited for every task.
 */
package es.ralvinor.gac.planning.general.fitness.bycategory;

import es.ralvinor.gac.planning.general.GlobalVars;
import es.ralvinor.gac.planning.general.fitness.AbstractParallelFitnessCalculation;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class ParallelGetIndividualFitnessByCategory extends
        AbstractParallelFitnessCalculation {

    /**
     * Holds the pool of the call in progress; each call assigns a new pool to this field.
     */
    private ExecutorService pool;

    @Override
    public double getIndividualFitness(byte[] individual, int enabledProcessors) {
        return getIndividualFitness(individual, enabledProcessors, null);
    }

    @Override
    public double getIndividualFitness(byte[] individual, int enabledProcessors,
            double[] catsState) {
        ArrayList<Callable<Object>> callables = new ArrayList<Callable<Object>>();
        ParallelIndividualFitnessByCategoryOuterLoop loop;
        // A new pool is created on every call and shut down once its tasks are done.
        pool = Executors.newFixedThreadPool(enabledProcessors);
        // Row i of each array belongs to task i, which writes only that row.
        int[][] categoryPlots = new int[enabledProcessors][GlobalVars.categoriesNumber];
        double[][] threadCategoriesArea = new double[enabledProcessors][GlobalVars.categoriesNumber];
        double[][] threadCategoriesPerimeter = new double[enabledProcessors][GlobalVars.categoriesNumber];
        double[][] threadCategoriesAptitud = new double[enabledProcessors][GlobalVars.categoriesNumber];
        long[] timeStage = new long[enabledProcessors];
        int[] segmentIndex;
        // segmentIndex has enabledProcessors + 1 bounds; task i covers plots from segmentIndex[i]
        // up to but not including segmentIndex[i + 1].
        segmentIndex = this.getSegments(GlobalVars.plotsNumber, enabledProcessors);

        for (int i = 0; i < enabledProcessors; i++) {
            loop = new ParallelIndividualFitnessByCategoryOuterLoop(individual,
                    segmentIndex[i], segmentIndex[i + 1], categoryPlots, threadCategoriesArea,
                    threadCategoriesPerimeter, threadCategoriesAptitud, i);
            callables.add(Executors.callable(loop));
        }
        double[] categoriesArea = new double[GlobalVars.categoriesNumber];
        double[] categoriesPerimeter = new double[GlobalVars.categoriesNumber];
        double[] categoriesAptitud = new double[GlobalVars.categoriesNumber];
        List<Future<Object>> futures;
        try {
            // invokeAll returns only after every task has completed, either normally or by
            // exception.
            futures = pool.invokeAll(callables);
            for (int i = 0; i < enabledProcessors; i++) {
                futures.get(i).get();// wait the thread to finish before starting the
                                     // second stage of calculation
                for (int c = 0; c < GlobalVars.categoriesNumber; c++) {
                    categoriesArea[c] += threadCategoriesArea[i][c];
                    categoriesPerimeter[c] += threadCategoriesPerimeter[i][c];
                    categoriesAptitud[c] += threadCategoriesAptitud[i][c];
                }
            }
        } catch (InterruptedException e) {
            // When interrupted or failed, the partial sums are discarded and no fitness is returned.
            pool.shutdownNow();
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        } catch (ExecutionException e) {
            pool.shutdownNow();
            throw new IllegalStateException(e.getCause());
        }
        // On success the pool is shut down, and its tasks have already finished.
        pool.shutdown();
        // calculate the final compactness and suitability value for this
        // individual
        double compactness = 0;
        double aptitud = 0;
        for (int categoryIndex = 0; categoryIndex < GlobalVars.categoriesNumber; categoryIndex++) {
            // Compactness uses weight × 4π × area / perimeter² for every category with a non-zero
            // perimeter.
            if (categoriesPerimeter[categoryIndex] != 0) {
                compactness += GlobalVars.categoryCompactnessRate[categoryIndex] * 4 * Math.PI
                        * categoriesArea[categoryIndex]
                        / (Math.pow(categoriesPerimeter[categoryIndex], 2));
            }
            // Suitability divides each category's summed aptitude by its whole area and skips
            // categories with zero area.
            if (categoriesArea[categoryIndex] != 0)
                aptitud += (categoriesAptitud[categoryIndex] / categoriesArea[categoryIndex]);
        }
        // if the state is being calculated, save the catState
        if (catsState != null) {
            // catsState is laid out as areas, then perimeters, then aptitudes, each a block of
            // categoriesNumber entries, with compactness and suitability in its last two entries;
            // it needs at least 3 × categoriesNumber + 2 entries.
            for (int c = 0; c < GlobalVars.categoriesNumber; c++) {
                catsState[c] = categoriesArea[c];
                catsState[GlobalVars.categoriesNumber + c] = categoriesPerimeter[c];
                catsState[GlobalVars.categoriesNumber * 2 + c] = categoriesAptitud[c];
            }
            catsState[catsState.length - 2] = compactness;
            catsState[catsState.length - 1] = aptitud;
        }
        // return the proper fitness
        return this.calculateObjectiveFunction(GlobalVars.compactnessRate, compactness,
                GlobalVars.aptitudRate, aptitud);
    }

    /**
     * Splits plotsNumber into enabledProcessors contiguous ranges whose sizes differ by at most
     * one, with the first plotsNumber % enabledProcessors ranges taking one extra plot. Example:
     * 10 plots on 3 processors gives largo 3, resto 1 and bounds 0, 4, 7, 10. enabledProcessors
     * must be positive.
     */
    private int[] getSegments(int plotsNumber, int enabledProcessors) {
        int[] segments = new int[enabledProcessors + 1];
        int resto = (plotsNumber % enabledProcessors);
        segments[0] = 0;
        int largo = plotsNumber / enabledProcessors;
        for (int i = 1; i <= enabledProcessors; i++) {
            if (resto > 0) {
                segments[i] = segments[i - 1] + largo + 1;
                resto--;
            } else {
                segments[i] = segments[i - 1] + largo;
            }
        }
        return segments;
    }

}
