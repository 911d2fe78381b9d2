package es.ralvinor.gac.planning.general.fitness;

/**
 * Base for fitness strategies evaluated per category, so each category can be computed
 * independently.
 */
public abstract class AbstractParallelFitnessCalculation{	
	
	    
	    /**
	     * Obtener el "fitness" del individuo (Función objetivo para la metaheurística).
	     * @param individual configuración a evaluar
	     * @param enabledProcessors número de hilos que reparten las parcelas
	     * @return {@link double Fitness del individuo}
	     */
	    public abstract double getIndividualFitness(byte[] individual, int enabledProcessors);
	    
	    /**
	     * Variant that, when catsState is not null, also fills it with each category's area,
	     * perimeter and aptitude, then the compactness and the aptitude.
	     */
	    public abstract double getIndividualFitness(byte[] individual, int enabledProcessors, double [] catsState);
	    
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
