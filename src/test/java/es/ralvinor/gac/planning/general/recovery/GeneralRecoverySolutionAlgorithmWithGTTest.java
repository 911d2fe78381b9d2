/*
 * Checks the command-line entry point that turns a saved solution and a plot layer into a category
 * map. The test builds six 10 x 10 squares with a Pre_CatID field and serialises a
 * GeneralRecoverySolutionData whose plotsIndex gives each plot its grouped index. It then runs
 * main with the solution, layer and map paths and reads back the map's ID and CATEGORIA fields.
 * Variable plots take categoryID[solution[grouped]] and the other plots take
 * categoryID[Pre_CatID].
 */
package es.ralvinor.gac.planning.general.recovery;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import es.unex.sextante.dataObjects.IFeature;
import es.unex.sextante.dataObjects.IFeatureIterator;
import es.unex.sextante.dataObjects.IVectorLayer;
import es.unex.sextante.dataObjects.LayerFile;

public class GeneralRecoverySolutionAlgorithmWithGTTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void writesTheSolutionCategoryOfVariablePlotsAndThePreCatIdCategoryOfTheOthers() throws Exception {
		// Plots 0, 2, 4 are variable (grouped 0, 1, 2), 1 and 5 fixed (3, 4), 3 not computable (5).
		int[] preCatId = { 1, 2, 1, 9, 0, 0 };
		// Each row is a WKT square and an integer, separated by a tab; square i spans x from 10i
		// to 10i+10.
		StringBuilder sb = new StringBuilder("geometry\tPre_CatID:Integer\n");
		for (int i = 0; i < preCatId.length; i++) {
			int x = 10 * i;
			sb.append("MULTIPOLYGON (((" + x + " 0, " + (x + 10) + " 0, " + (x + 10) + " 10, " + x + " 10, " + x
					+ " 0)))\t" + preCatId[i] + "\n");
		}
		File layer = tmp.newFile("result.shp");
		Files.write(layer.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
		// Twelve ids, so any Pre_CatID from 0 to 9 has an entry; plot 3's Pre_CatID 9 maps to 100.
		int[] categoryID = { 10, 20, 30, 40, 50, 60, 70, 80, 90, 100, 110, 120 };
		File solution = tmp.newFile("solution.dat");
		ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(solution));
		// Grouped indexes below 3 read the solution array: plot 2 has grouped index 1, solution[1]
		// is 3, and categoryID[3] is 40.
		out.writeObject(new GeneralRecoverySolutionData(new byte[] { 1, 3, 1 }, categoryID,
				new int[] { 0, 3, 1, 5, 2, 4 }, new float[12], 5, 3, 4));
		out.close();
		File map = new File(tmp.getRoot(), "map.shp");

		// The output path is absolute, while the two input paths are whatever TemporaryFolder
		// returns.
		GeneralRecoverySolutionAlgorithmWithGT.main(new String[] { solution.getPath(), layer.getPath(), map.getAbsolutePath() });

		IVectorLayer written = (IVectorLayer) LayerFile.read(map);
		assertEquals("ID", written.getFieldName(0));
		assertEquals("CATEGORIA", written.getFieldName(1));
		// Traced per plot: 0→g0→sol 1→20, 1→g3→Pre 2→30, 2→g1→sol 3→40, 3→g5→Pre 9→100, 4→g2→sol
		// 1→20, 5→g4→Pre 0→10.
		int[] expected = { 20, 30, 40, 100, 20, 10 };
		IFeatureIterator it = written.iterator();
		for (int i = 0; i < expected.length; i++) {
			IFeature feature = it.next();
			assertEquals(Integer.valueOf(i), feature.getRecord().getValue(0));
			assertEquals("plot " + i, Integer.valueOf(expected[i]), feature.getRecord().getValue(1));
			// Centroid x of 10i+5 shows that features keep the input order, so ID i matches square
			// i.
			assertEquals(10 * i + 5, feature.getGeometry().getCentroid().getX(), 1e-9);
		}
		assertEquals(expected.length, written.getShapesCount());
	}
}
