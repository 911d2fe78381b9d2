package es.ralvinor.gac.planning.general.ga;

import es.ralvinor.gac.planning.gautils.AbstractCreatePopulation;
import es.ralvinor.gac.planning.general.fitness.IndividualFitnessCalculation;
import es.ralvinor.gac.planning.general.utils.GeneralUtils;

/**
 * Operación de inicialización de la población. Se trata de un hilo que crea de forma aleatoria individuos factibles y los añade a la población.
 */
public final class GeneralParallelCreatePopulation extends AbstractCreatePopulation {

	/**
	 * Porcentaje genes a mutar en individuo.
	 */
	private final double mutationRate;
	
	/**
	 * Inicializa un nuevo hilo con los datos necesarios para la ejecución de la operación.
	 * 
	 * @param startIndex Indice desde el que insertar los individuos en la población.
	 * @param iterations Cantidad de individuos a generar.
	 * @param mutationRate Porcentaje de genes a mutar.
	 * @param population Población en la que se guardarán los individuos.
	 * @param fitness Vector con los fitness de los individuos.
	 * @param allowEqualIndividuals Indica si se permite que existan individuos iguales.
	 * @param param Parámetros de retorno del hilo.
	 */
	public GeneralParallelCreatePopulation(int startIndex, int iterations, double mutationRate, byte[][] population, double[] fitness, boolean allowEqualIndividuals, double[] param) {
		// The superclass takes allowEqualIndividuals before the arrays, unlike the order of this
		// constructor.
		super(startIndex, iterations, allowEqualIndividuals, population, fitness, param);
		this.mutationRate = mutationRate;
	}
	
	/**
	 * Se crea una solución aleatoria.
	 * 
	 * @return Un nuevo individuo.
	 */
	@Override
	protected byte[] getIndividual() {
		return GeneralUtils.getRandomSolution();
	}
	
	/**
	 * Se obtiene el fitness del individuo y se verifica.
	 * 
	 * @param individual Individuo
	 * @return Fitness del individuo válido.
	 */
	@Override
	protected double getIndividualFitness(byte[] individual) {
		double individualFitness = IndividualFitnessCalculation.getInstance().getIndividualFitness(individual);
		// The random solution is mutated in place until feasible. Repetition is checked only
		// against population slots [0, startIndex).
		return GeneralGeneticAlgorithmUtils.checkIndividual(individual, individualFitness, true, population, 0, startIndex, mutationRate, allowEqualIndividuals);
	}
	
}
