/*
 * Runs the rural area chain on a small synthetic village and checks the layers and data each step
 * writes: plot matching, preprocessing, the genetic delimitation, the origin, classification and
 * enveloping. Most tests start from the folder returned by RuralVillage.chain(), which holds
 * pre.ser, nr.shp, apt.shp, sol.ser and the ori outputs. The first test writes its own inputs into
 * the temporary folder. Algorithms are run through SextanteCmd.main with NAME=value arguments, and
 * their outputs are read back with LayerFile and GeometriesUtils.
 */
package es.ralvinor.gac.planning.ruralarea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.vividsolutions.jts.geom.Geometry;

import es.ralvinor.gac.planning.general.recovery.GeneralRecoverySolutionData;
import es.ralvinor.gac.planning.ruralarea.classification.gui.RuralAreaClassificationGuiAlgorithm;
import es.ralvinor.gac.planning.ruralarea.enveloping.gui.FirstLandscapeEnvelopingGuiAlgorithm;
import es.ralvinor.gac.planning.ruralarea.preprocessing.MatchPlotMapAlgorithm;
import es.ralvinor.gac.planning.ruralarea.preprocessing.RuralAreaPreprocessedData;
import es.ralvinor.gac.planning.utils.GeometriesUtils;
import es.unex.sextante.cmd.SextanteCmd;
import es.unex.sextante.dataObjects.IFeature;
import es.unex.sextante.dataObjects.IVectorLayer;
import es.unex.sextante.dataObjects.LayerFile;

/** The rural area chain on the hand-made village, one step a test, each reading what the last wrote. */
public class RuralAreaChainTest {

	/**
	 * JUnit creates a new temporary folder for each test and deletes it afterwards, so outputs
	 * written here never leak between tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Features come back in layer order. Tests index plots by that order, so in the 6 x 6 grid
	 * plot (2,2) is index 2 * 6 + 2 = 14.
	 */
	static List<IFeature> features(File f) throws Exception {
		return GeometriesUtils.getFeatureList((IVectorLayer) LayerFile.read(f));
	}

	/**
	 * Reads the layer again on every call to look up the field's index by name, then takes that
	 * index from the given feature's record. The feature must come from the same layer file.
	 */
	static Object value(IFeature f, File layer, String field) throws Exception {
		return f.getRecord().getValue(((IVectorLayer) LayerFile.read(layer)).getFieldIndexByName(field));
	}

	/** The 8 traditional housings' centroids (buildings with tipo_estru T and tipo_habi other than OT). */
	static List<Geometry> traditionalHousings(File dir) throws Exception {
		// Each housing is reduced to its centroid, so later contains checks test a single point
		// rather than a whole footprint.
		List<Geometry> out = new ArrayList<Geometry>();
		File b = new File(dir, "buildings.txt");
		for (IFeature f : features(b)) {
			if ("T".equals(value(f, b, "tipo_estru")) && !"OT".equals(value(f, b, "tipo_habi"))) {
				out.add(f.getGeometry().getCentroid());
			}
		}
		return out;
	}

	@Test
	public void matchPlotMapKeepsThePlotsOverlappingTheMap() throws Exception {
		// The map is one square from (0,0) to (60,60) with a single text field.
		File dir = tmp.getRoot();
		RuralVillage.writeAll(dir);
		File map = RuralVillage.write(dir, "map.txt", "geometry\tNAME:String\n" + RuralVillage.square(0, 0, 60, 60)
				+ "\tzona\n");
		File out = new File(dir, "matched.shp");
		// The algorithm takes its inputs and its RESULT shapefile as NAME=path arguments and
		// writes the matched plots to out.
		SextanteCmd.main(new String[] { MatchPlotMapAlgorithm.class.getName(), "PLOT_MAP=" + map,
				"RURAL_AREA=" + new File(dir, "plots.txt"), "RESULT=" + out });
		List<String> refs = new ArrayList<String>();
		// Field 0 holds the plot reference, and the expected order has the first digit changing
		// fastest: P00, P10, P20, then P01.
		for (IFeature f : features(out)) {
			refs.add((String) f.getRecord().getValue(0));
		}
		// The 3 x 3 plots inside; those that only touch its edge are left out.
		assertEquals("[P00, P10, P20, P01, P11, P21, P02, P12, P22]", refs.toString());
	}

	@Test
	public void preprocessingWritesTheDataFileThePlotLayerAndTheSideLayers() throws Exception {
		File dir = RuralVillage.chain();
		RuralAreaPreprocessedData data = GeometriesUtils.readPreprocessedData(new File(dir, "pre.ser").getPath());
		// 36 plots and the road strip (land use CA) cut into 5 rings.
		assertEquals(41, data.getPlotsNumber());
		assertEquals(16, data.getBuildingsNumber());
		assertEquals(8, data.getTraditionalHousingBuildingsNumber());
		// DMC: mean of the shortest half of the 28 distances between the 8 traditional housings.
		assertEquals((8 * 20 + 6 * Math.sqrt(800)) / 14, data.getTraditionalDMCValue(), 1e-9);
		File result = new File(dir, "pre_result.shp");
		List<IFeature> plots = features(result);
		assertEquals(41, plots.size());
		// Nearest lighting point: plot (0,0) is 42.4 m from (50 50), plot (2,2) holds it.
		assertEquals(Math.sqrt(1800), (Double) value(plots.get(0), result, "MIN_LUZ"), 1e-9);
		assertEquals(0.0, (Double) value(plots.get(14), result, "MIN_LUZ"), 1e-9);
		// MIN_SANEAM is read from the same first plot as MIN_LUZ.
		assertEquals(2.0, (Double) value(plots.get(0), result, "MIN_SANEAM"), 1e-9);
		// Access codes: 1 within 10 m of a road line, 2 through a neighbour, 0 none.
		byte[] roads = data.getDistanceToRoads();
		assertEquals(1, roads[0]);
		assertEquals(2, roads[6]);
		assertEquals(0, roads[12]);
		byte[] alleys = data.getDistanceToAlleyway();
		assertEquals(1, alleys[2]);
		assertEquals(2, alleys[1]);
		assertEquals(0, alleys[0]);
		// Each side layer is written under out with the prefix preprocesado_buffer_.
		for (String side : new String[] { "trad_1", "comun_dmc", "trad_ley_no_cut" }) {
			assertTrue(side, new File(dir, "out/preprocesado_buffer_" + side + ".shp").isFile());
		}
		// Potential plots: 1 traditional, 2 common, 3 both, 0 neither, plot by plot.
		boolean[] t = data.getPotencialTraditionalPlotInDMCDistance();
		boolean[] c = data.getPotencialCommonPlotInDMCDistance();
		List<IFeature> potential = features(new File(dir, "out/potential_plots_with_dmc.shp"));
		boolean both = false;
		// Each plot's code is t + 2c, so a plot potential for both kinds gives 1 + 2 = 3. Index i
		// must line up in both arrays and in the layer.
		for (int i = 0; i < 41; i++) {
			assertEquals("plot " + i, (t[i] ? 1 : 0) + (c[i] ? 2 : 0), potential.get(i).getRecord().getValue(1));
			both |= t[i] && c[i];
		}
		// At least one plot must be potential for both kinds, or the 3 code would go untested.
		assertTrue(both);
	}

	@Test
	public void geneticWritesTheDelimitationTheAptitudeMapAndTheSolution() throws Exception {
		File dir = RuralVillage.chain();
		File nr = new File(dir, "nr.shp");
		List<IFeature> areas = features(nr);
		assertEquals(1, areas.size());
		assertEquals(Integer.valueOf(1), value(areas.get(0), nr, "NUCLEO"));
		File apt = new File(dir, "apt.shp");
		List<IFeature> plots = features(apt);
		assertEquals(41, plots.size());
		// sol.ser holds a serialized GeneralRecoverySolutionData with one byte per plot, in the
		// same order as apt.shp.
		ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(dir, "sol.ser")));
		byte[] solution = ((GeneralRecoverySolutionData) in.readObject()).getSolution();
		in.close();
		double nrht = 0;
		for (int i = 0; i < 41; i++) {
			int category = (Integer) value(plots.get(i), apt, "CATEGORY");
			assertEquals(category, solution[i]);
			// Only category 1 (NRHT) plots are added to the area.
			nrht += category == 1 ? plots.get(i).getGeometry().getArea() : 0;
		}
		// The delimitation is the NRHT plots, cut to the buildings' buffers.
		assertEquals(8400, nrht, 1e-6);
		// Cutting to the building buffers removes 8400 - 8393.06 = 6.94 m² from the NRHT plots.
		assertEquals(8393.06, areas.get(0).getGeometry().getArea(), 0.01);
	}

	@Test
	public void originWritesThePlotsAroundTheHousingsNearestToRoads() throws Exception {
		File dir = RuralVillage.chain();
		List<IFeature> origin = features(new File(dir, "ori/origen_1.shp"));
		assertEquals(1, origin.size());
		// 25 % of the 8 traditional housings, buffered by the DMC: the plots touching it.
		Geometry g = origin.get(0).getGeometry();
		// The single origin polygon covers 60 x 80 = 4800 m².
		assertEquals(60 * 80, g.getArea(), 1e-6);
		int in = 0;
		for (Geometry h : traditionalHousings(dir)) {
			in += g.contains(h) ? 1 : 0;
		}
		// Six of the eight housings fall inside the origin. The other two are what the
		// classification test expects one buffer step to take in.
		assertEquals(6, in);
		// A second origin layer, with the suffix _5, must also be written.
		assertTrue(new File(dir, "ori/origen_1_5.shp").isFile());
	}

	@Test
	public void classificationGrowsTheOriginUntilEveryTraditionalHousingIsIn() throws Exception {
		File dir = RuralVillage.chain();
		File out = tmp.newFolder("cla");
		SextanteCmd.main(new String[] { RuralAreaClassificationGuiAlgorithm.class.getName(),
				"RURAL_AREA_ORIGIN=" + new File(dir, "ori/origen_1.shp"), "BUFFER=1",
				"PREPROCESSED_FILE=" + new File(dir, "pre.ser"), "OUTPUT_FOLDER=" + out });
		// One step of 1 x DMC takes in the two traditional housings left outside.
		assertEquals("[classification_buffer_0.shp]", java.util.Arrays.toString(out.list()));
		// The only buffer layer written is read, and every housing centroid must lie within its
		// first feature.
		Geometry buffer = features(new File(out, "classification_buffer_0.shp")).get(0).getGeometry();
		for (Geometry h : traditionalHousings(dir)) {
			assertTrue(buffer.contains(h));
		}
	}

	@Test
	public void envelopingWritesTheBaseTheRingAndItsPlots() throws Exception {
		File dir = RuralVillage.chain();
		File out = tmp.newFolder("env");
		// user.home is pointed at the temporary root so the algorithm's sextante log is written
		// there and can be read later.
		String home = System.getProperty("user.home");
		System.setProperty("user.home", tmp.getRoot().getPath());
		try {
			SextanteCmd.main(new String[] { FirstLandscapeEnvelopingGuiAlgorithm.class.getName(),
					"RURAL_AREA=" + new File(dir, "nr.shp"), "BUILDINGS=" + new File(dir, "buildings.txt"),
					"LAND_USES=" + new File(dir, "landuses.txt"), "APTITUDES=" + new File(dir, "apt.shp"),
					"BUFFER_SIZE_RATIO=3", "NUMBER_OF_PLOTS_IN_GROUPS=1", "DISCARD_APTITUDE=2",
					"BASE_AREA_WEIGHTS_FILE_NAME=" + new File(dir, "base.properties"),
					"NR_WEIGHTS_FILE_NAME=" + new File(dir, "nr.properties"),
					"NR_LANDSCAPE_WEIGHTS_FILE_NAME=" + new File(dir, "landscape.properties"),
					"PREPROCESSED_FILE=" + new File(dir, "pre.ser"), "OUTPUT_FOLDER=" + out });
		} finally {
			// Restored in finally, so a failing run cannot leave the property changed for other
			// tests.
			System.setProperty("user.home", home);
		}
		Geometry base = features(new File(out, "envolvente_1_base.shp")).get(0).getGeometry();
		Geometry nr = features(new File(dir, "nr.shp")).get(0).getGeometry();
		// The base keeps the delimitation's area to within 0.01 m².
		assertEquals(nr.getArea(), base.getArea(), 0.01);
		// The ring (1 x DMC around the base) does not overlap the base.
		Geometry ring = features(new File(out, "envolvente_buffer.shp")).get(0).getGeometry();
		assertEquals(0, ring.intersection(base).getArea(), 0.01);
		// The ring must be more than a sliver, at over 10000 m².
		assertTrue(ring.getArea() > 10000);
		assertEquals(41, features(new File(out, "nuevos_usos.shp")).size());
		// Groups of up to 3 ring plots, each of one use.
		List<IFeature> groups = features(new File(out, "envolvente_buffer_unida.shp"));
		assertFalse(groups.isEmpty());
		// The land use chart is read from the log under the redirected home, and its first line
		// must list the use columns.
		String chart = new String(Files.readAllBytes(new File(tmp.getRoot(), "sextante/sextante.log").toPath()),
				StandardCharsets.UTF_8);
		assertTrue(chart, chart.startsWith("Usos;MO;TA;"));
	}
}
