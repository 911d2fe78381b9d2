/*
 * Dissolves four squares through UnionTestAlgorithm in chunks of two. It checks that touching
 * squares merge into one polygon whose area field matches its geometry, while a detached square
 * stays alone.
 */
package es.bellalia.laborate.sextante.planning.test;

import static org.junit.Assert.assertEquals;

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

public class UnionTestAlgorithmTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void dissolvesTouchingPolygonsChunkByChunkAsATree() throws Exception {
		File in = tmp.newFile("plots.txt");
		// Squares 1 and 2 share an edge and square 3 sits on top of square 1, together an L of
		// area 300; square 4 touches none of them.
		Files.write(in.toPath(), ("geometry\tID:Integer\n"
				+ "POLYGON ((0 0, 10 0, 10 10, 0 10, 0 0))\t1\n"
				+ "POLYGON ((10 0, 20 0, 20 10, 10 10, 10 0))\t2\n"
				+ "POLYGON ((0 10, 10 10, 10 20, 0 20, 0 10))\t3\n"
				+ "POLYGON ((40 0, 45 0, 45 5, 40 5, 40 0))\t4\n").getBytes(StandardCharsets.UTF_8));
		File out = new File(tmp.getRoot(), "union.shp");

		// Chunks of 2 features, merged pairwise.
		SextanteCmd.main(new String[] { UnionTestAlgorithm.class.getName(), "CAPA=" + in, "LIMIT=2", "MODO=true",
				"RESULT=" + out });

		IVectorLayer layer = (IVectorLayer) LayerFile.read(out);
		assertEquals(2, layer.getShapesCount());
		IFeatureIterator it = layer.iterator();
		IFeature l = it.next();
		IFeature square = it.next();
		assertEquals(300.0, l.getGeometry().getArea(), 1e-9);
		assertEquals(300.0, (Double) l.getRecord().getValue(1), 1e-9);
		assertEquals(1, square.getRecord().getValue(0));
		assertEquals(25.0, (Double) square.getRecord().getValue(1), 1e-9);
	}
}
