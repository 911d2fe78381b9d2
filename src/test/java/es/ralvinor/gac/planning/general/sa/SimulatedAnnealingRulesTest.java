package es.ralvinor.gac.planning.general.sa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import es.ralvinor.gac.planning.PlanningTestData;
import es.ralvinor.gac.planning.general.GlobalVars;
import es.ralvinor.gac.planning.general.fitness.AbstractIndividualFitnessCalculation;
import es.ralvinor.gac.planning.general.fitness.FitnessState;
import es.ralvinor.gac.planning.general.fitness.IndividualFitnessCalculation;
import es.ralvinor.gac.planning.general.sa.cmd.SimulatedAnnealingCmdAlgorithm;
import es.ralvinor.gac.planning.general.sa.gui.SimulatedAnnealingGuiAlgorithm;
import es.ralvinor.gac.planning.general.utils.GeneralUtils;
import es.ralvinor.gac.planning.utils.ArrayUtils;
import es.unex.sextante.cmd.SextanteCmd;
import es.unex.sextante.exceptions.GeoAlgorithmExecutionException;

/** The rules the annealing jobs rest on: acceptance, cooling, incremental fitness, configuration. */
public class SimulatedAnnealingRulesTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	static PlanningTestData.Preprocessed pre;

	@BeforeClass
	public static void preprocess() throws Exception {
		pre = PlanningTestData.preprocess(tmp.newFolder("map"));
	}

	/** Runs SimulatedAnnealingGuiAlgorithm from TINICIAL t0 and returns the stage rows of its log. */
	static String[][] annealLog(String name, double t0, int moves, int stages) throws Exception {
		File out = new File(tmp.getRoot(), name + ".shp");
		SextanteCmd.main(new String[] { SimulatedAnnealingGuiAlgorithm.class.getName(), "INPUT_LAYER=" + pre.layer,
				"PREPROCESSED_FILE=" + pre.data, "SOLUTION_FILE=" + new File(tmp.getRoot(), name + ".sol"),
				"OUTPUT_LAYER=" + out, "INDIVIDUAL_FITNESS_CALCULATION_METHOD=3", "TINICIAL=" + t0,
				"NMOVIMIENTOS=" + moves, "NTEMPERATURAS=" + stages, "CTEENFRIAMIENTO=0.5" });
		List<String> lines = Files.readAllLines(new File(tmp.getRoot(), name + ".log").toPath(), StandardCharsets.UTF_8);
		// A line with the initial fitness and the header come first, the total time last.
		String[][] rows = new String[lines.size() - 3][];
		for (int i = 0; i < rows.length; i++) {
			// Columns are split on single spaces, so the log must use exactly one space between
			// them.
			rows[i] = lines.get(i + 2).split(" ");
		}
		return rows;
	}

	/**
	 * Columns: n T aceptDirecta aceptBoltzmann ... Hot (KB*T = 100) a worse move is almost always
	 * taken; cold (KB*T = 1e-19) never. The temperature halves from stage to stage.
	 */
	@Test
	public void worseMovesAreTakenWhenHotButNotWhenColdAndTheTemperatureCools() throws Exception {
		String[][] hot = annealLog("hot", 1e9, 50, 3);
		assertEquals(3, hot.length);
		for (int n = 0; n < hot.length; n++) {
			assertEquals(n, Integer.parseInt(hot[n][0]));
			// With CTEENFRIAMIENTO=0.5, stage n runs at 1e9 * 0.5^n: 1e9, 5e8, 2.5e8. The 1e-3
			// allows for rounding in the logged value.
			assertEquals(1e9 * Math.pow(0.5, n), Double.parseDouble(hot[n][1]), 1e-3);
			// aceptBoltzmann, column 3, must be non-zero in every hot stage and stays 0 in every
			// cold stage.
			assertTrue("stage " + n, Integer.parseInt(hot[n][3]) > 0);
		}
		for (String[] row : annealLog("cold", 1e-12, 50, 3)) {
			assertEquals(0, Integer.parseInt(row[3]));
		}
	}

	/**
	 * For each fitness method, the incremental fitness of a move (what the annealing uses) equals
	 * the full fitness of the moved solution, move after move as the annealing chains them.
	 */
	@Test
	public void incrementalFitnessEqualsFullFitnessAfterEachMoveForEveryMethod() throws Exception {
		annealLog("load", 1, 1, 1); // leaves the preprocessed map in GlobalVars, neighbours fixed
		for (int method = 1; method <= 7; method++) {
			IndividualFitnessCalculation.setIndividualFitnessCalculationMethod(method);
			AbstractIndividualFitnessCalculation fitness = IndividualFitnessCalculation.getInstance();
			byte[] solution = GeneralUtils.getRandomSolution(new double[GlobalVars.categoriesNumber]);
			FitnessState state = new FitnessState();
			fitness.getIndividualFitness(solution, state);
			int moves = 0;
			for (int plot = 0; plot < GlobalVars.variablePlotsNumber; plot++) {
				// Adding 1 + plot % 3 (1 to 3) varies the target category between plots. It wraps
				// onto the current one when categoriesNumber divides that step, which the check
				// below skips along with zero-aptitude targets.
				byte cat = (byte) ((solution[plot] + 1 + plot % 3) % GlobalVars.categoriesNumber);
				if (cat == solution[plot] || GlobalVars.aptitudes[ArrayUtils.getPosition(plot, GlobalVars.categoriesNumber, cat)] == 0) {
					continue;
				}
				FitnessState stateNew = new FitnessState();
				double incremental = fitness.getNewIndividualFitness(plot, cat, solution, state, stateNew, new int[6]);
				// The full fitness is taken after the move is applied, so both sides describe the
				// same solution.
				solution[plot] = cat;
				double full = fitness.getIndividualFitness(solution, new FitnessState());
				assertEquals("method " + method + " plot " + plot, full, incremental, 1e-9);
				// The next move's incremental fitness starts from this move's state. Without the
				// copy it would be measured against the solution before this move.
				state.copy(stateNew);
				moves++;
			}
			// More than five moves keeps the comparison from passing with almost nothing compared.
			assertTrue(moves > 5);
		}
	}

	/** A configuration file lacking TINICIAL stops the run with the code's own message. */
	@Test
	public void configurationWithoutInitialTemperatureGivesItsMessage() throws Exception {
		File conf = PlanningTestData.write(tmp.newFile("no-t.properties"),
				"NMOVIMIENTOS=10\nNTEMPERATURAS=2\nCTEENFRIAMIENTO=0.9\n");
		// processAlgorithm is called directly so the GeoAlgorithmExecutionException reaches the
		// catch below.
		SimulatedAnnealingCmdAlgorithm alg = new SimulatedAnnealingCmdAlgorithm();
		alg.defineCharacteristics();
		alg.getParameters().getParameter("PREPROCESSED_FILE").setParameterValue(pre.data.getPath());
		alg.getParameters().getParameter("CONFIGURATION_FILE").setParameterValue(conf.getPath());
		alg.getParameters().getParameter("INDIVIDUAL_FITNESS_CALCULATION_METHOD").setParameterValue(1);
		try {
			alg.processAlgorithm();
			fail();
		} catch (GeoAlgorithmExecutionException e) {
			assertEquals("Parameter 'TINICIAL' not found!", e.getMessage());
		}
	}
}
