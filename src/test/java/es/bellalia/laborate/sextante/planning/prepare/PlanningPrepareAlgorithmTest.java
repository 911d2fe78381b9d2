/*
 * Runs PlanningPrepareAlgorithm through SextanteCmd on a three-polygon text layer. It checks that
 * the valid polygons go to one shapefile and the invalid one to another, and it checks the fields
 * each of them gets.
 */
package es.bellalia.laborate.sextante.planning.prepare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import es.unex.sextante.cmd.SextanteCmd;
import es.unex.sextante.dataObjects.IFeature;
import es.unex.sextante.dataObjects.IFeatureIterator;
import es.unex.sextante.dataObjects.IVectorLayer;
import es.unex.sextante.dataObjects.LayerFile;

public class PlanningPrepareAlgorithmTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void splitsValidFromInvalidPolygons() throws Exception {
		File in = tmp.newFile("plots.txt");
		// The second polygon visits its corners out of order, so its edges cross in a bowtie; it
		// is the one expected in the invalid layer.
		Files.write(in.toPath(), ("geometry\tID:Integer\tTIPO:String\n"
				+ "POLYGON ((0 0, 10 0, 10 10, 0 10, 0 0))\t1\tagro\n"
				+ "POLYGON ((0 0, 10 10, 10 0, 0 10, 0 0))\t2\tlazo\n"
				+ "POLYGON ((20 0, 24 0, 24 4, 20 4, 20 0))\t3\tmonte\n").getBytes(StandardCharsets.UTF_8));
		File valid = new File(tmp.getRoot(), "valid.shp");
		File invalid = new File(tmp.getRoot(), "invalid.shp");

		SextanteCmd.main(new String[] { PlanningPrepareAlgorithm.class.getName(), "LAYER=" + in,
				"RESULTPOLYGON=" + valid, "NONVALIDPOLYGON=" + invalid });

		IVectorLayer good = (IVectorLayer) LayerFile.read(valid);
		assertEquals(2, good.getShapesCount());
		IFeatureIterator it = good.iterator();
		// Skips the first valid feature; the next is the input's third polygon, the 4 x 4 square
		// at position 2.
		it.next();
		// ID and category come from the feature's position (2, 2 % 6), then TIPO, area, six scores.
		Object[] third = it.next().getRecord().getValues();
		assertEquals(2, third[0]);
		assertEquals("monte", third[1]);
		assertEquals(2, third[2]);
		assertEquals(16.0, (Double) third[3], 1e-9);
		for (int j = 4; j < 10; j++) {
			assertTrue((Double) third[j] >= 0 && (Double) third[j] < 1);
		}
		IVectorLayer bad = (IVectorLayer) LayerFile.read(invalid);
		assertEquals(1, bad.getShapesCount());
		IFeature bow = bad.iterator().next();
		// The bowtie sat at position 1, and its first field is 1 rather than its input ID 2.
		assertEquals(1, bow.getRecord().getValue(0));
		assertEquals("lazo", bow.getRecord().getValue(1));
	}
}
