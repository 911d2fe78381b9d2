package es.ralvinor.gac.planning.general.ga;

import es.ralvinor.gac.planning.general.GlobalVars;
import es.ralvinor.gac.planning.general.fitness.IndividualFitnessCalculation;
import es.ralvinor.gac.planning.general.utils.GeneralUtils;
import es.ralvinor.gac.planning.utils.Random;

import java.util.Arrays;

/**
 * Clase con las operaciones genéricas de ambas variantes (sequential y parallel) del algoritmo genético.
 */
public final class GeneralGeneticAlgorithmUtils {

	/**
	 * Maximo numero de intentos en la comprobacion de individuos repetidos/no factibles.
	 */
	private static final int MAX_ATTEMPTS = 20;

	/**
	 * Realiza la mutacion de un porcentaje de genes de un individuo dado. Este procedimiento tiene lugar sobre la cadena ya generada tras la
	 * seleccion de los padres y la recombinacion de los cromosomas (fase de hijos).
	 * 
	 * @param child La cadena sobre la que realizar la mutacion.
	 * @param mutationRate Porcentaje de genes del plan a cambiar.
	 */
	public final static void mutation(final byte[] child, final double mutationRate) {
		// Se obtiene el numero de genes a mutar.
		long mutations = Math.round(mutationRate * GlobalVars.variablePlotsNumber);
		// Mutacion.
		for (int i = 0; i < mutations; i++) {
			// The gene is drawn with replacement, so the same gene can be hit twice and fewer
			// genes than round(rate × plots) may change. For example, rate 0.05 with 200 plots
			// gives 10 draws.
			int randomGene = Random.nextInt(GlobalVars.variablePlotsNumber);
			byte newCategory;
			// Draws again until the category differs from the current one, for at most MAX_ATTEMPTS
			// draws; if no other category is drawn, the gene keeps its category.
			int attempts = 0;
			do {
				newCategory = getPseudoRandomCategory();
			} while (newCategory == child[randomGene] && ++attempts < MAX_ATTEMPTS);
			child[randomGene] = newCategory;
		}
	}

	/**
	 * Devuelve una categoría del problema generada de forma pseudoaleatoria. Si la suma de las áreas mínimas de las categorías es 0, se
	 * escogerá una categoría de forma uniforme. En otro caso, se escogerá aleatoriamente una categoría, ponderada por el área mínima que deben
	 * tener en el problema, de tal forma que mayor sea el área que deba tener una categoría, mayor será la probabilidad de que ésta sea
	 * escogida.
	 * 
	 * @return Categoría generada de forma pseudoaleatoria.
	 */
	private static final byte getPseudoRandomCategory() {
		if (GlobalVars.categoryMinAreaSum == 0.0f) {
			return Integer.valueOf(Random.nextInt(GlobalVars.categoriesNumber)).byteValue();
		} else {
			double random = GlobalVars.categoryMinAreaSum * Random.nextDouble();
			double partSum = 0d;
			byte categoryIndex = -1;
			// Returns the first index whose running sum of minimum areas exceeds the draw, capped
			// at the last category. For example, with areas {2, 3, 5} and a draw of 4.0, the sum
			// is 2 after index 0 and 5 > 4 after index 1, so 1 is returned. A category with zero
			// minimum area adds nothing to the sum and is passed over.
			for (; partSum <= random && categoryIndex < GlobalVars.categoriesNumber - 1; categoryIndex++, partSum += GlobalVars.categoryMinArea[categoryIndex]);
			return categoryIndex;
		}
	}

	/**
	 * Comprueba la validez de un individuo. Un individuo será válido si cumple con todas las restricciones y no está repetido en la población. En
	 * caso de que el individuo no sea válido, se mutará hasta que sea válido.
	 * 
	 * @param individual Individuo a comprobar.
	 * @param fitness Fitness del individuo.
	 * @param checkEquality Indica si se debe comprobar que no está repetido en la población.
	 * @param individualSet Población.
	 * @param mutationRate Porcentaje de genes a mutar.
	 * @param allowEqualIndividuals Indica si se permite que existan individuos iguales.
	 * @return El fitness del individuo válido.
	 */
	public final static double checkIndividual(byte[] individual, double fitness, boolean checkEquality, byte[][] individualSet,
			int individualSetStartIndex, int individualSetEndIndex, double mutationRate, boolean allowEqualIndividuals) {
		// Si el individuo no es factible o no se permite que existan individuos
		// iguales y está repetido, se intenta corregir y si no es posible se
		// genera uno nuevo aleatoriamente.
		if (Double.isNaN(fitness) || (!allowEqualIndividuals && checkEquality && equals(individualSet, individualSetStartIndex,
				individualSetEndIndex, individual))) {
			// checkEquality only decides this first forced mutation. The loop below tests
			// repetition whenever allowEqualIndividuals is false.
			GeneralGeneticAlgorithmUtils.mutation(individual, mutationRate);
			fitness = IndividualFitnessCalculation.getInstance().getIndividualFitness(individual);
		}
		int attempts = 0;
		// A NaN fitness marks an infeasible individual.
		while (Double.isNaN(fitness) || (!allowEqualIndividuals && equals(individualSet, individualSetStartIndex, individualSetEndIndex, individual))) {
			// The post-increment with <= allows 21 mutation rounds, each building on the previous
			// result, before a random solution replaces the genes. The counter then resets, so the
			// loop runs until the individual is feasible and, when required, unrepeated.
			if (attempts++ <= MAX_ATTEMPTS) {
				GeneralGeneticAlgorithmUtils.mutation(individual, mutationRate);
			} else {
				attempts = 0;
				// Se sobrescribe el contenido para que el llamante reciba el nuevo individuo.
				byte[] randomSolution = GeneralUtils.getRandomSolution();
				// Copies into the caller's array instead of reassigning it, so any reference to
				// that array sees the new genes.
				System.arraycopy(randomSolution, 0, individual, 0, individual.length);
			}
			fitness = IndividualFitnessCalculation.getInstance().getIndividualFitness(individual);
		}
		return fitness;
	}

	/**
	 * Comprueba si un individuo está repetido en una población. Un individuo está repetido si existe algún otro dentro de la población de genes
	 * idénticos.
	 * 
	 * @param individualSet Población en la que buscar.
	 * @param individual Individuo a comprobar.
	 * @return Verdadero si el individuo está repetido o falso en caso contrario.
	 */
	public final static boolean equals(byte[][] individualSet, int individualSetStartIndex, int individualSetEndIndex, byte[] individual) {
		// The range is half-open, [start, end). An empty range always returns false.
		for (int i = individualSetStartIndex; i < individualSetEndIndex; i++) {
			if (Arrays.equals(individualSet[i], individual)) {
				return true;
			}
		}
		return false;
	}

}
