/*
 * Extends the annealing checkpoint with a plot-to-cluster map, a plot-to-group map and
 * per-processor cluster lists. These have the same shapes as the three structures
 * ClusterScout.getClusterGroups fills in and returns, so a grouped run can resume without
 * labelling clusters again.
 */
package es.ralvinor.gac.planning.general.recovery.sa;

import java.util.ArrayList;

public class SAGroupsCheckpointData extends SARecoveryCheckpointData {
	private int[] plotsCluster;
	private int[] plotsGroup;
	private ArrayList<Integer>[] clustersPorProcesador;

	public SAGroupsCheckpointData(String preprocessedSerializable,
			String inputSerializable, int iteration,
			double compactnessRate, double aptitudeRate, int processors,
			int enabledProcessors,
			int individualFitnessCalculationMethod, byte[] globalSolution,
			long time, int iters, String previousCheckpointFile,
			int checkpointFileNumber, double temperature, int maxNumMov,
			int maxNumTemp, double coolingCte, double unionFactor, int[] plotsCluster,
			int[] plotsGroup, ArrayList<Integer>[] clustersPorProcesador) {
		// Uses the parent constructor that takes a temperature but no fitness or state, so
		// getSAFitness returns 0.0 and getSAState returns null for this checkpoint.
		super(preprocessedSerializable, inputSerializable, iteration,
				compactnessRate, aptitudeRate, processors,
				enabledProcessors, individualFitnessCalculationMethod,
				globalSolution, time, iters, previousCheckpointFile, checkpointFileNumber,
				temperature, maxNumMov, maxNumTemp, coolingCte, unionFactor);
		this.plotsCluster = plotsCluster;
		this.plotsGroup = plotsGroup;
		this.clustersPorProcesador = clustersPorProcesador;
	}

	public int[] getPlotsCluster() {
		return plotsCluster;
	}

	public int[] getPlotsGroup() {
		return plotsGroup;
	}

	public ArrayList<Integer>[] getClustersPorProcesador() {
		return clustersPorProcesador;
	}

}
