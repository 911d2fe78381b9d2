/*
 * Runs the buffer algorithm through SextanteCmd and checks the buffers it draws around road axes.
 * Each call writes tab-separated text layers (one 10 x 10 plot, two categories, one border) into a
 * temporary folder. It then passes them as NAME=value arguments and reads back the RESULT layer.
 * The tests check how many shapes come out and the area of each, which shows the buffer distance
 * used for each owner.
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
import es.unex.sextante.dataObjects.IVectorLayer;
import es.unex.sextante.dataObjects.LayerFile;

public class BufferTestAlgorithmTest {

	/**
	 * JUnit gives each test a fresh folder and deletes it afterwards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * UTF-8 keeps owner names such as Autonómica intact; newFile throws if the name already exists
	 * in the folder.
	 */
	private File write(String name, String text) throws Exception {
		File f = tmp.newFile(name);
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	/** Runs the algorithm on one plot and the given road axes, and reads the RESULT layer it wrote. */
	private IVectorLayer buffer(File axes, String ownerField, String out) throws Exception {
		// The out name is part of every input file name, so calling buffer twice in one test does
		// not reuse a name.
		File plots = write("plots-" + out + ".txt", "geometry\tID:Integer\tCAT:Integer\tFIX:Boolean\n"
				+ "POLYGON ((0 0, 10 0, 10 10, 0 10, 0 0))\t1\t10\tfalse\n");
		File categories = write("categories-" + out + ".txt",
				"NAME:String\tMIN:Double\tMAX:Double\tCOMP:Double\tAPT:Double\tFIELD:String\tID:Integer\tFIXED:Boolean\n"
						+ "Agrario\t0.0\t1000.0\t1.0\t1.0\tA_AG\t10\tfalse\n"
						+ "Urbano\t0.0\t1000.0\t1.0\t1.0\tA_UR\t30\ttrue\n");
		File borders = write("borders-" + out + ".txt", "geometry\tTITULAR:String\nLINESTRING (0 10, 100 10)\tEstatal\n");
		File result = new File(tmp.getRoot(), out);
		SextanteCmd.main(new String[] { BufferTestAlgorithm.class.getName(), "LAYER=" + plots, "P_INITCAT=CAT",
				"P_FIXCAT=FIX", "CAT_PARAMETERS=" + categories, "VIAS_EJES=" + axes, "VIAS_EJES_TITULAR=" + ownerField,
				"VIAS_BORDES=" + borders, "VIAS_BORDES_TITULAR=TITULAR", "RESULT=" + result });
		return (IVectorLayer) LayerFile.read(result);
	}

	@Test
	public void buffersTheRoadAxesByTheirOwner() throws Exception {
		// Straight axes 100 long, far apart; the municipal one is not buffered.
		File axes = write("axes.txt", "geometry\tTITULAR:String\n"
				+ "LINESTRING (0 0, 100 0)\tEstatal\n"
				+ "LINESTRING (0 200, 100 200)\tAutonómica\n"
				+ "LINESTRING (0 400, 100 400)\tProvincial\n"
				+ "LINESTRING (0 600, 100 600)\tMunicipal\n");
		IVectorLayer layer = buffer(axes, "TITULAR", "buffers.shp");
		assertEquals(3, layer.getShapesCount());
		IFeatureIterator it = layer.iterator();
		// A segment of length 100 buffered by d covers about 200 d + pi d^2 (round ends are polygons).
		double[] distances = { 30, 12, 9.5 };
		for (double d : distances) {
			// Shapes come back in axis order. For d = 30 the expected area is 6000 + 2827.4 =
			// 8827.4; the tolerance of 1% of the round-end area (about 28.3) allows for the
			// polygon caps.
			assertEquals(200 * d + Math.PI * d * d, it.next().getGeometry().getArea(), 0.01 * Math.PI * d * d);
		}
	}

	/** The owner is read from the chosen field; a missing or unlisted owner adds no buffer. */
	@Test
	public void readsTheChosenOwnerFieldAndSkipsRoadsWithNoListedOwner() throws Exception {
		File axes = write("owner.txt", "geometry\tID:Integer\tOWNER:String\n"
				+ "LINESTRING (0 0, 100 0)\t1\tEstatal\n"
				+ "LINESTRING (0 200, 100 200)\t2\t\n");
		IVectorLayer layer = buffer(axes, "OWNER", "owner.shp");
		assertEquals(1, layer.getShapesCount());
		assertEquals(200 * 30 + Math.PI * 30 * 30, layer.iterator().next().getGeometry().getArea(), 0.01 * Math.PI * 30 * 30);

		File municipal = write("municipal.txt", "geometry\tTITULAR:String\nLINESTRING (0 600, 100 600)\tMunicipal\n");
		// An axes file with only a Municipal road yields a layer with no shapes at all.
		assertEquals(0, buffer(municipal, "TITULAR", "municipal.shp").getShapesCount());
	}
}
