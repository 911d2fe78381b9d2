package es.ralvinor.gac.planning.general.fitnessParallel;

import es.ralvinor.gac.planning.general.GlobalVars;
import es.ralvinor.gac.planning.general.fitness.FitnessState;
import es.ralvinor.gac.planning.utils.ArrayUtils;

// Clase para o cálculo do fitness total do agrupamento de parcelas por categorías.
public class ClusterFitnessByCategory extends AbstractClusterFitnessCalculation{

	/**
	 * Derives the fitness after moving plot to newCat from the totals in state, without rescanning
	 * every plot. state is left unchanged and the result goes into stateNew.
	 */
	@Override
	public final double getNewClusterFitness(int plot, byte newCat, byte[] individual, FitnessState state, FitnessState stateNew, int[] changeStats) {
		// Actualizamos as táboas cos nosos cambios.
		double[] catAreaNew = state.categoriesArea.clone();
		double[] catPerimeterNew = state.categoriesPerimeter.clone();
		double[] catAreaAptitudNew = state.categoriesAreaAptitud.clone();
		double[] catAptitudNew = state.categoriesAptitud.clone();

		// Actualizamos área:
		byte preCat = individual[plot];
		catAreaNew[preCat] -= GlobalVars.area[plot];
		catAreaNew[newCat] += GlobalVars.area[plot];
		catAreaAptitudNew[preCat] -= GlobalVars.area[plot];
		catAreaAptitudNew[newCat] += GlobalVars.area[plot];

		// Actualizamos aptitude:
		catAptitudNew[preCat] -= (double)GlobalVars.aptitudes[ArrayUtils.getPosition(plot, GlobalVars.categoriesNumber, preCat)];
		catAptitudNew[newCat] += (double)GlobalVars.aptitudes[ArrayUtils.getPosition(plot, GlobalVars.categoriesNumber, newCat)];

		// Actualizamos perímetro:
		// Consideras restar ao antigo perímetro o valor do perímetro da parcela e sumarlle ao novo categoría. Despois recorres os veciños e mirando a
		// frontera compartida con cada unha, se ese veciño pertence á categoría antiga sumas dúas veces a frontera compartida e se pertence á nova,
		// restas dúas veces a frontera compartida.
		catPerimeterNew[preCat] -= GlobalVars.perimeter[plot];
		catPerimeterNew[newCat] += GlobalVars.perimeter[plot];
		// Neighbours of plot occupy neighbors[neighborsIndex[plot] .. neighborsIndex[plot+1]).
		for(int neighborIndex = GlobalVars.neighborsIndex[plot]; neighborIndex < GlobalVars.neighborsIndex[plot+1]; neighborIndex++){
			int neighborId = GlobalVars.neighbors[neighborIndex];
			byte nbCat = getCategory(individual, neighborId);
			if(nbCat == preCat){
				// The shared border was not counted in preCat's total and now becomes outer border
				// on both sides, so 2 × frontier is added.
				catPerimeterNew[preCat] += 2 * GlobalVars.neighborsFrontier[neighborIndex];
			}
			else if(nbCat == newCat){
				// The shared border becomes internal to newCat, so the copy that plot's full
				// perimeter added and the copy the neighbour already contributed are both taken
				// off.
				catPerimeterNew[newCat] -= 2 * GlobalVars.neighborsFrontier[neighborIndex];
			}
		}

		// If no plot keeps preCat after the move, its totals are exactly zero, as in the full
		// recalculation.
		boolean preCatEmpty = preCat != newCat;
		for(int p = 0; p < GlobalVars.plotsNumber && preCatEmpty; p++){
			if(p != plot && getCategory(individual, p) == preCat) preCatEmpty = false;
		}
		if(preCatEmpty){
			catAreaNew[preCat] = 0;
			catPerimeterNew[preCat] = 0;
			catAreaAptitudNew[preCat] = 0;
			catAptitudNew[preCat] = 0;
		}

		double compactness = 0;
		double aptitud = 0;
		for (int c = 0; c < GlobalVars.categoriesNumber; c++) {
			// 4πA/P² is 1 for a circle. A category with zero perimeter is skipped to avoid
			// dividing by zero.
			if(catPerimeterNew[c] != 0) compactness += GlobalVars.categoryCompactnessRate[c] * 4 * Math.PI * catAreaNew[c] / Math.pow(catPerimeterNew[c], 2);
			// Aptitude is averaged per unit of variable area, and categories with none of it are
			// skipped.
			if(catAreaAptitudNew[c] != 0) aptitud += catAptitudNew[c] / catAreaAptitudNew[c];
		}

		// Asignamos os novos valores ao obxecto de FitnessState a devolver:
		stateNew.categoriesArea = catAreaNew;
		stateNew.categoriesPerimeter = catPerimeterNew;
		stateNew.categoriesAreaAptitud = catAreaAptitudNew;
		stateNew.categoriesAptitud = catAptitudNew;
		stateNew.compactness = compactness;
		stateNew.suitability = aptitud;

		return GlobalVars.compactnessRate * compactness + GlobalVars.aptitudRate * aptitud;
	}

	@Override
	public final double getClusterFitness(byte[] variablePlotsCategories, int plotsGroup[], int groupID, FitnessState state) {

		double[] categoriesArea = new double[GlobalVars.categoriesNumber];
		double[] categoriesPerimeter = new double[GlobalVars.categoriesNumber];
		double[] categoriesAreaAptitud = new double[GlobalVars.categoriesNumber];
		double[] categoriesAptitud = new double[GlobalVars.categoriesNumber];

		// Only plots whose plotsGroup entry equals groupID are counted.
		for (int p = 0; p < GlobalVars.plotsNumber; p++) {
			if (plotsGroup[p] == groupID) {
				byte category = getCategory(variablePlotsCategories, p);

				categoriesPerimeter[category] += GlobalVars.perimeter[p];
				// Each border shared with a same-category neighbour is subtracted once from each
				// side, so it drops out of the category's outer perimeter.
				for (int neighborIndex = GlobalVars.neighborsIndex[p]; neighborIndex < GlobalVars.neighborsIndex[p + 1]; neighborIndex++) {
					int neighborId = GlobalVars.neighbors[neighborIndex];
					if (getCategory(variablePlotsCategories, neighborId) == category)
						categoriesPerimeter[category] -= GlobalVars.neighborsFrontier[neighborIndex];
				}

				categoriesArea[category] += GlobalVars.area[p];

				// Fixed plots add to area and perimeter but not to aptitude.
				if (p < GlobalVars.variablePlotsNumber) {
					categoriesAreaAptitud[category] += GlobalVars.area[p];
					categoriesAptitud[category] += (double) GlobalVars.aptitudes[ArrayUtils.getPosition(p,
							GlobalVars.categoriesNumber, category)];
				}
			}
		}

		double compactness = 0.0d;
		double aptitud = 0.0d;
		for (int categoryIndex = 0; categoryIndex < GlobalVars.categoriesNumber; categoryIndex++) {
			// Comprobamos que a categoría contén parcelas comprobando que o seu perímetro non é 0:
			if (categoriesPerimeter[categoryIndex] > 0)
				compactness += GlobalVars.categoryCompactnessRate[categoryIndex] * 4 * Math.PI
						* categoriesArea[categoryIndex] / Math.pow(categoriesPerimeter[categoryIndex], 2);
			if (categoriesAreaAptitud[categoryIndex] != 0)
				aptitud += categoriesAptitud[categoryIndex] / categoriesAreaAptitud[categoryIndex];
		}
		// Gardamos as variables no estado, se existe.
		if(state != null) state.setCategoriesState(categoriesArea, categoriesPerimeter, categoriesAreaAptitud, categoriesAptitud, compactness, aptitud);

		return GlobalVars.compactnessRate * compactness + GlobalVars.aptitudRate * aptitud;
	}

}
