/*
 * Computes compactness as the mean 4π·area/perimeter² per category, weighted by
 * GlobalVars.categoryCompactnessRate. Aptitude is the sum of each category's aptitude over its
 * area above GlobalVars.categoriesArea. That aptitude is then averaged with 1 minus the ratio of
 * spots to plots, so fewer spots raise slot 0. The table overload takes the spot count from
 * htSpots, and the array overload takes it from spotsNumber.
 */
package es.ralvinor.gac.planning.general.fitness.byspot;

import es.ralvinor.gac.planning.general.GlobalVars;
import es.ralvinor.gac.planning.general.fitness.SpotState;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

public class MinimizePerimeterCompactnessMethodBySpot extends GetIndividualFitnessBySpot{

	
	@Override
	protected void compactnessCalculationBySpot(int[] plotsSpot, Hashtable<Integer, SpotState> htSpots, double[] catArea, double[] catAptitud, double[] aptitudAndCompactness) {
		int[] spotsNumberByCategory = new int[GlobalVars.categoriesNumber] ;
		double[] categoriesCompactness = new double[GlobalVars.categoriesNumber] ;

		Set<Integer> set = htSpots.keySet();
		Iterator<Integer> iter = set.iterator();
		while (iter.hasNext()) {
			Integer spotId = iter.next();
			SpotState spot = htSpots.get(spotId);
			// Zero-perimeter spots are kept out of both the ratio sum and the count.
			if (spot.perimeter != 0.0){
				categoriesCompactness[spot.category] += spot.area/(Math.pow(spot.perimeter, 2));
				spotsNumberByCategory[spot.category]++;
			}
		}

		for (int c = 0; c < GlobalVars.categoriesNumber; c++) {
			if(catArea[c] > 0.0) {
				// The divisor is the category area above GlobalVars.categoriesArea[c]; a category
				// of fixed plots only has none and is left out.
				if (catArea[c] > GlobalVars.categoriesArea[c])
					aptitudAndCompactness[0] += catAptitud[c]/(catArea[c] - GlobalVars.categoriesArea[c]);
				// For example, rate 1 and a single unit-square spot give 4π/16 ≈ 0.785.
				aptitudAndCompactness[1] += (GlobalVars.categoryCompactnessRate[c] 
						* 4.0F
						* Math.PI
						* categoriesCompactness[c]) 
						/ spotsNumberByCategory[c];				
			}
		}
		
		// Example: 100 plots in 20 spots give nmn = 0.8, and an aptitude sum of 0.6 becomes (0.6 +
		// 0.8) / 2 = 0.7.
		double nmn = 1 - (double) htSpots.size() / GlobalVars.plotsNumber;
	    aptitudAndCompactness[0] = 
	    	(aptitudAndCompactness[0] + nmn) / 2.;
	}

	@Override
	protected void compactnessCalculationBySpot(int spotsNumber, byte[] spotCategory, double[] spotArea, 
			double[] spotPerimeter, double[] categoriesAptitud, double[] categoriesArea, double[] aptitudAndCompactness, SpotState[] spotsState) {
		int[] spotsNumberByCategory = new int[GlobalVars.categoriesNumber] ;
		double[] categoriesCompactness = new double[GlobalVars.categoriesNumber] ;
		// Spot id i is stored in spotsState[i - 1].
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
		
		// spotsNumber is the value the caller passes, one past the highest spot id; the result is
		// averaged with the aptitude as in the table overload.
		double	nmn = 1 - (double) spotsNumber / GlobalVars.plotsNumber;
	    aptitudAndCompactness[0] = (aptitudAndCompactness[0] + nmn) / 2.;
		
	}


}
