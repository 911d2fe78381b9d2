/*
 * Builds the Swing form that collects inputs for a buffer-test algorithm and copies the user's
 * choices into that algorithm's parameters and output. init takes the open polygon, line and point
 * layers and the tables from the input factory. initGUI then stacks three sections: a Parcelario
 * layer with two of its fields and a category table, the Canteras, Rios and road layers, and two
 * output file choosers. Each section and most widgets come from a getter that builds them once and
 * caches them in a field, so the getters work in any order. assignParameters later reads those
 * cached widgets and writes them into the algorithm by parameter ID.
 */
package es.bellalia.laborate.sextante.planning.test;

import es.ralvinor.gac.planning.utils.MapAndFieldSelector;
import es.unex.sextante.core.GeoAlgorithm;
import es.unex.sextante.core.OutputObjectsSet;
import es.unex.sextante.core.ParametersSet;
import es.unex.sextante.core.Sextante;
import es.unex.sextante.dataObjects.ILayer;
import es.unex.sextante.dataObjects.ITable;
import es.unex.sextante.dataObjects.IVectorLayer;
import es.unex.sextante.exceptions.WrongOutputIDException;
import es.unex.sextante.exceptions.WrongParameterIDException;
import es.unex.sextante.gui.algorithm.FileSelectionPanel;
import es.unex.sextante.gui.algorithm.GeoAlgorithmParametersPanel;
import es.unex.sextante.gui.core.SextanteGUI;
import es.unex.sextante.outputs.FileOutputChannel;
import es.unex.sextante.outputs.Output;

import info.clearthought.layout.TableLayout;

import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

public class BufferTestParametersPanel extends GeoAlgorithmParametersPanel
{
	// Declaracion de variables
	private GeoAlgorithm	m_Algorithm;
	private ILayer[]		m_Layers;
	/**
	 * Polygon layers open when init ran; both the Parcelario and Canteras selectors list them.
	 */
	private IVectorLayer[]	polygonLayers;
	/**
	 * Line layers; the Rios combo and both road selectors list these.
	 */
	private IVectorLayer[]	lineLayers;
	private IVectorLayer[]	pointLayers;
	/**
	 * Tables offered as category parameters.
	 */
	private ITable[]		m_Tables;

	private JPanel				jPanelParcelario;
	private JComboBox			jCBParcelarioSelector;
	/**
	 * Kept so the model's size can be checked before index 0 is selected.
	 */
	private DefaultComboBoxModel	parcelarioSelectorModel;
	private JComboBox			jComboBoxCatParameters;
	private JComboBox			jCBParcelarioFieldInitCat;
	private JComboBox			jCBParcelarioFieldFix;
	private JComboBox			jCBCanteras;
	private JComboBox			jCBRios;
	private MapAndFieldSelector	mafViasEjes;
	private MapAndFieldSelector	mafViasBordes;
	private JPanel				jPanelResult;
	private FileSelectionPanel	fileSelectionPanelShape;
	private FileSelectionPanel	fileSelectionPanelData;
	private JPanel				jPanelLayers;
	private DefaultComboBoxModel	canterasSelectorModel;

	private JScrollPane	scrollPane;
	private JPanel		mainPanel;
	private JPanel		jPanelTop;
	private JPanel		jPanelParameters;

	/* (non-Javadoc)
	 * @see es.unex.sextante.gui.algorithm.GeoAlgorithmParametersPanel#init(es.unex.sextante.core.GeoAlgorithm)
	 */
	public void init(GeoAlgorithm algorithm){
		m_Algorithm = algorithm;
		// The layer and table lists are read once here, so the selectors list only what was open
		// at this moment. initGUI must come after, because the combo models are built from these
		// arrays.
		m_Layers = SextanteGUI.getInputFactory().getLayers();
		polygonLayers = SextanteGUI.getInputFactory().getVectorLayers(IVectorLayer.SHAPE_TYPE_POLYGON);
		lineLayers = SextanteGUI.getInputFactory().getVectorLayers(IVectorLayer.SHAPE_TYPE_LINE);
		pointLayers = SextanteGUI.getInputFactory().getVectorLayers(IVectorLayer.SHAPE_TYPE_POINT);
		m_Tables = SextanteGUI.getInputFactory().getTables();
		
		initGUI();
	}
	
	private void initGUI() {
		TableLayout thisLayout = new TableLayout(new double[][]{{TableLayout.FILL}, {TableLayout.FILL}});
		thisLayout.setHGap(0);
		thisLayout.setVGap(0);
		setLayout(thisLayout);
		
		// mainPanel is still null at this point, so the scroll pane starts with no view; the panel
		// is attached through setViewportView once it is built.
		scrollPane = new JScrollPane(mainPanel);
		scrollPane.setPreferredSize(new Dimension(670, 370));
		add(scrollPane, "0,0");
		scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
		scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		
		mainPanel = new JPanel();
		scrollPane.setViewportView(mainPanel);
		// One fill-width column. Rows 1 to 3 hold the top, layer and result sections at 80, 200
		// and 80 pixels, framed by 5-pixel padding rows.
		TableLayout mainLayout = new TableLayout(new double[][]{{TableLayout.FILL}, {5, 80, 200, 80, 5}});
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
			// The Parcelario section takes the remaining width and the category-table section a
			// fixed 240 pixels, both in one 80-pixel row.
			TableLayout topLayout = new TableLayout(new double[][]{{TableLayout.FILL, 240}, {80}});
			topLayout.setHGap(5);
			topLayout.setVGap(5);
			jPanelTop.setLayout(topLayout);
			
			jPanelTop.add(getParcelarioPanel(), "0,0");
			jPanelTop.add(getParametersPanel(), "1,0");
		}
		
		return jPanelTop;
	}

	private JPanel getParcelarioPanel(){
		if ( jPanelParcelario == null ) {
			jPanelParcelario = new JPanel();
			TableLayout jPanelParcelarioLayout = new TableLayout(new double[][]{	{90, 95, 90, 95}, 	
								      												{20, 20}});
			jPanelParcelarioLayout.setHGap(5);
			jPanelParcelarioLayout.setVGap(5);
			jPanelParcelario.setLayout(jPanelParcelarioLayout);
			jPanelParcelario.setBorder(BorderFactory.createTitledBorder(Sextante.getText("Parcelario")));
			jPanelParcelario.add( new JLabel(Sextante.getText("Parcelario")), "0,0" );
			// Constraint 1,0,3,0 spans columns 1 through 3, so the layer combo gets 95+90+95
			// pixels plus two 5-pixel gaps, 290 in all.
			jPanelParcelario.add(getJComboBoxParcelario(), "1,0,3,0" );
			jPanelParcelario.add(new JLabel(Sextante.getText("Initial_Category")), "0,1" );
			jPanelParcelario.add(getJCBParcelarioInitCat(), "1,1" );
			jPanelParcelario.add(new JLabel(Sextante.getText("Fix_Plot")), "2,1" );
			jPanelParcelario.add(getJCBParcelarioIFix(), "3,1" );
		}
		
		return jPanelParcelario;
	}
	
	private JPanel getParametersPanel(){
		if (jPanelParameters == null) {
			jPanelParameters = new JPanel();
			TableLayout layout = new TableLayout(new double[][]{{TableLayout.FILL}, {20}});
			layout.setHGap(5);
			layout.setVGap(5);
			jPanelParameters.setLayout(layout);
			jPanelParameters.setBorder(BorderFactory.createTitledBorder(Sextante.getText("Parametros_de_categorias")));
			jPanelParameters.add(getJComboBoxCatParameters(), "0,0" );
		}
		
		return jPanelParameters;
	}

	private JComboBox getJComboBoxParcelario() {
		if ( jCBParcelarioSelector == null ) {
			jCBParcelarioSelector = new JComboBox();
			// Shares the polygonLayers array with Canteras, but each combo gets its own model, so
			// their selections stay independent.
			parcelarioSelectorModel = new DefaultComboBoxModel(polygonLayers);
			jCBParcelarioSelector.setModel(parcelarioSelectorModel);
			// Registered before the initial selection, so every later change of layer reloads the
			// two field lists. Swing calls it for both the deselected and the selected item, and
			// each call rebuilds from the current selection.
			jCBParcelarioSelector.addItemListener(new ItemListener(){

				public void itemStateChanged(ItemEvent e) {
					setParcelarioFields();
				}
			});
			// Index 0 is only selected when there is at least one polygon layer.
			if (parcelarioSelectorModel.getSize() > 0) {
				jCBParcelarioSelector.setSelectedIndex(0);
			}
			// Also called directly, so the field lists are filled even when no selection event
			// fires, for example when there are no polygon layers and the lists stay empty.
			setParcelarioFields();
		}
		return jCBParcelarioSelector;
	}

	protected void setParcelarioFields() {
		// Two separate models are needed: a ComboBoxModel carries its own selected item, so
		// sharing one would make both field combos show the same field.
		ComboBoxModel jCBParcelarioInitCatModel = new DefaultComboBoxModel(getParcelarioFields());
		ComboBoxModel jCBParcelarioFixModel = new DefaultComboBoxModel(getParcelarioFields());
		getJCBParcelarioInitCat().setModel(jCBParcelarioInitCatModel);
		getJCBParcelarioIFix().setModel(jCBParcelarioFixModel);
	}
	
	/**
	 * Reads jCBParcelarioSelector directly, so it must only run after that combo has been
	 * assigned, as it is in getJComboBoxParcelario.
	 */
	private String[] getParcelarioFields(){
		// With no layer selected this is null and there are no fields to list.
		IVectorLayer layer = (IVectorLayer)jCBParcelarioSelector.getSelectedItem();
		if (layer == null) {
			return new String[0];
		}
		
		return layer.getFieldNames();
	}
	
	/**
	 * Created empty; its model is replaced each time setParcelarioFields runs.
	 */
	private JComboBox getJCBParcelarioInitCat(){
		if ( jCBParcelarioFieldInitCat == null ) {
			jCBParcelarioFieldInitCat = new JComboBox();
			
		}
		return jCBParcelarioFieldInitCat;
	}
	
	private JComboBox getJCBParcelarioIFix(){
		if ( jCBParcelarioFieldFix == null ) {
			jCBParcelarioFieldFix = new JComboBox();
		}
		return jCBParcelarioFieldFix;
	}
	
	private JComboBox getJComboBoxCatParameters(){
		if( jComboBoxCatParameters == null ) {
			// Lists the tables read at init; the selected ITable goes to CAT_PARAMETERS.
			ComboBoxModel jComboBoxCoefTablaModel = new DefaultComboBoxModel(m_Tables);
			jComboBoxCatParameters = new JComboBox();
			jComboBoxCatParameters.setModel(jComboBoxCoefTablaModel);
		}
		
		return jComboBoxCatParameters;
	}
	
	
	private JPanel getLayersPanel(){
		if ( jPanelLayers == null ){
			jPanelLayers = new JPanel();
			// A 100-pixel label column and a fill column, with one 20-pixel row per map input.
			TableLayout tLayoutLayers = new TableLayout(new double[][]{	{100, TableLayout.FILL}, 	
				{20, 20, 20, 20}});
			tLayoutLayers.setHGap(5);
			tLayoutLayers.setVGap(5);
			jPanelLayers.setLayout(tLayoutLayers);
			jPanelLayers.setBorder(BorderFactory.createTitledBorder(Sextante.getText("Mapas")));
			jPanelLayers.add( new JLabel(Sextante.getText("Canteras")), "0,0" );
			jPanelLayers.add(getJCBCanteras(), "1,0" );
			// Constraint 0,1,1,1 spans both columns, so the helper's sub-panel lays out its own
			// 120-pixel label and combo across the whole row.
			jCBRios = setMapPanel(	jPanelLayers, "0,1,1,1", 
						"Rios", lineLayers);
			
			// Both road rows list line layers and label their second selector Titular. The
			// returned selectors are kept because assignParameters reads the chosen map and field
			// from them.
			mafViasEjes = setMapAndFieldPanel(	jPanelLayers, "0,2,1,2", 
							"Vias_ejes", lineLayers, "Titular");
			mafViasBordes = setMapAndFieldPanel(jPanelLayers, "0,3,1,3", 
							"Vias_bordes", lineLayers, "Titular");
		}
		
		return jPanelLayers;
	}
	
	/**
	 * Builds a one-row sub-panel holding a label, a map selector, a field label and a field
	 * selector in columns of 120, fill, 120 and 80 pixels. It adds the sub-panel to the given
	 * panel at the given constraint and returns the selector, so the caller can read the choices
	 * later.
	 */
	private MapAndFieldSelector setMapAndFieldPanel(JPanel panel, String position, String lavel, IVectorLayer[] layers, String fieldLavel){
		JPanel jPanelMap = new JPanel();
		TableLayout tLayoutMapAndField = new TableLayout(new double[][]{{120, TableLayout.FILL, 120, 80 }, 	
	    												{20}});
		tLayoutMapAndField.setHGap(0);
		tLayoutMapAndField.setVGap(0);
		jPanelMap.setLayout(tLayoutMapAndField);
		jPanelMap.add( new JLabel(Sextante.getText(lavel)), "0,0");
		jPanelMap.add( new JLabel(Sextante.getText(fieldLavel)), "2,0");
		MapAndFieldSelector mafMapa = new MapAndFieldSelector(layers);
		jPanelMap.add( mafMapa.getMapSelector(), "1,0");
		jPanelMap.add( mafMapa.getFieldSelector(), "3,0");
		panel.add(jPanelMap, position);
		
		return mafMapa;
	}
	
	/**
	 * Like setMapAndFieldPanel, but with a single layer combo and a fresh model per call. Being
	 * static it sets no fields, so the caller must keep the returned combo.
	 */
	private static JComboBox setMapPanel(JPanel panel, String position, String lavel, IVectorLayer[] layers){
		JPanel jPanelMap = new JPanel();
		TableLayout tLayoutMap = new TableLayout(new double[][]{{120, TableLayout.FILL}, 	
		                                        {20}});
		tLayoutMap.setHGap(0);
		tLayoutMap.setVGap(0);
		jPanelMap.setLayout(tLayoutMap);
		jPanelMap.add( new JLabel(Sextante.getText(lavel)), "0,0");
		JComboBox jCBMap = new JComboBox();
		DefaultComboBoxModel smMap = new DefaultComboBoxModel(layers);
		jCBMap.setModel(smMap);
		jPanelMap.add( jCBMap, "1,0");
		panel.add(jPanelMap, position);
		
		return jCBMap;
	}
	
	private JComboBox getJCBCanteras() {
		if ( jCBCanteras == null ) {
			jCBCanteras = new JComboBox();
			canterasSelectorModel = new DefaultComboBoxModel(polygonLayers);
			jCBCanteras.setModel(canterasSelectorModel);
		}
		return jCBCanteras;
	}
	
	private JPanel getResultPanel(){
		if (jPanelResult == null){
			jPanelResult = new JPanel();
			// Two 20-pixel rows, one per output file, with their labels in a 130-pixel column.
			TableLayout tLayaut = new TableLayout(new double[][]{{130, TableLayout.FILL},{20, 20}});
			tLayaut.setHGap(5);
			tLayaut.setVGap(5);
			jPanelResult.setLayout(tLayaut);
			jPanelResult.setBorder(BorderFactory.createTitledBorder(Sextante.getText("Resultado")));
			fileSelectionPanelShape = new FileSelectionPanel(	false, false, 
							new String[]{"shp"},
		        			Sextante.getText("Parcelario_preprocesado"));
			// The default path is the localized temporal text; assignParameters treats that exact
			// text as no file chosen for the shape output.
			fileSelectionPanelShape.setFilepath(Sextante.getText("temporal"));
			jPanelResult.add( fileSelectionPanelShape, "1,0" );
			jPanelResult.add( new JLabel(Sextante.getText("Shape_file")), "0,0" );
			
			fileSelectionPanelData = new FileSelectionPanel(
					false, false, 
					new String[]{"*"},
					Sextante.getText("Parcelario_preprocesado"));
			// This path is passed on unchanged, so the temporal text itself reaches
			// PREPROCESSING_DATA_FILE_NAME when the user picks nothing.
			fileSelectionPanelData.setFilepath(Sextante.getText("temporal"));
			jPanelResult.add( fileSelectionPanelData, "1,1" );
			jPanelResult.add( new JLabel(Sextante.getText("Preprocesed_data")), "0,1" );
		}
		
		return jPanelResult;
	}
	
	/* (non-Javadoc)
	 * @see es.unex.sextante.gui.algorithm.GeoAlgorithmParametersPanel#assignParameters()
	 */
	public boolean assignParameters(){
		try
		{
			// An ID that getParameter or getOutput rejects jumps to the catch blocks below, so the
			// caller receives false instead of an exception.
			ParametersSet params = m_Algorithm.getParameters();
			
			IVectorLayer parcelario = (IVectorLayer) jCBParcelarioSelector.getSelectedItem();
			params.getParameter("LAYER").setParameterValue(parcelario);
			
			// Field choices are passed as indexes into the layer's field names, not as names; an
			// empty field list gives -1.
			params.getParameter("P_INITCAT").setParameterValue(jCBParcelarioFieldInitCat.getSelectedIndex());
			params.getParameter("P_FIXCAT").setParameterValue(jCBParcelarioFieldFix.getSelectedIndex());
			
			ITable catParameters = (ITable) jComboBoxCatParameters.getSelectedItem();
			params.getParameter("CAT_PARAMETERS").setParameterValue(catParameters);
			
			params.getParameter("CANTERAS").setParameterValue((IVectorLayer)jCBCanteras.getSelectedItem());
			// The road map and field come from the MapAndFieldSelector objects kept by
			// getLayersPanel.
			params.getParameter("VIAS_EJES").setParameterValue((IVectorLayer)mafViasEjes.getSelectedMap());
			params.getParameter("VIAS_EJES_TITULAR").setParameterValue(mafViasEjes.getSelectedField());
			params.getParameter("VIAS_BORDES").setParameterValue((IVectorLayer)mafViasBordes.getSelectedMap());
			params.getParameter("VIAS_BORDES_TITULAR").setParameterValue(mafViasBordes.getSelectedField());
			
			params.getParameter("PREPROCESSING_DATA_FILE_NAME").setParameterValue(fileSelectionPanelData.getFilepath());
			
			OutputObjectsSet ooSet = m_Algorithm.getOutputObjects();
			String sFilename = fileSelectionPanelShape.getFilepath();
			// Example: if the chooser still shows the temporal text, sFilename becomes null and
			// that null goes into the FileOutputChannel for RESULT; any other path is used as
			// typed.
			if (sFilename.equals(Sextante.getText("temporal"))){ 
				sFilename = null;
			}
			Output out = ooSet.getOutput("RESULT");
			out.setOutputChannel(new FileOutputChannel(sFilename));
			
		}
		catch (WrongParameterIDException e)
		{
			// Logged and printed. Returning false reports that assignment stopped, although
			// parameters set before the failing ID keep their new values.
			Sextante.addErrorToLog(e);
			e.printStackTrace();
			return false;
		}
		catch (WrongOutputIDException e) {
			Sextante.addErrorToLog(e);
			e.printStackTrace();
			return false;
		}
		
		return true;
	}

	/* (non-Javadoc)
	 * @see es.unex.sextante.gui.algorithm.GeoAlgorithmParametersPanel#setOutputValue(java.lang.String, java.lang.String)
	 */
	public void setOutputValue(String name, String value){
		
	}

	/* (non-Javadoc)
	 * @see es.unex.sextante.gui.algorithm.GeoAlgorithmParametersPanel#setParameterValue(java.lang.String, java.lang.String)
	 */
	public void setParameterValue(String name, String value){
		
	}

	
}
