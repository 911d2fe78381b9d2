package es.ralvinor.gac.planning.general.fitness;

/**
 * Base for fitness strategies evaluated per category, so each category can be computed
 * independently.
 */
public abstract class AbstractParallelFitnessCalculation{	
	
	    
	    /**
	     * Obtener el "fitness" del individuo (Función objetivo para la metaheurística).
	     * @param individual configuración a evaluar
	     * @param category categoría
	     * @return {@link double Fitness del individuo}
	     */
	    public abstract double getIndividualFitness(byte[] individual, int category);
	    
	    /**
	     * Variant that also receives the area of each category.
	     */
	    public abstract double getIndividualFitness(byte[] individual, int category, double [] categoryArea);
	    
	    /**
	     * Calcular el "fitness" del individuo a partir de "Compactness" y "Aptitud"
	     * @param compactness_rate peso de la "Compactness"
	     * @param compactness "Compactness" del individuo
	     * @param aptitud_rate peso de la "Aptitud"
	     * @param aptitud "Aptitud" del individuo
	     * @return {@link double Fitness del individuo}
	     */
	    protected final double calculateObjectiveFunction(double compactness_rate, double compactness, double aptitud_rate, double aptitud){
	    	// Same weighted sum as the sequential version but with rates passed in, e.g. 0.3*2 +
	    	// 0.7*1 = 1.3.
	    	return compactness_rate*compactness+aptitud_rate*aptitud;
	    }	    

}
