package es.ralvinor.gac.planning.general;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import es.ralvinor.gac.planning.PlanningTestData;
import es.ralvinor.gac.planning.general.preprocessing.GeneralPreprocessedData;
import es.ralvinor.gac.planning.general.recovery.GeneralRecoverySolutionData;

/**
 * Test support for the optimisers (GA, ideal point): reads what a run wrote and checks it against
 * the preprocessed problem.
 */
public final class SolutionCheck {

	private SolutionCheck() {
	}

	/**
	 * Preprocesses the PlanningTestData grid in dir with these minimum and maximum areas of the
	 * four variable categories instead of the helper's.
	 */
	public static PlanningTestData.Preprocessed preprocess(File dir, double[] min, double[] max) throws IOException {
		StringBuilder sb = new StringBuilder("ID_Cat:Double\tMin_Area:Double\tMax_Area:Double\tCoef_comp:Double\tCoef_Apt:Double\n");
		for (int c = 0; c < 12; c++) {
			// min and max need at least four entries. Categories 5 to 12 get 0 for both.
			sb.append(c + 1.0).append('\t').append(c < 4 ? min[c] : 0).append('\t').append(c < 4 ? max[c] : 0).append("\t1.0\t1.0\n");
		}
		// A file name of its own, apart from the cat_parameters.txt that preprocess still writes.
		File limits = PlanningTestData.write(new File(dir, "limits.txt"), sb.toString());
		// These limits are passed as an extra CAT_PARAMETERS argument, after the default one.
		return PlanningTestData.preprocess(dir, "CAT_PARAMETERS=" + limits.getPath());
	}

	public static Object read(File file) throws IOException, ClassNotFoundException {
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
			return in.readObject();
		}
	}

	/** Area of each variable category in a solution: its variable plots plus its fixed ones. */
	public static double[] areas(GeneralPreprocessedData data, byte[] solution) {
		// Starts from a copy of the fixed plots' area per category, so the data's own array is
		// left unchanged.
		double[] areas = data.getCategoriesArea().clone();
		for (int g = 0; g < data.getVariablePlotsNumber(); g++) {
			// solution[g] is the category index of variable plot g.
			areas[solution[g]] += data.getArea()[g];
		}
		return areas;
	}

	/** The rows of a layer file, split at tabs, header first. */
	public static List<String[]> rows(File layer) throws IOException {
		List<String[]> rows = new ArrayList<String[]>();
		for (String line : Files.readAllLines(layer.toPath(), StandardCharsets.UTF_8)) {
			if (!line.isEmpty()) {
				// The limit -1 keeps trailing empty cells, so column positions stay the same in
				// every row.
				rows.add(line.split("\t", -1));
			}
		}
		return rows;
	}

	/**
	 * Asserts that solutionFile holds a solution of the preprocessed map whose category areas lie
	 * within their minimum and maximum, and that outputLayer (ID, CATEGORIA) gives each feature of
	 * the RESULT layer the category ID of the solution (its Pre_CatID's for fixed plots). Returns
	 * the solution.
	 */
	public static byte[] assertSolution(PlanningTestData.Preprocessed map, File solutionFile, File outputLayer)
			throws IOException, ClassNotFoundException {
		GeneralPreprocessedData data = (GeneralPreprocessedData) read(map.data);
		GeneralRecoverySolutionData solution = (GeneralRecoverySolutionData) read(solutionFile);
		byte[] sol = solution.getSolution();
		assertEquals(data.getVariablePlotsNumber(), sol.length);
		double[] areas = areas(data, sol);
		for (int c = 0; c < data.getCategoriesNumber(); c++) {
			// Both limits are inclusive: an area exactly at its minimum or maximum passes.
			assertTrue("category " + c + " area " + areas[c] + " below its minimum: " + Arrays.toString(areas),
					areas[c] >= data.getCategoryMinArea()[c]);
			assertTrue("category " + c + " area " + areas[c] + " above its maximum: " + Arrays.toString(areas),
					areas[c] <= data.getCategoryMaxArea()[c]);
		}
		List<String[]> input = rows(map.layer);
		List<String[]> output = rows(outputLayer);
		assertEquals("geometry\tID:Integer\tCATEGORIA:Integer", String.join("\t", output.get(0)));
		assertEquals(input.size(), output.size());
		// Column of the fixed plots' category index, used for plots outside the solution.
		int preCat = Arrays.asList(input.get(0)).indexOf("Pre_CatID:Integer");
		for (int i = 1; i < output.size(); i++) {
			// Row i describes feature i - 1. plotsIndex gives its plot, and plots below sol.length
			// are the variable ones.
			int g = data.getPlotsIndex()[i - 1];
			int expected = g < sol.length ? data.getCategoryID()[sol[g]]
					: data.getCategoryID()[Integer.parseInt(input.get(i)[preCat])];
			// The ID column must equal the feature's position.
			assertEquals("feature " + (i - 1), String.valueOf(i - 1), output.get(i)[1]);
			assertEquals("feature " + (i - 1), String.valueOf(expected), output.get(i)[2]);
		}
		return sol;
	}
}
