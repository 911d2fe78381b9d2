/*
 * Runs ParallelTestAlgorithm on three squares, captures its standard output and checks each row
 * that reports a task.
 */
package es.bellalia.laborate.sextante.planning.test;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import es.ralvinor.gac.planning.PlanningTestData;


public class ParallelTestAlgorithmTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void printsEachTaskResultThreeTimes() throws Exception {
		File in = tmp.newFile("plots.txt");
		Files.write(in.toPath(), ("geometry\tID:Integer\n"
				+ "POLYGON ((0 0, 10 0, 10 10, 0 10, 0 0))\t1\n"
				+ "POLYGON ((10 0, 20 0, 20 10, 10 10, 10 0))\t2\n"
				+ "POLYGON ((0 10, 10 10, 10 20, 0 20, 0 10))\t3\n").getBytes(StandardCharsets.UTF_8));

		String printed = PlanningTestData.printedBy(ParallelTestAlgorithm.class.getName(), "INPUT_LAYER=" + in);
		// Per run, one row per task: its id, the layer's shape count and the mean of its draws,
		// uniform in [0, 0.5) for task 0 and in [0.5, 1) for task 1.
		String[] lines = printed.split("\n");
		int rows = 0;
		for (String line : lines) {
			String[] cells = line.split("\t");
			// Only rows of three cells count, and those starting with Proc are skipped, so other
			// printed lines are ignored.
			if (cells.length == 3 && !cells[0].startsWith("Proc")) {
				// Parsed as a double and truncated, so both 1 and 1.0 read as task 1.
				int task = (int) Double.parseDouble(cells[0]);
				assertEquals(rows % 2, task);
				assertEquals(3.0, Double.parseDouble(cells[1]), 0);
				// A uniform draw on [0, 0.5) has mean 0.25 and one on [0.5, 1) has 0.75; the 0.001
				// tolerance leaves room for sampling noise.
				assertEquals(0.25 + 0.5 * task, Double.parseDouble(cells[2]), 0.001);
				rows++;
			}
		}
		// Three runs of two tasks each make six rows.
		assertEquals(6, rows);
	}
}
