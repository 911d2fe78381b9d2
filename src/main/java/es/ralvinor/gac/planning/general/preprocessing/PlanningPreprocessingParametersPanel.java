/*
 * Builds the parameter form for a planning preprocessing algorithm and moves its values into and
 * out of that algorithm. The form has a plot polygon layer with two of its fields, a categories
 * subpanel, twenty-two thematic map rows and three output paths. init collects the open vector
 * layers by geometry type, each array led by an empty slot, and the open tables. It then builds
 * the widgets through lazy getters. assignParameters copies the widget state into the algorithm's
 * ParametersSet and output channels under fixed string IDs. setParameterValue and setOutputValue
 * go the other way, restoring selections from strings, so init must run before any of them.
 */
package es.ralvinor.gac.planning.general.preprocessing;

import es.ralvinor.gac.planning.utils.MapAndFieldSelector;
import es.unex.sextante.core.GeoAlgorithm;
import es.unex.sextante.core.OutputObjectsSet;
import es.unex.sextante.core.ParametersSet;
import es.unex.sextante.core.Sextante;
import es.unex.sextante.dataObjects.ITable;
import es.unex.sextante.dataObjects.IVectorLayer;
import es.unex.sextante.exceptions.WrongOutputIDException;
import es.unex.sextante.exceptions.WrongParameterIDException;
import es.unex.sextante.gui.algorithm.FileSelectionPanel;
import es.unex.sextante.gui.algorithm.GeoAlgorithmParametersPanel;
import es.unex.sextante.gui.core.SextanteGUI;
import es.unex.sextante.outputs.FileOutputChannel;
import es.unex.sextante.outputs.Output;
import es.unex.sextante.parameters.FixedTableModel;

import info.clearthought.layout.TableLayout;

import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

/**
 * Panel de parametros del algoritmo
 * 
 */
public class PlanningPreprocessingParametersPanel extends GeoAlgorithmParametersPanel {

	/**
	 * Set by init; assignParameters writes into this algorithm's parameters and outputs, so
	 * nothing else works before init.
	 */
	private GeoAlgorithm        m_Algorithm;

	/**
	 * Polygon layers for the plot selector and most map rows; init leaves index 0 null, so every
	 * combo built on this array starts with an empty "no layer" entry.
	 */
	private IVectorLayer[]      polygonLayers;
	/**
	 * Line and point layers use the same layout as polygonLayers, with a null entry at index 0.
	 */
	private IVectorLayer[]      lineLayers;
	private IVectorLayer[]      pointLayers;
	/**
	 * Tables are stored exactly as returned, with no leading empty slot.
	 */
	private ITable[]            m_Tables;


	
	private JScrollPane scrollPane;
	private JPanel mainPanel;	

	//panel Parcelario
	private JPanel jPanelTop;
	/**
	 * Categories subpanel: it supplies CAT_PARAMETERS, the four category fields, the save flag and
	 * the parameter-table path, and it receives their restored values.
	 */
	private PlanningPreprocessingCategoriesPanel jPanelParameters;
	private JPanel jPanelParcelario;
	
	private JComboBox jCBParcelarioSelector;
	/**
	 * Model over polygonLayers; changing its selection rebuilds the models of both plot field
	 * combos.
	 */
	private DefaultComboBoxModel parcelarioSelectorModel;
	/**
	 * These two combos are read by position: assignParameters stores the selected field index, not
	 * the field name.
	 */
	private JComboBox jCBParcelarioFieldInitCat;
	private JComboBox jCBParcelarioFieldFix;
	private JComboBox jComboBoxCatParameters;

	//Panel de mapas
	private JComboBox jCBNucleos;
	private JComboBox jCBNucleosExpansion;
	/**
	 * Each map-and-field selector pairs a layer combo with a field combo; assignParameters reads
	 * both, and setParameterValue restores each half under its own ID.
	 */
	private MapAndFieldSelector mafViasBordes;
	private JComboBox jCBViasPoligono;
	private JComboBox jCBFerrocarril;
	private MapAndFieldSelector mafLineasElectricas;	
	private JComboBox jCBAntenasTelefonicas;
	private JComboBox jCBGasoductos;
	private JComboBox jCBParquesEolicos;
	private JComboBox jCBPatrimonial;
	private JComboBox jCBCostas;
	private MapAndFieldSelector mafRiosEjes;
	private JComboBox jCBRiosSuperficies;
	private JComboBox jCBBiosfera;
	private JComboBox jCBHumedales;
	private JComboBox jCBZEPAS;
	private JComboBox jCBLIC;
	private JComboBox jCBIncendiado;
	private MapAndFieldSelector mafMancomunidades;
	private MapAndFieldSelector mafConcentracion;
	private JComboBox jCBImproductivo;
	private JComboBox jCBCanteras;		
	
	//Panel de Resultados
	private JPanel jPanelResult;
	/**
	 * Each path panel starts on the localized "temporal" text, which assignParameters replaces
	 * with null for the two shapefile outputs.
	 */
	private FileSelectionPanel fileSelectionPanelShape;	
	private FileSelectionPanel fileSelectionPanelProtectionsShape;	
	private FileSelectionPanel fileSelectionPanelData;

	//Panel de Capas predefinidas
	private JPanel jPanelLayers;

	/**
	 * Gathers the candidate layers and tables, then builds the GUI; the arrays must exist first
	 * because every combo model is built from them.
	 */
	public void init(GeoAlgorithm alg) {
		m_Algorithm = alg;
		// The arraycopy starts at index 1, so slot 0 stays null; with three polygon layers A, B, C
		// the array is [null, A, B, C].
		IVectorLayer[] layers = SextanteGUI.getInputFactory().getVectorLayers(IVectorLayer.SHAPE_TYPE_POLYGON);
		polygonLayers = new IVectorLayer[layers.length + 1];
		System.arraycopy(layers, 0, polygonLayers, 1, layers.length);
		layers = SextanteGUI.getInputFactory().getVectorLayers(IVectorLayer.SHAPE_TYPE_LINE);
		lineLayers = new IVectorLayer[layers.length + 1];
		System.arraycopy(layers, 0, lineLayers, 1, layers.length);
		layers = SextanteGUI.getInputFactory().getVectorLayers(IVectorLayer.SHAPE_TYPE_POINT);
		pointLayers = new IVectorLayer[layers.length + 1];
		System.arraycopy(layers, 0, pointLayers, 1, layers.length);
		m_Tables = SextanteGUI.getInputFactory().getTables();
		// Runs last because the lazy builders read polygonLayers, lineLayers, pointLayers and
		// m_Tables.
		initGUI();
	}

	/**
	 * One FILL cell holds a scroll pane, so the tall form can be scrolled when the dialog is
	 * smaller than the form.
	 */
	private void initGUI() {

		// layout
		TableLayout thisLayout = new TableLayout(new double[][] { { TableLayout.FILL }, { TableLayout.FILL } });
		thisLayout.setHGap(0);
		thisLayout.setVGap(0);
		this.setLayout(thisLayout);
		
		
		scrollPane = new JScrollPane(mainPanel);
		this.add(scrollPane, "0,0");		
		scrollPane.setVerticalScrollBarPolicy(
				ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
		scrollPane.setHorizontalScrollBarPolicy(
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
	
		mainPanel = new JPanel();
		// The viewport view is set here, once mainPanel exists; getResultPanel later resizes
		// scrollPane, so scrollPane must be built before the builders below run.
		scrollPane.setViewportView(mainPanel);
		
		
		// Rows: a 5-pixel margin, the top panel (320), the map rows (580), the results (105) and
		// another 5-pixel margin.
		TableLayout mainLayout = new TableLayout(new double[][] { { TableLayout.FILL }, { 5, 320, 580, 105, 5 } });
		mainLayout.setHGap(5);
		mainLayout.setVGap(5);
		mainPanel.setLayout(mainLayout);
		
		mainPanel.add(getTopPanel(), "0,1");
		mainPanel.add(getLayersPanel(), "0,2");
		mainPanel.add(getResultPanel(), "0,3");
	}
	
	private JPanel getTopPanel() {
		if(jPanelTop == null) {
			jPanelTop = new JPanel();

			// A 50-pixel plot row and a 260-pixel categories row, plus a 5-pixel gap, total 315
			// pixels, which fits the 320-pixel row of mainPanel.
			TableLayout jPanelTopLayout = new TableLayout(new double[][] { { TableLayout.FILL }, { 50, 260 } });
			jPanelTopLayout.setHGap(5);
			jPanelTopLayout.setVGap(5);
			jPanelTop.setLayout(jPanelTopLayout);
			jPanelTop.add(getParcelarioPanel(), "0,0");
			jPanelTop.add(getParametersPanel(), "0,1");
		}
		return jPanelTop;
	}
	
	private JPanel getParcelarioPanel() {
		if(jPanelParcelario == null) {
			jPanelParcelario = new JPanel();
			// Three label/combo pairs on one 20-pixel row: the plot layer, the initial-category
			// field and the fix field.
			TableLayout jPanelParcelarioLayout = new TableLayout(new double[][] { { 90, 175, 90, 95, 90, 95 }, { 20 } });
			jPanelParcelarioLayout.setHGap(5);
			jPanelParcelarioLayout.setVGap(5);
			jPanelParcelario.setLayout(jPanelParcelarioLayout);

			jPanelParcelario.setBorder(BorderFactory.createTitledBorder(Sextante.getText("Parcelario")));			
			jPanelParcelario.add(new JLabel(Sextante.getText("Parcelario")),"0,0");			
			// Building the layer selector already fills the two field combos through the lazy
			// getters, so the same instances are added at columns 3 and 5.
			jPanelParcelario.add(getJComboBoxParcelario(),"1,0");
			jPanelParcelario.add(new JLabel(Sextante.getText("Initial_category")),"2,0");
			jPanelParcelario.add(getJCBParcelarioInitCat(),"3,0");
			jPanelParcelario.add(new JLabel(Sextante.getText("Fix_Plot")),"4,0");
			jPanelParcelario.add(getJCBParcelarioIFix(),"5,0");
		}
		return jPanelParcelario;
	}
	
	private JPanel getParametersPanel() {
		if(jPanelParameters  == null) {
			jPanelParameters  = new PlanningPreprocessingCategoriesPanel();
		}
		return jPanelParameters;
	}
	
	private JComboBox getJComboBoxParcelario() {
		if(jCBParcelarioSelector  == null) {
			jCBParcelarioSelector  = new JComboBox<IVectorLayer>();
			// A DefaultComboBoxModel built from an array selects its first element, so the plot
			// selector starts on the empty slot.
			parcelarioSelectorModel = new DefaultComboBoxModel<IVectorLayer>(polygonLayers);
			jCBParcelarioSelector.setModel(parcelarioSelectorModel);
			// JComboBox fires an item event for the deselected item and another for the selected
			// one, so the field list is rebuilt twice per change, both times with the same result.
			jCBParcelarioSelector.addItemListener(new ItemListener() {
				public void  itemStateChanged(ItemEvent e)  {
					setParcelarioFields();
				}
			});
			// Index 0 is already selected, so no event fires here; the explicit call below fills
			// the field combos for the starting state.
			jCBParcelarioSelector.setSelectedIndex(0);//Ponemos como predeterminado el primer mapa
			setParcelarioFields();
		}
		return jCBParcelarioSelector;
	}

	protected void setParcelarioFields() {
		// Each combo gets its own model because a ComboBoxModel holds its own selection; a shared
		// model would force both field combos to show the same field.
		ComboBoxModel jCBParcelarioInitCatModel = new DefaultComboBoxModel<String>(this.getParcelarioFields());
		ComboBoxModel jCBParcelarioFixModel = new DefaultComboBoxModel<String>(this.getParcelarioFields());
		this.getJCBParcelarioInitCat().setModel(jCBParcelarioInitCatModel);
		this.getJCBParcelarioIFix().setModel(jCBParcelarioFixModel);
	}

	private String[] getParcelarioFields() {
		String[] sReturn;
		// The empty slot, or no selection at all, gives the single entry "-"; choosing a layer
		// with fields [ID, CAT] gives those two names.
		IVectorLayer layer = (IVectorLayer) jCBParcelarioSelector.getSelectedItem();
		if (layer != null) {
			sReturn = layer.getFieldNames();
		}
		else {          
			String[] sNull = {"-"};
			sReturn = sNull;
		}
		return sReturn;
	}
	
	private JComboBox getJCBParcelarioInitCat() {
		if(jCBParcelarioFieldInitCat == null) {
			// Created lazily because setParcelarioFields may reach this getter before
			// getParcelarioPanel adds the combo to the panel.
			jCBParcelarioFieldInitCat = new JComboBox<String>();
		}
		return jCBParcelarioFieldInitCat;
	}
	
	private JComboBox getJCBParcelarioIFix() {
		if(jCBParcelarioFieldFix == null) {
			jCBParcelarioFieldFix = new JComboBox<String>();
		}
		return jCBParcelarioFieldFix;
	}

	private JComboBox getJComboBoxCatParameters() {
		if(jComboBoxCatParameters == null) {
			ComboBoxModel jComboBoxCoefTablaModel = new DefaultComboBoxModel<ITable>(m_Tables);
			jComboBoxCatParameters = new JComboBox<ITable>();
			jComboBoxCatParameters.setModel(jComboBoxCoefTablaModel);
		}
		return jComboBoxCatParameters;

	}
	
	private JPanel getLayersPanel() {
		if(jPanelLayers == null) {
			jPanelLayers = new JPanel();
			final int VERTICAL_SIZE =20;

			// Twenty-two rows of 20 pixels with 21 gaps of 5 pixels give 545 pixels, which fits
			// the 580-pixel row of mainPanel together with the titled border.
			double[][] table = { 
					{ TableLayout.FILL },
					{VERTICAL_SIZE, VERTICAL_SIZE, VERTICAL_SIZE, VERTICAL_SIZE, VERTICAL_SIZE, VERTICAL_SIZE, VERTICAL_SIZE, VERTICAL_SIZE, VERTICAL_SIZE, VERTICAL_SIZE, VERTICAL_SIZE, VERTICAL_SIZE, VERTICAL_SIZE, VERTICAL_SIZE, VERTICAL_SIZE, VERTICAL_SIZE, VERTICAL_SIZE, VERTICAL_SIZE, VERTICAL_SIZE, VERTICAL_SIZE, VERTICAL_SIZE, VERTICAL_SIZE}
			};

			TableLayout tLayoutLayers = new TableLayout(table);
			tLayoutLayers.setHGap(5);
			tLayoutLayers.setVGap(5);
			jPanelLayers.setLayout(tLayoutLayers);
			jPanelLayers.setBorder(BorderFactory.createTitledBorder(Sextante.getText("Mapas")));
			
			// Each row offers only one geometry type, because each passes a different array:
			// Costas lists line layers and AntenasTelefonicas lists point layers. The cell strings
			// "0,0" to "0,21" must match the 22 rows above.
			jCBNucleos = setMapPanel(jPanelLayers, "0,0", "Nucleos_tradicionales", polygonLayers);
			jCBNucleosExpansion = setMapPanel(jPanelLayers, "0,1", "Nucleos_expansion", polygonLayers);
			jCBPatrimonial = setMapPanel(jPanelLayers, "0,2", "Patrimonial", polygonLayers);
			jCBCostas = setMapPanel(jPanelLayers, "0,3", "Costas", lineLayers);
			jCBBiosfera = setMapPanel(jPanelLayers, "0,4", "Biosfera", polygonLayers);
			jCBHumedales = setMapPanel(jPanelLayers, "0,5", "Humedales", polygonLayers);
			jCBZEPAS = setMapPanel(jPanelLayers, "0,6", "ZEPAS", polygonLayers);
			jCBLIC = setMapPanel(jPanelLayers, "0,7", "LICS", polygonLayers);
			// Map-and-field rows also take the key for the label shown in front of the field
			// combo.
			mafRiosEjes = setMapAndFieldPanel(jPanelLayers,"0,8", "Rios_ejes", lineLayers,"Buffer");
			jCBRiosSuperficies = setMapPanel(jPanelLayers, "0,9", "Aguas_superficies", polygonLayers);
			mafViasBordes = setMapAndFieldPanel(jPanelLayers, "0,10", "Vias_bordes", lineLayers, "Titular");
			jCBViasPoligono = setMapPanel(jPanelLayers, "0,11", "Vias_Poligono", polygonLayers);
			jCBFerrocarril = setMapPanel(jPanelLayers, "0,12", "Ferrocarril", lineLayers);
			mafLineasElectricas = setMapAndFieldPanel(jPanelLayers, "0,13", "LineasElectricas", lineLayers,"Buffer");
			jCBAntenasTelefonicas = setMapPanel(jPanelLayers, "0,14", "AntenasTelefonicas", pointLayers);
			jCBGasoductos = setMapPanel(jPanelLayers, "0,15", "Gasoductos", lineLayers);
			jCBParquesEolicos = setMapPanel(jPanelLayers, "0,16", "ParquesEolicos", polygonLayers);
			mafMancomunidades = setMapAndFieldPanel(jPanelLayers, "0,17", "Mancomunidades", polygonLayers, "Tematico");
			mafConcentracion = setMapAndFieldPanel(jPanelLayers, "0,18", "Concentracion", polygonLayers,"Tipo");
			jCBIncendiado = setMapPanel(jPanelLayers, "0,19", "Incendiado", polygonLayers);
			jCBCanteras = setMapPanel(jPanelLayers, "0,20", "Canteras", polygonLayers);
			jCBImproductivo = setMapPanel(jPanelLayers, "0,21", "Improductivo", polygonLayers);
		}
		return jPanelLayers;
	}

	private JPanel getResultPanel() {
		if(jPanelResult == null) {
			jPanelResult = new JPanel();

			// Sizes the scroll pane created in initGUI; this getter therefore depends on initGUI
			// having built scrollPane first.
			scrollPane.setPreferredSize(new Dimension(650, 100));
			// A 130-pixel label column and a 480-pixel chooser column; three 20-pixel rows and two
			// 5-pixel gaps give 70 pixels, inside the 105-pixel row.
			TableLayout tLayaut = new TableLayout(new double[][] { 
					{ 130, 480 }, {20, 20, 20} });
			tLayaut.setHGap(5);
			tLayaut.setVGap(5);
			jPanelResult.setLayout(tLayaut);

			jPanelResult.setBorder(BorderFactory.createTitledBorder(Sextante.getText("Resultado")));

			fileSelectionPanelShape = new FileSelectionPanel(false, false, new String[] { "shp" }, Sextante.getText("Parcelario_preprocesado"));
			// The localized "temporal" text is the default; assignParameters compares against the
			// same text.
			fileSelectionPanelShape.setFilepath(Sextante.getText("temporal"));
			
			jPanelResult.add(fileSelectionPanelShape, "1,0");
			jPanelResult.add(new JLabel(Sextante.getText("Shape_file")),"0,0");


			fileSelectionPanelProtectionsShape = new FileSelectionPanel(false, false, new String[] { "shp" }, Sextante.getText("Zonas_de_proteccion"));
			fileSelectionPanelProtectionsShape.setFilepath(Sextante.getText("temporal"));
			
			jPanelResult.add(fileSelectionPanelProtectionsShape, "1,1");
			jPanelResult.add(new JLabel(Sextante.getText("Shape_Protecciones")),"0,1");

			
			// The data file accepts any extension; its path goes to the algorithm as a parameter,
			// not as an output.
			fileSelectionPanelData = new FileSelectionPanel(false, false, new String[] { "*" }, Sextante.getText("Datos_preprocesado"));
			fileSelectionPanelData.setFilepath(Sextante.getText("temporal"));
			
			jPanelResult.add(fileSelectionPanelData, "1,2");
			jPanelResult.add(new JLabel(Sextante.getText("Preprocesed_data")),"0,2");
			
		}
		return jPanelResult;
	}

	/**
	 * Asigna los parametros
	 */
	public boolean assignParameters() {

		try{
			// Only wrong parameter or output IDs are caught below; any other exception propagates
			// to the caller.
			ParametersSet params = m_Algorithm.getParameters();

			//Parcelario
			IVectorLayer parcelario = (IVectorLayer) jCBParcelarioSelector.getSelectedItem();
			params.getParameter("LAYER").setParameterValue(parcelario);
			// Both values are field indexes; with no layer chosen the combos hold only "-", so
			// index 0 is stored.
			params.getParameter("P_INITCAT").setParameterValue(jCBParcelarioFieldInitCat.getSelectedIndex());
			params.getParameter("P_FIXCAT").setParameterValue(jCBParcelarioFieldFix.getSelectedIndex());		

			FixedTableModel catParameters = jPanelParameters.getCatParameters();
			params.getParameter("CAT_PARAMETERS").setParameterValue(catParameters);
			
			// getField indexes 0 to 3 map, in this order, to the natural-space, urban,
			// agricultural and forestry field parameters.
			params.getParameter("FIELD_ESPNAT").setParameterValue(jPanelParameters.getField(0));	
			params.getParameter("FIELD_URBANA").setParameterValue(jPanelParameters.getField(1));	
			params.getParameter("FIELD_AGROP").setParameterValue(jPanelParameters.getField(2));	
			params.getParameter("FIELD_FORESTAL").setParameterValue(jPanelParameters.getField(3));	
			params.getParameter("SAVE_PARAM").setParameterValue(jPanelParameters.saveParam());
			
			// Every layer parameter receives null when its combo is on the empty slot.
			params.getParameter("NUCLEOS").setParameterValue((IVectorLayer) jCBNucleos.getSelectedItem());
			params.getParameter("NUCLEOS_EXPANSION").setParameterValue((IVectorLayer) jCBNucleosExpansion.getSelectedItem());
			params.getParameter("PATRIMONIAL").setParameterValue((IVectorLayer) jCBPatrimonial.getSelectedItem());
			params.getParameter("COSTAS").setParameterValue((IVectorLayer) jCBCostas.getSelectedItem());
			params.getParameter("BIOSFERA").setParameterValue((IVectorLayer) jCBBiosfera.getSelectedItem());
			params.getParameter("HUMEDALES").setParameterValue((IVectorLayer) jCBHumedales.getSelectedItem());
			params.getParameter("ZEPAS").setParameterValue((IVectorLayer) jCBZEPAS.getSelectedItem());
			params.getParameter("LIC").setParameterValue((IVectorLayer) jCBLIC.getSelectedItem());
			params.getParameter("RIOS_EJES").setParameterValue((IVectorLayer) mafRiosEjes.getSelectedMap());
			// The field half of each map-and-field pair goes to its own parameter ID, right after
			// the map.
			params.getParameter("RIOS_EJES_BUFFER").setParameterValue(mafRiosEjes.getSelectedField());
			params.getParameter("RIOS_SUPERFICIES").setParameterValue((IVectorLayer) jCBRiosSuperficies.getSelectedItem());
			params.getParameter("VIAS_BORDES").setParameterValue((IVectorLayer) mafViasBordes.getSelectedMap());
			params.getParameter("VIAS_BORDES_TITULAR").setParameterValue(mafViasBordes.getSelectedField());
			params.getParameter("VIAS_POLIGONO").setParameterValue((IVectorLayer) jCBViasPoligono.getSelectedItem());
			params.getParameter("FERROCARRIL").setParameterValue((IVectorLayer) jCBFerrocarril.getSelectedItem());
			params.getParameter("LINEAS_ELECTRICAS").setParameterValue((IVectorLayer) mafLineasElectricas.getSelectedMap());
			params.getParameter("LINEAS_ELECTRICAS_BUFFER").setParameterValue(mafLineasElectricas.getSelectedField());
			params.getParameter("ANTENAS_TELEFONICAS").setParameterValue((IVectorLayer) jCBAntenasTelefonicas.getSelectedItem());
			params.getParameter("GASODUCTOS").setParameterValue((IVectorLayer) jCBGasoductos.getSelectedItem());
			params.getParameter("PARQUES_EOLICOS").setParameterValue((IVectorLayer) jCBParquesEolicos.getSelectedItem());
			params.getParameter("MANCOMUNIDADES").setParameterValue((IVectorLayer) mafMancomunidades.getSelectedMap());
			params.getParameter("MANCOMUNIDADES_TEMATICO").setParameterValue(mafMancomunidades.getSelectedField());
			params.getParameter("CONCENTRACION").setParameterValue((IVectorLayer) mafConcentracion.getSelectedMap());
			params.getParameter("CONCENTRACION_TIPO").setParameterValue(mafConcentracion.getSelectedField());
			params.getParameter("INCENDIADO").setParameterValue((IVectorLayer) jCBIncendiado.getSelectedItem());
			params.getParameter("CANTERAS").setParameterValue((IVectorLayer) jCBCanteras.getSelectedItem());
			params.getParameter("IMPRODUCTIVO").setParameterValue((IVectorLayer) jCBImproductivo.getSelectedItem());			
			
			// This path is passed as typed; it is not compared with the "temporal" text, unlike
			// the output paths below.
			params.getParameter("PREPROCESSING_DATA_FILE_NAME").setParameterValue(fileSelectionPanelData.getFilepath());
			
			
			OutputObjectsSet ooSet = m_Algorithm.getOutputObjects();
			// The categories panel may return null here, so the equality test checks for null
			// first.
			String sParametersFilename = jPanelParameters.getParametersFilepath();
			// A path equal to the localized "temporal" text is replaced by null before the
			// FileOutputChannel is built.
			if (sParametersFilename!=null && sParametersFilename.equals(Sextante.getText("temporal"))) {
				sParametersFilename = null;
			}
			Output outParam = ooSet.getOutput("O_CAP_PARAM");
			outParam.setOutputChannel(new FileOutputChannel(sParametersFilename));
			
			String sFilename = fileSelectionPanelShape.getFilepath();
			if (sFilename.equals(Sextante.getText("temporal"))) {
				sFilename = null;
			}
			Output out = ooSet.getOutput("RESULT");
			out.setOutputChannel(new FileOutputChannel(sFilename));
			
			String sProtFilename = fileSelectionPanelProtectionsShape.getFilepath();
			if (sProtFilename.equals(Sextante.getText("temporal"))) {
				sProtFilename = null;
			}
			Output outProt = ooSet.getOutput("RESULT_PROT");
			outProt.setOutputChannel(new FileOutputChannel(sProtFilename));
			return true;

		}
		catch (WrongParameterIDException e) {
			// An unknown parameter or output ID is logged and reported as false, so the caller can
			// see that the values were not fully assigned.
			Sextante.addErrorToLog(e);
			e.printStackTrace();
			return false;
		}
		catch (WrongOutputIDException e) {
			Sextante.addErrorToLog(e);
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Asigna la capa al panel
	 * @param panel
	 * @param pos
	 * @param lavel
	 * @param layers
	 */
	private static JComboBox setMapPanel(JPanel panel, String pos, String lavel, IVectorLayer[] layers) {
		// One form row: a 200-pixel label and a 400-pixel layer combo.
		JPanel jPanelMap = new JPanel();
		TableLayout tLayoutMap = new TableLayout(new double[][] { { 200, 400 }, { 20 } });
		tLayoutMap.setHGap(5);
		tLayoutMap.setVGap(0);
		jPanelMap.setLayout(tLayoutMap);
		jPanelMap.add(new JLabel(Sextante.getText(lavel)),"0,0");
		JComboBox jCBMap = new JComboBox<IVectorLayer>();
		// Each combo gets its own model over the shared array, so selections are independent; each
		// combo starts on the empty first slot.
		DefaultComboBoxModel smMap = new DefaultComboBoxModel<IVectorLayer>(layers);
		jCBMap.setModel(smMap);
		jPanelMap.add(jCBMap,"1,0");
		panel.add(jPanelMap, pos);
		// The combo is returned so the caller keeps it for assignParameters and setParameterValue.
		return jCBMap;
	}
	
	/**
	 * Asigna la capa juntamente con los campos de la capa al panel
	 * @param panel
	 * @param pos
	 * @param lavel
	 * @param layers
	 * @param fieldLavel
	 */
	private static MapAndFieldSelector setMapAndFieldPanel(JPanel panel, String pos,
			String lavel, IVectorLayer[] layers, String fieldLavel) {
		JPanel jPanelMap = new JPanel();
		// Columns: map label (200), map selector (230), field label (80) and field selector (80).
		TableLayout tLayoutMapAndField = new TableLayout(new double[][] { { 200, 230, 80, 80 }, { 20 } });
		tLayoutMapAndField.setHGap(5);
		tLayoutMapAndField.setVGap(0);
		jPanelMap.setLayout(tLayoutMapAndField);
		jPanelMap.add(new JLabel(Sextante.getText(lavel)),"0,0");
		jPanelMap.add(new JLabel(Sextante.getText(fieldLavel)),"2,0");
		// The selector's two combos come from MapAndFieldSelector and are placed at columns 1 and
		// 3.
		MapAndFieldSelector mafMapa = new MapAndFieldSelector(layers);
		jPanelMap.add(mafMapa.getMapSelector(),"1,0");
		jPanelMap.add(mafMapa.getFieldSelector(),"3,0");
		panel.add(jPanelMap, pos);
		return mafMapa;

	}

	/**
	 * Asigna el valor de salida
	 */
	public void setOutputValue(String sOutputName, String sValue) {

		// Paths are stored in absolute form; if new File throws, for example on a null value, the
		// raw string is stored instead. Unknown output names are ignored.
		if (sOutputName.equals("RESULT")) {
			try {
				File fTmp = new File(sValue);
				fileSelectionPanelShape.setFilepath(fTmp.getAbsolutePath());
			}
			catch (Exception e) {
				fileSelectionPanelShape.setFilepath(sValue);
			}
		}
		else if (sOutputName.equals("RESULT_PROT")) {
			try {
				File fTmp = new File(sValue);
				fileSelectionPanelProtectionsShape.setFilepath(fTmp.getAbsolutePath());
			}
			catch (Exception e) {
				fileSelectionPanelProtectionsShape.setFilepath(sValue);
			}
		}
		else if (sOutputName.equals("O_CAP_PARAM")) {
			// The parameter-table output path is handed to the categories panel, which holds that
			// chooser.
			jPanelParameters.setOutputTable(sValue);//sValue = ruta del archivo de salida
		}

	}

	/**
	 * Asigna el valor de entrada
	 */
	public void setParameterValue(String sParameterName, String sValue) {

		// LAYER is checked first and outside the else-if chain because selecting a layer rebuilds
		// the field models; P_INITCAT and P_FIXCAT must be applied after it, or the rebuild would
		// reset them.
		if (sParameterName.equals("LAYER")) {
			ComboBoxModel model = jCBParcelarioSelector.getModel();
			for (int i = 0; i < model.getSize(); i++) {
				IVectorLayer oad = (IVectorLayer) model.getElementAt(i);
				if ((oad != null) && (oad.getName().equals(sValue))) {
					jCBParcelarioSelector.setSelectedIndex(i);
					break;
				}
			}
		}
		if (sParameterName.equals("P_INITCAT")) {
			try {
				// A non-numeric value raises NumberFormatException and an index outside the list
				// raises IllegalArgumentException; both are swallowed, so the combo keeps its
				// current selection.
				jCBParcelarioFieldInitCat.setSelectedIndex(Integer.parseInt(sValue));
			}
			catch (Exception e) {}
		}
		if (sParameterName.equals("P_FIXCAT")) {
			try {
				jCBParcelarioFieldFix.setSelectedIndex(Integer.parseInt(sValue));
			}
			catch (Exception e) {}
		}
		// The parameter names are distinct, so at most one branch of this chain runs.
		if (sParameterName.equals("CAT_PARAMETERS")) {
			jPanelParameters.setParameters(sValue);
		}
		else if (sParameterName.equals("FIELD_ESPNAT")) {
			// The parameter ID itself is passed as the key, so the categories panel decides which
			// of its fields to set.
			jPanelParameters.setFieldName(sParameterName, sValue);
		}
		else if (sParameterName.equals("FIELD_URBANA")) {
			jPanelParameters.setFieldName(sParameterName, sValue);
		}
		else if (sParameterName.equals("FIELD_AGROP")) {
			jPanelParameters.setFieldName(sParameterName, sValue);
		}
		else if (sParameterName.equals("FIELD_FORESTAL")) {
			jPanelParameters.setFieldName(sParameterName, sValue);
		}
		else if (sParameterName.equals("NUCLEOS")) {
			setParameterLayer(sValue, jCBNucleos);
		}
		else if (sParameterName.equals("NUCLEOS_EXPANSION")) {
			setParameterLayer(sValue, jCBNucleosExpansion);
		}
		else if (sParameterName.equals("PATRIMONIAL")) {
			setParameterLayer(sValue, jCBPatrimonial);
		}
		else if (sParameterName.equals("COSTAS")) {
			setParameterLayer(sValue, jCBCostas);
		}
		else if (sParameterName.equals("BIOSFERA")) {
			setParameterLayer(sValue, jCBBiosfera);
		}
		else if (sParameterName.equals("HUMEDALES")) {
			setParameterLayer(sValue, jCBHumedales);
		}
		else if (sParameterName.equals("ZEPAS")) {
			setParameterLayer(sValue, jCBZEPAS);
		}
		else if (sParameterName.equals("LIC")) {
			setParameterLayer(sValue, jCBLIC);
		}
		else if (sParameterName.equals("RIOS_EJES")) {
			// Only the map half is restored here; the field index comes separately under
			// RIOS_EJES_BUFFER.
			setParameterLayer(sValue, mafRiosEjes.getMapSelector());
		}
		else if (sParameterName.equals("RIOS_EJES_BUFFER")) {
			try {
				// The field is restored by position; as in the plot fields, bad or out-of-range
				// input is ignored.
				mafRiosEjes.getFieldSelector().setSelectedIndex(Integer.parseInt(sValue));
			}
			catch (Exception e){}
		}
		else if (sParameterName.equals("RIOS_SUPERFICIES")) {
			setParameterLayer(sValue, jCBRiosSuperficies);
		}
		else if (sParameterName.equals("VIAS_BORDES")) {
			setParameterLayer(sValue, mafViasBordes.getMapSelector());
		}
		else if (sParameterName.equals("VIAS_BORDES_TITULAR")) {
			try {
				mafViasBordes.getFieldSelector().setSelectedIndex(Integer.parseInt(sValue));
			}
			catch (Exception e){}
		}
		else if (sParameterName.equals("VIAS_POLIGONO")) {
			setParameterLayer(sValue, jCBViasPoligono);
		}
		else if (sParameterName.equals("FERROCARRIL")) {
			setParameterLayer(sValue, jCBFerrocarril);
		}
		else if (sParameterName.equals("LINEAS_ELECTRICAS")) {
			setParameterLayer(sValue, mafLineasElectricas.getMapSelector());
		}
		else if (sParameterName.equals("LINEAS_ELECTRICAS_BUFFER")) {
			try {
				mafLineasElectricas.getFieldSelector().setSelectedIndex(Integer.parseInt(sValue));
			}
			catch (Exception e){}
		}
		else if (sParameterName.equals("ANTENAS_TELEFONICAS")) {
			setParameterLayer(sValue, jCBAntenasTelefonicas);
		}
		else if (sParameterName.equals("GASODUCTOS")) {
			setParameterLayer(sValue, jCBGasoductos);
		}
		else if (sParameterName.equals("PARQUES_EOLICOS")) {
			setParameterLayer(sValue, jCBParquesEolicos);
		}
		else if (sParameterName.equals("MANCOMUNIDADES")) {
			setParameterLayer(sValue, mafMancomunidades.getMapSelector());
		}
		else if (sParameterName.equals("MANCOMUNIDADES_TEMATICO")) {
			try {
				mafMancomunidades.getFieldSelector().setSelectedIndex(Integer.parseInt(sValue));
			}
			catch (Exception e){}
		}
		else if (sParameterName.equals("CONCENTRACION")) {
			setParameterLayer(sValue, mafConcentracion.getMapSelector());
		}
		else if (sParameterName.equals("CONCENTRACION_TIPO")) {
			try {
				mafConcentracion.getFieldSelector().setSelectedIndex(Integer.parseInt(sValue));
			}
			catch (Exception e){}
		}
		else if (sParameterName.equals("INCENDIADO")) {
			setParameterLayer(sValue, jCBIncendiado);
		}
		else if (sParameterName.equals("CANTERAS")) {
			setParameterLayer(sValue, jCBCanteras);
		}
		else if (sParameterName.equals("IMPRODUCTIVO")) {
			setParameterLayer(sValue, jCBImproductivo);
		}
		else if (sParameterName.equals("PREPROCESSING_DATA_FILE_NAME")) {
			// Unlike the outputs, this path is a parameter, so it is restored here, again in
			// absolute form with the raw value as fallback.
			try {
				File fTmp = new File(sValue);
				fileSelectionPanelData.setFilepath(fTmp.getAbsolutePath());
			}
			catch (Exception e){
				fileSelectionPanelData.setFilepath(sValue);
			}
		}
	}

	/**
	 * Coloca el valor de la hoja correspondiente en los mapas preseleccionados
	 * 
	 * @param sValue
	 *            Nombre del nuevo valor
	 * @param jCB
	 *            Mapa al que se le coloca el valor
	 */
	private void setParameterLayer(String sValue, JComboBox jCB) {

		// A linear scan that skips the null slot and selects the first layer whose name matches;
		// if two layers share a name the first one wins, and with no match the selection is left
		// unchanged.
		ComboBoxModel model = jCB.getModel();
		for (int i = 0; i < model.getSize(); i++) {
			IVectorLayer oad = (IVectorLayer) model.getElementAt(i);
			if ((oad != null) && (oad.getName().equals(sValue))) {
				jCB.setSelectedIndex(i);
				break;
			}
		} 

	}

}
