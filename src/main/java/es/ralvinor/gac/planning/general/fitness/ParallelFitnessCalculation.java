/*
 * Holds the shared parallel fitness calculator. Every method code, 7 or not, installs the same
 * category-based parallel implementation, and getInstance returns null until the setter runs.
 */
package es.ralvinor.gac.planning.general.fitness;

import es.ralvinor.gac.planning.general.fitness.bycategory.ParallelGetIndividualFitnessByCategory;

public class ParallelFitnessCalculation {
	
	private static AbstractParallelFitnessCalculation INSTANCE;
	
	public static AbstractParallelFitnessCalculation getInstance(){
		return INSTANCE;
	}
	
	public static void setParallelFitnessCalculationMethod(int method){		
		
		switch (method) {
		case 7:
			INSTANCE = new ParallelGetIndividualFitnessByCategory();
			break;
		default:
			INSTANCE = new ParallelGetIndividualFitnessByCategory();
			break;
		}
	}
	
}
