/*
 * Base for cluster fitness calculators: a full score for one group of plots, and an incremental
 * score for moving one plot to a new category.
 */
package es.ralvinor.gac.planning.general.fitnessParallel;

import es.ralvinor.gac.planning.general.GlobalVars;
import es.ralvinor.gac.planning.general.fitness.FitnessState;

public abstract class AbstractClusterFitnessCalculation {

	public abstract double getNewClusterFitness(int plot, byte newCat, byte[] individual, FitnessState state,
			FitnessState stateNew, int[] changeStats);

	/**
	 * Only plots below variablePlotsNumber index the individual, so it needs just that many
	 * entries.
	 */
	protected static final byte getCategory(byte[] individual, int plot) {
		// As parcelas con id maior ou igual que GlobalVars.variablePlotsNumber teñen a categoría fixa.
		if (plot < GlobalVars.variablePlotsNumber)
			return individual[plot];
		return GlobalVars.initialCat[plot];
	}



	public abstract double getClusterFitness(byte[] variablePlotsCategories, int plotsGroup[], int groupID, FitnessState state);

}
