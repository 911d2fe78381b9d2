/*
 * Swing panel that collects per-category parameters in one of two modes: by picking a table that
 * Sextante knows about, or by typing values into a 4x6 grid of text fields plus eight ID-only
 * fields for the remaining categories. The two radio buttons switch modes and enable or disable
 * the edit widgets. getCatParameters turns the active mode into a five-column FixedTableModel, and
 * getField reads one field name per editable category. setParameters, setFieldName and
 * setOutputTable write straight into the widgets, so they rely on the constructor having already
 * run initialize.
 */
package es.ralvinor.gac.planning.general.preprocessing;

import es.unex.sextante.core.Sextante;
import es.unex.sextante.dataObjects.IRecord;
import es.unex.sextante.dataObjects.IRecordsetIterator;
import es.unex.sextante.dataObjects.ITable;
import es.unex.sextante.exceptions.IteratorException;
import es.unex.sextante.gui.algorithm.FileSelectionPanel;
import es.unex.sextante.gui.core.SextanteGUI;
import es.unex.sextante.parameters.FixedTableModel;

import info.clearthought.layout.TableLayout;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public class PlanningPreprocessingCategoriesPanel
extends JPanel{

	public static final String sProteccion = Sextante.getText("Proteccion");
	public static final String sID_Cat = Sextante.getText("ID_Cat");
	public static final String sField = Sextante.getText("Field");
	public static final String sMinArea = Sextante.getText("MinArea");
	public static final String sMaxArea = Sextante.getText("MaxArea");
	public static final String sCompacidad = Sextante.getText("Compacidad");
	public static final String sAptitud = Sextante.getText("Aptitud");
	public static final String sEspNat = Sextante.getText("EspNat");
	public static final String sUrbana = Sextante.getText("Urbana");
	public static final String sAgropecuaria = Sextante.getText("Agropecuaria");
	public static final String sForestal = Sextante.getText("Forestal");

	// Tablas reconocidas por Sextante
	private ITable[] m_Tables;
	/**
	 * The first four names are the rows of the editable grid, and the names from index 4 onward
	 * label the ID-only fields. getJPanelCatID reads indices 4 to 11, and getCatParameters and
	 * setParameters use the array's length as the row count.
	 */
	String[] categorias = PlanningPreprocessingAlgorithm.NAMES_ZEP;

	//componentes GUI
	private JPanel                    jPanelMain;
	private ButtonGroup                buttonGroupMode;
	private JRadioButton            jRadioButtonTable;
	private JComboBox                 jComboBoxTable;
	private JRadioButton              jRadioButtonEdit;
	/**
	 * Matrix column 0 holds the ID, column 1 the field name, and columns 2 to 5 hold min area, max
	 * area, compactness and aptitude. Column j appears in grid column j+1, under the header with
	 * the same meaning.
	 */
	private JTextField[][]            jTextFieldMatrix; // [categoria][propiedad]
	private JCheckBox                 jCheckBoxSave;
	private JPanel                      jPanelSave;
	private FileSelectionPanel                 jTextFieldTableOut;
	private JPanel                   jPanelEdit;
	private JPanel                  jPanelMatrix;
	private JPanel                 jPanelCatID;
	private JTextField[]    tfIDCat;

	/**
	 * Filled on the first getField call and never refreshed, so later edits or mode changes are
	 * not seen.
	 */
	String[] fieldNames;

	public PlanningPreprocessingCategoriesPanel(){
		// The list of tables is read once here and then feeds the combo box model, so tables that
		// appear later are not offered.
		m_Tables = SextanteGUI.getInputFactory().getTables();
		initialize();
	}

	/**
	 * Builds the main panel and its components.
	 */
	private void initialize() {
		jPanelMain = new JPanel();
		this.add(jPanelMain);

		// The first array gives column widths and the second gives row heights, in pixels. FILL
		// takes the leftover space.
		double[][] size = {{10, 200, 300, TableLayout.FILL, 10}, //Columnas
				{5, 25, 25, TableLayout.FILL, 5}}; //filas

		TableLayout tl=new TableLayout(size);
		tl.setHGap(0);
		tl.setVGap(0);

		jPanelMain.setLayout(tl);
		jPanelMain.setBorder(BorderFactory.createTitledBorder(Sextante.getText("Parametros_de_categorias")));

		buttonGroupMode = new ButtonGroup();
		jPanelMain.add(getJRadioButtonTable(), "1,1");
		jPanelMain.add(getJComboBoxTable(), "2,1");

		jPanelMain.add(getJRadioButtonEdit(), "1,2");
		jPanelMain.add(getJPanelSaveToTable(), "2,2");

		buttonGroupMode.add(getJRadioButtonTable());
		buttonGroupMode.add(getJRadioButtonEdit());

		// The constraint "1,3,3,3" spans the edit panel across columns 1 to 3 of row 3.
		jPanelMain.add(getJPanelEdit(), "1,3,3,3");

		// setSelected does not fire action listeners. The edit widgets start out enabled simply
		// because nothing has disabled them yet.
		getJRadioButtonEdit().setSelected(true);

	}


	private JPanel getJPanelEdit() {
		if (jPanelEdit == null) {
			jPanelEdit = new JPanel();

			double[][] size = {{TableLayout.FILL}, //Columnas
					{120, 50}}; //filas
			TableLayout tl=new TableLayout(size);
			tl.setHGap(0);
			tl.setVGap(0);

			jPanelEdit.setLayout(tl);
			jPanelEdit.add(getJPanelMatrix(), "0,0");
			jPanelEdit.add(getJPanelCatID(), "0,1");
		}
		return jPanelEdit;
	}

	private JPanel getJPanelMatrix() {
		if (jPanelMatrix == null) {
			jPanelMatrix = new JPanel();

			double[][] size = {{120, 85, 85, 85, 85, 85, 85}, //Columnas
					{25, 20, 20, 20, 20}}; //filas
			TableLayout tl=new TableLayout(size);
			tl.setHGap(2);
			tl.setVGap(2);

			jPanelMatrix.setLayout(tl);
			jPanelMatrix.add(new JLabel(sProteccion), "0,0");
			jPanelMatrix.add(new JLabel(sID_Cat), "1,0");
			jPanelMatrix.add(new JLabel(sField), "2,0");
			jPanelMatrix.add(new JLabel(sMinArea), "3,0");
			jPanelMatrix.add(new JLabel(sMaxArea), "4,0");
			jPanelMatrix.add(new JLabel(sCompacidad), "5,0");
			jPanelMatrix.add(new JLabel(sAptitud), "6,0");
			jPanelMatrix.add(new JLabel(sEspNat), "0,1");
			jPanelMatrix.add(new JLabel(sUrbana), "0,2");
			jPanelMatrix.add(new JLabel(sAgropecuaria), "0,3");
			jPanelMatrix.add(new JLabel(sForestal), "0,4");
			// i is the category row and j the parameter column. The constraint is "column,row",
			// shifted by one to leave row 0 and column 0 for the labels; for example i=0, j=0
			// gives "1,1".
			for(int i=0;i<4;i++){
				for(int j=0;j<6;j++){
					StringBuilder loc = new StringBuilder();
					loc.append(j+1);
					loc.append(",");
					loc.append(i+1);
					jPanelMatrix.add(getJTextFieldElement(i,j),loc.toString());
				}
			}
		}
		return jPanelMatrix;
	}

	private JPanel getJPanelCatID() {
		if (jPanelCatID == null) {
			jPanelCatID = new JPanel();

			double[][] size = {{TableLayout.FILL, 85, 85, 85, 85, 85, 85, 85, 85}, //Columnas
					{25, 20}}; //filas
			TableLayout tl=new TableLayout(size);
			tl.setHGap(2);
			tl.setVGap(2);

			jPanelCatID.setLayout(tl);
			jPanelCatID.add(new JLabel(sID_Cat), "0,1");
			// There is one field for each of categorias[4] to categorias[11]. Each starts out
			// showing its own index, so the first one shows "4".
			tfIDCat = new JTextField[8];
			for(int i=0;i<8;i++){
				// Entry i sits in grid column i+1, with its label in row 0 and its text field in
				// row 1.
				String loc = new String(new StringBuilder().append(i+1).toString());
				jPanelCatID.add(new JLabel(categorias[i+4]), loc+",0");
				tfIDCat[i] = new JTextField(new Integer(i+4).toString(),5);
				jPanelCatID.add(tfIDCat[i], loc+",1");
			}

		}
		return jPanelCatID;
	}

	private JPanel getJPanelSaveToTable() {
		if (jPanelSave == null) {
			jPanelSave = new JPanel();

			double[][] size = {{120, TableLayout.FILL}, //Columnas
					{25}}; //filas

			TableLayout tl=new TableLayout(size);
			tl.setHGap(0);
			tl.setVGap(0);

			jPanelSave.setLayout(tl);

			jPanelSave.add(getJCheckBoxSave(), "0,0");
			jPanelSave.add(getJTFTableOutName(), "1,0");

		}
		return jPanelSave;
	}

	private FileSelectionPanel getJTFTableOutName() {
		if (jTextFieldTableOut == null) {
			jTextFieldTableOut =  new FileSelectionPanel(
					false, 
					false, 
					new String[] {"dbf"}, 
					Sextante.getText("Parametros_de_categorias")
			);
		}
		return jTextFieldTableOut;
	}
	private JCheckBox getJCheckBoxSave() {
		if (jCheckBoxSave == null) {
			jCheckBoxSave = new JCheckBox();
			jCheckBoxSave.setText(Sextante.getText("Guardar_tabla"));

			jCheckBoxSave.addActionListener(
					new ActionListener(){
						public void actionPerformed(ActionEvent evt)
						{
							try
							{
								getJTFTableOutName().setEnabled(getJCheckBoxSave().isEnabled());
							}
							catch (Exception e)
							{

							}
						}

					}
			);

		}
		return jCheckBoxSave;
	}

	/**
	 * This method initializes jComboBoxTable
	 *
	 * @return javax.swing.JComboBox
	 */
	protected JComboBox getJComboBoxTable() {
		if (jComboBoxTable == null) {
			ComboBoxModel jComboBoxCoefTablaModel =
					new DefaultComboBoxModel<>(m_Tables);
			jComboBoxTable = new JComboBox<>();
			jComboBoxTable.setModel(jComboBoxCoefTablaModel);

		}
		return jComboBoxTable;
	}

	/**
	 * This method initializes jRadioButtonTable
	 *
	 * @return javax.swing.JRadioButton
	 */
	private JRadioButton getJRadioButtonTable() {
		if (jRadioButtonTable == null) {
			jRadioButtonTable = new JRadioButton();
			jRadioButtonTable .setText(Sextante.getText("Parametros_desde_tabla"));
			jRadioButtonTable .setActionCommand("table");
			jRadioButtonTable .setName("table");
			jRadioButtonTable.addActionListener(new ActionListener(){

				public void actionPerformed(ActionEvent evt)
				{
					try
					{
						// Choosing table mode disables every edit widget; the edit radio button
						// re-enables them.
						setEditComponentsEnabled(false);

					}
					catch (Exception e)
					{

					}

				}

			});

		}

		return jRadioButtonTable;
	}

	///////////////////////////////////////////////////////////////////////
	// EDIT OPTION
	///////////////////////////////////////////////////////////////////////

	/**
	 * This method initializes jRadioButtonEdit
	 *
	 * @return javax.swing.JRadioButton
	 */
	private JRadioButton getJRadioButtonEdit() {
		if (jRadioButtonEdit == null) {
			jRadioButtonEdit = new JRadioButton();
			jRadioButtonEdit.setText(Sextante.getText("Editar_tabla_de_parametros"));
			jRadioButtonEdit.setActionCommand("edit");
			jRadioButtonEdit.setName("edit");

			jRadioButtonEdit.addActionListener(new ActionListener(){

				public void actionPerformed(ActionEvent evt)
				{
					try
					{
						setEditComponentsEnabled(true);

					}
					catch (Exception e)
					{

					}

				}

			});
		}
		return jRadioButtonEdit;
	}

	private void setEditComponentsEnabled(boolean bEnabled){
		setSaveComponentsEnabled(bEnabled);
		setTextFieldMatrixEnabled(bEnabled);
		setTextFieldIDCatEnabled(bEnabled);
	}

	private void setSaveComponentsEnabled(boolean bEnabled){
		getJCheckBoxSave().setEnabled(bEnabled);
		getJTFTableOutName().setEnabled(bEnabled);
	}

	private void setTextFieldMatrixEnabled(boolean bEnabled){
		for(int i=0;i<4;i++)
			for(int j=0;j<6;j++)
				getJTextFieldElement(i, j).setEnabled(bEnabled);

	}

	private void setTextFieldIDCatEnabled(boolean bEnabled){
		// tfIDCat only exists once getJPanelCatID has run, which initialize guarantees.
		for(int i=0;i<tfIDCat.length;i++)
			tfIDCat[i].setEnabled(bEnabled);
	}

	/**
	 * The first call allocates the whole 4x6 grid at once. cat must be 0 to 3 and param 0 to 5.
	 */
	private JTextField getJTextFieldElement(int cat, int param) {
		if (jTextFieldMatrix == null) {
			jTextFieldMatrix = new JTextField[4][6];
			for(int i=0;i<4;i++)
				for(int j=0;j<6;j++)
					jTextFieldMatrix[i][j] = new JTextField();
		}
		return jTextFieldMatrix[cat][param];
	}

	/**
	 * Returns one value list per column, each with one entry per category. Only the first four
	 * categories carry real min, max, compactness and aptitude values; the rest carry an ID and
	 * zeros. The method returns null when neither radio button is selected. Non-numeric or blank
	 * text makes new Double throw NumberFormatException, which is not caught here.
	 */
	protected FixedTableModel getCatParameters(){
		String[] campos = PlanningPreprocessingAlgorithm.sCatParam;
		// The table model is created with 12 rows.
		FixedTableModel tabla = new FixedTableModel(campos,12,true);
		ArrayList[] data = new ArrayList[campos.length];

		data[0]= new ArrayList<>(categorias.length);
		data[1]= new ArrayList<>(categorias.length);
		data[2]= new ArrayList<>(categorias.length);
		data[3]= new ArrayList<>(categorias.length);
		data[4]= new ArrayList<>(categorias.length);

		if(getJRadioButtonTable().isSelected()){
			try {
				ITable gvTable = (ITable) getJComboBoxTable().getSelectedItem();

				// In table mode the first four records feed the editable categories. From each
				// one, values 1, 3, 4, 5 and 6 go into data[0] to data[4], and value 2, the field
				// name, is left to getFieldNames. For example, a record {x, 3, "USO", 10, 50, 0.5,
				// 0.8} yields ID 3.0, min 10, max 50, compactness 0.5 and aptitude 0.8.
				IRecordsetIterator iter = gvTable.iterator();
				for(int i=0;i<4;i++){
					IRecord record = iter.next();
					Object[] fila = record.getValues();
					data[0].add(new Double(fila[1].toString()));
					data[1].add(new Double(fila[3].toString()));
					data[2].add(new Double(fila[4].toString()));
					data[3].add(new Double(fila[5].toString()));
					data[4].add(new Double(fila[6].toString()));
				}
				// Each later record supplies only its value 1, used as the ID; the other columns
				// are padded with zeros.
				for(int i=4;i<categorias.length;i++){
					Object[] fila = iter.next().getValues();
					data[0].add(new Double(fila[1].toString()));
					data[1].add(new Double(0));
					data[2].add(new Double(0));
					data[3].add(new Double(0));
					data[4].add(new Double(0));
				}
				iter.close();
				tabla.setData(data);

			} catch (IteratorException e) {
				// When iteration fails the table is returned without setData having been called.
				e.printStackTrace();
			}
		}
		else{
			if(getJRadioButtonEdit().isSelected()){
				for(int i=0;i<4;i++){
					// Grid column 1, the field name, is skipped here because getField reads it
					// separately.
					data[0].add(new Double(jTextFieldMatrix[i][0].getText()));
					data[1].add(new Double(jTextFieldMatrix[i][2].getText()));
					data[2].add(new Double(jTextFieldMatrix[i][3].getText()));
					data[3].add(new Double(jTextFieldMatrix[i][4].getText()));
					data[4].add(new Double(jTextFieldMatrix[i][5].getText()));
				}
				for(int i=4;i<categorias.length;i++){
					data[0].add(new Double(tfIDCat[i-4].getText()));
					data[1].add(new Double(0));
					data[2].add(new Double(0));
					data[3].add(new Double(0));
					data[4].add(new Double(0));
				}
				tabla.setData(data);

			}else{
				tabla = null;
			}
		}
		return tabla;
	}

	/**
	 * iCat must be 0 to 3, because only four field names are kept.
	 */
	public String getField(int iCat){
		if(fieldNames == null)
			getFieldNames();
		return fieldNames[iCat];
	}
	private void getFieldNames(){
		fieldNames = new String[4];

		if(getJRadioButtonTable().isSelected()){
			try {
				ITable gvTable = (ITable) getJComboBoxTable().getSelectedItem();

				IRecordsetIterator iter = gvTable.iterator();
				for(int i=0;i<4;i++){
					IRecord record = iter.next();
					// Value 2 of each of the first four records is taken as that category's field
					// name.
					fieldNames[i] = (String)record.getValue(2);
				}
				iter.close();

			} catch (IteratorException e) {
				e.printStackTrace();
			}
		}
		else if(getJRadioButtonEdit().isSelected()){
				for(int i=0;i<4;i++){
					fieldNames[i] = jTextFieldMatrix[i][1].getText();
				}

		}
	}

	public String getParametersFilepath(){
		// Returns the output path only while the save box is ticked; otherwise it returns null.
		if(jCheckBoxSave.isSelected())
			return jTextFieldTableOut.getFilepath();
		else
			return null;
	}

	public boolean saveParam(){
		return jCheckBoxSave.isSelected();
	}

	/**
	 * sValue must hold exactly 5 times categorias.length comma-separated numbers, written row by
	 * row as ID, MinArea, MaxArea, Compacidad, Aptitud. With 12 categories that is 60 tokens. Any
	 * other count is reported on stderr and leaves every widget unchanged.
	 */
	protected void setParameters(String sValue){

		int iCols = 5; //{"ID_Cat", "MinArea", "MaxArea", "Compacidad", "Aptitud"}
		int iRows = categorias.length;

		String[] tokens = sValue.split(",");

		//Verificar tamaño adecuado:
		if(tokens.length % iCols != 0){
			System.err.println("tokens.length % iCols != 0");
			return;
		}
		else if(tokens.length != iCols * iRows){
			System.err.println("tokens.length != iCols * iRows");
			return;
		}

		// Asignar valores a componentes del jPanelMatrix
		for(int i=0; i<4; i++){
			// The ID is parsed as a double and truncated, so "5.0" is shown as "5". Tokens 1 to 4
			// of each row go into grid columns 2 to 5, skipping the field name column.
			Integer cat_ID = (int) Double.parseDouble(tokens[0 + i * iCols].trim());
			jTextFieldMatrix[i][0].setText(cat_ID.toString());
			jTextFieldMatrix[i][2].setText(tokens[1 + i * iCols].trim());
			jTextFieldMatrix[i][3].setText(tokens[2 + i * iCols].trim());
			jTextFieldMatrix[i][4].setText(tokens[3 + i * iCols].trim());
			jTextFieldMatrix[i][5].setText(tokens[4 + i * iCols].trim());
		}

		// For the ID-only categories only the first token of each row is used; the other four are
		// ignored.
		for(int i=4; i<categorias.length; i++){
			Integer cat_ID = (int) Double.parseDouble(tokens[0 + i * iCols].trim());
			tfIDCat[i-4].setText(cat_ID.toString());
		}
	}

	protected void setOutputTable(String sValue){
		jTextFieldTableOut.setFilepath(sValue);
	}

	/**
	 * Maps the parameter name to a grid row. An unrecognised name leaves i at 0, so the value
	 * lands in the first row's field name.
	 */
	public void setFieldName(
			String sParameterName,
			String sValue
	){
		int i=0;

		if(sParameterName.equals("FIELD_ESPNAT"))
			i=0;
		else if(sParameterName.equals("FIELD_URBANA"))
			i=1;
		else if(sParameterName.equals("FIELD_AGROP"))
			i=2;
		else if(sParameterName.equals("FIELD_FORESTAL"))
			i=3;

		jTextFieldMatrix[i][1].setText(sValue);
	}
}
