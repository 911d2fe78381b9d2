/*
 * Runs each annealing job through SextanteCmd on a map that is preprocessed once and shared by
 * every test, then resumes it from its own first checkpoint. The config and gui helpers build the
 * small settings, either as a properties file or as command-line parameters. run calls the job and
 * then checkOutput; runAndResume calls run twice and inspects the resumed run's checkpoint. All
 * outputs share one folder and are named by each test's prefix, so the prefixes must differ.
 */
package es.ralvinor.gac.planning.general.sa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import es.ralvinor.gac.planning.PlanningTestData;
import es.ralvinor.gac.planning.general.recovery.GeneralRecoverySolutionData;
import es.ralvinor.gac.planning.general.recovery.sa.SAParallelCheckpointData;
import es.ralvinor.gac.planning.general.recovery.sa.SARecoveryCheckpointData;
import es.ralvinor.gac.planning.general.sa.cmd.PlaningParallelSimulatedAnnealingCmdAlgorithm;
import es.ralvinor.gac.planning.general.sa.cmd.SAParallelFitnessCmdAlgorithm;
import es.ralvinor.gac.planning.general.sa.cmd.SAParallelGroupsCmdAlgorithm;
import es.ralvinor.gac.planning.general.sa.cmd.SimulatedAnnealingCmdAlgorithm;
import es.ralvinor.gac.planning.general.sa.gui.PlaningParallelSimulatedAnnealingGuiAlgorithm;
import es.ralvinor.gac.planning.general.sa.gui.SAParallelFitnessGuiAlgorithm;
import es.ralvinor.gac.planning.general.sa.gui.SAParallelGroupsGuiAlgorithm;
import es.ralvinor.gac.planning.general.sa.gui.SimulatedAnnealingGuiAlgorithm;
import es.unex.sextante.cmd.SextanteCmd;
import es.unex.sextante.dataObjects.IFeature;
import es.unex.sextante.dataObjects.IFeatureIterator;
import es.unex.sextante.dataObjects.IVectorLayer;
import es.unex.sextante.dataObjects.LayerFile;

/**
 * Each annealing job run through SextanteCmd on the preprocessed 4 x 4 grid of PlanningTestData
 * (16 plots, 2 fixed), then resumed from its first checkpoint: each ends by itself, keeps the area
 * limits and the fixed plots, writes an OUTPUT_LAYER that matches its SOLUTION_FILE, and the resumed
 * run goes on from the checkpoint's stage and temperature.
 */
public class SimulatedAnnealingJobsTest {

	/**
	 * A class-level rule keeps one folder for all tests, which is what lets the preprocessed map
	 * be reused.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * With NTEMPERATURAS=3 the stages run at 10, 9 and 8.1; stage 2's temperature is 10 * 0.9 *
	 * 0.9 = 8.1.
	 */
	static final double T0 = 10, CTE = 0.9;
	static PlanningTestData.Preprocessed pre;
	static File dir;

	@BeforeClass
	public static void preprocess() throws Exception {
		dir = tmp.getRoot();
		// Preprocessing goes into a subfolder so its files cannot clash with the job outputs
		// written to the root.
		pre = PlanningTestData.preprocess(tmp.newFolder("map"));
	}

	/** A configuration file with the small annealing settings and the extra lines given. */
	static File config(String name, String... extra) throws Exception {
		// Checkpoint and output-layer saving are switched on here because runAndResume needs the
		// .1.checkpoint and .result files.
		StringBuilder sb = new StringBuilder("TINICIAL=" + T0 + "\nNMOVIMIENTOS=40\nNTEMPERATURAS=3\nCTEENFRIAMIENTO=" + CTE
				+ "\nSAVE_OUTPUT_LAYER=true\nSAVE_CHECKPOINT=true\n");
		for (String line : extra) {
			sb.append(line).append('\n');
		}
		return PlanningTestData.write(new File(dir, name + ".properties"), sb.toString());
	}

	/** The annealing parameters of the Gui variants. */
	static String[] gui(String... extra) {
		// Gui variants take these values as parameters instead of a CONFIGURATION_FILE; extra
		// entries such as PROCESSORS are appended.
		List<String> args = new ArrayList<String>(Arrays.asList("TINICIAL=" + T0, "NMOVIMIENTOS=40", "NTEMPERATURAS=3",
				"CTEENFRIAMIENTO=" + CTE));
		args.addAll(Arrays.asList(extra));
		return args.toArray(new String[0]);
	}

	/** Runs the job on PREPROCESSED_FILE = from, writing out.sol and out.shp, and checks what it wrote. */
	static void run(Class<?> job, String out, File from, String... args) throws Exception {
		// SextanteCmd expects the job's class name first; the outputs land in dir as out.sol and
		// out.shp.
		List<String> line = new ArrayList<String>(Arrays.asList(job.getName(), "INPUT_LAYER=" + pre.layer,
				"PREPROCESSED_FILE=" + from, "SOLUTION_FILE=" + new File(dir, out + ".sol"),
				"OUTPUT_LAYER=" + new File(dir, out + ".shp")));
		line.addAll(Arrays.asList(args));
		SextanteCmd.main(line.toArray(new String[0]));
		checkOutput(out);
	}

	/** OUTPUT_LAYER agrees with SOLUTION_FILE, keeps the fixed plots and the area limits. */
	static void checkOutput(String out) throws Exception {
		// The solution file holds a single serialised GeneralRecoverySolutionData.
		GeneralRecoverySolutionData sol = (GeneralRecoverySolutionData) read(new File(dir, out + ".sol"));
		IVectorLayer layer = (IVectorLayer) LayerFile.read(new File(dir, out + ".shp"));
		assertEquals(PlanningTestData.PLOTS, layer.getShapesCount());
		double[] area = new double[PlanningTestData.MIN_AREA.length];
		IFeatureIterator it = layer.iterator();
		for (int i = 0; it.hasNext(); i++) {
			IFeature f = it.next();
			int cat = (Integer) f.getRecord().getValue(layer.getFieldIndexByName("CATEGORIA"));
			// Features are read in plot order, so feature i is looked up through plotsIndex[i].
			int grouped = sol.getPlotsIndex()[i];
			// Only grouped indexes below variablePlotsNumber have a solution entry; the other
			// plots are checked only by the fixed and area rules.
			if (grouped < sol.getVariablePlotsNumber()) {
				assertEquals("plot " + i, sol.getCategoryID()[sol.getSolution()[grouped]], cat);
			}
			// binarySearch needs FIXED_PLOTS to be sorted.
			if (Arrays.binarySearch(PlanningTestData.FIXED_PLOTS, i) >= 0) {
				assertEquals("fixed plot " + i, PlanningTestData.INITIAL_CATEGORY[i], cat);
			}
			// CATEGORIA holds ids from 1 upward here, hence cat - 1; an id outside 1 to
			// MIN_AREA.length would throw ArrayIndexOutOfBoundsException.
			area[cat - 1] += f.getGeometry().getArea();
		}
		for (int c = 0; c < area.length; c++) {
			// The 1e-6 slack absorbs rounding in the summed polygon areas.
			assertTrue(out + " category " + (c + 1) + " area " + area[c], area[c] >= PlanningTestData.MIN_AREA[c] - 1e-6
					&& area[c] <= PlanningTestData.MAX_AREA[c] + 1e-6);
		}
	}

	static Object read(File file) throws Exception {
		ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
		try {
			return in.readObject();
		} finally {
			in.close();
		}
	}

	/**
	 * Runs the job fresh as out, then resumed from out.1.checkpoint as out-r: the resumed run's first
	 * checkpoint (stage 2, or its result if it ended there) holds the temperature T0 * CTE^2.
	 */
	static void runAndResume(Class<?> job, String out, String... args) throws Exception {
		// The fresh run starts from the preprocessed map; the resumed run passes the checkpoint
		// file as PREPROCESSED_FILE.
		run(job, out, pre.data, args);
		File first = new File(dir, out + ".1.checkpoint");
		// Both files have to exist before resuming, because the checkpoint is the next run's
		// input.
		assertTrue(new File(dir, out + ".result").exists());
		assertTrue(first.exists());
		run(job, out + "-r", first, args);
		// A run resumed from stage 1 goes on after it, so it never writes a stage-1 checkpoint of
		// its own.
		assertFalse(new File(dir, out + "-r.1.checkpoint").exists());
		File next = new File(dir, out + "-r.2.checkpoint");
		// The resumed run may stop at stage 2, and then only its .result file exists.
		SARecoveryCheckpointData cp = (SARecoveryCheckpointData) read(next.exists() ? next : new File(dir, out + "-r.result"));
		assertEquals(2, cp.getIteration());
		// Parallel checkpoints keep one temperature per replica, and the first replica's
		// temperature is the one compared.
		double t = cp instanceof SAParallelCheckpointData ? ((SAParallelCheckpointData) cp).getTemperaturas()[0] : cp.getTemperature();
		// 10 * 0.9^2 = 8.1, up to 1e-9.
		assertEquals(T0 * CTE * CTE, t, 1e-9);
	}

	@Test
	public void simulatedAnnealingCmd() throws Exception {
		// Each test uses a different fitness method, so the methods are spread across the jobs.
		runAndResume(SimulatedAnnealingCmdAlgorithm.class, "sa-cmd", "INDIVIDUAL_FITNESS_CALCULATION_METHOD=1",
				"CONFIGURATION_FILE=" + config("sa-cmd"));
	}

	@Test
	public void simulatedAnnealingGui() throws Exception {
		runAndResume(SimulatedAnnealingGuiAlgorithm.class, "sa-gui", gui("INDIVIDUAL_FITNESS_CALCULATION_METHOD=2",
				"SAVE_CHECKPOINT=true"));
	}

	@Test
	public void parallelSimulatedAnnealingCmd() throws Exception {
		runAndResume(PlaningParallelSimulatedAnnealingCmdAlgorithm.class, "par-cmd",
				"INDIVIDUAL_FITNESS_CALCULATION_METHOD=4", "CONFIGURATION_FILE=" + config("par-cmd", "PROCESSORS=3"));
	}

	@Test
	public void parallelSimulatedAnnealingGui() throws Exception {
		runAndResume(PlaningParallelSimulatedAnnealingGuiAlgorithm.class, "par-gui", gui(
				"INDIVIDUAL_FITNESS_CALCULATION_METHOD=3", "PROCESSORS=2", "SAVE_CHECKPOINT=true"));
	}

	@Test
	public void parallelFitnessCmd() throws Exception {
		runAndResume(SAParallelFitnessCmdAlgorithm.class, "pf-cmd", "INDIVIDUAL_FITNESS_CALCULATION_METHOD=3",
				"CONFIGURATION_FILE=" + config("pf-cmd", "PROCESSORS=2"));
	}

	@Test
	public void parallelFitnessGui() throws Exception {
		runAndResume(SAParallelFitnessGuiAlgorithm.class, "pf-gui", gui("INDIVIDUAL_FITNESS_CALCULATION_METHOD=3",
				"PROCESSORS=3"));
	}

	/** The grid is one connected cluster: the second group owns no plot. */
	@Test
	public void parallelGroupsCmd() throws Exception {
		runAndResume(SAParallelGroupsCmdAlgorithm.class, "gr-cmd", "INDIVIDUAL_FITNESS_CALCULATION_METHOD=7",
				"CONFIGURATION_FILE=" + config("gr-cmd", "PROCESSORS=2"));
	}

	@Test
	public void parallelGroupsGui() throws Exception {
		runAndResume(SAParallelGroupsGuiAlgorithm.class, "gr-gui", gui("INDIVIDUAL_FITNESS_CALCULATION_METHOD=1",
				"PROCESSORS=3", "SAVE_CHECKPOINT=true"));
	}

	/** Only forest has room for the variable plots: no move is possible, and the run still ends. */
	@Test(timeout = 120000)
	public void simulatedAnnealingCmdEndsWhenNoMoveIsPossible() throws Exception {
		// A folder of its own keeps this map's preprocessed files apart from the shared one.
		File map = tmp.newFolder("frozen");
		// Categories 1 and 3 are pinned at 10000 and category 2 is held at 0; only category 4 has
		// room, up to 140000.
		double[] min = { 10000, 0, 10000, 0 }, max = { 10000, 0, 10000, 140000 };
		StringBuilder sb = new StringBuilder("ID_Cat:Double\tMin_Area:Double\tMax_Area:Double\tCoef_comp:Double\tCoef_Apt:Double\n");
		// Twelve rows are written; rows 5 to 12 have a minimum and maximum of 0.
		for (int c = 0; c < 12; c++) {
			sb.append(c + 1.0).append('\t').append(c < 4 ? min[c] : 0).append('\t').append(c < 4 ? max[c] : 0).append("\t1.0\t1.0\n");
		}
		File cat = PlanningTestData.write(new File(map, "frozen.txt"), sb.toString());
		// CAT_PARAMETERS makes the preprocessing use these limits instead of its defaults.
		PlanningTestData.Preprocessed frozen = PlanningTestData.preprocess(map, "CAT_PARAMETERS=" + cat);
		File sol = new File(dir, "frozen.sol");
		SextanteCmd.main(new String[] { SimulatedAnnealingCmdAlgorithm.class.getName(), "INPUT_LAYER=" + frozen.layer,
				"PREPROCESSED_FILE=" + frozen.data, "SOLUTION_FILE=" + sol, "OUTPUT_LAYER=" + new File(dir, "frozen.shp"),
				"INDIVIDUAL_FITNESS_CALCULATION_METHOD=2", "CONFIGURATION_FILE=" + config("frozen") });
		// Index 3 is the fourth category; the 14 variable plots of 10000 m² fill exactly its
		// maximum of 140000.
		for (byte c : ((GeneralRecoverySolutionData) read(sol)).getSolution()) {
			assertEquals(3, c);
		}
	}

	/**
	 * The older annealing on its own layer (Categoria index and one aptitude field per category) and a
	 * LIMITS table with numeric cells; URB starts at 50000 m², its minimum and maximum, so no move may
	 * take a plot out of it or into it.
	 */
	@Test(timeout = 120000)
	public void planningSimulatedAnnealing() throws Exception {
		// Field order here matches the category indexes 0, 1 and 2 used by CATEGORIA below.
		String[] names = { "AGRO", "FOREST", "URB" };
		StringBuilder sb = new StringBuilder("geometry\tCategoria:Integer\tAGRO:Double\tFOREST:Double\tURB:Double\n");
		for (int i = 0; i < PlanningTestData.PLOTS; i++) {
			// square(column, row) on the 4 x 4 grid; each plot starts in category i % 3 and gets
			// one aptitude value per category.
			sb.append(PlanningTestData.square(i % 4, i / 4)).append('\t').append(i % 3);
			for (int c = 0; c < names.length; c++) {
				sb.append('\t').append(PlanningTestData.aptitude(i, c));
			}
			sb.append('\n');
		}
		File plots = PlanningTestData.write(new File(dir, "old-plots.txt"), sb.toString());
		// URB's minimum and maximum are both 50000.
		File limits = PlanningTestData.write(new File(dir, "old-limits.txt"), "NAME:String\tMIN:Double\tMAX:Double\t"
				+ "COMP:Double\tSUIT:Double\nAGRO\t20000.0\t80000.0\t1.0\t1.0\nFOREST\t20000.0\t80000.0\t1.0\t1.0\n"
				+ "URB\t50000.0\t50000.0\t1.0\t1.0\n");
		File out = new File(dir, "old.shp");
		SextanteCmd.main(new String[] { PlanningSimulatedAnnealingAlgorithm.class.getName(), "LAYER=" + plots,
				"LIMITS=" + limits, "NMOVIMIENTOS=200", "NTEMPERATURAS=4", "RESULT=" + out });

		IVectorLayer layer = (IVectorLayer) LayerFile.read(out);
		assertEquals(PlanningTestData.PLOTS, layer.getShapesCount());
		double[] area = new double[names.length];
		int urb = 0;
		IFeatureIterator it = layer.iterator();
		while (it.hasNext()) {
			IFeature f = it.next();
			int cat = (Integer) f.getRecord().getValue(layer.getFieldIndexByName("CATEGORIA"));
			// ID follows the input order, so id % 3 is the plot's starting category.
			int id = (Integer) f.getRecord().getValue(layer.getFieldIndexByName("ID"));
			// This job writes CATEGORIA as a 0-based index, unlike the 1-based ids checked in
			// checkOutput.
			area[cat] += f.getGeometry().getArea();
			if (id % 3 == 2) {
				urb++;
				assertEquals("plot " + id, 2, cat);
			}
		}
		// The plots with id % 3 == 2 are 2, 5, 8, 11 and 14, which gives 5 plots of 10000 m² and
		// matches URB's 50000.
		assertEquals(5, urb);
		// AGRO and FOREST only have to stay within 20000 and 80000.
		assertTrue(area[0] >= 20000 && area[0] <= 80000 && area[1] >= 20000 && area[1] <= 80000);
		assertEquals(50000, area[2], 1e-6);

		// Every category held at its starting area: no move is possible, and each plot keeps its
		// category.
		PlanningTestData.write(limits, "NAME:String\tMIN:Double\tMAX:Double\tCOMP:Double\tSUIT:Double\n"
				+ "AGRO\t60000.0\t60000.0\t1.0\t1.0\nFOREST\t50000.0\t50000.0\t1.0\t1.0\nURB\t50000.0\t50000.0\t1.0\t1.0\n");
		// Starting areas are AGRO 6 plots (60000), FOREST 5 (50000) and URB 5 (50000), each now
		// both its minimum and its maximum; the run writes over the same output file.
		SextanteCmd.main(new String[] { PlanningSimulatedAnnealingAlgorithm.class.getName(), "LAYER=" + plots,
				"LIMITS=" + limits, "NMOVIMIENTOS=200", "NTEMPERATURAS=4", "RESULT=" + out });
		layer = (IVectorLayer) LayerFile.read(out);
		it = layer.iterator();
		while (it.hasNext()) {
			IFeature f = it.next();
			int id = (Integer) f.getRecord().getValue(layer.getFieldIndexByName("ID"));
			// Each plot still has its starting category i % 3.
			assertEquals("plot " + id, id % 3, (int) (Integer) f.getRecord().getValue(layer.getFieldIndexByName("CATEGORIA")));
		}
	}
}
