/*
 * Writes a three-plot layer with three aptitude columns and a table of categories, runs
 * PlaningMaxSuitAlgorithm through SextanteCmd, reads the result layer back and checks the category
 * stored in its maxCat field for each plot, in file order.
 */
package es.ralvinor.gac.planning.test;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import es.ralvinor.gac.planning.PlanningTestData;
import es.unex.sextante.cmd.SextanteCmd;
import es.unex.sextante.dataObjects.IFeatureIterator;
import es.unex.sextante.dataObjects.IVectorLayer;
import es.unex.sextante.dataObjects.LayerFile;

public class PlaningMaxSuitAlgorithmTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void givesEachPlotTheCategoryOfHighestWeightedAptitude() throws Exception {
		// Field indexes follow the header after the geometry: ID is 0, A_AG 1, A_FO 2 and A_UR 3.
		File plots = PlanningTestData.write(tmp.newFile("plots.txt"), "geometry\tID:Integer\tA_AG:Double\tA_FO:Double\tA_UR:Double\n"
				+ "POLYGON ((0 0, 10 0, 10 10, 0 10, 0 0))\t1\t0.9\t0.4\t0.1\n"
				+ "POLYGON ((10 0, 20 0, 20 10, 10 10, 10 0))\t2\t0.2\t0.6\t0.3\n"
				+ "POLYGON ((0 10, 10 10, 10 20, 0 20, 0 10))\t3\t0.3\t0.1\t0.9\n");
		// Columns: 0 name, 1 min area, 2 max area, 3 compactness, 4 aptitude weight, 5 aptitude
		// field, 6 category ID, 7 left out. Urbano is left out, so plot 3 takes the best of the others.
		File categories = PlanningTestData.write(tmp.newFile("categories.txt"),
				"NAME:String\tMIN:Double\tMAX:Double\tCOMP:Double\tAPT:Double\tFIELD:String\tID:Integer\tNODATA:Boolean\n"
						+ "Agrario\t0.0\t1000.0\t1.0\t1.0\tA_AG\t10\tfalse\n"
						+ "Forestal\t0.0\t1000.0\t1.0\t2.0\tA_FO\t20\tfalse\n"
						+ "Urbano\t0.0\t1000.0\t1.0\t5.0\tA_UR\t30\ttrue\n");
		// The RESULT output is written to this path.
		File out = new File(tmp.getRoot(), "maxsuit.shp");

		SextanteCmd.main(new String[] { PlaningMaxSuitAlgorithm.class.getName(), "LAYER=" + plots,
				"CATEGORIES=" + categories, "RESULT=" + out });

		IVectorLayer layer = (IVectorLayer) LayerFile.read(out);
		int maxCat = layer.getFieldIndexByName("maxCat");
		// The new field comes after the four input fields, at index 4.
		assertEquals(4, maxCat);
		// The three checks below rely on the iterator returning features in the order the file
		// lists them.
		IFeatureIterator it = layer.iterator();
		// 0.9 > 2 * 0.4; 2 * 0.6 > 0.2; 0.3 > 2 * 0.1.
		assertEquals(10, it.next().getRecord().getValue(maxCat));
		assertEquals(20, it.next().getRecord().getValue(maxCat));
		// Plot 3 would score 5 × 0.9 = 4.5 as Urbano, but that category is left out, so Agrario's
		// 0.3 beats Forestal's 2 × 0.1 = 0.2 and the plot gets ID 10.
		assertEquals(10, it.next().getRecord().getValue(maxCat));
	}
}
