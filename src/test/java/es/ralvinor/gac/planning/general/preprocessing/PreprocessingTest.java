package es.ralvinor.gac.planning.general.preprocessing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import es.ralvinor.gac.planning.PlanningTestData;
import es.ralvinor.gac.planning.general.ga.cmd.GeneralParallelGeneticCmdAlgorithm;
import es.ralvinor.gac.planning.general.ga.cmd.GeneralParallelGeneticCmdAlgorithmTest;
import es.ralvinor.gac.planning.general.preprocessing.cmd.PreprocessingCmdAlgorithm;
import es.unex.sextante.cmd.SextanteCmd;
import es.unex.sextante.dataObjects.IFeature;
import es.unex.sextante.dataObjects.IFeatureIterator;
import es.unex.sextante.dataObjects.IVectorLayer;
import es.unex.sextante.dataObjects.LayerFile;
import es.unex.sextante.exceptions.GeoAlgorithmExecutionException;

/**
 * The three general preprocessing jobs, run through SextanteCmd on the 4 x 4 grid of
 * PlanningTestData (16 squares of 100 x 100), and the rules they rest on.
 */
public class PreprocessingTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final String PROPERTIES = "NAME=EspNat,Urbana,Agropecuaria,Forestal,Nucleo\n"
			+ "MIN_AREA=0,0,10000,10000,0\nMAX_AREA=60000,60000,100000,100000,0\n"
			+ "COEF_COMP=1,1,1,1,0\nCOEF_APT=1,1,1,1,0\n"
			+ "FIELD_NAME=APT_ESPNAT,APT_URBANA,APT_AGROP,APT_FOREST,-\nID=1,2,3,4,5\n";

	static GeneralPreprocessedData read(File file) throws Exception {
		ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
		try {
			return (GeneralPreprocessedData) in.readObject();
		} finally {
			in.close();
		}
	}

	static List<Object[]> rows(File layerFile) throws Exception {
		IVectorLayer layer = (IVectorLayer) LayerFile.read(layerFile);
		List<Object[]> rows = new ArrayList<Object[]>();
		IFeatureIterator it = layer.iterator();
		while (it.hasNext()) {
			IFeature f = it.next();
			Object[] v = f.getRecord().getValues();
			Object[] row = new Object[v.length + 1];
			System.arraycopy(v, 0, row, 0, v.length);
			row[v.length] = f.getGeometry();
			rows.add(row);
		}
		return rows;
	}

	/** Every neighbour relation is listed both ways with the same border length. */
	static void assertSymmetric(GeneralPreprocessedData d) {
		int[] idx = d.getNeighborsIndex();
		assertEquals(d.getPlotsNumber() + 1, idx.length);
		for (int p = 0; p < d.getPlotsNumber(); p++) {
			for (int j = idx[p]; j < idx[p + 1]; j++) {
				int n = d.getNeighbors()[j];
				boolean back = false;
				for (int k = idx[n]; k < idx[n + 1]; k++) {
					back |= d.getNeighbors()[k] == p && Math.abs(d.getNeighborsFrontier()[k] - d.getNeighborsFrontier()[j]) < 1e-6;
				}
				assertTrue(p + " -> " + n, back);
			}
		}
	}

	/** The grid layer with CATEGORIA and FIXED fields as PreprocessingAlgorithm reads them; plot 15 is of the fixed category 5. */
	private File cmdLayer(File dir, String fixedType, String fixedValue, String freeValue) throws IOException {
		String text = new String(Files.readAllBytes(PlanningTestData.writePlots(dir).toPath()), StandardCharsets.UTF_8);
		StringBuilder sb = new StringBuilder();
		String[] lines = text.split("\n");
		sb.append(lines[0].replace("CAT:Integer", "CATEGORIA:Integer").replace("FIJA:Integer", "FIXED:" + fixedType)).append('\n');
		for (int i = 1; i < lines.length; i++) {
			String[] f = lines[i].split("\t");
			if (i - 1 == 15) {
				f[2] = "5";
				f[3] = "1";
			}
			f[3] = f[3].equals("1") ? fixedValue : freeValue;
			sb.append(String.join("\t", f)).append('\n');
		}
		return PlanningTestData.write(new File(dir, "cmd_plots.txt"), sb.toString());
	}

	@Test
	public void planningPreprocessingCutsPlotsByProtections() throws Exception {
		File dir = tmp.getRoot();
		// A river axis along y = 150 buffered by its field 1 (ANCHO = 10), a LIC over plot 12 and half of 13, an antenna in plot 3.
		PlanningTestData.write(new File(dir, "rios.txt"), "geometry\tNAME:String\tANCHO:Double\nLINESTRING (0 150, 400 150)\trio\t10.0\n");
		PlanningTestData.write(new File(dir, "lic.txt"), "geometry\tID:Integer\nPOLYGON ((0 300, 150 300, 150 400, 0 400, 0 300))\t1\n");
		PlanningTestData.write(new File(dir, "antenas.txt"), "geometry\tID:Integer\nPOINT (350 50)\t1\n");
		PlanningTestData.Preprocessed out = PlanningTestData.preprocess(dir, "LIC=" + new File(dir, "lic.txt"),
				"RIOS_EJES=" + new File(dir, "rios.txt"), "RIOS_EJES_BUFFER=1",
				"ANTENAS_TELEFONICAS=" + new File(dir, "antenas.txt"));

		// 16 plots; plots 4-7 each split in two around the river band; 6 protected pieces appended:
		// the antenna circle, four river bands (Aguas, 8) and the LIC half of plot 13 (EspNat, 0).
		List<Object[]> rows = rows(out.layer);
		assertEquals(26, rows.size());
		int cat = 8, fix = 9;
		int aguas = 0;
		for (Object[] r : rows) {
			if ((Integer) r[cat] == 8) {
				aguas++;
				assertEquals(2000, ((com.vividsolutions.jts.geom.Geometry) r[10]).getArea(), 1e-6);
			}
		}
		assertEquals(4, aguas);
		assertEquals(Integer.valueOf(10), rows.get(20)[cat]);
		assertEquals(Integer.valueOf(0), rows.get(25)[cat]);
		assertEquals(Boolean.TRUE, rows.get(25)[fix]);
		assertEquals(Integer.valueOf(13), rows.get(25)[7]);

		GeneralPreprocessedData d = read(out.data);
		assertEquals(21, d.getPlotsNumber()); // 26 pieces less 5 of non-optimised categories
		assertEquals(16, d.getVariablePlotsNumber());
		assertEquals(4, d.getCategoriesNumber());
		assertEquals(26, d.getPlotsIndex().length);
		assertEquals(20000f, d.getCategoryMinAreaSum(), 0);
		// fixed EspNat: plot 0, plot 12 (all LIC) and half of plot 13; fixed Agropecuaria: plot 5 less the band
		assertArrayEquals(new double[] {25000, 0, 8000, 0}, d.getCategoriesArea(), 1e-6);
		double area = 0;
		for (double a : d.getArea()) {
			area += a;
		}
		assertEquals(160000 - 8000 - Math.PI * 4, area, 0.1);
		assertSymmetric(d);

		// The protections layer names each protection's category; the antenna is an infrastructure.
		List<Object[]> prot = rows(new File(dir, "protections.shp"));
		assertEquals("AntTelef", prot.get(prot.size() - 1)[0]);
		assertEquals(Integer.valueOf(10), prot.get(prot.size() - 1)[1]);
	}

	/** A road with no owner gets no buffer; a state road beside it still does. */
	@Test
	public void planningPreprocessingSkipsRoadsWithNoOwner() throws Exception {
		File dir = tmp.newFolder("vias");
		PlanningTestData.write(new File(dir, "vias.txt"), "geometry\tTITULAR:String\n"
				+ "LINESTRING (0 -500, 200 -500)\tEstatal\nLINESTRING (0 -900, 200 -900)\t\n");
		PlanningTestData.preprocess(dir, "VIAS_BORDES=" + new File(dir, "vias.txt"), "VIAS_BORDES_TITULAR=0");

		List<Object[]> prot = rows(new File(dir, "protections.shp"));
		Object[] vias = prot.get(prot.size() - 1);
		assertEquals("Vias", vias[0]);
		assertEquals(200 * 60 + Math.PI * 30 * 30, ((com.vividsolutions.jts.geom.Geometry) vias[3]).getArea(), 0.01 * Math.PI * 30 * 30);
	}

	@Test
	public void cmdPreprocessingReadsLimitsFromProperties() throws Exception {
		File dir = tmp.getRoot();
		File layer = cmdLayer(dir, "Integer", "1", "0");
		File props = PlanningTestData.write(new File(dir, "limits.properties"), PROPERTIES + "FIX=false,false,false,false,true\n");
		File data = new File(dir, "cmd.dat");
		SextanteCmd.main(new String[] {PreprocessingCmdAlgorithm.class.getName(), "LAYER=" + layer,
				"LIMITS=" + props, "PREPROCESSING_DATA_FILE_NAME=" + data});

		GeneralPreprocessedData d = read(data);
		assertEquals(16, d.getPlotsNumber());
		assertEquals(13, d.getVariablePlotsNumber()); // plots 0, 5 and 15 fixed
		assertEquals(4, d.getCategoriesNumber());
		assertArrayEquals(new int[] {1, 2, 3, 4, 5}, d.getCategoryID());
		assertEquals(20000f, d.getCategoryMinAreaSum(), 0);
		// fixed: plot 0 EspNat, plot 5 Agropecuaria, plot 15 Nucleo
		assertArrayEquals(new double[] {10000, 0, 10000, 0, 10000}, d.getCategoriesArea(), 1e-6);
		// plot 1 is the first variable plot: aptitude x normalised rate (1/4) x area
		for (int c = 0; c < 4; c++) {
			assertEquals(PlanningTestData.aptitude(1, c) * 0.25 * 10000, d.getAptitudes()[c], 1e-3);
		}
		assertEquals(48, d.getNeighbors().length); // 24 shared sides of the grid, both ways
		assertSymmetric(d);

		// The genetic algorithm reads it with the same layer: fixed plots keep their category,
		// plot 15 that of the fixed category Nucleo.
		File conf = PlanningTestData.write(new File(dir, "ga.properties"),
				GeneralParallelGeneticCmdAlgorithmTest.configuration(4, 4, 1, null));
		File out = new File(dir, "ga.shp");
		SextanteCmd.main(new String[] {GeneralParallelGeneticCmdAlgorithm.class.getName(), "INPUT_LAYER=" + layer,
				"INDIVIDUAL_FITNESS_CALCULATION_METHOD=2", "CONFIGURATION_FILE=" + conf, "PREPROCESSED_FILE=" + data,
				"SOLUTION_FILE=" + new File(dir, "ga.dat"), "OUTPUT_LAYER=" + out});
		List<Object[]> map = rows(out);
		assertEquals(16, map.size());
		assertEquals(1, map.get(0)[1]);
		assertEquals(3, map.get(5)[1]);
		assertEquals(5, map.get(15)[1]);
	}

	@Test
	public void guiPreprocessingReadsLimitsFromTable() throws Exception {
		File dir = tmp.getRoot();
		File layer = cmdLayer(dir, "Boolean", "true", "false");
		// The fixed category is listed second: the variable ones are packed first.
		File limits = PlanningTestData.write(new File(dir, "limits.txt"),
				"NAME:String\tMIN_AREA:Double\tMAX_AREA:Double\tCOEF_COMP:Double\tCOEF_APT:Double\tFIELD:String\tID:Integer\tFIX:Boolean\n"
						+ "EspNat\t0\t60000\t1\t1\tAPT_ESPNAT\t1\tfalse\n"
						+ "Nucleo\t0\t0\t0\t0\t\t5\ttrue\n"
						+ "Urbana\t0\t60000\t1\t1\tAPT_URBANA\t2\tfalse\n"
						+ "Agropecuaria\t10000\t100000\t1\t1\tAPT_AGROP\t3\tfalse\n"
						+ "Forestal\t5000\t100000\t1\t1\tAPT_FOREST\t4\tfalse\n");
		File data = new File(dir, "gui.dat");
		SextanteCmd.main(new String[] {"es.ralvinor.gac.planning.general.preprocessing.gui.PreprocessingGuiAlgorithm",
				"LAYER=" + layer, "LIMITS=" + limits, "PREPROCESSING_DATA_FILE_NAME=" + data});

		GeneralPreprocessedData d = read(data);
		assertEquals(16, d.getPlotsNumber());
		assertEquals(13, d.getVariablePlotsNumber());
		assertEquals(4, d.getCategoriesNumber());
		assertArrayEquals(new String[] {"EspNat", "Urbana", "Agropecuaria", "Forestal", "Nucleo"}, d.getCategoriesName());
		assertArrayEquals(new int[] {1, 2, 3, 4, 5}, d.getCategoryID());
		assertArrayEquals(new float[] {0, 0, 10000, 5000, 0}, d.getCategoryMinArea(), 0);
		assertEquals(15000f, d.getCategoryMinAreaSum(), 0);
		// the fixed plots come last in grouped order: plot 0 (EspNat), 5 (Agropecuaria), 15 (Nucleo)
		assertArrayEquals(new byte[] {0, 2, 4}, java.util.Arrays.copyOfRange(d.getInitialCat(), 13, 16));
		assertEquals(13, d.getPlotsIndex()[0]);
		assertEquals(15, d.getPlotsIndex()[15]);
		assertSymmetric(d);
	}

	@Test
	public void cmdPreprocessingRules() throws Exception {
		File dir = tmp.getRoot();
		// FIXED as text: only "true" (any case) fixes a plot; FIX in the file: only "true" fixes a category.
		File layer = cmdLayer(dir, "String", "TRUE", "no");
		File props = PlanningTestData.write(new File(dir, "limits.properties"), PROPERTIES + "FIX=no,no,no,no,true\n");
		File data = new File(dir, "cmd.dat");
		SextanteCmd.main(new String[] {PreprocessingCmdAlgorithm.class.getName(), "LAYER=" + layer,
				"LIMITS=" + props, "PREPROCESSING_DATA_FILE_NAME=" + data});
		GeneralPreprocessedData d = read(data);
		assertEquals(13, d.getVariablePlotsNumber());
		assertEquals(4, d.getCategoriesNumber());

		// A missing key stops the run with the code's message.
		PlanningTestData.write(props, PROPERTIES);
		PreprocessingCmdAlgorithm alg = new PreprocessingCmdAlgorithm();
		alg.defineCharacteristics();
		alg.getParameters().getParameter("LAYER").setParameterValue(LayerFile.read(layer));
		alg.getParameters().getParameter("LIMITS").setParameterValue(props.getPath());
		alg.getParameters().getParameter("PREPROCESSING_DATA_FILE_NAME").setParameterValue(data.getPath());
		try {
			alg.processAlgorithm();
			fail();
		} catch (GeoAlgorithmExecutionException e) {
			assertEquals("Parameter 'FIX' not found!", e.getMessage());
		}
	}

	@Test
	public void forestalExclusionNearNuclei() throws Exception {
		File dir = tmp.getRoot();
		// A nucleus 50 east of the grid's south-east plot: its 100 buffer reaches plots 3 and 7 (Forestal, not fixed).
		File nucleo = PlanningTestData.write(new File(dir, "nucleo_cerca.txt"),
				"geometry\tID:Integer\nPOLYGON ((450 0, 500 0, 500 50, 450 50, 450 0))\t1\n");
		PlanningTestData.Preprocessed out = PlanningTestData.preprocess(dir, "NUCLEOS=" + nucleo);
		List<Object[]> rows = rows(out.layer);
		for (int i = 0; i < PlanningTestData.PLOTS; i++) {
			boolean near = i == 3 || i == 7;
			assertEquals("plot " + i, near ? 2 : PlanningTestData.INITIAL_CATEGORY[i] - 1, ((Integer) rows.get(i)[8]).intValue());
			assertEquals("plot " + i, near ? 0 : PlanningTestData.aptitude(i, 3), ((Number) rows.get(i)[6]).doubleValue(), 0);
		}
	}
}
