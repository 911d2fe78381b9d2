/*
 * Scores an individual as a fixed blend of two circle compactness measures, computed from scratch
 * on every call: one over spots and one over categories.
 */
package es.ralvinor.gac.planning.general.fitness;

import es.ralvinor.gac.planning.general.fitness.bycategory.CircleCompactnessMethodByCategory;
import es.ralvinor.gac.planning.general.fitness.byspot.CircleCompactnessMethodBySpot;

/**
 * Mixes spot-based and category-based circle compactness; the incremental methods evaluate the
 * whole changed individual, and the state holds the category-based figures.
 */
public class GetIndividualFitnessCalculation extends AbstractIndividualFitnessCalculation{

	@Override
	public double getNewIndividualFitness(int plot, byte catNew,byte[] individual, FitnessState state, FitnessState stateNew) {
		// Cloning leaves the caller's individual untouched. The previous state and changePlots are
		// not used, so each move costs a full evaluation.
		byte[] individualNew = individual.clone();
		individualNew[plot] = catNew;
		return getIndividualFitness(individualNew, stateNew);
	}
	
	@Override
	public double getNewIndividualFitness(int plot, byte catNew,byte[] individual, FitnessState state, FitnessState stateNew, int []changePlots) {
		return getNewIndividualFitness(plot, catNew, individual, state, stateNew);
	}

	@Override
	public double getIndividualFitness(byte[] individual) {
		return getIndividualFitness(individual, null);
	}

	@Override
	public double getIndividualFitness(byte[] individual, FitnessState state) {
		CircleCompactnessMethodBySpot methodBySpot = new CircleCompactnessMethodBySpot();
		CircleCompactnessMethodByCategory methodByCategory = new CircleCompactnessMethodByCategory();
				
		double compactnessBySpot = methodBySpot.getIndividualFitness(individual);
		double compactnessByCategory = methodByCategory.getIndividualFitness(individual, state);
		// The weights sum to 1, so for spot 0.8 and category 0.6 the result is 0.01*0.8 + 0.99*0.6
		// = 0.602. Only the category method receives the state, and a null state from the
		// one-argument form is passed on as is.
		final double tasa_compactness_spot = 0.01;
		final double tasa_compactness_category = 0.99;
		
		return tasa_compactness_spot*compactnessBySpot + 
		tasa_compactness_category*compactnessByCategory;
	}
	

}
