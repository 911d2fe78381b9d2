/*
 * Adds simulated-annealing settings to the general checkpoint: the current temperature, the move
 * and temperature-step limits, the cooling constant, the union factor and, optionally, a fitness
 * and fitness state. The three constructors fill different subsets of these fields and leave the
 * rest at Java defaults. What a getter returns therefore depends on which constructor built the
 * object, and each subclass picks the form that matches what it saves.
 */
package es.ralvinor.gac.planning.general.recovery.sa;

import es.ralvinor.gac.planning.general.fitness.FitnessState;
import es.ralvinor.gac.planning.general.recovery.GeneralRecoveryCheckpointData;

public class SARecoveryCheckpointData extends GeneralRecoveryCheckpointData {
	protected double temperature;
	protected int maxNumMov;
	protected int maxNumTemp;
	protected double coolingCte;
	protected double unionFactor;
	/**
	 * fitness and state are set only by the first constructor; otherwise they stay 0.0 and null.
	 */
	protected double fitness;
	protected FitnessState state;

	/**
	 * Full form, and the only constructor that records fitness and state as well as the
	 * temperature.
	 */
	public SARecoveryCheckpointData(String preprocessedSerializable,
			String inputSerializable, int iteration,
			double compactnessRate, double aptitudeRate, int processors,
			int enabledProcessors,
			int individualFitnessCalculationMethod, byte[] bestSolution,
			long time, int iters, String previousCheckpointFile,
			int checkpointFileNumber, double temperature, int maxNumMov,
			int maxNumTemp, double coolingCte, double unionFactor,
			double fitness, FitnessState state) {
		super(preprocessedSerializable, inputSerializable, iteration,
				compactnessRate, aptitudeRate, processors,
				enabledProcessors, individualFitnessCalculationMethod,
				bestSolution, time, iters, previousCheckpointFile, checkpointFileNumber);
		this.temperature = temperature;
		this.maxNumMov = maxNumMov;
		this.maxNumTemp = maxNumTemp;
		this.coolingCte = coolingCte;
		this.unionFactor = unionFactor;
		this.fitness = fitness;
		this.state = state;
	}
	/**
	 *Constructor of parallel checkpoint.
	 */
	public SARecoveryCheckpointData(String preprocessedSerializable,
			String inputSerializable, int iteration,
			double compactnessRate, double aptitudeRate, int processors,
			int enabledProcessors,
			int individualFitnessCalculationMethod, byte[] bestSolution,
			long time, int iters, String previousCheckpointFile,
			int checkpointFileNumber, int maxNumMov,
			int maxNumTemp, double coolingCte, double unionFactor) {
		// temperature is not assigned here, so getTemperature returns 0.0, and fitness and state
		// stay 0.0 and null; SAParallelCheckpointData uses this form and keeps its own
		// temperatures.
		super(preprocessedSerializable, inputSerializable, iteration,
				compactnessRate, aptitudeRate, processors,
				enabledProcessors, individualFitnessCalculationMethod,
				bestSolution, time, iters, previousCheckpointFile, checkpointFileNumber);
		this.maxNumMov = maxNumMov;
		this.maxNumTemp = maxNumTemp;
		this.coolingCte = coolingCte;
		this.unionFactor = unionFactor;
		
	}

	/**
	 * Sets the temperature but not fitness or state; SAGroupsCheckpointData builds through this
	 * form.
	 */
	public SARecoveryCheckpointData(String preprocessedSerializable,
			String inputSerializable, int iteration,
			double compactnessRate, double aptitudeRate, int processors,
			int enabledProcessors,
			int individualFitnessCalculationMethod, byte[] bestSolution,
			long time, int iters, String previousCheckpointFile,
			int checkpointFileNumber, double temperature, int maxNumMov,
			int maxNumTemp, double coolingCte, double unionFactor) {
		super(preprocessedSerializable, inputSerializable, iteration,
				compactnessRate, aptitudeRate, processors,
				enabledProcessors, individualFitnessCalculationMethod,
				bestSolution, time, iters, previousCheckpointFile, checkpointFileNumber);
		this.temperature = temperature;
		this.maxNumMov = maxNumMov;
		this.maxNumTemp = maxNumTemp;
		this.coolingCte = coolingCte;
		this.unionFactor = unionFactor;
	}

	public double getTemperature() {
		return temperature;
	}

	public int getMaxNumMov() {
		return maxNumMov;
	}

	public int getMaxNumTemp() {
		return maxNumTemp;
	}

	public double getCoolingCte() {
		return coolingCte;
	}

	public double getUnionFactor() {
		return unionFactor;
	}

	/**
	 * Returns 0.0 unless the object came from the first constructor.
	 */
	public double getSAFitness() {
		return fitness;
	}

	/**
	 * Returns null unless the object came from the first constructor.
	 */
	public FitnessState getSAState() {
		return state;
	}

}
