/*
 * Writes a plot layer, road axes, road edges and a category table as text layers, then fills the
 * BufferTestAlgorithm panel through its named widgets. It checks both the parameters the panel
 * assigns and the shapefile a run writes. The panel is built from the algorithm after
 * defineCharacteristics, and assignParameters copies the choices into the algorithm's
 * ParametersSet. Only then is the algorithm run.
 */
package es.bellalia.laborate.sextante.planning.test;

import static es.ralvinor.gac.planning.utils.PanelTestSupport.choose;
import static es.ralvinor.gac.planning.utils.PanelTestSupport.load;
import static es.ralvinor.gac.planning.utils.PanelTestSupport.widget;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import es.ralvinor.gac.planning.utils.MapAndFieldSelector;
import es.unex.sextante.core.ParametersSet;
import es.unex.sextante.dataObjects.IVectorLayer;
import es.unex.sextante.dataObjects.LayerFile;
import es.unex.sextante.gui.algorithm.AlgorithmDialog;
import es.unex.sextante.gui.algorithm.FileSelectionPanel;
import es.unex.sextante.gui.core.SextanteGUI;

public class BufferTestParametersPanelTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void unload() {
		// Drops what the GUI input factory holds, where the layers loaded in the test were offered
		// to the panel by name, so the next test starts without them.
		SextanteGUI.getInputFactory().clear();
	}

	@Test
	public void buffersTheRoadAxesChosenInThePanelByOwner() throws Exception {
		File dir = tmp.getRoot();
		load(dir, "plots.txt", "geometry\tID:Integer\tCAT:Integer\tFIX:Boolean",
				"POLYGON ((0 0, 100 0, 100 100, 0 100, 0 0))\t1\t1\tfalse");
		load(dir, "edges.txt", "geometry\tNAME:String", "LINESTRING (0 0, 200 0)\tb");
		// Estatal roads are buffered by 30, others (Municipal) not at all.
		load(dir, "roads.txt", "geometry\tNAME:String\tTITULAR:String",
				"LINESTRING (0 50, 200 50)\tN-1\tEstatal", "LINESTRING (50 -100, 50 200)\tM-2\tMunicipal");
		load(dir, "cats.txt", "Name:String\tMin:Double\tMax:Double\tComp:Double\tApt:Double\tField:String\tID:Integer\tFix:Boolean",
				"A\t0\t100\t1\t1\tAPT_A\t1\tfalse", "N\t0\t0\t0\t0\t\t3\ttrue");
		BufferTestAlgorithm algorithm = new BufferTestAlgorithm();
		algorithm.defineCharacteristics();
		// The dialog builds the panel from the algorithm's parameters, which is why
		// defineCharacteristics is called first.
		BufferTestParametersPanel panel = (BufferTestParametersPanel) AlgorithmDialog.createPanel(algorithm);

		// Widgets are looked up by their field names in the panel; the values chosen are field and
		// layer names from the files written by load.
		choose(widget(panel, "jCBParcelarioFieldInitCat"), "CAT");
		choose(widget(panel, "jCBParcelarioFieldFix"), "FIX");
		MapAndFieldSelector axes = widget(panel, "mafViasEjes");
		choose(axes.getMapSelector(), "roads");
		choose(axes.getFieldSelector(), "TITULAR");
		MapAndFieldSelector edges = widget(panel, "mafViasBordes");
		choose(edges.getMapSelector(), "edges");
		File result = new File(dir, "buffered.shp");
		((FileSelectionPanel) widget(panel, "fileSelectionPanelShape")).setFilepath(result.getPath());

		// LAYER and CAT_PARAMETERS are never chosen above; the assertions expect plots and cats,
		// the only polygon layer and the only table loaded.
		assertTrue(panel.assignParameters());
		ParametersSet params = algorithm.getParameters();
		assertEquals("plots", params.getParameterValueAsVectorLayer("LAYER").getName());
		assertEquals("CAT", params.getParameterValueAsString("P_INITCAT"));
		assertEquals("cats", params.getParameterValueAsTable("CAT_PARAMETERS").toString());
		assertEquals("roads", params.getParameterValueAsVectorLayer("VIAS_EJES").getName());
		assertEquals("TITULAR", params.getParameterValueAsString("VIAS_EJES_TITULAR"));
		assertEquals("edges", params.getParameterValueAsVectorLayer("VIAS_BORDES").getName());

		AlgorithmDialog.run(algorithm);

		IVectorLayer layer = (IVectorLayer) LayerFile.read(result);
		assertEquals(1, layer.getShapesCount());
		// A 200 long line buffered by 30: 200 x 60 plus a circle of radius 30 (32 segments).
		double expected = 200 * 60 + 16 * 900 * Math.sin(2 * Math.PI / 32);
		// Expected is 12000 + 14400 x sin(pi/16), about 14809; the single shape shows the
		// Municipal line adds no area.
		assertEquals(expected, layer.iterator().next().getGeometry().getArea(), 1);
	}
}
