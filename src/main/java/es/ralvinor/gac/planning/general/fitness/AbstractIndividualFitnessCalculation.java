package es.ralvinor.gac.planning.general.fitness;

import es.ralvinor.gac.planning.general.GlobalVars;
import es.ralvinor.gac.planning.utils.UsefulMethods;

/**
 * Base for fitness strategies chosen through IndividualFitnessCalculation; subclasses supply the
 * full and incremental evaluations, sharing the helpers below.
 */
public abstract class AbstractIndividualFitnessCalculation{
		
	    /**
	     * <p>Obtener datos parciales para el caso concreto en que una o más celdas cambian a una categoría
	     * Hay que tener en cuenta que para calcular la Compactness se necesita toda la información de todas las celdas 
	     * para poder calcular el "SpotID" que se utiliza para calcular el perímetro</p>
	     * @param plot celda que se cambia de categoría
	     * @param catNew nueva categoría
	     * @param individual configuracion de la solución
	     * @param state Objeto que contiene el estado de la solución antes de hacer el cambio
	     * @param stateNew Objeto que contiene el estado de la solución tras el cambio
	     * @return {@link double Fitness del individuo}
	     */
	    public abstract double getNewIndividualFitness(int plot, byte catNew, byte[] individual, FitnessState state, FitnessState stateNew);
	    
	    /**
	     * Same as the five-argument form, with changePlots listing the plots whose category
	     * changes together.
	     */
	    public abstract double getNewIndividualFitness(int plot, byte catNew, byte[] individual, FitnessState state, FitnessState stateNew, int []changePlots);
	    
	    /**
	     * Obtener el "fitness" del individuo (Función objetivo para la metaheurística).
	     * @param individual configuración a evaluar
	     * @return {@link double Fitness del individuo}
	     */
	    public abstract double getIndividualFitness(byte[] individual);
	    
	    /**
	     * Obtener el "fitness" del individuo (Función objetivo para la metaheurística).
	     * @param individual configuración a evaluar
	     * @param stateInit estado de la solución
	     * @return {@link double Fitness del individuo}
	     */
	    public abstract double getIndividualFitness(byte[] individual, FitnessState stateInit);
	    
	    
	    /**
	     * Obtener la categoría en función de si la parcela es variable o no.
	     * @param individual individuo
	     * @param plot parcela
	     * @return {@link byte Categoría de la parcela}
	     */
	    protected final byte getCategory(byte []individual, int plot){
	    	// Plots below variablePlotsNumber are decided by the individual; the rest keep their
	    	// fixed initial category, so individual only needs variablePlotsNumber entries.
	    	if(plot<GlobalVars.variablePlotsNumber){
	    		return individual[plot];
	    	}else{
	    		return GlobalVars.initialCat[plot];
	    	}
	    }
	    
	    /**
	     * Chequear mínimos y máximos
	     * @param categoriesArea áreas por categorías
	     * @return {@link boolean true si todo es correcto}
	     */
	    protected final boolean isRightMaxAndMinAreas(double []categoriesArea){
	    	// Stops at the first category out of range, checking the minimum before the maximum;
	    	// bounds are inclusive, so an area equal to a limit passes.
	    	for(int i=0; i<GlobalVars.categoriesNumber;i++){
	    		if( GlobalVars.categoryMinArea[i] > categoriesArea[i] ){
	    			UsefulMethods.info("Categoria "+i+" no cumple restriccion de area m\u00ednima: "+GlobalVars.categoryMinArea[i]+" vs. "+categoriesArea[i]);
	    			return false;
	    		}else if( GlobalVars.categoryMaxArea[i] < categoriesArea[i] ){
	    			UsefulMethods.info("Categoria "+i+" no cumple restriccion de area m\u00e1xima: "+GlobalVars.categoryMaxArea[i]+" vs. "+categoriesArea[i]);
	    			return false;
	    		}
	    	}
	    	return true;
	    }
	    
	    /**
	     * Calcular el "fitness" del individuo a partir de "Compactness" y "Aptitud"
	     * @param compactness "Compactness" del individuo
	     * @param aptitud "Aptitud" del individuo
	     * @return {@link double Fitness del individuo}
	     */
	    protected final double calculateObjectiveFunction(double compactness, double aptitud){
	    	// Weighted sum using global rates, e.g. 0.5*0.8 + 0.5*0.6 = 0.7; the weights are not
	    	// normalised here.
	    	return GlobalVars.compactnessRate*compactness+GlobalVars.aptitudRate*aptitud;
	    }

}
