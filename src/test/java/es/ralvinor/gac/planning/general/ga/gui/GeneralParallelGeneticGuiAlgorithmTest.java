/*
 * Runs the GUI-flavoured genetic planning algorithm through SextanteCmd with its parameters given
 * directly on the command line rather than in a configuration file. It runs once for each of two
 * fitness methods, each into its own solution and layer files, and SolutionCheck validates both.
 */
package es.ralvinor.gac.planning.general.ga.gui;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import es.ralvinor.gac.planning.PlanningTestData;
import es.ralvinor.gac.planning.general.SolutionCheck;
import es.unex.sextante.cmd.SextanteCmd;

public class GeneralParallelGeneticGuiAlgorithmTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void byCategoryAndBySpotFitnessRunsWriteValidSolutions() throws Exception {
		PlanningTestData.Preprocessed map = PlanningTestData.preprocess(tmp.newFolder("map"));
		File dir = tmp.newFolder("run");
		// Selection 3 is CATEGORY_CIRCLE, 6 SPOT_HEXAGON.
		for (String method : new String[] { "3", "6" }) {
			File solution = new File(dir, "solution" + method + ".dat"), layer = new File(dir, "output" + method + ".shp");
			// PROCESSORS=2 runs threads. MAX_TIME=0.0005 bounds each run, at 1.8 s if read in
			// hours as in the cmd test.
			SextanteCmd.main(new String[] { GeneralParallelGeneticGuiAlgorithm.class.getName(), "INPUT_LAYER=" + map.layer,
					"POPULATION_SIZE=8", "CROSSOVER_RATE=0.9", "MUTATION_RATE=0.1", "INDIVIDUAL_FITNESS_CALCULATION_METHOD=" + method,
					"PROCESSORS=2", "MAX_TIME=0.0005", "PREPROCESSED_FILE=" + map.data, "SOLUTION_FILE=" + solution, "OUTPUT_LAYER=" + layer });

			SolutionCheck.assertSolution(map, solution, layer);
		}
	}
}
