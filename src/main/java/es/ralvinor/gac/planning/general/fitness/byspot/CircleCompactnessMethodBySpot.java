/*
 * Computes the two fitness terms, aptitude into aptitudAndCompactness[0] and compactness into
 * aptitudAndCompactness[1]. The input is either the spot table kept by incremental evaluation or
 * the per-spot arrays built by a full labeling. A spot's compactness is 4π·area/perimeter², which
 * is 1 for a circle and smaller for other shapes. Each category averages this value over its spots
 * and weights it by GlobalVars.categoryCompactnessRate. Both overloads apply the same per-category
 * formulas.
 */
package es.ralvinor.gac.planning.general.fitness.byspot;

import es.ralvinor.gac.planning.general.GlobalVars;
import es.ralvinor.gac.planning.general.fitness.SpotState;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

public final class CircleCompactnessMethodBySpot extends GetIndividualFitnessBySpot{
	
	@Override
	protected void compactnessCalculationBySpot(int[] plotsSpot, Hashtable<Integer, SpotState> htSpots, double[] catArea, double[] catAptitud, double[] aptitudAndCompactness) {
		// Per category, these hold the count of spots with nonzero perimeter and the sum of their
		// area/perimeter² ratios.
		int[] spotsNumberByCategory = new int[GlobalVars.categoriesNumber] ;
		double[] categoriesCompactness = new double[GlobalVars.categoriesNumber] ;

		Set<Integer> set = htSpots.keySet();
		Iterator<Integer> iter = set.iterator();
		while (iter.hasNext()) {
			Integer spotId = iter.next();
			SpotState spot = htSpots.get(spotId);
			// Spots of zero perimeter are left out of both the sum and the count.
			if (spot.perimeter != 0.0){
				categoriesCompactness[spot.category] += spot.area/(Math.pow(spot.perimeter, 2));
				spotsNumberByCategory[spot.category]++;
			}
		}

		for (int c = 0; c < GlobalVars.categoriesNumber; c++) {
			if(catArea[c] > 0.0) {
				// The aptitude term divides by the area above GlobalVars.categoriesArea[c], the
				// variable area; a category of fixed plots only has none and is left out.
				if (catArea[c] > GlobalVars.categoriesArea[c])
					aptitudAndCompactness[0] += catAptitud[c]/(catArea[c] - GlobalVars.categoriesArea[c]);
				// The sum of ratios divided by the count gives the mean ratio. For example, with
				// rate 1 and a single unit-square spot (area 1, perimeter 4), the term is
				// 4π·(1/16)/1 ≈ 0.785.
				aptitudAndCompactness[1] += (GlobalVars.categoryCompactnessRate[c] 
						* 4.0F
						* Math.PI
						* categoriesCompactness[c]) 
						/ spotsNumberByCategory[c];				
			}
		}
	}

	@Override
	protected void compactnessCalculationBySpot(int spotsNumber, byte[] spotCategory, double[] spotArea, 
			double[] spotPerimeter, double[] categoriesAptitud, double[] categoriesArea, double[] aptitudAndCompactness, SpotState[] spotsState) {
		int[] spotsNumberByCategory = new int[GlobalVars.categoriesNumber] ;
		double[] categoriesCompactness = new double[GlobalVars.categoriesNumber] ;
		// Spot ids start at 1, so spotsNumber is one past the last id, and spot id i is stored in
		// spotsState[i - 1].
		for (int spotIndex = 1; spotIndex < spotsNumber; spotIndex++) {
			spotsState[spotIndex -1] = new SpotState(spotIndex, spotCategory[spotIndex], spotArea[spotIndex], spotPerimeter[spotIndex]);
			if (spotPerimeter[spotIndex] != 0.0){
				categoriesCompactness[spotCategory[spotIndex]] += spotArea[spotIndex]/(Math.pow(spotPerimeter[spotIndex], 2));
				spotsNumberByCategory[spotCategory[spotIndex]]++;
			}
		}
			
		for (int categoryIndex = 0; categoryIndex < GlobalVars.categoriesNumber; categoryIndex++) {
			if(categoriesArea[categoryIndex] > 0.0) {
				if (categoriesArea[categoryIndex] > GlobalVars.categoriesArea[categoryIndex])
					aptitudAndCompactness[0] += categoriesAptitud[categoryIndex]/(categoriesArea[categoryIndex] - GlobalVars.categoriesArea[categoryIndex]);
				aptitudAndCompactness[1] += (GlobalVars.categoryCompactnessRate[categoryIndex] 
						* 4.0F
						* Math.PI
						* categoriesCompactness[categoryIndex]) 
						/ spotsNumberByCategory[categoryIndex];
			}
	    }
	}

}
