/*
 * Gives the same two terms as the other by-spot methods, but a spot's compactness is
 * 24·area/(√3·perimeter²). That value is 1 for a regular hexagon, since area is (3√3/2)s² and
 * perimeter is 6s. Aptitude adds each category's aptitude divided by its whole area. Both
 * overloads apply the same per-category formulas, one over the full-labeling arrays and one over
 * the incremental spot table.
 */
package es.ralvinor.gac.planning.general.fitness.byspot;

import es.ralvinor.gac.planning.general.GlobalVars;
import es.ralvinor.gac.planning.general.fitness.SpotState;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

public class HexagonMethodBySpot extends GetIndividualFitnessBySpot{
	
	@Override
	protected void compactnessCalculationBySpot(int spotsNumber, byte[] spotCategory, double[] spotArea, 
				double[] spotPerimeter, double[] categoriesAptitud, double[] categoriesArea, double[] aptitudAndCompactness, SpotState[] spotsState) {
		// Spots of zero perimeter count neither in the ratio sum nor in the per-category spot
		// count.
		int[] spotsNumberByCategory = new int[GlobalVars.categoriesNumber] ;
		double[] categoriesCompactness = new double[GlobalVars.categoriesNumber] ;

		// Spot id i is read from the arrays at index i and stored in spotsState[i - 1].
		for (int spotIndex = 1; spotIndex < spotsNumber; spotIndex++) {
			spotsState[spotIndex -1] = new SpotState(spotIndex, spotCategory[spotIndex], spotArea[spotIndex], spotPerimeter[spotIndex]);
			if (spotPerimeter[spotIndex] != 0.0){
				categoriesCompactness[spotCategory[spotIndex]] += spotArea[spotIndex]/(Math.pow(spotPerimeter[spotIndex], 2));
				spotsNumberByCategory[spotCategory[spotIndex]]++;
			}
		}
			
		for (int categoryIndex = 0; categoryIndex < GlobalVars.categoriesNumber; categoryIndex++) {
			if(categoriesArea[categoryIndex] > 0) {
				// The divisor is the whole category area, so for example an aptitude of 30 over an
				// area of 60 adds 0.5.
				aptitudAndCompactness[0] += categoriesAptitud[categoryIndex]/categoriesArea[categoryIndex];
				// Example: a single hexagon spot of side 1 has area ≈ 2.598 and perimeter 6, so
				// 24·0.0722/1.732 ≈ 1.0. A unit square gives 24/(16·√3) ≈ 0.866.
				aptitudAndCompactness[1] += (GlobalVars.categoryCompactnessRate[categoryIndex] 
						* 24.0F
						* categoriesCompactness[categoryIndex]) 
						/ (Math.sqrt(3.0)
								* spotsNumberByCategory[categoryIndex]);
			}
	    }
	}
	
	@Override
	protected void compactnessCalculationBySpot(int[] plotsSpot, Hashtable<Integer, SpotState> htSpots, double[] catArea, double[] catAptitud, double[] aptitudAndCompactness) {
		int[] spotsNumberByCategory = new int[GlobalVars.categoriesNumber] ;
		double[] categoriesCompactness = new double[GlobalVars.categoriesNumber] ;

		Set<Integer> set = htSpots.keySet();
		Iterator<Integer> iter = set.iterator();
		while (iter.hasNext()) {
			Integer spotId = iter.next();
			SpotState spot = htSpots.get(spotId);
			// As in the array overload, spots with zero perimeter are skipped.
			if (spot.perimeter != 0.0){
				categoriesCompactness[spot.category] += spot.area/(Math.pow(spot.perimeter, 2));
				spotsNumberByCategory[spot.category]++;
			}
		}

		for (int c = 0; c < GlobalVars.categoriesNumber; c++) {
			if(catArea[c] > 0.0) {
				aptitudAndCompactness[0] += catAptitud[c]/catArea[c];
				aptitudAndCompactness[1] += (GlobalVars.categoryCompactnessRate[c] 
						* 24.0F
						* categoriesCompactness[c]) 
						/ (Math.sqrt(3.0) * spotsNumberByCategory[c]);				
			}
		}
	}
}
