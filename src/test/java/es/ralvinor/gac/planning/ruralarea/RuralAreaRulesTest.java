package es.ralvinor.gac.planning.ruralarea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.vividsolutions.jts.geom.Geometry;

import es.ralvinor.gac.planning.ruralarea.genetic.gui.RuralAreaParallelGeneticGuiAlgorithm;
import es.ralvinor.gac.planning.ruralarea.preprocessing.RuralAreaPreprocessedData;
import es.ralvinor.gac.planning.ruralarea.preprocessing.gui.RuralAreaPreprocessingGuiAlgorithm;
import es.ralvinor.gac.planning.utils.GeometriesUtils;
import es.unex.sextante.cmd.SextanteCmd;
import es.unex.sextante.core.GeoAlgorithm;
import es.unex.sextante.dataObjects.IFeature;
import es.unex.sextante.exceptions.GeoAlgorithmExecutionException;

/** The rules the rural chain rests on: aptitude weights, objective weights, perimeter, consolidation, roads. */
public class RuralAreaRulesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Runs the genetic step as the host does, for runs that fail, and gives the message. */
	static String geneticFailure(File dir, String weights, double aptitudeWeight) throws Exception {
		// Calls processAlgorithm directly, so the GeoAlgorithmExecutionException reaches this
		// method and its message can be returned.
		GeoAlgorithm alg = new RuralAreaParallelGeneticGuiAlgorithm();
		alg.defineCharacteristics();
		alg.getParameters().getParameter("TRADITIONAL_AREA_APTITUDE_WEIGHTS_FILE_NAME").setParameterValue(weights);
		alg.getParameters().getParameter("COMMON_AREA_APTITUDE_WEIGHTS_FILE_NAME").setParameterValue(weights);
		alg.getParameters().getParameter("PREPROCESSED_FILE").setParameterValue(new File(dir, "pre.ser").getPath());
		alg.getParameters().getParameter("SOLUTION_FILE").setParameterValue(new File(dir, "x.ser").getPath());
		alg.getParameters().getParameter("OBJECTIVE_FUNCTION_WEIGHT_APTITUDE").setParameterValue(aptitudeWeight);
		try {
			alg.processAlgorithm();
		} catch (GeoAlgorithmExecutionException e) {
			return e.getMessage();
		}
		fail("the run should fail");
		// Not reached after fail; the compiler needs a return.
		return null;
	}

	static double logged(String label) {
		// Label is quoted literally. Only the first occurrence in the genetic run's log is read.
		Matcher m = Pattern.compile(Pattern.quote(label) + "\\s*: (\\S+)").matcher(RuralVillage.geneticLog);
		assertTrue(label, m.find());
		return Double.parseDouble(m.group(1));
	}

	@Test
	public void aptitudeAddsTheWeightedBlocksOfEachPlot() throws Exception {
		File dir = RuralVillage.chain();
		File apt = new File(dir, "apt.shp");
		List<IFeature> plots = RuralAreaChainTest.features(apt);
		// Plot (0,0), no buildings, ta, road within 10 m: 0.2 * (0.5 * 0.6 + 0.5 * 0.2) land
		// + 0.3 * (0.2 * 1 road + 0.1 + 0.1 networks within 30 m + 0.1 * 0.5 light within 120 m)
		// + 0.1 * (0.5 * 0.5 slope + 0.5 * 1 aspect).
		assertEquals(0.29, (Double) RuralAreaChainTest.value(plots.get(0), apt, "APT_NRTH"), 1e-9);
		// Plot (1,0) also reaches the alleyway through a neighbour: + 0.3 * 0.2 * 0.5.
		assertEquals(0.32, (Double) RuralAreaChainTest.value(plots.get(1), apt, "APT_NRTH"), 1e-9);
		// Plot (2,2), a traditional housing P of type M (historic and rural): built structure
		// 0.4 * (0.3 * t + 0.15 * 1 + 0.15 * 1 + 0.15 * 1), t = 1 traditional, 0.5 common.
		assertEquals(0.735, (Double) RuralAreaChainTest.value(plots.get(14), apt, "APT_NRTH"), 1e-9);
		// Only t differs from APT_NRTH: 0.4 * 0.3 * (1 - 0.5) = 0.06 less.
		assertEquals(0.675, (Double) RuralAreaChainTest.value(plots.get(14), apt, "APT_NRC"), 1e-9);
	}

	@Test
	public void objectiveWeightsMustSumToOneAndWeightsFilesHoldEveryKey() throws Exception {
		File dir = RuralVillage.chain();
		// The chain ran with the default weights, 0.4 + 0.1 + 0.1 + 0.1 + 0.2 + 0.1.
		assertTrue(new File(dir, "apt.shp").isFile());
		String trad = new File(dir, "trad.properties").getPath();
		// The aptitude weight 0.5 in place of 0.4 makes the sum 1.1.
		assertTrue(geneticFailure(dir, trad, 0.5).endsWith("no suman 1"));
		File lacking = tmp.newFile("lacking.properties");
		Files.write(lacking.toPath(), RuralVillage.weights(1).replace("estructura_natural=0.1\n", "")
				.getBytes(StandardCharsets.UTF_8));
		// The weight 0.4 keeps the sum at 1, so the missing key is the only cause of failure.
		assertEquals("Parameter 'estructura_natural' not found!", geneticFailure(dir, lacking.getPath(), 0.4));
	}

	@Test
	public void perimeterAndConsolidationOfTheDelimitation() throws Exception {
		File dir = RuralVillage.chain();
		File apt = new File(dir, "apt.shp");
		Geometry nrht = null;
		for (IFeature f : RuralAreaChainTest.features(apt)) {
			if (Integer.valueOf(1).equals(RuralAreaChainTest.value(f, apt, "CATEGORY"))) {
				nrht = nrht == null ? f.getGeometry() : nrht.union(f.getGeometry());
			}
		}
		// Perimeter: each plot's frontier less the borders it shares with plots of its area.
		assertEquals(nrht.getLength(), logged("Perímetro"), 1e-3);
		// Consolidation by law: buildings / (0.8 * area / 300 m² minimum plot).
		double area = logged("Área del núcleo tradicional");
		// For example, 8400 m² allows 0.8 * 8400 / 300 = 22.4 minimum plots.
		assertEquals(logged("Num edificacions") / (0.8 * area / 300), logged("Consolidación"), 1e-9);
		assertTrue(logged("Consolidación") >= 0.5);
	}

	@Test
	public void roadPolygonsAloneGiveTheAccessCodes() throws Exception {
		File dir = tmp.getRoot();
		StringBuilder plots = new StringBuilder("geometry\tREF:String\n");
		StringBuilder buildings = new StringBuilder(
				"geometry\ttipo_estru:String\ttipo_habi:String\tconsolida:String\ttipo_edif:String\n");
		for (int c = 0; c < 4; c++) {
			// Four 20 m plots in a row, each with an 8 m housing at its centre. Housing centres
			// are 20, 40 or 60 m apart.
			plots.append(RuralVillage.square(20 * c, 0, 20 * c + 20, 20)).append("\tP").append(c).append('\n');
			buildings.append(RuralVillage.square(20 * c + 6, 6, 20 * c + 14, 14)).append("\tT\tP\tS\tM\n");
		}
		RuralVillage.write(dir, "plots.txt", plots.toString());
		RuralVillage.write(dir, "buildings.txt", buildings.toString());
		// TIPO_VIA is the second field here: a square at the left end, a street at the right.
		RuralVillage.write(dir, "roadpolys.txt", "geometry\tID:Integer\tTIPO_VIA:String\n"
				+ RuralVillage.square(-10, 0, -2, 20) + "\t1\tP\n" + RuralVillage.square(85, 0, 95, 20) + "\t2\tR\n");
		new File(dir, "out").mkdir();
		SextanteCmd.main(new String[] { RuralAreaPreprocessingGuiAlgorithm.class.getName(),
				"BUILDINGS=" + new File(dir, "buildings.txt"), "INPUT_LAYER=" + new File(dir, "plots.txt"),
				"ROADS_POLYGONS=" + new File(dir, "roadpolys.txt"), "PERCENTAGE_BULDINGS_IN_DMC=2",
				"PREPROCESSING_DATA_FILE_NAME=" + new File(dir, "pre.ser"), "OUTPUT_FOLDER=" + new File(dir, "out"),
				"RESULT=" + new File(dir, "result.shp") });
		RuralAreaPreprocessedData data = GeometriesUtils.readPreprocessedData(new File(dir, "pre.ser").getPath());
		// Nearest square 2 m from plot 0; street 5 m from plot 3; no alleyway at all.
		assertEquals("[1, 2, 0, 0]", java.util.Arrays.toString(data.getDistanceToSquare()));
		assertEquals("[0, 0, 2, 1]", java.util.Arrays.toString(data.getDistanceToRoads()));
		assertEquals("[0, 0, 0, 0]", java.util.Arrays.toString(data.getDistanceToAlleyway()));
		// DMC at 75 %: the 4 shortest of the 6 distances between the 4 housings (3 of 20 m, 1 of 40 m).
		assertEquals(25, data.getTraditionalDMCValue(), 1e-9);
	}
}
