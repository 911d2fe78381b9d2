package es.ralvinor.gac.planning.general.recovery;

import es.ralvinor.gac.planning.commonrecovery.IRecoveredData;
import es.ralvinor.gac.planning.utils.UsefulMethods;

/**
 * Datos con el estado de una ejecución de UDC-USC GAC para reanudarla más tarde.
 * 
 */
public class GeneralRecoveryCheckpointData implements IRecoveredData{

	private String preprocessedSerializable;
	private String inputSerializable;
	private int populationSize;
	private int originalPopulationSize;
	private int maxPopulationSize;
	private int iteration;
	private float crossoverRate;
	private float originalMutationRate;
	private float mutationRate;
	private float mutationRateReduction;
	private int processors;
	private int enabledProcessors;
	private float maxTime;
	private int increasePopulation;
	private int strategyToIncreasePopulation;
	private boolean allowEqualIndividuals;
	private int maxFitnessEqualTimesForMutationReduction;
	private String recoveryPopulationFile;
	private int individualFitnessCalculationMethod;


	/**
	 * Both constructors set these rates, unlike the float rates above.
	 */
	private double compactnessRate;
	private double aptitudeRate;
	private byte[][] population;
	private double[] fitness;
	private double bestFitnessEver;
	private final byte[] bestSolution;
	private final long time;
	private final int iters;

	private final String previousCheckpointFile;  // Fichero del último checkpoint creado
	private final int checkpointFileNumber;



	/**
	 * Constructor con todos los datos de la ejecución, incluida la población.
	 * @param preprocessedSerializable
	 * @param inputSerializable
	 * @param populationSize
	 * @param originalPopulationSize
	 * @param maxPopulationSize
	 * @param iteration
	 * @param crossoverRate
	 * @param originalMutationRate
	 * @param mutationRate
	 * @param mutationRateReduction
	 * @param compactnessRate
	 * @param aptitudeRate
	 * @param processors
	 * @param enabledProcessors
	 * @param maxTime
	 * @param increasePopulation
	 * @param strategyToIncreasePopulation
	 * @param allowEqualIndividuals
	 * @param maxFitnessEqualTimesForMutationReduction
	 * @param recoveryPopulationFile
	 * @param individualFitnessCalculationMethod
	 * @param population
	 * @param fitness
	 * @param bestFitnessEver
	 * @param bestSolution
	 * @param time
	 * @param iters
	 * @param previousCheckpointFile  // Fichero del último checkpoint creado
	 * @param checkpointFileNumber
	 */
	public GeneralRecoveryCheckpointData(String preprocessedSerializable, String inputSerializable,	int populationSize, int originalPopulationSize,
			int maxPopulationSize, int iteration, float crossoverRate, float originalMutationRate, float mutationRate, float mutationRateReduction,
			double compactnessRate,	double aptitudeRate, int processors, int enabledProcessors, float maxTime, int increasePopulation,
			int strategyToIncreasePopulation, boolean allowEqualIndividuals, int maxFitnessEqualTimesForMutationReduction, String recoveryPopulationFile,
			int individualFitnessCalculationMethod, byte[][] population, double[] fitness,	double bestFitnessEver, byte[] bestSolution, long time, int iters,
			String previousCheckpointFile, int checkpointFileNumber) {
		super();

		this.preprocessedSerializable = preprocessedSerializable;
		this.inputSerializable = inputSerializable;
		this.populationSize = populationSize;
		this.originalPopulationSize = originalPopulationSize;
		this.maxPopulationSize = maxPopulationSize;
		this.iteration = iteration;
		this.crossoverRate = crossoverRate;
		this.originalMutationRate = originalMutationRate;
		this.mutationRate = mutationRate;
		this.mutationRateReduction = mutationRateReduction;
		this.compactnessRate = compactnessRate;
		this.aptitudeRate = aptitudeRate;
		this.processors = processors;
		this.enabledProcessors = enabledProcessors;
		this.maxTime = maxTime;
		this.increasePopulation = increasePopulation;
		this.strategyToIncreasePopulation = strategyToIncreasePopulation;
		this.allowEqualIndividuals = allowEqualIndividuals;
		this.maxFitnessEqualTimesForMutationReduction = maxFitnessEqualTimesForMutationReduction;
		this.recoveryPopulationFile = recoveryPopulationFile;
		this.individualFitnessCalculationMethod = individualFitnessCalculationMethod;
		// The arrays are stored as given, not copied, and the getters return the same references.
		// A later change to the caller's arrays also changes this checkpoint.
		this.population = population;
		this.fitness = fitness;
		this.bestFitnessEver = bestFitnessEver;
		// bestSolution is stored by reference in both constructors, like the other arrays.
		this.bestSolution = bestSolution;
		this.time = time;
		this.iters = iters;
		this.previousCheckpointFile = previousCheckpointFile;
		this.checkpointFileNumber = checkpointFileNumber;
	}

	/**
	 * Constructor con los datos básicos de la ejecución, sin población.
	 * @param preprocessedSerializable
	 * @param inputSerializable
	 * @param iteration
	 * @param compactnessRate
	 * @param aptitudeRate
	 * @param processors
	 * @param enabledProcessors
	 * @param individualFitnessCalculationMethod
	 * @param bestSolution
	 * @param time
	 * @param iters
	 * @param previousCheckpointFile  // Fichero del último checkpoint creado
	 * @param checkpointFileNumber
	 */
	public GeneralRecoveryCheckpointData(String preprocessedSerializable, String inputSerializable,
			int iteration, double compactnessRate, double aptitudeRate, int processors, int enabledProcessors,
			int individualFitnessCalculationMethod, byte[] bestSolution, long time, int iters,
			String previousCheckpointFile, int checkpointFileNumber) {
		// This constructor leaves every population and run-control field at its default. The
		// sizes, rates, maxTime, increasePopulation, strategy and bestFitnessEver stay 0,
		// allowEqualIndividuals stays false, and population, fitness and recoveryPopulationFile
		// stay null. Callers must not expect them after using it.
		super();

		this.preprocessedSerializable = preprocessedSerializable;
		this.inputSerializable = inputSerializable;
		this.iteration = iteration;
		this.compactnessRate = compactnessRate;
		this.aptitudeRate = aptitudeRate;
		this.processors = processors;
		this.enabledProcessors = enabledProcessors;
		this.individualFitnessCalculationMethod = individualFitnessCalculationMethod;
		this.bestSolution = bestSolution;
		this.time = time;
		this.iters = iters;
		this.previousCheckpointFile = previousCheckpointFile;
		this.checkpointFileNumber = checkpointFileNumber;
	}

	/**
	 * @return the preprocessedSerializable
	 */
	public String getPreprocessedSerializable() {
		return preprocessedSerializable;
	}

	/**
	 * @return the inputSerializable
	 */
	public String getInputSerializable() {
		return inputSerializable;
	}

	/**
	 * @return the populationSize
	 */
	public int getPopulationSize() {
		return populationSize;
	}

	/**
	 * @return the originalPopulationSize
	 */
	public int getOriginalPopulationSize() {
		return originalPopulationSize;
	}

	/**
	 * @return the maxPopulationSize
	 */
	public int getMaxPopulationSize() {
		return maxPopulationSize;
	}

	/**
	 * @return the iteration
	 */
	public int getIteration() {
		return iteration;
	}

	/**
	 * @return the crossoverRate
	 */
	public float getCrossoverRate() {
		return crossoverRate;
	}

	/**
	 * @return the originalMutationRate
	 */
	public float getOriginalMutationRate() {
		return originalMutationRate;
	}

	/**
	 * @return the mutationRate
	 */
	public float getMutationRate() {
		return mutationRate;
	}

	/**
	 * @return the mutationRateReduction
	 */
	public float getMutationRateReduction() {
		return mutationRateReduction;
	}

	/**
	 * @return the compactnessRate
	 */
	public double getCompactnessRate() {
		return compactnessRate;
	}

	/**
	 * @return the aptitudeRate
	 */
	public double getAptitudeRate() {
		return aptitudeRate;
	}

	/**
	 * @return the processors
	 */
	public int getProcessors() {
		return processors;
	}

	/**
	 * @return the enabledProcessors
	 */
	public int getEnabledProcessors() {
		return enabledProcessors;
	}

	/**
	 * @return the maxTime
	 */
	public float getMaxTime() {
		return maxTime;
	}

	/**
	 * @return the increasePopulation
	 */
	public int getIncreasePopulation() {
		return increasePopulation;
	}

	/**
	 * @return the strategyToIncreasePopulation
	 */
	public int getStrategyToIncreasePopulation() {
		return strategyToIncreasePopulation;
	}

	/**
	 * @return the allowEqualIndividuals
	 */
	public boolean isAllowEqualIndividuals() {
		return allowEqualIndividuals;
	}

	/**
	 * @return the maxFitnessEqualTimesForMutationReduction
	 */
	public int getMaxFitnessEqualTimesForMutationReduction() {
		return maxFitnessEqualTimesForMutationReduction;
	}

	/**
	 * @return the recoveryPopulationFile
	 */
	public String getRecoveryPopulationFile() {
		return recoveryPopulationFile;
	}

	/**
	 * @return the individualFitnessCalculationMethod
	 */
	public int getIndividualFitnessCalculationMethod() {
		return individualFitnessCalculationMethod;
	}

	/**
	 * @return the population
	 */
	public byte[][] getPopulation() {
		return population;
	}

	/**
	 * @return the fitness
	 */
	public double[] getFitness() {
		return fitness;
	}

	/**
	 * @return the bestFitnessEver
	 */
	public double getBestFitnessEver() {
		return bestFitnessEver;
	}

	/**
	 * @return the bestSolution
	 */
	public byte[] getBestSolution() {
		return bestSolution;
	}

	/**
	 * @return the time
	 */
	public long getTime() {
		return time;
	}

	/**
	 * @return the iters
	 */
	public int getIters() {
		return iters;
	}

	/**
	 * @return the previousCheckpointFile
	 */
	public String getPreviousCheckpointFile() {
		return previousCheckpointFile;
	}

	/**
	 * @return the checkpointFileNumber
	 */
	public int getCheckpointFileNumber() {
		return checkpointFileNumber;
	}



	/**
	 * Muestra información sobre los datos del checkpoint. Incluye parámetros del algoritmo.
	 * @param checkpoint
	 */
	public static void showInfo(GeneralRecoveryCheckpointData checkpoint){
		// A checkpoint built with the short constructor prints zeros, false and defaults for the
		// fields it leaves unset.
		UsefulMethods.info("*************** Datos del checkpoint *********************************");

		UsefulMethods.info("Archivo de preprocesado", checkpoint.getPreprocessedSerializable());
		UsefulMethods.info("Archivo serializable anterior", checkpoint.getInputSerializable());
		UsefulMethods.info("Checkpoint número: " + checkpoint.getCheckpointFileNumber());
		UsefulMethods.info("genetic_algorithm.param.compactness_rate", checkpoint.getCompactnessRate());
		UsefulMethods.info("genetic_algorithm.param.aptitude_rate", checkpoint.getAptitudeRate());
		UsefulMethods.info("Tamaño de la población original:" , checkpoint.getOriginalPopulationSize());
		UsefulMethods.info("genetic_algorithm.param.population_size", checkpoint.getPopulationSize());
		UsefulMethods.info("genetic_algorithm.param.population_size.max", checkpoint.getMaxPopulationSize());
		UsefulMethods.info("genetic_algorithm.param.crossover_rate", checkpoint.getCrossoverRate());
		UsefulMethods.info("genetic_algorithm.param.mutation_rate", checkpoint.getMutationRate());
		UsefulMethods.info("genetic_algorithm.param.max_fitness_equal_times_for_mutation_reduction", checkpoint.getMaxFitnessEqualTimesForMutationReduction());
		UsefulMethods.info("genetic_algorithm.param.mutation_rate_reduction", checkpoint.getMutationRateReduction());
		// The text key is built by appending the method number, e.g. method 2 looks up
		// "...individual_fitness_calculation_method.2". The raw number is printed next to it in
		// brackets.
		UsefulMethods.info("general_algorithm.param.individual_fitness_calculation_method",
				UsefulMethods.getText("general_algorithm.param.individual_fitness_calculation_method." + checkpoint.getIndividualFitnessCalculationMethod())
				+ " (" + checkpoint.getIndividualFitnessCalculationMethod() +")");
		UsefulMethods.info("genetic_algorithm.param.max_time", checkpoint.getMaxTime());
		// The text key takes the raw increasePopulation value as its suffix, in the same way as
		// the fitness method key above.
		UsefulMethods.info("genetic_algorithm.param.increase_population",
				UsefulMethods.getText("genetic_algorithm.param.increase_population." + checkpoint.getIncreasePopulation()));
		// A value of Integer.MAX_VALUE skips the strategy line; any smaller value prints it. The
		// increase-population text above is still looked up with whatever value is stored.
		if (checkpoint.getIncreasePopulation()<Integer.MAX_VALUE){
			UsefulMethods.info("genetic_algorithm.param.strategy_to_increase_population",
					UsefulMethods.getText("genetic_algorithm.param.strategy_to_increase_population."	+ checkpoint.getStrategyToIncreasePopulation()));
		}
		UsefulMethods.info("genetic_algorithm.param.allow_equal_individuals", checkpoint.isAllowEqualIndividuals());
		UsefulMethods.info("genetic_algorithm.processors", checkpoint.getProcessors());
		UsefulMethods.info("genetic_algorithm.processors.available", checkpoint.getEnabledProcessors());

		UsefulMethods.info("Iteraciones acumuladas: " + checkpoint.getIters());
		// time is taken as milliseconds. Integer division truncates, so 1999 prints as 1 second.
		UsefulMethods.info("Tiempo acumulado: "	+ (checkpoint.getTime()/1000) + " segundos");
		UsefulMethods.info("**********************************************************************");
		System.out.println();
		System.out.println();
	}
}
