/*
 * Drives the annealing parameters panel the way a user would, then runs the algorithm. The test
 * loads layers and a limits table into the SEXTANTE input factory, creates the panel, picks
 * entries in its combo boxes and types into its text fields, and checks what assignParameters
 * wrote into the algorithm's ParametersSet. It then runs the algorithm and reads the written
 * layer. The factory is shared state, which is why @After clears it.
 */
package es.ralvinor.gac.planning.general.sa;

import static es.ralvinor.gac.planning.utils.PanelTestSupport.choose;
import static es.ralvinor.gac.planning.utils.PanelTestSupport.load;
import static es.ralvinor.gac.planning.utils.PanelTestSupport.widget;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.swing.JTextField;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import es.unex.sextante.core.ParametersSet;
import es.unex.sextante.dataObjects.IFeature;
import es.unex.sextante.dataObjects.IFeatureIterator;
import es.unex.sextante.dataObjects.IVectorLayer;
import es.unex.sextante.dataObjects.LayerFile;
import es.unex.sextante.gui.algorithm.AlgorithmDialog;
import es.unex.sextante.gui.algorithm.FileSelectionPanel;
import es.unex.sextante.gui.core.SextanteGUI;
import es.unex.sextante.outputs.FileOutputChannel;

public class PlanningSimulatedAnnealingParametersPanelTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void unload() {
		// Without this, layers loaded here would stay visible to later tests that use the same
		// factory.
		SextanteGUI.getInputFactory().clear();
	}

	@Test
	public void annealsTheMapChosenInThePanelTowardsTheBestAptitude() throws Exception {
		File dir = tmp.getRoot();
		// A 3 x 3 grid in a checkerboard of categories 0 and 1; the first two columns suit A, the
		// last one B.
		StringBuilder grid = new StringBuilder("geometry\tID:Integer\tCategoria:Integer\tA:Double\tB:Double");
		for (int k = 0; k < 9; k++) {
			// k / 3 gives the column and k % 3 the row, in 100-unit steps; the first two columns
			// have x below 200.
			int x = (k / 3) * 100, y = (k % 3) * 100;
			grid.append(String.format("\nPOLYGON ((%d %d, %d %d, %d %d, %d %d, %d %d))\t%d\t%d\t%s", x, y, x + 100, y,
					x + 100, y + 100, x, y + 100, x, y, k, k % 2, x < 200 ? "1.0\t0.1" : "0.1\t1.0"));
		}
		// A second layer is loaded so that the start map has to be picked by name.
		load(dir, "other.txt", "geometry\tN:Integer", "POINT (0 0)\t1");
		load(dir, "grid.txt", grid.toString());
		// Limits of 0 to 1000000 never bind, since the whole grid covers 90000.
		load(dir, "limits.txt", "Name:String\tMin:String\tMax:String\tComp:String\tApt:String",
				"A\t0\t1000000\t1\t1", "B\t0\t1000000\t1\t1");
		PlanningSimulatedAnnealingAlgorithm algorithm = new PlanningSimulatedAnnealingAlgorithm();
		algorithm.defineCharacteristics();
		PlanningSimulatedAnnealingParametersPanel panel =
				(PlanningSimulatedAnnealingParametersPanel) AlgorithmDialog.createPanel(algorithm);

		// Widgets are looked up by their component names, so renaming one in the panel breaks this
		// test.
		choose(widget(panel, "startMapSelector"), "grid");
		choose(widget(panel, "jComboBoxCoefAndLimits"), "limits");
		((JTextField) widget(panel, "textWAptitud")).setText("1");
		((JTextField) widget(panel, "textWCompact")).setText("0");
		((JTextField) widget(panel, "textNMov")).setText("500");
		File result = new File(dir, "annealed.shp");
		((FileSelectionPanel) widget(panel, "fileSelectionPanelOut")).setFilepath(result.getPath());

		assertTrue(panel.assignParameters());
		ParametersSet params = algorithm.getParameters();
		assertEquals("grid", params.getParameterValueAsVectorLayer("LAYER").getName());
		assertEquals(2, params.getParameterValueAsTable("LIMITS").getRecordCount());
		assertEquals(1.0, params.getParameterValueAsDouble("COEFGLOVALSUIT"), 0);
		assertEquals(0.0, params.getParameterValueAsDouble("COEFGLOVALCOMP"), 0);
		// TINICIAL, NTEMPERATURAS and CTEENFRIAMIENTO are not typed into the panel, so these
		// values are its defaults.
		assertEquals(273.0, params.getParameterValueAsDouble("TINICIAL"), 0);
		assertEquals(500, params.getParameterValueAsInt("NMOVIMIENTOS"));
		assertEquals(30, params.getParameterValueAsInt("NTEMPERATURAS"));
		assertEquals(0.96, params.getParameterValueAsDouble("CTEENFRIAMIENTO"), 0);
		assertEquals(result.getPath(), ((FileOutputChannel) algorithm.getOutputObjects().getOutput("RESULT").getOutputChannel()).getFilename());

		AlgorithmDialog.run(algorithm);

		// With a compactness weight of 0, only aptitude drives the result.
		IVectorLayer layer = (IVectorLayer) LayerFile.read(result);
		assertEquals(9, layer.getShapesCount());
		IFeatureIterator it = layer.iterator();
		while (it.hasNext()) {
			IFeature f = it.next();
			int category = (Integer) f.getRecord().getValue(layer.getFieldIndexByName("CATEGORIA"));
			// Category indexes follow the order of the LIMITS rows, A = 0 and B = 1, so the
			// A-suited columns end as 0.
			assertEquals(f.getGeometry().getCentroid().getX() < 200 ? 0 : 1, category);
			// An Aptitud of 1.0 for every plot means each plot ends in its best category.
			assertEquals(1.0, (Double) f.getRecord().getValue(layer.getFieldIndexByName("Aptitud")), 0);
		}
	}
}
