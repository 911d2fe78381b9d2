/*
 * Checkpoint for a parallel annealing run that stores one solution per processor and one
 * temperature per solution, alongside the best solution kept by the parent.
 */
package es.ralvinor.gac.planning.general.recovery.sa;

public class SAParallelCheckpointData extends SARecoveryCheckpointData {

	int processors;
	byte[][] solutions;
	private double[] temperaturas;

	public SAParallelCheckpointData(String preprocessedSerializable,
			String inputSerializable, int iteration,
			double compactnessRate, double aptitudeRate, int processors,
			int enabledProcessors,
			int individualFitnessCalculationMethod, byte[] bestSolution,
			long time, int iters, String previousCheckpointFile,
			int checkpointFileNumber,int maxNumMov, int maxNumTemp, double coolingCte, double unionFactor, byte[][] solutions,
			double[] temperaturas) {
		// No single temperature is passed, so the inherited temperature stays 0.0; the
		// per-processor values live only in temperaturas.
		super(preprocessedSerializable, inputSerializable, iteration,
				compactnessRate, aptitudeRate, processors,
				enabledProcessors, individualFitnessCalculationMethod,
				bestSolution, time, iters, previousCheckpointFile, checkpointFileNumber,
				maxNumMov, maxNumTemp, coolingCte, unionFactor);
		// The array references are kept, not copied.
		this.solutions = solutions;
		this.temperaturas = temperaturas;
	}

	public byte[][] getSolutions() {
		return solutions;
	}

	public double[] getTemperaturas() {
		return temperaturas;
	}
}
