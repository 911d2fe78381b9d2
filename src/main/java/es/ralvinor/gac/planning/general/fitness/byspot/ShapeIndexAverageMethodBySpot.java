/*
 * Scores a planning solution by spots. For each category with positive area it adds aptitude over
 * area into slot 0 of the output array. Into slot 1 it adds the category's compactness rate
 * divided by the mean shape index of its spots. The two overloads compute the same sums: one reads
 * per-spot arrays and also fills spotsState, the other reads a table of spot states.
 */
package es.ralvinor.gac.planning.general.fitness.byspot;

import es.ralvinor.gac.planning.general.GlobalVars;
import es.ralvinor.gac.planning.general.fitness.SpotState;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

public class ShapeIndexAverageMethodBySpot extends GetIndividualFitnessBySpot {

	/*********************************************************************/

	@Override
	protected void compactnessCalculationBySpot(int spotsNumber, byte spotCategory[], double spotArea[], double spotPerimeter[],
			double categoriesAptitud[], double categoriesArea[], double[] aptitudAndCompactness, SpotState[] spotsState){
		int[] spotsNumberByCategory = new int[GlobalVars.categoriesNumber];;
		double[] categoriesCompactness = new double[GlobalVars.categoriesNumber];
		double[] minimunPerimeter = new double[GlobalVars.categoriesNumber];

		// Spot indices start at 1, so spot i is stored in spotsState[i - 1] and index 0 is never
		// read.
		for (int spotIndex = 1; spotIndex < spotsNumber; spotIndex++) {
			// Para cada tasela diferenciada en cada categoría se almacena su groupID (espota).
			spotsState[spotIndex - 1] = new SpotState(spotIndex, spotCategory[spotIndex], spotArea[spotIndex], spotPerimeter[spotIndex]);
			// Shape index is the spot perimeter over that of a circle of equal area,
			// 2·sqrt(π·area): a circle gives 1, a unit square 4 / 3.545 ≈ 1.13.
			minimunPerimeter[spotCategory[spotIndex]] += spotPerimeter[spotIndex] / (2 * Math.sqrt(spotArea[spotIndex] * Math.PI));
			spotsNumberByCategory[spotCategory[spotIndex]]++;
		}

		for(int categoryIndex = 0;categoryIndex < GlobalVars.categoriesNumber; categoryIndex++){
			// Cómpre comprobar que a área é maior que 0, porque se é 0, os cálculos resultarán incorrectos.
			if(categoriesArea[categoryIndex] > 0){
				aptitudAndCompactness[0] += categoriesAptitud[categoryIndex]/ categoriesArea[categoryIndex];
				// Count over summed indices is the reciprocal of the mean index, so indices 1.0
				// and 1.5 give rate × 2 / 2.5 = 0.8 × rate. Sums add to what the array already
				// holds.
				aptitudAndCompactness[1] += GlobalVars.categoryCompactnessRate[categoryIndex] * spotsNumberByCategory[categoryIndex] / minimunPerimeter[categoryIndex];;
			}
		}
	}

	@Override
	protected void compactnessCalculationBySpot(int plotsSpot[], Hashtable<Integer, SpotState> htSpots, double catArea[], double catAptitud [], double [] aptitudAndCompactness){
		int[] spotsNumberByCategory = new int[GlobalVars.categoriesNumber];;
		double[] categoriesCompactness = new double[GlobalVars.categoriesNumber];
		double[] minimunPerimeter = new double[GlobalVars.categoriesNumber];

		Set<Integer> set = htSpots.keySet();
		Iterator<Integer> iter = set.iterator();
		while (iter.hasNext()) {
			Integer spotId = iter.next();
			SpotState spot = htSpots.get(spotId);
			// Same per-category shape-index sum as the array overload; iteration order does not
			// change the totals.
			minimunPerimeter[spot.category] += spot.perimeter / (2 * Math.sqrt(spot.area * Math.PI));
			spotsNumberByCategory[spot.category]++;
		}

		for(int c = 0;c < GlobalVars.categoriesNumber; c++){
			// Cómpre comprobar que a área é maior que 0, porque se é 0, os cálculos resultarán incorrectos.
			if(catArea[c] > 0){
				aptitudAndCompactness[0] += catAptitud[c]/ catArea[c];
				aptitudAndCompactness[1] += GlobalVars.categoryCompactnessRate[c] * spotsNumberByCategory[c] / minimunPerimeter[c];;
			}
		}
	}



}
