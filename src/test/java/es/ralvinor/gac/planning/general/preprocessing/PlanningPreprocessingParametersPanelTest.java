/*
 * Drives the Swing parameters panel of the planning preprocessing algorithm without a dialog
 * window. The tests load text-format layers into the SEXTANTE input factory and pick layers and
 * fields in combo boxes found by their field names. They then type or load category parameters,
 * and check what assignParameters puts into the algorithm's ParametersSet. One test then runs the
 * algorithm and measures the cut plots by category; the other reads the categories from a saved
 * table. The @After step empties the input factory so layers from one test do not reach the next.
 */
package es.ralvinor.gac.planning.general.preprocessing;

import static es.ralvinor.gac.planning.utils.PanelTestSupport.choose;
import static es.ralvinor.gac.planning.utils.PanelTestSupport.load;
import static es.ralvinor.gac.planning.utils.PanelTestSupport.widget;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.Arrays;

import javax.swing.JCheckBox;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import es.ralvinor.gac.planning.utils.MapAndFieldSelector;
import es.unex.sextante.core.ParametersSet;
import es.unex.sextante.dataObjects.IFeature;
import es.unex.sextante.dataObjects.IFeatureIterator;
import es.unex.sextante.dataObjects.ITable;
import es.unex.sextante.dataObjects.IVectorLayer;
import es.unex.sextante.dataObjects.LayerFile;
import es.unex.sextante.gui.algorithm.AlgorithmDialog;
import es.unex.sextante.gui.algorithm.FileSelectionPanel;
import es.unex.sextante.gui.core.SextanteGUI;
import es.unex.sextante.parameters.FixedTableModel;

public class PlanningPreprocessingParametersPanelTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void unload() {
		SextanteGUI.getInputFactory().clear();
	}

	/** A 3 x 3 grid of 100 x 100 plots, initial category ID k % 4, none fixed; and the two nuclei layers. */
	private void loadMap() throws Exception {
		// Plot k sits at x = (k / 3) * 100 and y = (k % 3) * 100, so plot 5 covers 100..200 by
		// 200..300 with category 5 % 4 = 1. Every plot has the same aptitudes: E 1.0, U 0.5, A
		// 0.2, F 0.1.
		StringBuilder grid = new StringBuilder("geometry\tID:Integer\tCAT:Integer\tFIX:Boolean\tE:Double\tU:Double\tA:Double\tF:Double");
		for (int k = 0; k < 9; k++) {
			int x = (k / 3) * 100, y = (k % 3) * 100;
			grid.append(String.format("\nPOLYGON ((%d %d, %d %d, %d %d, %d %d, %d %d))\t%d\t%d\tfalse\t1.0\t0.5\t0.2\t0.1",
					x, y, x + 100, y, x + 100, y + 100, x, y + 100, x, y, k, k % 4));
		}
		load(tmp.getRoot(), "plots.txt", grid.toString());
		// The nucleus covers exactly plot 0, and the expansion square covers 50 x 50 of plot 8,
		// the corner at 200..300.
		load(tmp.getRoot(), "nucleos.txt", "geometry\tN:Integer", "POLYGON ((0 0, 100 0, 100 100, 0 100, 0 0))\t1");
		load(tmp.getRoot(), "expansion.txt", "geometry\tN:Integer", "POLYGON ((200 200, 250 200, 250 250, 200 250, 200 200))\t1");
	}

	private PlanningPreprocessingParametersPanel openPanel(PlanningPreprocessingAlgorithm algorithm) throws Exception {
		// defineCharacteristics must run first: it creates the parameters that the panel and
		// assignParameters fill.
		algorithm.defineCharacteristics();
		PlanningPreprocessingParametersPanel panel = (PlanningPreprocessingParametersPanel) AlgorithmDialog.createPanel(algorithm);
		choose(widget(panel, "jCBParcelarioSelector"), "plots");
		choose(widget(panel, "jCBParcelarioFieldInitCat"), "CAT");
		choose(widget(panel, "jCBParcelarioFieldFix"), "FIX");
		choose(widget(panel, "jCBNucleos"), "nucleos");
		choose(widget(panel, "jCBNucleosExpansion"), "expansion");
		return panel;
	}

	@Test
	public void preprocessesTheMapWithTheCategoriesTypedInThePanel() throws Exception {
		File dir = tmp.getRoot();
		loadMap();
		load(dir, "rivers.txt", "geometry\tNAME:String\tWIDTH:Double", "LINESTRING (150 0, 150 300)\tr\t5.0");
		PlanningPreprocessingAlgorithm algorithm = new PlanningPreprocessingAlgorithm();
		PlanningPreprocessingParametersPanel panel = openPanel(algorithm);
		PlanningPreprocessingCategoriesPanel categories = widget(panel, "jPanelParameters");
		JTextField[][] matrix = widget(categories, "jTextFieldMatrix");
		String[] fields = { "E", "U", "A", "F" };
		for (int i = 0; i < 4; i++) {
			// Columns typed per row: ID, aptitude field, minimum area, maximum area and the two
			// coefficients (1 and 3). Only the first four of the twelve categories are edited.
			String[] row = { String.valueOf(i), fields[i], "0", "1000000", "1", "3" };
			for (int j = 0; j < 6; j++) {
				matrix[i][j].setText(row[j]);
			}
		}
		((JCheckBox) widget(categories, "jCheckBoxSave")).doClick();
		File saved = new File(dir, "catparams.txt");
		((FileSelectionPanel) widget(categories, "jTextFieldTableOut")).setFilepath(saved.getPath());
		MapAndFieldSelector rivers = widget(panel, "mafRiosEjes");
		choose(rivers.getMapSelector(), "rivers");
		choose(rivers.getFieldSelector(), "WIDTH");
		File result = new File(dir, "result.shp");
		File data = new File(dir, "data.ser");
		((FileSelectionPanel) widget(panel, "fileSelectionPanelShape")).setFilepath(result.getPath());
		((FileSelectionPanel) widget(panel, "fileSelectionPanelData")).setFilepath(data.getPath());

		assertTrue(panel.assignParameters());
		ParametersSet params = algorithm.getParameters();
		assertEquals("plots", params.getParameterValueAsVectorLayer("LAYER").getName());
		assertEquals("CAT", params.getParameterValueAsString("P_INITCAT"));
		assertEquals("FIX", params.getParameterValueAsString("P_FIXCAT"));
		assertEquals("A", params.getParameterValueAsString("FIELD_AGROP"));
		assertEquals("rivers", params.getParameterValueAsVectorLayer("RIOS_EJES").getName());
		// The buffer parameter holds the index of WIDTH in the rivers layer: NAME is 0, WIDTH is
		// 1.
		assertEquals(1, params.getParameterValueAsInt("RIOS_EJES_BUFFER"));
		// No coast layer was chosen, so its parameter stays null.
		assertEquals(null, params.getParameterValueAsVectorLayer("COSTAS"));
		assertEquals(data.getPath(), params.getParameterValueAsString("PREPROCESSING_DATA_FILE_NAME"));
		// getData() is read as column first, then row: data[2].get(3) is the fourth typed row's
		// maximum 1000000 and data[4].get(0) the first row's coefficient 3. The aptitude field
		// column is not in the model.
		FixedTableModel catParameters = (FixedTableModel) params.getParameterValueAsObject("CAT_PARAMETERS");
		assertEquals(Arrays.asList(0.0, 1.0, 2.0, 3.0, 4.0, 5.0, 6.0, 7.0, 8.0, 9.0, 10.0, 11.0), catParameters.getData()[0]);
		assertEquals(Double.valueOf(1000000), catParameters.getData()[2].get(3));
		assertEquals(Double.valueOf(3), catParameters.getData()[4].get(0));

		AlgorithmDialog.run(algorithm);

		// The nucleus takes plot 0 whole (category index 4), the 10 m wide river strip cuts plots
		// 3 to 5 in two (index 8, Aguas), the expansion area a quarter of plot 8 (index 5).
		IVectorLayer layer = (IVectorLayer) LayerFile.read(result);
		assertEquals(16, layer.getShapesCount());
		double[] areaByCategory = new double[12];
		IFeatureIterator it = layer.iterator();
		while (it.hasNext()) {
			IFeature f = it.next();
			// Adds each piece's area to its Pre_CatID slot, one of twelve category indexes.
			areaByCategory[(Integer) f.getRecord().getValue(layer.getFieldIndexByName("Pre_CatID"))] += f.getGeometry().getArea();
		}
		assertEquals(10000, areaByCategory[4], 1e-6);
		// A 5 m buffer on each side of the river at x = 150 gives a 10 m strip over the 300 m
		// grid: 10 * 300 = 3000. The nucleus gives 100 * 100 = 10000 and the expansion 50 * 50 =
		// 2500.
		assertEquals(3000, areaByCategory[8], 1e-6);
		assertEquals(2500, areaByCategory[5], 1e-6);
		ITable table = (ITable) LayerFile.read(saved);
		// The saved table has one record for each of the twelve categories.
		assertEquals(12, table.getRecordCount());
		ObjectInputStream in = new ObjectInputStream(new FileInputStream(data));
		assertTrue(in.readObject() instanceof GeneralPreprocessedData);
		in.close();
	}

	@Test
	public void readsTheCategoriesFromASavedParametersTable() throws Exception {
		loadMap();
		StringBuilder table = new StringBuilder("Categoria:String\tID_Cat:Integer\tFieldName:String\tMin_Area:Double\tMax_Area:Double\tCoef_comp:Double\tCoef_Apt:Double");
		String[] fields = { "E", "U", "A", "F" };
		for (int c = 0; c < 12; c++) {
			// Category c gets ID 10 + c. The first four also get field E, U, A or F, minimum c,
			// maximum 9000 and coefficients 0.5 and 0.25; the others get zeros and no field.
			table.append(c < 4 ? String.format("\nc%d\t%d\t%s\t%d.0\t9000.0\t0.5\t0.25", c, 10 + c, fields[c], c)
					: String.format("\nc%d\t%d\t\t0.0\t0.0\t0.0\t0.0", c, 10 + c));
		}
		load(tmp.getRoot(), "saved.txt", table.toString());
		PlanningPreprocessingAlgorithm algorithm = new PlanningPreprocessingAlgorithm();
		PlanningPreprocessingParametersPanel panel = openPanel(algorithm);
		PlanningPreprocessingCategoriesPanel categories = widget(panel, "jPanelParameters");
		((JRadioButton) widget(categories, "jRadioButtonTable")).doClick();
		choose(widget(categories, "jComboBoxTable"), "saved");

		assertTrue(panel.assignParameters());
		ParametersSet params = algorithm.getParameters();
		FixedTableModel catParameters = (FixedTableModel) params.getParameterValueAsObject("CAT_PARAMETERS");
		// Row 11's ID is 10 + 11 = 21, and the minimum column of the first four rows holds c.
		assertEquals(Double.valueOf(21), catParameters.getData()[0].get(11));
		assertEquals(Arrays.asList(0.0, 1.0, 2.0, 3.0), catParameters.getData()[1].subList(0, 4));
		assertEquals(Double.valueOf(9000), catParameters.getData()[2].get(0));
		assertEquals(Double.valueOf(0.25), catParameters.getData()[4].get(3));
		// The aptitude field names are taken from the table's FieldName column for the first and
		// fourth categories.
		assertEquals("E", params.getParameterValueAsString("FIELD_ESPNAT"));
		assertEquals("F", params.getParameterValueAsString("FIELD_FORESTAL"));
		// The save box was not ticked in this test, so SAVE_PARAM stays false.
		assertEquals(false, params.getParameterValueAsBoolean("SAVE_PARAM"));
	}
}
