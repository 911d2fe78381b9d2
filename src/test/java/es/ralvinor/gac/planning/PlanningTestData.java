package es.ralvinor.gac.planning;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import es.unex.sextante.cmd.SextanteCmd;

/**
 * Shared test data: a small grid plot map, the layers and tables that
 * PlanningPreprocessingAlgorithm needs, and a run of that algorithm through SextanteCmd.
 *
 * The map is a 4 x 4 grid of 100 x 100 square plots (16 plots, origin 0,0). Plot i (0..15, row by
 * row from the bottom) has ID i, initial category ID CAT = INITIAL_CATEGORY[i], fixed flag FIJA
 * (Integer, 1 = fixed: plots 0 and 5) and aptitude fields APT_ESPNAT, APT_URBANA, APT_AGROP,
 * APT_FOREST in [0,1]. Category IDs are 1..12 in the order of PlanningPreprocessingAlgorithm's
 * categories (1 EspNat, 2 Urbana, 3 Agropecuaria, 4 Forestal, 5 Nucleo, ...), so the internal
 * category index is ID - 1. The nuclei layers lie far outside the grid, so no plot is cut or
 * changed by them: the RESULT layer holds the 16 plots unchanged, in order.
 */
public final class PlanningTestData {

	public static final int SIDE = 4;
	public static final double SIZE = 100;
	/**
	 * 4 x 4 = 16 plots of 10000 each, 160000 in all.
	 */
	public static final int PLOTS = SIDE * SIDE;
	/** Initial category ID (1..4) of each plot. */
	public static final int[] INITIAL_CATEGORY = {1, 2, 3, 4, 3, 3, 4, 4, 1, 3, 3, 4, 2, 3, 4, 4};
	/** Plots with FIJA = 1. */
	public static final int[] FIXED_PLOTS = {0, 5};
	public static final String[] APTITUDE_FIELDS = {"APT_ESPNAT", "APT_URBANA", "APT_AGROP", "APT_FOREST"};
	/** Min_Area and Max_Area of the four variable categories (m²); all 16 plots make 160000. */
	public static final double[] MIN_AREA = {0, 0, 10000, 10000};
	public static final double[] MAX_AREA = {60000, 60000, 100000, 100000};

	/** Paths written by {@link #preprocess}. */
	public static class Preprocessed {
		/** Serialized GeneralPreprocessedData (PREPROCESSED_FILE of the optimisers). */
		public final File data;
		/** RESULT layer (INPUT_LAYER of the optimisers): input fields + Pre_PlotID, Pre_CatID, Pre_Fix. */
		public final File layer;

		Preprocessed(File data, File layer) {
			this.data = data;
			this.layer = layer;
		}
	}

	private PlanningTestData() {
	}

	/** WKT of the square plot at column x, row y. */
	public static String square(int x, int y) {
		// For example, square(1, 2) spans x 100 to 200 and y 200 to 300.
		double x0 = x * SIZE, y0 = y * SIZE, x1 = x0 + SIZE, y1 = y0 + SIZE;
		return "POLYGON ((" + x0 + " " + y0 + ", " + x1 + " " + y0 + ", " + x1 + " " + y1 + ", " + x0 + " " + y1
				+ ", " + x0 + " " + y0 + "))";
	}

	/** Aptitude of plot i for variable category c (0..3), a value in [0.1, 1]. */
	public static double aptitude(int i, int c) {
		// For example, i = 3 and c = 1 give (21 + 3) % 10 + 1 = 5, so 0.5. The result is always
		// one of 0.1, 0.2, up to 1.0.
		return ((i * 7 + c * 3) % 10 + 1) / 10.0;
	}

	/** Writes the plot layer (plots.txt): ID, CAT, FIJA and the four aptitude fields. */
	public static File writePlots(File dir) throws IOException {
		StringBuilder sb = new StringBuilder("geometry\tID:Integer\tCAT:Integer\tFIJA:Integer");
		for (String f : APTITUDE_FIELDS) {
			sb.append('\t').append(f).append(":Double");
		}
		sb.append('\n');
		for (int i = 0; i < PLOTS; i++) {
			// binarySearch needs FIXED_PLOTS in ascending order.
			boolean fixed = Arrays.binarySearch(FIXED_PLOTS, i) >= 0;
			// Plot i lies at column i % 4, row i / 4. Plot 5, for instance, is at column 1, row 1.
			sb.append(square(i % SIDE, i / SIDE)).append('\t').append(i).append('\t').append(INITIAL_CATEGORY[i])
					.append('\t').append(fixed ? 1 : 0);
			// The four values follow the order of APTITUDE_FIELDS.
			for (int c = 0; c < 4; c++) {
				sb.append('\t').append(aptitude(i, c));
			}
			sb.append('\n');
		}
		return write(new File(dir, "plots.txt"), sb.toString());
	}

	/** Writes the two mandatory nuclei layers (nucleos.txt, expansion.txt), far from the grid. */
	public static File[] writeNuclei(File dir) throws IOException {
		File nucleos = write(new File(dir, "nucleos.txt"),
				"geometry\tID:Integer\nPOLYGON ((2000 2000, 2050 2000, 2050 2050, 2000 2050, 2000 2000))\t1\n");
		File expansion = write(new File(dir, "expansion.txt"),
				"geometry\tID:Integer\nPOLYGON ((2100 2000, 2150 2000, 2150 2050, 2100 2050, 2100 2000))\t1\n");
		return new File[] {nucleos, expansion};
	}

	/**
	 * Writes the CAT_PARAMETERS fixed-table file (cat_parameters.txt): 12 rows, ID_Cat 1..12,
	 * MIN_AREA / MAX_AREA for the four variable categories, all coefficients 1.
	 */
	public static File writeCatParameters(File dir) throws IOException {
		StringBuilder sb = new StringBuilder("ID_Cat:Double\tMin_Area:Double\tMax_Area:Double\tCoef_comp:Double\tCoef_Apt:Double\n");
		for (int c = 0; c < 12; c++) {
			// Categories 5 to 12 get 0 as both minimum and maximum area. Only the first four use
			// the arrays.
			double min = c < 4 ? MIN_AREA[c] : 0, max = c < 4 ? MAX_AREA[c] : 0;
			// The ID is appended as a double, for example 1.0, to match the ID_Cat:Double column.
			sb.append(c + 1.0).append('\t').append(min).append('\t').append(max).append("\t1.0\t1.0\n");
		}
		return write(new File(dir, "cat_parameters.txt"), sb.toString());
	}

	/**
	 * The SextanteCmd arguments of a PlanningPreprocessingAlgorithm run on the files written by
	 * writePlots, writeNuclei and writeCatParameters in dir (written here), with RESULT =
	 * dir/result.shp, RESULT_PROT = dir/protections.shp and PREPROCESSING_DATA_FILE_NAME =
	 * dir/preprocessed.dat. Append more KEY=value arguments (e.g. protection layers) with extra.
	 */
	public static String[] preprocessingArgs(File dir, String... extra) throws IOException {
		// All three input files are written again on every call, overwriting those in dir.
		File plots = writePlots(dir);
		File[] nuclei = writeNuclei(dir);
		File cat = writeCatParameters(dir);
		List<String> args = new ArrayList<String>(Arrays.asList(
				"es.ralvinor.gac.planning.general.preprocessing.PlanningPreprocessingAlgorithm",
				"LAYER=" + plots.getPath(),
				"P_INITCAT=CAT",
				"P_FIXCAT=FIJA",
				"CAT_PARAMETERS=" + cat.getPath(),
				"FIELD_ESPNAT=" + APTITUDE_FIELDS[0],
				"FIELD_URBANA=" + APTITUDE_FIELDS[1],
				"FIELD_AGROP=" + APTITUDE_FIELDS[2],
				"FIELD_FORESTAL=" + APTITUDE_FIELDS[3],
				"SAVE_PARAM=false",
				"NUCLEOS=" + nuclei[0].getPath(),
				"NUCLEOS_EXPANSION=" + nuclei[1].getPath(),
				"PREPROCESSING_DATA_FILE_NAME=" + new File(dir, "preprocessed.dat").getPath(),
				"RESULT=" + new File(dir, "result.shp").getPath(),
				"RESULT_PROT=" + new File(dir, "protections.shp").getPath()));
		// Extra arguments go after the defaults, so they can repeat a key already set above.
		args.addAll(Arrays.asList(extra));
		return args.toArray(new String[0]);
	}

	/**
	 * Writes the grid map and its inputs in dir, runs PlanningPreprocessingAlgorithm through
	 * SextanteCmd.main and returns the preprocessed data file and the RESULT layer.
	 */
	public static Preprocessed preprocess(File dir, String... extra) throws IOException {
		SextanteCmd.main(preprocessingArgs(dir, extra));
		// These paths must match PREPROCESSING_DATA_FILE_NAME and RESULT in preprocessingArgs.
		return new Preprocessed(new File(dir, "preprocessed.dat"), new File(dir, "result.shp"));
	}

	/** Runs SextanteCmd.main and returns what the run printed on standard output. */
	public static String printedBy(String... args) throws IOException {
		PrintStream stdout = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Autoflush and UTF-8 on both ends, so every printed line reaches buf and decodes as
		// written.
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			SextanteCmd.main(args);
		} finally {
			// Standard output is restored even when the run throws, so later tests still print
			// normally.
			System.setOut(stdout);
		}
		return buf.toString("UTF-8");
	}

	/** Writes text to file in UTF-8 and returns the file. */
	public static File write(File file, String text) throws IOException {
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}
}
