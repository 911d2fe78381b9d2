package es.ralvinor.gac.planning.general.ip;

import static org.junit.Assert.assertArrayEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import es.ralvinor.gac.planning.PlanningTestData;
import es.ralvinor.gac.planning.general.SolutionCheck;
import es.ralvinor.gac.planning.general.preprocessing.GeneralPreprocessedData;
import es.unex.sextante.cmd.SextanteCmd;

public class PlanningIdealPointAlgorithmTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private byte[] run(PlanningTestData.Preprocessed map) throws Exception {
		File dir = map.data.getParentFile();
		File solution = new File(dir, "solution.dat"), layer = new File(dir, "output.shp");
		SextanteCmd.main(new String[] { PlanningIdealPointAlgorithm.class.getName(), "INPUT_LAYER=" + map.layer,
				"INDIVIDUAL_FITNESS_CALCULATION_METHOD=2", "PREPROCESSED_FILE=" + map.data, "SOLUTION_FILE=" + solution,
				"OUTPUT_LAYER=" + layer });
		return SolutionCheck.assertSolution(map, solution, layer);
	}

	/** Each variable plot's nearest category under p = 2, as the first pass assigns it. */
	private static byte[] nearest(GeneralPreprocessedData data) {
		int categories = data.getCategoriesNumber();
		// Fixed plots are not part of the solution, so only variable plots are compared.
		byte[] nearest = new byte[data.getVariablePlotsNumber()];
		for (int g = 0; g < nearest.length; g++) {
			double best = Double.MAX_VALUE;
			for (int c = 0; c < categories; c++) {
				double d = 0;
				for (int o = 0; o < categories; o++) {
					// Aptitudes hold one row of categoriesNumber values per plot.
					double a = data.getAptitudes()[g * categories + o];
					// The plot's aptitude for c is compared with area x c's rate, and every other
					// aptitude with 0. With aptitudes {0.2, 0.6} and area x rate 1: c = 0 gives
					// 0.64 + 0.36 = 1.0, c = 1 gives 0.04 + 0.16 = 0.2, so 1 is nearest.
					d += o == c ? Math.pow(a - data.getArea()[g] * data.getCategoryAptitudRate()[c], 2) : a * a;
				}
				// A strict < keeps the lower category on a tie.
				if (d < best) {
					best = d;
					nearest[g] = (byte) c;
				}
			}
		}
		return nearest;
	}

	@Test
	public void givesEachPlotItsNearestCategoryWhenThatKeepsTheLimits() throws Exception {
		PlanningTestData.Preprocessed map = PlanningTestData.preprocess(tmp.newFolder("map"));

		byte[] solution = run(map);

		// The test map's limits hold with the nearest categories, so no plot is moved.
		assertArrayEquals(nearest((GeneralPreprocessedData) SolutionCheck.read(map.data)), solution);
	}

	/** Before its loop could end, a short category made it run for ever: hence the timeout. */
	@Test(timeout = 60000)
	public void movesPlotsToACategoryBelowItsMinimumAndCountsFixedArea() throws Exception {
		// The nearest categories give Forestal 10000 (minimum 30000) and nothing is above a
		// maximum, so area has to be freed from the other categories.
		run(SolutionCheck.preprocess(tmp.newFolder("short"), new double[] { 0, 0, 0, 30000 },
				new double[] { 100000, 100000, 100000, 100000 }));
		// EspNat's nearest plots make 50000 and its fixed plot 10000 more: over its 50000.
		run(SolutionCheck.preprocess(tmp.newFolder("fixed"), new double[] { 0, 0, 0, 0 },
				new double[] { 50000, 100000, 100000, 100000 }));
		// Both at once: a maximum passed and two minimums missed.
		run(SolutionCheck.preprocess(tmp.newFolder("both"), new double[] { 0, 0, 30000, 60000 },
				new double[] { 40000, 40000, 100000, 100000 }));
	}
}
