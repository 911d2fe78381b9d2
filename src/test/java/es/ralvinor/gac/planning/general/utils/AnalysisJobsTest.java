/*
 * Runs the analysis and utility jobs through SextanteCmd and checks their files and their
 * standard-error logs. The @BeforeClass chain writes sa.sol, sa.shp and psa.result once into the
 * shared folder, and the tests that analyse a solution read those files. Some jobs report only by
 * logging, so runLogged captures standard error and find pulls a value out of it with a regex.
 * field reads a layer column as ints, and spots counts 4-connected same-category groups on the
 * grid so that reported spot counts can be checked against an independent count.
 */
package es.ralvinor.gac.planning.general.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import es.ralvinor.gac.planning.PlanningTestData;
import es.ralvinor.gac.planning.general.SolutionCheck;
import es.ralvinor.gac.planning.general.preprocessing.GeneralPreprocessedData;
import es.ralvinor.gac.planning.general.recovery.GeneralRecoverySolutionData;
import es.unex.sextante.cmd.SextanteCmd;
import es.unex.sextante.dataObjects.IFeature;
import es.unex.sextante.dataObjects.IFeatureIterator;
import es.unex.sextante.dataObjects.IVectorLayer;
import es.unex.sextante.dataObjects.LayerFile;

/**
 * The eight jobs of general.utils, each run through SextanteCmd. The chain is made once: the
 * 4 x 4 grid of PlanningTestData preprocessed, then a sequential annealing (solution file and map)
 * and a parallel annealing with checkpoints (its .result file).
 */
public class AnalysisJobsTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The Gui annealing jobs are named by string, as their class names under this package.
	 */
	private static final String SA = "es.ralvinor.gac.planning.general.sa.gui.";
	private static File dir;
	private static PlanningTestData.Preprocessed pre;

	@BeforeClass
	public static void chain() throws Exception {
		dir = tmp.getRoot();
		// Unlike the other annealing tests, this preprocesses straight into the root folder.
		pre = PlanningTestData.preprocess(dir);
		// sa.sol and sa.shp are read by the SolutionToMap, SolutionAnalyse and
		// FitnessFunctionCalculation tests.
		SextanteCmd.main(new String[] { SA + "SimulatedAnnealingGuiAlgorithm", "INPUT_LAYER=" + pre.layer,
				"PREPROCESSED_FILE=" + pre.data, "SOLUTION_FILE=" + file("sa.sol"), "OUTPUT_LAYER=" + file("sa.shp"),
				"INDIVIDUAL_FITNESS_CALCULATION_METHOD=3", "NMOVIMIENTOS=200", "NTEMPERATURAS=3" });
		// Three processors with checkpoints leave psa.result holding three replicas, which the
		// checkpoint analysis test relies on.
		SextanteCmd.main(new String[] { SA + "PlaningParallelSimulatedAnnealingGuiAlgorithm", "INPUT_LAYER=" + pre.layer,
				"PREPROCESSED_FILE=" + pre.data, "SOLUTION_FILE=" + file("psa.sol"), "OUTPUT_LAYER=" + file("psa.shp"),
				"INDIVIDUAL_FITNESS_CALCULATION_METHOD=3", "NMOVIMIENTOS=200", "NTEMPERATURAS=2", "PROCESSORS=3",
				"SAVE_CHECKPOINT=true" });
	}

	private static String file(String name) {
		return new File(dir, name).getPath();
	}

	/** Runs SextanteCmd.main and returns what it logged to standard error. */
	private static String runLogged(String... args) {
		// Standard error is swapped for a buffer and restored in finally, so a failing job cannot
		// leave System.err redirected.
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setErr(new PrintStream(log, true));
		try {
			SextanteCmd.main(args);
		} finally {
			System.setErr(err);
		}
		return new String(log.toByteArray(), StandardCharsets.UTF_8);
	}

	private static String find(String regex, String text) {
		Matcher m = Pattern.compile(regex).matcher(text);
		// If there is no match, the assertion message carries the whole log; otherwise capture
		// group 1 is returned.
		assertTrue(regex + " in:\n" + text, m.find());
		return m.group(1);
	}

	/** Values of an Integer (or Boolean, as 1 and 0) field of a layer file, in feature order. */
	private static int[] field(String layerFile, String name) throws Exception {
		IVectorLayer layer = (IVectorLayer) LayerFile.read(new File(layerFile));
		int index = layer.getFieldIndexByName(name);
		int[] values = new int[layer.getShapesCount()];
		IFeatureIterator it = layer.iterator();
		for (int i = 0; it.hasNext(); i++) {
			Object value = it.next().getRecord().getValue(index);
			// Boolean fields such as PARC_FIJA become 1 or 0; every other value has to be a
			// Number.
			values[i] = value instanceof Boolean ? ((Boolean) value ? 1 : 0) : ((Number) value).intValue();
		}
		it.close();
		return values;
	}

	/** Spots (groups of edge-adjacent plots of one category) of a category map of the grid. */
	private static int spots(int[] cat) {
		// A label of 0 means unvisited; spot ids start at 1, so count is also the last id given.
		int n = PlanningTestData.SIDE, count = 0;
		int[] label = new int[cat.length];
		for (int p = 0; p < cat.length; p++) {
			if (label[p] == 0) {
				count++;
				fill(cat, label, p, cat[p], count, n);
			}
		}
		return count;
	}

	private static void fill(int[] cat, int[] label, int p, int c, int id, int n) {
		// The recursive flood fill stops outside the grid, on an already labelled plot, or on
		// another category.
		if (p < 0 || p >= cat.length || label[p] != 0 || cat[p] != c) {
			return;
		}
		label[p] = id;
		// Left and right steps are guarded by the column so they do not wrap into the next row; up
		// and down steps rely on the bounds check above.
		if (p % n > 0) fill(cat, label, p - 1, c, id, n);
		if (p % n < n - 1) fill(cat, label, p + 1, c, id, n);
		fill(cat, label, p - n, c, id, n);
		fill(cat, label, p + n, c, id, n);
	}

	/** Writes a solution of the preprocessed data to file, as the optimisers write theirs. */
	private static File writeSolution(GeneralPreprocessedData data, byte[] solution, File file) throws Exception {
		// try-with-resources closes the stream even when writeObject fails.
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
			out.writeObject(new GeneralRecoverySolutionData(solution, data.getCategoryID(), data.getPlotsIndex(),
					data.getAptitudes(), data.getPlotsNumber(), data.getVariablePlotsNumber(), data.getCategoriesNumber()));
		}
		return file;
	}

	@Test
	public void dividingRectangleWritesTheBlocksQuarteredByDefault() throws Exception {
		SextanteCmd.main(new String[] { DividingRectangleUtilityAlgorithm.class.getName(), "OUTPUT_LAYER=" + file("rect.shp") });

		IVectorLayer layer = (IVectorLayer) LayerFile.read(new File(file("rect.shp")));
		// One division: blocks quartered 1, 2, 3, 3 and 2 times.
		assertEquals(4 + 16 + 64 + 64 + 16, layer.getShapesCount());
		double area = 0;
		IFeatureIterator it = layer.iterator();
		while (it.hasNext()) {
			IFeature f = it.next();
			area += f.getGeometry().getArea();
			double cat = (Double) f.getRecord().getValue(layer.getFieldIndexByName("CAT"));
			assertTrue(cat == 2 || cat == 7 || cat == 8 || cat == 9);
		}
		// The pieces should tile a square of side 22500, 506250000 in area, within 1.
		assertEquals(22500.0 * 22500.0, area, 1);
	}

	@Test
	public void compareSolutionsPairsEachPlotWithTheManualPlotItOverlapsMost() throws Exception {
		// Manual labels are strings; REAL_CAT below maps ESPA to 2, A to 7, F to 8 and URNZ to 9.
		File manual = PlanningTestData.write(new File(dir, "manual.txt"), "geometry\tORDEN_V1:String\n"
				+ "POLYGON ((0 0, 10 0, 10 10, 0 10, 0 0))\tESPA\n"
				+ "POLYGON ((10 0, 20 0, 20 10, 10 10, 10 0))\tA\n"
				+ "POLYGON ((0 10, 10 10, 10 20, 0 20, 0 10))\tF\n"
				+ "POLYGON ((10 10, 20 10, 20 20, 10 20, 10 10))\tURNZ\n");
		// The first two polygons match manual squares, the third lies inside F, the fourth reaches
		// only partly into URNZ, and the fifth touches no manual plot.
		File algorithm = PlanningTestData.write(new File(dir, "algorithm.txt"), "geometry\tCATEGORIA:Integer\n"
				+ "POLYGON ((0 0, 10 0, 10 10, 0 10, 0 0))\t2\n"
				+ "POLYGON ((10 0, 20 0, 20 10, 10 10, 10 0))\t8\n"
				+ "POLYGON ((1 11, 9 11, 9 19, 1 19, 1 11))\t8\n"
				+ "POLYGON ((12 12, 30 12, 30 13, 12 13, 12 12))\t9\n"
				+ "POLYGON ((40 40, 41 40, 41 41, 40 41, 40 40))\t7\n");

		String log = runLogged(CompareSolutionsAlgorithm.class.getName(), "MANUAL_SOLUTION=" + manual,
				"ALGORITHM_SOLUTION=" + algorithm, "OUTPUT_LAYER=" + file("compare.shp"));

		// Plots 0, 2 and 3 agree and plot 1 (8 against 7) and plot 4 (no overlap) do not, so 3 of
		// 5 gives 60.0%.
		assertEquals("3(60.0%)", find("Aciertos: (\\S+)", log));
		assertEquals("[2, 8, 8, 9, 7]", Arrays.toString(field(file("compare.shp"), "CAT")));
		// A plot that overlaps no manual plot gets REAL_CAT 0.
		assertEquals("[2, 7, 8, 9, 0]", Arrays.toString(field(file("compare.shp"), "REAL_CAT")));
	}

	@Test
	public void countHitsAptitudeCountsPlotsGivenTheirMostAptCategory() throws Exception {
		File apt = PlanningTestData.write(new File(dir, "apt.txt"),
				"geometry\tAGRO:Double\tESPNAT:Double\tFOREST:Double\tURBAN:Double\n"
						+ PlanningTestData.square(0, 0) + "\t0.9\t0.1\t0.2\t0.0\n"
						+ PlanningTestData.square(1, 0) + "\t0.1\t0.8\t0.2\t0.0\n"
						+ PlanningTestData.square(0, 1) + "\t0.5\t0.1\t0.5\t0.0\n"
						+ PlanningTestData.square(1, 1) + "\t0.1\t0.1\t0.2\t0.7\n");
		// The third plot ties agro and forest: agro (7) wins, so its 8 is a miss.
		File solution = PlanningTestData.write(new File(dir, "hits.txt"), "geometry\tCATEGORIA:Integer\n"
				+ PlanningTestData.square(0, 0) + "\t7\n" + PlanningTestData.square(1, 0) + "\t2\n"
				+ PlanningTestData.square(0, 1) + "\t8\n" + PlanningTestData.square(1, 1) + "\t9\n");

		// PREPROCESED is spelled the way the job declares that parameter.
		String log = runLogged(CountHitsAptitudeAlgorithm.class.getName(), "PREPROCESED=" + apt, "SOLUTION=" + solution);

		// With hits for plots 1, 2 and 4 and a miss for the tied plot, 3 of 4 gives 75.0.
		assertEquals("4", find("Número de parcelas: (\\d+)", log));
		assertEquals("3", find("Número de aciertos: (\\d+)", log));
		assertEquals("75.0", find("Porcentaje: (\\S+)%", log));
	}

	@Test
	public void clusterScoutFindsTheGridAsOneCluster() throws Exception {
		// clusters.txt holds a first line, then one "cluster size" line for each cluster, then a
		// timing line.
		SextanteCmd.main(new String[] { ClusterScoutAlgorithm.class.getName(), "PREPROCESSED_FILE=" + pre.data,
				"N_PROCESADORES=3", "SOLUTION_FILE=" + file("clusters.txt") });

		List<String> lines = Files.readAllLines(new File(file("clusters.txt")).toPath(), StandardCharsets.UTF_8);
		assertEquals(3, lines.size());
		// Cluster 0 holds all 16 plots of the connected grid.
		assertEquals("0 16", lines.get(1));
		assertTrue(lines.get(2).startsWith("Tiempo de calculo "));
	}

	/** A preprocessed file of n plots where plots 0..chained-1 form one chain and the rest touch nothing. */
	private static File chainFile(String name, int n, int chained) throws Exception {
		int[] index = new int[n + 1];
		// Each link of the chain is stored in both directions; Math.max keeps the array empty when
		// chained is 0 or 1.
		int[] neighbors = new int[2 * Math.max(chained - 1, 0)];
		int k = 0;
		for (int p = 0; p < n; p++) {
			index[p] = k;
			if (p > 0 && p < chained) neighbors[k++] = p - 1;
			if (p < chained - 1) neighbors[k++] = p + 1;
		}
		index[n] = k;
		int[] plotsIndex = new int[n];
		for (int p = 0; p < n; p++) plotsIndex[p] = p;
		File file = new File(dir, name);
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
			// n serves as both plot counts and there is one category; the identity plotsIndex
			// makes each plot's grouped index its own number.
			out.writeObject(new GeneralPreprocessedData(n, n, (byte) 1, new String[] { "a" }, new int[] { 1 },
					new float[1], new float[] { 1e12f }, new float[] { 1 }, new float[] { 1 }, 0, plotsIndex, new float[n],
					new double[n], new double[1], new double[n], new byte[n], neighbors, new double[neighbors.length], index));
		}
		return file;
	}

	@Test(timeout = 60000)
	public void clusterScoutMeasuresLongChainsAndMapsOfSinglePlots() throws Exception {
		// A 100000-plot chain has to come out as one cluster within the 60 s timeout.
		SextanteCmd.main(new String[] { ClusterScoutAlgorithm.class.getName(),
				"PREPROCESSED_FILE=" + chainFile("chain.dat", 100000, 100000), "SOLUTION_FILE=" + file("chain.txt") });
		SextanteCmd.main(new String[] { ClusterScoutAlgorithm.class.getName(),
				"PREPROCESSED_FILE=" + chainFile("single.dat", 3, 0), "SOLUTION_FILE=" + file("single.txt") });

		assertEquals("0 100000", Files.readAllLines(new File(file("chain.txt")).toPath(), StandardCharsets.UTF_8).get(1));
		// Three plots that touch nothing give three clusters of size 1.
		assertEquals(Arrays.asList("0 1", "1 1", "2 1"),
				Files.readAllLines(new File(file("single.txt")).toPath(), StandardCharsets.UTF_8).subList(1, 4));
	}

	@Test
	public void solutionToMapRedrawsTheAnnealingMap() throws Exception {
		SextanteCmd.main(new String[] { SolutionToMapAlgorithm.class.getName(), "INPUT_LAYER=" + pre.layer,
				"SOLUTION_FILE=" + file("sa.sol"), "OUTPUT_LAYER=" + file("map.shp") });

		// Redrawn from sa.sol alone, the map has to equal the layer the annealing wrote.
		int[] map = field(file("map.shp"), "CATEGORIA");
		assertEquals(Arrays.toString(field(file("sa.shp"), "CATEGORIA")), Arrays.toString(map));
		// The fixed plots keep their initial categories.
		assertEquals(PlanningTestData.INITIAL_CATEGORY[0], map[0]);
		assertEquals(PlanningTestData.INITIAL_CATEGORY[5], map[5]);
		int[] fixed = field(file("map.shp"), "PARC_FIJA");
		// Plot 0 is fixed and plot 1 is variable.
		assertEquals(1, fixed[0]);
		assertEquals(0, fixed[1]);
	}

	@Test
	public void solutionAnalyseScoresTheSolutionByCategoryAndBySpot() throws Exception {
		SextanteCmd.main(new String[] { SolutionAnalyseAlgorithm.class.getName(), "INPUT_LAYER=" + pre.layer,
				"PREPROCESSED_FILE=" + pre.data, "SOLUTION_FILE=" + file("sa.sol"), "OUTPUT_LAYER=" + file("analyse.shp"),
				"INDIVIDUAL_FITNESS_CALCULATION_METHOD=3" });

		// The job writes its semicolon table next to the output layer, as analyse.shp.data.
		List<String> lines = Files.readAllLines(new File(file("analyse.shp") + ".data").toPath(), StandardCharsets.UTF_8);
		assertEquals("Metodo;Fitness;Compacidad;Aptitud;Nº de Manchas", lines.get(0));
		String[] byCategory = lines.get(1).split(";"), bySpot = lines.get(2).split(";");
		assertEquals("Categorias", byCategory[0]);
		assertEquals("Manchas", bySpot[0]);
		// Rates 0.5 and 0.5: the fitness is the mean of compactness and aptitude.
		for (String[] row : new String[][] { byCategory, bySpot }) {
			assertEquals((Double.parseDouble(row[2]) + Double.parseDouble(row[3])) / 2, Double.parseDouble(row[1]), 1e-9);
		}
		int[] map = field(file("sa.shp"), "CATEGORIA");
		// Column 4 of the spot row is the spot count, checked against spots() on the annealed map.
		assertEquals(spots(map), Integer.parseInt(bySpot[4]));
		assertEquals(Arrays.toString(map), Arrays.toString(field(file("analyse.shp"), "CATEGORIA")));
	}

	@Test
	public void fitnessFunctionCalculationLogsFitnessAreasAndSpots() throws Exception {
		// COMPTACTNESS is spelled the way the job declares it.
		String log = runLogged(FitnessFunctionCalculationAlgorithm.class.getName(), "COMPTACTNESS_FUNCTION=1",
				"COMPACTNESS_RATE=0.5", "APTITUDE_RATE=0.5", "PREPROCESED_FILE=" + pre.data, "SOLUTION_FILE=" + file("sa.sol"));

		double fitness = Double.parseDouble(find("Fitness \\(Por categorías\\): (\\S+)", log));
		assertTrue(fitness > 0 && fitness < 1);
		int[] map = field(file("sa.shp"), "CATEGORIA");
		int plots = 0;
		for (int c = 0; c < 4; c++) {
			int n = 0;
			for (int cat : map) {
				n += cat == c + 1 ? 1 : 0;
			}
			// The log numbers categories from 0, while the map stores ids from 1; each plot counts
			// for 10000 m².
			assertEquals(n + " (" + n * 10000 + ")", find("Parcelas con categoría " + c + ": (\\d+ \\(\\d+\\))", log));
			plots += n;
		}
		assertEquals(16, plots);
		// The "manchas 3" count has to match the independent flood-fill count.
		assertEquals(String.valueOf(spots(map)), find("Numero de manchas 3: (\\d+)", log));
	}

	@Test
	public void checkpointAnalyseScoresEachReplicaOfAParallelCheckpoint() throws Exception {
		SextanteCmd.main(new String[] { CheckpointAnalyseAlgorithm.class.getName(), "INPUT_LAYER=" + pre.layer,
				"PREPROCESSED_FILE=" + file("psa.result"), "SOLUTION_FILE=" + file("ck.sol"), "OUTPUT_LAYER=" + file("ck.shp"),
				"INDIVIDUAL_FITNESS_CALCULATION_METHOD=3", "GEN_SHP=true" });

		List<String> lines = Files.readAllLines(new File(file("ck.data")).toPath(), StandardCharsets.UTF_8);
		assertEquals(3 * 3, lines.size());
		for (int s = 0; s < 3; s++) {
			// GEN_SHP=true writes one ck.s.shp for each replica.
			int[] replica = field(file("ck." + s + ".shp"), "CATEGORIA");
			assertEquals("replica " + s, String.valueOf(spots(replica)), lines.get(3 * s + 2).split(";")[4]);
		}
		// Replica 0 is also written as the job's map.
		assertEquals(Arrays.toString(field(file("ck.0.shp"), "CATEGORIA")),
				Arrays.toString(field(file("ck.shp"), "CATEGORIA")));
	}

	@Test
	public void fitnessFunctionCalculationCountsAMapOfSinglePlotSpots() throws Exception {
		GeneralPreprocessedData data = (GeneralPreprocessedData) SolutionCheck.read(pre.data);
		// Four categories in a pattern where no two neighbours match; plots 0 and 5 keep their
		// fixed categories (indexes 0 and 2), and each category gets 4 plots, within its limits.
		byte[] solution = new byte[data.getVariablePlotsNumber()];
		int[] catIndex = new int[PlanningTestData.PLOTS];
		for (int i = 0; i < PlanningTestData.PLOTS; i++) {
			// Row 0 reads 0, 1, 3, 2 and each next row is shifted by two, e.g. plot 5 (row 1,
			// column 1) gets (1 + 2) % 4 = 3, which is index 2.
			catIndex[i] = new int[] { 0, 1, 3, 2 }[(i % 4 + 2 * (i / 4)) % 4];
			// Only variable plots, whose grouped index is below the solution length, get a
			// solution entry.
			if (data.getPlotsIndex()[i] < solution.length) {
				solution[data.getPlotsIndex()[i]] = (byte) catIndex[i];
			}
		}
		// 16 spots on 16 plots means no two edge neighbours share a category.
		assertEquals(16, spots(catIndex));
		File solutionFile = writeSolution(data, solution, new File(dir, "single.sol"));

		String log = runLogged(FitnessFunctionCalculationAlgorithm.class.getName(), "COMPTACTNESS_FUNCTION=1",
				"PREPROCESED_FILE=" + pre.data, "SOLUTION_FILE=" + solutionFile);

		// Single-plot spots must not make the fitness NaN.
		assertTrue(!find("Fitness \\(Por categorías\\): (\\S+)", log).equals("NaN"));
		assertEquals("16", find("Numero de manchas 2: (\\d+)", log));
		assertEquals("16", find("Numero de manchas 3: (\\d+)", log));
	}

	@Test
	public void fitnessFunctionCalculationFollowsASpotThroughFixedPlots() throws Exception {
		// The grid with every plot fixed but plot 5, which lies between plots 4 and 9 of its own
		// category (index 2); so its spot goes on through fixed plots.
		File fixedDir = tmp.newFolder("fixed");
		String[] args = PlanningTestData.preprocessingArgs(fixedDir);
		File plots = new File(fixedDir, "plots.txt");
		String text = new String(Files.readAllBytes(plots.toPath()), StandardCharsets.UTF_8);
		// The first replacement turns a 0 that follows two integer columns into 1 on every row;
		// the second sets plot 5's row back to 0, leaving it the only variable plot.
		PlanningTestData.write(plots, text.replaceAll("(\\t\\d+\\t\\d+\\t)0\\t", "$11\t").replace("\t5\t3\t1\t", "\t5\t3\t0\t"));
		SextanteCmd.main(args);
		GeneralPreprocessedData data = (GeneralPreprocessedData) SolutionCheck.read(new File(fixedDir, "preprocessed.dat"));
		// The preprocessing confirms that exactly one plot is still variable.
		assertEquals(1, data.getVariablePlotsNumber());
		// Giving plot 5 index 2 matches its neighbours, so the map equals INITIAL_CATEGORY.
		File solutionFile = writeSolution(data, new byte[] { 2 }, new File(fixedDir, "fixed.sol"));

		String log = runLogged(FitnessFunctionCalculationAlgorithm.class.getName(), "COMPTACTNESS_FUNCTION=0",
				"PREPROCESED_FILE=" + new File(fixedDir, "preprocessed.dat"), "SOLUTION_FILE=" + solutionFile);

		assertTrue(Double.isFinite(Double.parseDouble(find("Fitness \\(Por manchas\\): (\\S+)", log))));
		// Spots counted through fixed plots must equal those of the initial map.
		assertEquals(String.valueOf(spots(PlanningTestData.INITIAL_CATEGORY)), find("Numero de manchas 3: (\\d+)", log));
	}
}
