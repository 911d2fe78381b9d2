package es.ralvinor.gac.planning.general.ga;

import es.ralvinor.gac.planning.general.GlobalVars;
import es.ralvinor.gac.planning.general.fitness.IndividualFitnessCalculation;
import es.ralvinor.gac.planning.utils.Random;

/**
 * Operación de nuevas generaciones. Se trata de un hilo que evoluciona los individuos y los almacena en una nueva generación.
 * 
 */
public final class GeneralParallelGeneticOuterLoop implements Runnable {

	/**
	 * Indice desde el que insertar los hijos en la nueva generación.
	 */
	private final int startIndex;
	/**
	 * Indice en el que se van almacenando los hijos en la nueva generación.
	 */
	private int index;
	/**
	 * Cantidad de hijos a generar.
	 */
	private final int iterations;
	/**
	 * Tamaño de la generación.
	 */
	private final int populationSize;
	/**
	 * Probabilidad de cruce.
	 */
	private final float crossoverRate;
	/**
	 * Probabilidad de mutación.
	 */
	private final float mutationRate;
	/**
	 * Indica si se permite que existan individuos iguales.
	 */
	private final boolean allowEqualIndividuals;
	/**
	 * Generación actual.
	 */
	private final byte[][] population;
	/**
	 * Vector con los fitness de los individuos de la generación actual.
	 */
	private final double[] fitness;
	/**
	 * Suma de los valores de fitness de la generación.
	 */
	private double totalFitness;
	/**
	 * Suma parcial de los valores de fitness de los hijos generados por este hilo.
	 */
	private double partialFitness;
	/**
	 * Fitness del mejor individuo encontrado.
	 */
	private double bestFitness;
	/**
	 * Indice del mejor individuo encontrado.
	 */
	private int theBest;
	/**
	 * Indice de la madre seleccionada en la fase de selección.
	 */
	private int mother;
	/**
	 * Indice del padre seleccionado en la fase de selección.
	 */
	private int father;
	/**
	 * Primer hijo generado en la fase de recombinación.
	 */
	private byte[] offspring1;
	/**
	 * Segundo hijo generado en la fase de recombinación.
	 */
	private byte[] offspring2;
	/**
	 * Nueva generación.
	 */
	private byte[][] newPopulation;
	/**
	 * Vector con los fitness de los individuos de la nueva generación.
	 */
	private double[] newFitness;
	/**
	 * Parámetros de retorno del hilo.
	 */
	private double[] params;
	
	/**
	 * Inicializa un nuevo hilo con los datos necesarios para la ejecución de la operación.
	 * 
	 * @param startIndex Indice desde el que insertar los hijos en la nueva generación.
	 * @param iterations Cantidad de hijos a generar.
	 * @param populationSize Tamaño de la generación.
	 * @param crossoverRate Probabilidad de cruce.
	 * @param mutationRate Probabilidad de mutación.
	 * @param totalFitness Suma de los valores de fitness de la generación.
	 * @param population Generación actual.
	 * @param fitness Vector con los fitness de los individuos de la generación actual.
	 * @param newPopulation Nueva generación.
	 * @param newFitness Vector con los fitness de los individuos de la nueva generación.
	 * @param allowEqualIndividuals Indica si se permite que existan individuos iguales.
	 * @param params Parámetros de retorno del hilo.
	 */
	public GeneralParallelGeneticOuterLoop(int startIndex, int iterations, int populationSize, float crossoverRate, float mutationRate, double totalFitness, byte[][] population, double[] fitness, byte[][] newPopulation, double[] newFitness, boolean allowEqualIndividuals, double[] params) {
		this.startIndex = startIndex;
		this.iterations = iterations;
		this.populationSize = populationSize;
		this.crossoverRate = crossoverRate;
		this.mutationRate = mutationRate;
		this.totalFitness = totalFitness;
		this.population = population;
		this.fitness = fitness;
		this.newPopulation = newPopulation;
		this.newFitness = newFitness;
		this.allowEqualIndividuals = allowEqualIndividuals;
		this.params = params;
	}
	
	/**
	 * Función principal del hilo.
	 */
	@Override
	public final void run() {
		// Each pass writes slots index and index + 1, so iterations should be even. An odd count
		// writes one slot at startIndex + iterations.
		for (index = startIndex; index < startIndex + iterations; index += 2) {
			selection();
			crossover();
			GeneralGeneticAlgorithmUtils.mutation(offspring1, mutationRate);
			GeneralGeneticAlgorithmUtils.mutation(offspring2, mutationRate);
			generation();
		}
		params[0] = partialFitness;
		// bestFitness starts at 0, so theBest stays 0 unless some first child scores above 0. The
		// index is returned as a double.
		params[1] = theBest;
		params[2] = bestFitness;
	}
	
	/**
	 * Realiza la selección de dos padres de la generación actual mediante el método de la ruleta. Los dos individuos seleccionados se
	 * almacenan en las variables de la instancia que procesa la operación elitismo.
	 */
	private final void selection() {
		// Roulette wheel selection. It assumes totalFitness equals the sum of the first
		// populationSize fitness values and that none of them is negative.
		double random1 = totalFitness * Random.nextDouble();
		double random2 = totalFitness * Random.nextDouble();
		// Se realiza esta comprobación para recorrer los valores de fitness
		// secuencialmente.
		if (random1 > random2) {
			double tmp = random2;
			random2 = random1;
			random1 = tmp;
		}
		double partSum = 0d;
		int populationIndex = -1;
		// Stops at the first index whose running sum exceeds the draw, capped at populationSize -
		// 1. For example, with fitness {1, 2, 3} and draws 0.5 and 2.5, mother is 0 (sum 1) and
		// father is 1 (sum 3).
		for (; partSum <= random1 && populationIndex < populationSize - 1; populationIndex++, partSum += fitness[populationIndex]);
		mother = populationIndex;
		for (; partSum <= random2 && populationIndex < populationSize - 1; populationIndex++, partSum += fitness[populationIndex]);
		father = populationIndex;
	}
	
	/**
	 * Se llama a la función de cruce de dos puntos.
	 */
	private final void crossover() {
		offspring1 = new byte[GlobalVars.variablePlotsNumber];
		offspring2 = new byte[GlobalVars.variablePlotsNumber];
		// Se determina si se realiza cruce.
		if (!flip(crossoverRate)) {
			// No hay cruce.
			System.arraycopy(population[mother], 0, offspring1, 0, GlobalVars.variablePlotsNumber);
			System.arraycopy(population[father], 0, offspring2, 0, GlobalVars.variablePlotsNumber);
		} else {
			// Cruce de dos puntos.
			// Se seleccionan dos puntos. siendo el segundo anterior al primero
			// se invierte el orden.
			int firstCut = Random.nextInt(GlobalVars.variablePlotsNumber);
			// Both cuts lie in [0, plots), so the tail from secondCut always keeps at least one
			// gene of the original parent. Equal cuts exchange nothing and give plain copies.
			int secondCut = Random.nextInt(GlobalVars.variablePlotsNumber);
			if (secondCut < firstCut) {
				int tmp = firstCut;
				firstCut = secondCut;
				secondCut = tmp;
			}
			// Copia del padre / madre.
			// Padre / madre.
			if (firstCut > 0) {
				System.arraycopy(population[mother], 0, offspring1, 0, firstCut);
				System.arraycopy(population[father], 0, offspring2, 0, firstCut);
			}
			// Cruce.
			if (secondCut > 0) {
				// Genes [firstCut, secondCut) are exchanged. For example, with 10 plots and cuts 3
				// and 7, offspring1 takes genes 0–2 from the mother, 3–6 from the father and 7–9
				// from the mother.
				System.arraycopy(population[father], firstCut, offspring1, firstCut, secondCut - firstCut);
				System.arraycopy(population[mother], firstCut, offspring2, firstCut, secondCut - firstCut);
			}
			// Padre / madre.
			System.arraycopy(population[mother], secondCut, offspring1, secondCut, GlobalVars.variablePlotsNumber - secondCut);
			System.arraycopy(population[father], secondCut, offspring2, secondCut, GlobalVars.variablePlotsNumber - secondCut);
		}
	}
	
	/**
	 * Realiza la generación de la nueva población mediante el elitismo.
	 */
	private final void generation() {
		// Inicialmente, ambos individuos se comportan como nuevos.
		boolean checkFirstIndividualEquality = false;
		boolean checkSecondIndividualEquality = false;
		double offspring1Fitness = IndividualFitnessCalculation.getInstance().getIndividualFitness(offspring1);
		// Offspring are checked for repetition only against this thread's slots [startIndex, index
		// - 1). Slices written by other threads are not compared.
		offspring1Fitness = GeneralGeneticAlgorithmUtils.checkIndividual(offspring1, offspring1Fitness, true, newPopulation, startIndex, index - 1, mutationRate, allowEqualIndividuals);
		double offspring2Fitness = IndividualFitnessCalculation.getInstance().getIndividualFitness(offspring2);
		offspring2Fitness = GeneralGeneticAlgorithmUtils.checkIndividual(offspring2, offspring2Fitness, true, newPopulation, startIndex, index - 1, mutationRate, allowEqualIndividuals);
		double first, second;
		byte[] firstIndividual, secondIndividual;
		// Se guardan en las variables First y Second
		// los dos mejores individuos de los
		// recombinados.
		if (offspring1Fitness >= offspring2Fitness) {
			first = offspring1Fitness;
			second = offspring2Fitness;
			firstIndividual = offspring1;
			secondIndividual = offspring2;
		} else {
			first = offspring2Fitness;
			second = offspring1Fitness;
			firstIndividual = offspring2;
			secondIndividual = offspring1;
		}
		// Se comprueba si el Fitness del mejor individuo
		// antiguo es mejor que los dos mejores recombinados.
		if (fitness[mother] > first) {
			second = first;
			secondIndividual = firstIndividual;
			first = fitness[mother];
			firstIndividual = population[mother];
			checkFirstIndividualEquality = true;
		} else if (fitness[mother] > second) {
			second = fitness[mother];
			secondIndividual = population[mother];
			checkSecondIndividualEquality = true;
		}
		// Se comprueba si el Fitness del mejor individuo
		// antiguo es mejor que los dos mejores recombinados.
		if (fitness[father] > first) {
			second = first;
			secondIndividual = firstIndividual;
			first = fitness[father];
			firstIndividual = population[father];
			checkFirstIndividualEquality = true;
		} else if (fitness[father] > second) {
			second = fitness[father];
			secondIndividual = population[father];
			checkSecondIndividualEquality = true;
		}
		// Se incluye el hijo en la nueva generacion en la
		// penultima posicion.
		byte[] bestChild = new byte[GlobalVars.variablePlotsNumber];
		System.arraycopy(firstIndividual, 0, bestChild, 0, GlobalVars.variablePlotsNumber);
		first = GeneralGeneticAlgorithmUtils.checkIndividual(bestChild, first, checkFirstIndividualEquality, newPopulation, startIndex, index - 1, mutationRate, allowEqualIndividuals);
		newPopulation[index] = bestChild;
		newFitness[index] = first;
		partialFitness += first;
		// Only the first child of each pair is compared with bestFitness.
		if (first > bestFitness) {
			bestFitness = first;
			theBest = index;
		}
		// Se incluye el otro hijo en la nueva generacion en
		// la ultima posición.
		byte[] secondChild = new byte[GlobalVars.variablePlotsNumber];
		System.arraycopy(secondIndividual, 0, secondChild, 0, GlobalVars.variablePlotsNumber);
		// The range ends at index, so bestChild is included. If mother and father are the same
		// individual, both places hold its genes, and this check separates them when equal
		// individuals are not allowed.
		second = GeneralGeneticAlgorithmUtils.checkIndividual(secondChild, second, checkSecondIndividualEquality, newPopulation, startIndex, index, mutationRate, allowEqualIndividuals);
		newPopulation[index + 1] = secondChild;
		newFitness[index + 1] = second;
		partialFitness += second;
	}
	
	/**
	 * Método que determina con unas probabilidades dadas si se realiza o no un proceso determinado.
	 * 
	 * @param percentaje Probabilidad de que se realice cierto proceso.
	 * @return Verdadero si se realiza el proceso o falso en caso contrario.
	 */
	private final boolean flip(final double percentaje) {
		// True with probability percentaje when nextDouble is uniform in [0, 1).
		if (Random.nextDouble() < percentaje) {
			return true;
		} else {
			return false;
		}
	}
	
}
