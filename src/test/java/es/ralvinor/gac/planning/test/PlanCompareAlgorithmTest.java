package es.ralvinor.gac.planning.test;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import es.ralvinor.gac.planning.PlanningTestData;
import es.ralvinor.gac.planning.general.preprocessing.GeneralPreprocessedData;
import es.ralvinor.gac.planning.general.recovery.GeneralRecoverySolutionData;

public class PlanCompareAlgorithmTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Writes the solution file an optimiser writes: a GeneralRecoverySolutionData. */
	private static File writeSolution(File file, byte[] solution, GeneralPreprocessedData d) throws Exception {
		ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
		// The categories, plot index, aptitudes and counts come from the preprocessed data, so
		// both files describe the same map.
		out.writeObject(new GeneralRecoverySolutionData(solution, d.getCategoryID(), d.getPlotsIndex(), d.getAptitudes(),
				d.getPlotsNumber(), d.getVariablePlotsNumber(), d.getCategoriesNumber()));
		out.close();
		return file;
	}

	@Test
	public void comparesTwoSolutionsOfAPreprocessedMapPerCategory() throws Exception {
		PlanningTestData.Preprocessed pre = PlanningTestData.preprocess(tmp.getRoot());
		ObjectInputStream in = new ObjectInputStream(new FileInputStream(pre.data));
		GeneralPreprocessedData d = (GeneralPreprocessedData) in.readObject();
		in.close();
		// Reference: the 14 variable plots keep their initial categories (1 EspNat, 2 Urbana,
		// 5 Agropecuaria and 6 Forestal plots); test: the first two plots move from Urbana and
		// Agropecuaria to the next category.
		byte[] reference = Arrays.copyOf(d.getInitialCat(), d.getVariablePlotsNumber());
		byte[] test = reference.clone();
		// These are byte increments, so each category ID goes up by one.
		test[0]++;
		test[1]++;
		File ref = writeSolution(tmp.newFile("reference.sol"), reference, d);
		File tst = writeSolution(tmp.newFile("test.sol"), test, d);

		String html = PlanningTestData.printedBy(PlanCompareAlgorithm.class.getName(), "PREPROCESSING_FILE=" + pre.data,
					"REFERENCE=" + ref, "TEST=" + tst);
		// ID, name, matches, matches % of test, matched area % of reference and of test, area change.
		assertTrue(html, html.contains("<tr><td>1</td><td>EspNat</td><td>1</td><td>100.0</td><td>100.0</td><td>100.0</td><td>0.0</td></tr>"));
		// One of the two Urbana plots left, so half of the reference area matched and 10000 m² was
		// lost.
		assertTrue(html, html.contains("<tr><td>2</td><td>Urbana</td><td>1</td><td>100.0</td><td>50.0</td><td>100.0</td><td>-10000.0</td></tr>"));
		// One plot moved out to Forestal and one came in from Urbana, so 4 of the 5 match.
		assertTrue(html, html.contains("<tr><td>3</td><td>Agropecuaria</td><td>4</td><td>80.0</td><td>80.0</td><td>80.0</td><td>0.0</td></tr>"));
		// 6 of the 7 test Forestal plots match: 6 / 7 = 85.714...%.
		assertTrue(html, html.contains("<td>4</td><td>Forestal</td><td>6</td><td>85.71428571428571</td><td>100.0</td>"));
	}
}
