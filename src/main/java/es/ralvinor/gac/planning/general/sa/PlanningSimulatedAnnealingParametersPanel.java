/*
 * Builds the SEXTANTE parameter panel for a simulated annealing planning algorithm and copies what
 * the user enters into that algorithm. init gathers the vector layers and tables from the input
 * factory, then initGUI stacks three areas: start map selectors, optimisation weights beside the
 * cooling schedule fields, and an output file chooser. Each panel getter builds its widgets on the
 * first call and keeps them in fields. assignParameters reads those widgets directly, so it needs
 * init to have run first.
 */
package es.ralvinor.gac.planning.general.sa;

import es.unex.sextante.core.GeoAlgorithm;
import es.unex.sextante.core.OutputObjectsSet;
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
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.Border;

public class PlanningSimulatedAnnealingParametersPanel extends
		GeoAlgorithmParametersPanel {

	/**
	 * Set by init; assignParameters writes the chosen parameters and the RESULT output channel
	 * into it.
	 */
	private GeoAlgorithm m_Algorithm;
	private ILayer[] m_Layers;
	/**
	 * Holds only the entries of m_Layers that are IVectorLayer, in input order; these alone fill
	 * the start map combo box.
	 */
	private ArrayList<IVectorLayer> vectorLayers;
	private ITable[] m_Tables;

	private JPanel jPanelStartMap;
	private JComboBox startMapSelector;
	private DefaultComboBoxModel startMapSelectorModel;

	private JComboBox jComboBoxCoefAndLimits;

	private JPanel jPanelSimParam;
	private JPanel jPanelOptim;
	private JTextField textWAptitud;
	private Border textDefaultBorder;
	private JTextField textWCompact;
	private JPanel jPanelAnnealing;
	private JTextField textTInit;
	private JTextField textNMov;
	private JTextField textNTemp;
	private JTextField textCte;

	private JPanel jPanelOut;
	private FileSelectionPanel fileSelectionPanelOut;

	/**
	 * Inicializamos los parametros del algoritmo
	 */
	@Override
	public void init(GeoAlgorithm algorithm) {

		m_Algorithm = algorithm;
		m_Layers = SextanteGUI.getInputFactory().getLayers();

		vectorLayers = new ArrayList<IVectorLayer>();
		// Keeps only vector layers. For example, with inputs raster, vector A, vector B, the list
		// is [A, B].
		for (int j = 0; j < m_Layers.length; j++) {
			if (m_Layers[j] instanceof IVectorLayer) {
				vectorLayers.add((IVectorLayer) m_Layers[j]);
			}
		}
		m_Tables = SextanteGUI.getInputFactory().getTables();
		initGUI();

	}

	private void initGUI() {

		this.setPreferredSize(new Dimension(450, 340));
		// Rows are a 5 px margin, 85 for the start map, 150 for the simulation panels, 30 for the
		// output and a 5 px margin. They total 275, plus four 10 px gaps for 315, which fits the
		// 340 preferred height.
		TableLayout thisLayout = new TableLayout(new double[][] {
				{ 10.0, TableLayout.FILL, 10.0 },
				{ 5.0, 85.0, 150.0, 30.0, 5.0 } });
		thisLayout.setHGap(10);
		thisLayout.setVGap(10);
		this.setLayout(thisLayout);

		this.add(getStartMap(), "1, 1");
		this.add(getSimParameters(), "1, 2");
		this.add(getJPanelOut(), "1, 3");
	}

	/**
	 * Cargamos la capa con el mapa inicial
	 */
	private JPanel getStartMap() {

		// Built once and cached, so later calls return the same panel and its combo boxes.
		if (jPanelStartMap == null) {

			jPanelStartMap = new JPanel();
			// The first column is a fixed 255 px for labels, and the second stretches for the
			// combo boxes.
			TableLayout jPanelStartMapLayout = new TableLayout(
					new double[][] { { 255.0, TableLayout.FILL },
							{ 20.0, 20.0 } });
			jPanelStartMapLayout.setHGap(5);
			jPanelStartMapLayout.setVGap(5);
			jPanelStartMap.setLayout(jPanelStartMapLayout);
			jPanelStartMap.setPreferredSize(new Dimension(450, 85));
			jPanelStartMap.setBorder(BorderFactory.createTitledBorder(Sextante
					.getText("StartMap")));

			jPanelStartMap.add(new JLabel(Sextante.getText("Parcelario")),
					"0, 0");
			jPanelStartMap.add(getJComboBoxLayerMap(), "1, 0");
			jPanelStartMap.add(
					new JLabel(Sextante.getText("Parametros_de_categorias")),
					"0, 1");
			jPanelStartMap.add(getJComboBoxCoefAndLimits(), "1, 1");

		}

		return jPanelStartMap;

	}

	/**
	 * Creamos un comboBox con las capas capaces de ser un mapa de parcelas
	 */
	private JComboBox getJComboBoxLayerMap() {

		if (startMapSelector == null) {

			// The model is a snapshot of vectorLayers taken at init, so layers added later are not
			// listed. A DefaultComboBoxModel built from a non-empty array preselects its first
			// item. An empty one has no selection, so getSelectedItem yields null for LAYER.
			startMapSelectorModel = new DefaultComboBoxModel(
					vectorLayers.toArray());
			startMapSelector = new JComboBox();
			startMapSelector.setModel(startMapSelectorModel);
		}

		return startMapSelector;
	}

	/**
	 * Creamos el comboBox con las tablas que contienen los limites y
	 * coeficientes
	 */
	private JComboBox getJComboBoxCoefAndLimits() {

		if (jComboBoxCoefAndLimits == null) {

			// Uses the factory's table array as is, with the same first-item preselection as the
			// layer combo.
			ComboBoxModel jComboBoxCoefTablaModel = new DefaultComboBoxModel(
					m_Tables);
			jComboBoxCoefAndLimits = new JComboBox();

			jComboBoxCoefAndLimits.setModel(jComboBoxCoefTablaModel);
		}

		return jComboBoxCoefAndLimits;

	}

	private JPanel getSimParameters() {

		if (jPanelSimParam == null) {

			jPanelSimParam = new JPanel();
			// The two FILL columns split the width equally around a 10 px spacer, placing the
			// optimisation and cooling panels side by side.
			TableLayout simLayaut = new TableLayout(new double[][] {
					{ 3.0, TableLayout.FILL, 10.0, TableLayout.FILL, 3.0 },
					{ 150.0 } });
			jPanelSimParam.setLayout(simLayaut);

			jPanelSimParam.add(getOptimParam(), "1, 0");
			jPanelSimParam.add(getAnnealingParam(), "3, 0");

		}

		return jPanelSimParam;

	}

	private JPanel getOptimParam() {

		if (jPanelOptim == null) {

			jPanelOptim = new JPanel();
			TableLayout optimLayaut = new TableLayout(new double[][] {
					{ 5.0, TableLayout.FILL, 80, 5.0 }, { 3.0, 20.0, 20, 3.0 } });

			optimLayaut.setHGap(5);
			optimLayaut.setVGap(5);

			jPanelOptim.setLayout(optimLayaut);
			jPanelOptim.setBorder(BorderFactory.createTitledBorder(Sextante
					.getText("Funcion_de_optimizacion")));

			jPanelOptim.add(new JLabel(Sextante.getText("Aptitud")), "1, 1");
			// The default weights for aptitude and compactness are 0.2 and 0.8, which sum to 1.0.
			// Both are parsed with new Double in assignParameters.
			textWAptitud = new JTextField("0.2");
			textDefaultBorder = textWAptitud.getBorder();
			jPanelOptim.add(textWAptitud, "2, 1");

			jPanelOptim
					.add(new JLabel(Sextante.getText("Compactacion")), "1, 2");
			textWCompact = new JTextField("0.8");
			jPanelOptim.add(textWCompact, "2, 2");

		}

		return jPanelOptim;

	}

	private JPanel getAnnealingParam() {

		if (jPanelAnnealing == null) {

			jPanelAnnealing = new JPanel();
			TableLayout annealingLayaut = new TableLayout(new double[][] {
					{ 5.0, TableLayout.FILL, 120.0, 5.0 },
					{ 3.0, 20.0, 20.0, 20.0, 20.0, 3.0 } });

			annealingLayaut.setHGap(5);
			annealingLayaut.setVGap(5);

			jPanelAnnealing.setLayout(annealingLayaut);
			jPanelAnnealing.setBorder(BorderFactory.createTitledBorder(Sextante
					.getText("Esquema_de_enfriamiento")));

			jPanelAnnealing.add(new JLabel(Sextante
					.getText("Temperatura_inicial")), "1, 1");
			// The defaults are a start temperature of 273, 2000 moves per temperature, 30
			// temperatures and a cooling constant of 0.96. The moves and temperatures fields are
			// parsed with new Integer, so text such as "2000.0" makes assignParameters return
			// false.
			textTInit = new JTextField("273");
			jPanelAnnealing.add(textTInit, "2, 1");

			jPanelAnnealing.add(
					new JLabel(Sextante.getText("Movimientos_por_T")), "1, 2");
			textNMov = new JTextField("2000");
			textDefaultBorder = textNMov.getBorder();
			jPanelAnnealing.add(textNMov, "2, 2");

			jPanelAnnealing
					.add(new JLabel(Sextante.getText("N_temperaturas")), "1, 3");
			textNTemp = new JTextField("30");
			textDefaultBorder = textNTemp.getBorder();
			jPanelAnnealing.add(textNTemp, "2, 3");

			jPanelAnnealing.add(new JLabel(Sextante.getText("Cte_enfriamiento")), "1, 4");
			textCte = new JTextField("0.96");
			textDefaultBorder = textCte.getBorder();
			jPanelAnnealing.add(textCte, "2, 4");

		}
		return jPanelAnnealing;
	}
	
	private JPanel getJPanelOut(){
		
		if (jPanelOut == null) {

			jPanelOut = new JPanel();
			TableLayout outLayaut = new TableLayout(new double[][] {{80, TableLayout.FILL},{20}});
			jPanelOut.setLayout(outLayaut);
			// Offers only files with the shp extension.
			fileSelectionPanelOut = new FileSelectionPanel(false, false, new String[]{"shp"}, Sextante.getText("Capas_raster"));
			// Presets the localized "temporal" text, which assignParameters treats as no file
			// chosen.
			fileSelectionPanelOut.setFilepath(Sextante.getText("temporal"));
			jPanelOut.add(fileSelectionPanelOut, "1, 0");
			jPanelOut.add(new JLabel(Sextante.getText("Resultado")), "0, 0");
			
		}
		return jPanelOut;
		
	}

	@Override
	public boolean assignParameters() {
		// Each numeric field must hold text that new Double or new Integer can parse. A
		// NumberFormatException makes this method return false.
		try {

			// Each ID must match a parameter the algorithm defines. An unknown ID throws
			// WrongParameterIDException, and the method then returns false.
			m_Algorithm.getParameters().getParameter("LAYER")
					.setParameterValue(startMapSelector.getSelectedItem());
			m_Algorithm.getParameters().getParameter("LIMITS")
					.setParameterValue(jComboBoxCoefAndLimits.getSelectedItem());
			m_Algorithm.getParameters().getParameter("COEFGLOVALSUIT")
					.setParameterValue(new Double(textWAptitud.getText()));
			m_Algorithm.getParameters().getParameter("COEFGLOVALCOMP")
					.setParameterValue(new Double(textWCompact.getText()));
			m_Algorithm.getParameters().getParameter("TINICIAL")
			.setParameterValue(new Double(textTInit.getText()));
			// Integer fields accept whole numbers only. For example, "2000" parses, while "2e3"
			// throws NumberFormatException.
			m_Algorithm.getParameters().getParameter("NMOVIMIENTOS")
			.setParameterValue(new Integer(textNMov.getText()));
			m_Algorithm.getParameters().getParameter("NTEMPERATURAS")
			.setParameterValue(new Integer(textNTemp.getText()));
			m_Algorithm.getParameters().getParameter("CTEENFRIAMIENTO")
			.setParameterValue(new Double(textCte.getText()));
			OutputObjectsSet ooSet = m_Algorithm.getOutputObjects();
			// Reads the path only after all parameters have been set, so a number error stops
			// before the output is touched.
			String sFilename = fileSelectionPanelOut.getFilepath();
			// the "temporal" placeholder means no file was chosen
			if (sFilename.equals(Sextante.getText("temporal"))) {
				sFilename = null;
			}
			Output out = ooSet.getOutput("RESULT");
			// A null filename reaches FileOutputChannel when the placeholder was left unchanged.
			out.setOutputChannel(new FileOutputChannel(sFilename));

		} catch (WrongParameterIDException e) {
			e.printStackTrace();
			return false;
		} catch (NumberFormatException e) {
			// Bad numeric text returns false without printing a stack trace.
			return false;
		} catch (WrongOutputIDException e) {
			// A missing RESULT output is printed, and the method still falls through to return
			// true.
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Left empty, so output values pushed from outside have no effect on the widgets.
	 */
	@Override
	public void setOutputValue(String outputName, String value) {

	}

	/**
	 * Left empty, so parameter values pushed from outside have no effect on the widgets.
	 */
	@Override
	public void setParameterValue(String parameterName, String value) {

	}

}
