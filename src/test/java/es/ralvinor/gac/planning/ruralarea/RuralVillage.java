/*
 * Builds a small synthetic village as tab-separated text layers (a WKT geometry column followed by
 * name:type columns) and as weights property files. chain() writes the village into a temporary
 * directory and runs three algorithms through SextanteCmd in a fixed order: preprocessing writes
 * pre.ser, the genetic step reads pre.ser and writes nr.shp, and the origin step reads nr.shp and
 * pre.ser. The directory is cached in a static field, so later callers get it without a rerun. A
 * shutdown hook deletes the directory when the JVM ends.
 */
package es.ralvinor.gac.planning.ruralarea;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Comparator;

import es.ralvinor.gac.planning.PlanningTestData;
import es.ralvinor.gac.planning.ruralarea.genetic.gui.RuralAreaParallelGeneticGuiAlgorithm;
import es.ralvinor.gac.planning.ruralarea.origin.gui.RuralAreaOriginGuiAlgorithm;
import es.ralvinor.gac.planning.ruralarea.preprocessing.gui.RuralAreaPreprocessingGuiAlgorithm;
import es.unex.sextante.cmd.SextanteCmd;

/**
 * A hand-made village for the rural area chain: a 6 x 6 grid of 20 m plots (0..120) and a road
 * strip below it (land use CA, cut into rings by the preprocessing), 16 buildings (8 traditional
 * housings in the middle), road lines, land uses, slope, aspect, networks and the weights files.
 * main(dir) writes it for a run by hand.
 */
public final class RuralVillage {

	/** Buildings: cell column, cell row, tipo_estru, tipo_habi, consolida, tipo_edif. */
	static final String[][] BUILDINGS = {
			{ "2", "2", "T", "P", "S", "M" }, { "3", "2", "T", "P", "S", "I" },
			{ "2", "3", "T", "S", "S", "M" }, { "3", "3", "T", "P", "S", "PE" },
			{ "1", "2", "T", "P", "S", "M" }, { "2", "1", "T", "D", "S", "CC" },
			{ "3", "4", "T", "P", "N", "M" }, { "4", "3", "T", "B", "S", "LV" },
			{ "4", "1", "N", "D", "S", "E" }, { "1", "4", "N", "B", "S", "C" },
			{ "4", "4", "N", "D", "S", "X" }, { "1", "1", "N", "S", "S", "N" },
			{ "5", "2", "N", "P", "N", "H" }, { "0", "3", "T", "OT", "N", "PE" },
			{ "3", "1", "N", "OT", "S", "CU" }, { "5", "5", "N", "OT", "N", "FT" } };

	/**
	 * Stays null until all three steps of chain() have returned, so a call that throws starts
	 * again in a new temporary directory.
	 */
	private static File dir;
	/** What the genetic step printed (its set-up, solution and consolidation report). */
	static String geneticLog;

	private RuralVillage() {
	}

	/**
	 * The village, preprocessed (pre.ser, pre_result.shp, side layers in out/), delimited by the
	 * genetic step (nr.shp, apt.shp, sol.ser) and with origins (ori/): run once per JVM.
	 */
	static synchronized File chain() throws IOException {
		// The method is synchronized, so a second caller waits for the first run to finish and
		// then returns here.
		if (dir != null) {
			return dir;
		}
		final File d = Files.createTempDirectory("village").toFile();
		// The hook captures d rather than the field, so it deletes this directory even when the
		// run fails before dir is assigned.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				// Reverse order puts each path after everything beneath it, so files are deleted
				// before their directories, which can only be deleted once empty.
				Files.walk(d.toPath()).sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile)
						.forEach(File::delete);
			} catch (IOException e) {
			}
		}));
		// The input files must exist before the first step reads them.
		writeAll(d);
		String p = d + File.separator;
		// out and ori are created here because the preprocessing and origin steps take them as
		// OUTPUT_FOLDER.
		new File(d, "out").mkdir();
		new File(d, "ori").mkdir();
		// WATER_SUPPLY is given the same file as SEWERAGE_NET. The pre.ser written here is the
		// PREPROCESSED_FILE of both later steps.
		SextanteCmd.main(new String[] { RuralAreaPreprocessingGuiAlgorithm.class.getName(),
				"BUILDINGS=" + p + "buildings.txt", "INPUT_LAYER=" + p + "plots.txt", "LAND_USES=" + p + "landuses.txt",
				"PLOT_ASPECT=" + p + "aspect.txt", "SLOPE=" + p + "slope.txt", "ROADS_LINES=" + p + "roads.txt",
				"SEWERAGE_NET=" + p + "sewerage.txt", "WATER_SUPPLY=" + p + "sewerage.txt",
				"LIGHTING_POINTS=" + p + "lights.txt", "PERCENTAGE_BULDINGS_IN_DMC=1",
				"PREPROCESSING_DATA_FILE_NAME=" + p + "pre.ser", "OUTPUT_FOLDER=" + p + "out",
				"RESULT=" + p + "pre_result.shp" });
		// Its printed text is kept in geneticLog. It reads the weights written by weights(1.0) and
		// weights(0.5), and writes nr.shp, which the origin step needs.
		geneticLog = PlanningTestData.printedBy(RuralAreaParallelGeneticGuiAlgorithm.class.getName(), "POPULATION_SIZE=4",
				"MAX_ITERATIONS=5", "TRADITIONAL_AREA_APTITUDE_WEIGHTS_FILE_NAME=" + p + "trad.properties",
				"COMMON_AREA_APTITUDE_WEIGHTS_FILE_NAME=" + p + "common.properties",
				"PREPROCESSED_FILE=" + p + "pre.ser", "SOLUTION_FILE=" + p + "sol.ser",
				"OUTPUT_LAYER=" + p + "nr.shp", "APTITUDE_MAP=" + p + "apt.shp",
				"INTER_SOLUTIONS=" + p + "inter.shp");
		// This step must come last because its RURAL_AREA is the nr.shp layer the genetic step
		// wrote.
		SextanteCmd.main(new String[] { RuralAreaOriginGuiAlgorithm.class.getName(), "RURAL_AREA=" + p + "nr.shp",
				"ROADS_LINES=" + p + "roads.txt", "PREPROCESSED_FILE=" + p + "pre.ser",
				"OUTPUT_FOLDER=" + p + "ori" });
		// The cache is set only after every step has returned.
		dir = d;
		return d;
	}

	/**
	 * Returns a closed five-point ring that starts and ends at (x0, y0). Arguments are doubles, so
	 * square(0, 0, 20, 20) gives "POLYGON ((0.0 0.0, 20.0 0.0, 20.0 20.0, 0.0 20.0, 0.0 0.0))".
	 */
	static String square(double x0, double y0, double x1, double y1) {
		return "POLYGON ((" + x0 + " " + y0 + ", " + x1 + " " + y0 + ", " + x1 + " " + y1 + ", " + x0 + " " + y1
				+ ", " + x0 + " " + y0 + "))";
	}

	/**
	 * Files.write with no options creates the file or overwrites what was there.
	 */
	static File write(File dir, String name, String text) throws IOException {
		File f = new File(dir, name);
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	/** Writes the layers and weights files into dir. */
	public static void writeAll(File dir) throws IOException {
		// The header gives the REF column's type after the colon; each following line holds a
		// geometry and then a value, separated by a tab.
		StringBuilder plots = new StringBuilder("geometry\tREF:String\n");
		for (int r = 0; r < 6; r++) {
			for (int c = 0; c < 6; c++) {
				// REF is P followed by the column and then the row. For example, c = 2 and r = 3
				// gives P23, the square from (40, 60) to (60, 80).
				plots.append(square(20 * c, 20 * r, 20 * c + 20, 20 * r + 20)).append("\tP").append(c).append(r)
						.append('\n');
			}
		}
		// The 37th plot is an 8 m strip just below the grid, lying under y = 0.
		plots.append(square(0, -8, 120, 0)).append("\tROAD\n");
		write(dir, "plots.txt", plots.toString());

		StringBuilder b = new StringBuilder(
				"geometry\ttipo_estru:String\ttipo_habi:String\tconsolida:String\ttipo_edif:String\n");
		for (String[] s : BUILDINGS) {
			// Each building is centred in its cell: column 2, row 3 gives a centre of (50, 70) and
			// the 8 m square from (46, 66) to (54, 74).
			double cx = 20 * Integer.parseInt(s[0]) + 10, cy = 20 * Integer.parseInt(s[1]) + 10;
			b.append(square(cx - 4, cy - 4, cx + 4, cy + 4));
			// Entries 2 to 5 of a BUILDINGS row follow the order of the four attribute columns in
			// the header.
			for (int i = 2; i < 6; i++) {
				b.append('\t').append(s[i]);
			}
			b.append('\n');
		}
		write(dir, "buildings.txt", b.toString());

		// Road R runs along y = -4 inside the road strip and reaches past both ends of the grid.
		// Road T follows the boundary x = 60 between columns 2 and 3. Road P crosses the middle at
		// y = 60, from x = 40 to x = 80.
		write(dir, "roads.txt", "geometry\tTIPO_VIA:String\n" + "LINESTRING (-10 -4, 130 -4)\tR\n"
				+ "LINESTRING (60 0, 60 120)\tT\n" + "LINESTRING (40 60, 80 60)\tP\n");
		// CA covers the road strip. TA covers columns 0 and 1 (x 0 to 40), ZU covers columns 2 and
		// 3, and PR covers columns 4 and 5.
		write(dir, "landuses.txt", "geometry\tUSO_SIGPAC:String\n" + square(0, -8, 120, 0) + "\tCA\n"
				+ square(0, 0, 40, 120) + "\tTA\n" + square(40, 0, 80, 120) + "\tZU\n" + square(80, 0, 120, 120)
				+ "\tPR\n");
		// One polygon covers both the grid and the strip, so every plot gets the same slope, and
		// the next line gives every plot the same aspect.
		write(dir, "slope.txt", "geometry\tPENDIENTE:String\n" + square(0, -8, 120, 120) + "\t2 - 5%\n");
		write(dir, "aspect.txt", "geometry\tTIPO:String\n" + square(0, -8, 120, 120) + "\tS\n");
		// The single line at y = -2 lies inside the road strip.
		write(dir, "sewerage.txt", "geometry\tID:Integer\nLINESTRING (0 -2, 120 -2)\t1\n");
		// The points fall in plots P22 (50 / 20 = 2.5) and P33 (70 / 20 = 3.5).
		write(dir, "lights.txt", "geometry\tID:Integer\nPOINT (50 50)\t1\nPOINT (70 70)\t2\n");
		write(dir, "trad.properties", weights(1.0));
		write(dir, "common.properties", weights(0.5));
		String uses = "MO=0.1\nTA=0.3\nVI=0.2\nIV=0.1\nFY=0.1\nPS=0.2\nOV=0.1\nPR=0.3\nPA=0.1\nFO=0.1\n";
		// base.properties and nr.properties get the same text.
		write(dir, "base.properties", uses);
		write(dir, "nr.properties", uses);
		write(dir, "landscape.properties",
				"T=1\nN=0.5\nP=1\nS=0.8\nD=0.6\nB=0.4\nI=0.9\nCC=0.7\nPA=0.7\nM=0.8\nEI=0.5\nPR=0.3\nCU=0.6\nDE=0.2\n");
	}

	/** The genetic step's aptitude weights (all keys it reads); t scales the traditional part. */
	static String weights(double t) {
		// Keys are built from a dotted hierarchy in which each branch carries its own weight.
		StringBuilder w = new StringBuilder();
		w.append("estructura_edificada=0.4\n");
		// t is used only for estructural.t; estructural.n is fixed at 0.2.
		w.append("estructura_edificada.estructural=0.3\nestructura_edificada.estructural.t=" + t
				+ "\nestructura_edificada.estructural.n=0.2\nestructura_edificada.estructural.max=2\n");
		String[][] groups = { { "habitacional", "p", "s", "d", "b", "ot", "none" },
				{ "historico", "i", "cc", "pa", "m", "none" }, { "publico", "e", "i", "pr", "p", "cu", "de", "none" },
				{ "rural", "pe", "m", "lv", "h", "pl", "ft", "fr", "none" },
				{ "actividade_rural", "c", "n", "l", "sl", "iv", "none" } };
		for (String[] g : groups) {
			// Each of the five groups gets weight 0.15 and max 2.
			w.append("estructura_edificada." + g[0] + "=0.15\nestructura_edificada." + g[0] + ".max=2\n");
			for (int i = 1; i < g.length; i++) {
				// Every listed type scores 1 and its none key scores 0, as in
				// estructura_edificada.historico.cc=1 and estructura_edificada.historico.none=0.
				w.append("estructura_edificada." + g[0] + "." + g[i] + "=" + (g[i].equals("none") ? "0" : "1")
						+ "\n");
			}
		}
		w.append("estructura_parcelaria=0.2\nestructura_parcelaria.usos_cultivo=0,5\n"
				+ "estructura_parcelaria.usos_suelo=0.5\n");
		// The six usos_suelo keys all get 0.8, against 0.1 for usos_suelo.none.
		for (String u : new String[] { "ed", "ar", "zu", "fo", "im", "zc" }) {
			w.append("estructura_parcelaria.usos_suelo." + u + "=0.8\n");
		}
		w.append("estructura_parcelaria.usos_suelo.none=0.1\nestructura_parcelaria.usos_cultivo.none=0.2\n"
				+ "estructura_parcelaria.usos_cultivo.ta=0.6\nestructura_parcelaria.usos_cultivo.pr=0.4\n");
		w.append("infraestructura=0.3\n");
		// calles, travesias and plazas each get weight 0.2, with 1 for direct contact and 0.5 for
		// indirect contact.
		for (String k : new String[] { "calles", "travesias", "plazas" }) {
			w.append("infraestructura." + k + "=0.2\ninfraestructura." + k + ".contacto_directo=1\n"
					+ "infraestructura." + k + ".contacto_indirecto=0.5\n");
		}
		for (String k : new String[] { "saneamiento", "abastecimiento", "iluminacion" }) {
			// Each network gets 1 under its .30 key and 0.5 under its .120 key.
			w.append("infraestructura." + k + "=0.1\ninfraestructura." + k + ".30=1\ninfraestructura." + k
					+ ".120=0.5\n");
		}
		w.append("estructura_natural=0.1\nestructura_natural.pendientes=0.5\n");
		// Every one of the nine slope classes gets the same 0.5.
		for (String k : new String[] { "0_2", "2_5", "5_10", "10_15", "15_20", "20_25", "25_35", "35_50", "50" }) {
			w.append("estructura_natural.pendientes." + k + "=0.5\n");
		}
		w.append("estructura_natural.orientacion_solar=0.5\nestructura_natural.orientacion_solar.s=1\n"
				+ "estructura_natural.orientacion_solar.none=0.2\n");
		return w.toString();
	}

	/**
	 * args[0] is the target directory, created with any missing parents. Only the files are
	 * written; the three algorithms of chain() are not run.
	 */
	public static void main(String[] args) throws IOException {
		File dir = new File(args[0]);
		dir.mkdirs();
		writeAll(dir);
	}
}
