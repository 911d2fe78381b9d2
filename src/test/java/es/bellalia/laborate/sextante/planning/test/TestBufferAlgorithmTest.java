/*
 * Buffers two squares by a distance of 2 through SextanteCmd and checks each result's area and
 * that its input fields are carried over.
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
import es.unex.sextante.dataObjects.IFeatureIterator;
import es.unex.sextante.dataObjects.IFeature;
import es.unex.sextante.dataObjects.IVectorLayer;
import es.unex.sextante.dataObjects.LayerFile;

public class TestBufferAlgorithmTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void buffersEachPolygonByTheDistanceAndKeepsItsFields() throws Exception {
		File in = tmp.newFile("plots.txt");
		Files.write(in.toPath(), ("geometry\tID:Integer\tNAME:String\n"
				+ "POLYGON ((0 0, 10 0, 10 10, 0 10, 0 0))\t1\tuno\n"
				+ "POLYGON ((20 0, 24 0, 24 4, 20 4, 20 0))\t2\tdos\n").getBytes(StandardCharsets.UTF_8));
		File out = new File(tmp.getRoot(), "buffered.shp");

		SextanteCmd.main(new String[] { TestBufferAlgorithm.class.getName(), "CAPA=" + in, "DISTANCIA=2",
				"RESULT=" + out });

		IVectorLayer layer = (IVectorLayer) LayerFile.read(out);
		assertEquals(2, layer.getShapesCount());
		IFeatureIterator it = layer.iterator();
		IFeature first = it.next();
		IFeature second = it.next();
		// A square of side s buffered by d covers s*s + 4*s*d + pi*d*d.
		assertEquals(100 + 80 + Math.PI * 4, first.getGeometry().getArea(), 0.2);
		// The 4 x 4 square gives 16 + 32 + 4 pi, about 60.6.
		assertEquals(16 + 32 + Math.PI * 4, second.getGeometry().getArea(), 0.2);
		// Fields stay with their feature: the first keeps ID 1 and the second NAME dos.
		assertEquals(Integer.valueOf(1), first.getRecord().getValue(0));
		assertEquals("dos", second.getRecord().getValue(1));
	}
}
