/*
 * Checks NeigborsTest in two ways. First, it runs the algorithm over a preprocessed file made by
 * PlanningTestData and looks for summary lines in the text it prints. Second, it drives the
 * algorithm directly with a path to a file that does not exist and expects the run to throw
 * GeoAlgorithmExecutionException.
 */
package es.ralvinor.gac.planning.test;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import es.ralvinor.gac.planning.PlanningTestData;
import es.unex.sextante.exceptions.GeoAlgorithmExecutionException;

public class NeigborsTestTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void logsTheSummaryOfAPreprocessedFile() throws Exception {
		PlanningTestData.Preprocessed pre = PlanningTestData.preprocess(tmp.getRoot());

		// printedBy takes the class name and KEY=value arguments, the same form SextanteCmd takes.
		String log = PlanningTestData.printedBy(NeigborsTest.class.getName(), "PREPROCESSED_FILE=" + pre.data);
		// 16 plots in total, of which 14 are not fixed.
		assertTrue(log, log.contains("genetic_algorithm.param.plots_number: : 16"));
		assertTrue(log, log.contains("genetic_algorithm.param.plots_number.not_fixed: : 14"));
		assertTrue(log, log.contains("Área total del parcelario: 160000.0 m²"));
		// Sums of the four variable categories' Min_Area and Max_Area.
		assertTrue(log, log.contains("Restricciones por área mínima: 20000.0 m²"));
		assertTrue(log, log.contains("Restricciones por área máxima: 320000.0 m²"));
		assertTrue(log, log.contains("Número de categorías variables: 4 ( EspNat Urbana Agropecuaria Forestal )"));
	}

	/** A file that cannot be read fails the run (it used to end the whole program). */
	@Test(expected = GeoAlgorithmExecutionException.class)
	public void anUnreadableFileFailsTheRun() throws Exception {
		// defineCharacteristics() comes first because it creates the PREPROCESSED_FILE parameter
		// that the next line looks up.
		NeigborsTest algorithm = new NeigborsTest();
		algorithm.defineCharacteristics();
		// none.dat is never created in the temporary folder.
		algorithm.getParameters().getParameter("PREPROCESSED_FILE").setParameterValue(new File(tmp.getRoot(), "none.dat").getPath());
		algorithm.processAlgorithm();
	}
}
