/*
 * Holds the single fitness calculator shared by the whole program, chosen by a number code.
 */
package es.ralvinor.gac.planning.general.fitness;

import es.ralvinor.gac.planning.general.fitness.bycategory.AreaPerimeterCompactnessMethodByCategory;
import es.ralvinor.gac.planning.general.fitness.bycategory.CircleCompactnessMethodByCategory;
import es.ralvinor.gac.planning.general.fitness.bycategory.HexagonMethodByCategory;
import es.ralvinor.gac.planning.general.fitness.byspot.CircleCompactnessMethodBySpot;
import es.ralvinor.gac.planning.general.fitness.byspot.HexagonMethodBySpot;
import es.ralvinor.gac.planning.general.fitness.byspot.ShapeIndexAverageMethodBySpot;

public final class IndividualFitnessCalculation {
	
	private static AbstractIndividualFitnessCalculation INSTANCE;
	
	/**
	 * Returns null until setIndividualFitnessCalculationMethod has been called with a code from 1
	 * to 7.
	 */
	public static AbstractIndividualFitnessCalculation getInstance(){
		return INSTANCE;
	}
	
	/**
	 * Each valid code builds a new calculator and replaces the shared one; any other code leaves
	 * the current one, possibly null, in place.
	 */
	public static void setIndividualFitnessCalculationMethod(int method){
		switch (method) {
		case 1:
			INSTANCE = new CircleCompactnessMethodBySpot();
			break;
		case 2:
			INSTANCE = new AreaPerimeterCompactnessMethodByCategory();
			break;
		case 3:
			INSTANCE = new CircleCompactnessMethodByCategory();
			break;
		case 4:
			INSTANCE = new ShapeIndexAverageMethodBySpot();
			break;
		case 5:
			INSTANCE = new HexagonMethodByCategory();
			break;
		case 6:
			INSTANCE = new HexagonMethodBySpot();
			break;
		case 7:
			INSTANCE = new GetIndividualFitnessCalculation();
			break;
		default:
			break;
		}
	}
	
}
