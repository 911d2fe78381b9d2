package es.ralvinor.gac.planning.general.fitnessParallel;

/**
 * Selecciona y mantiene el método de cálculo del fitness de los clusters
 */
public class ClusterFitnessCalculation{
	private static AbstractClusterFitnessCalculation INSTANCE;
	
	public static AbstractClusterFitnessCalculation getInstance(){
		// Returns null until setClusterFitnessCalculationMethod has been called.
		return INSTANCE;
	}
	
	/**
	 * Method 1 selects the spot-based calculation. Any other value, including 3, selects the
	 * category-based one.
	 */
	public static void setClusterFitnessCalculationMethod(int method){
		switch (method) {
			case 1:
				INSTANCE = new ClusterFitnessBySpot();
				break;
			case 3:
				INSTANCE = new ClusterFitnessByCategory();
				break;
			default:
				INSTANCE = new ClusterFitnessByCategory();
		
		}
	}
}
