package es.ralvinor.gac.planning.general.preprocessing.gui;

import es.ralvinor.gac.planning.general.preprocessing.PreprocessingAlgorithm;
import es.ralvinor.gac.planning.utils.UsefulMethods;
import es.unex.sextante.core.Sextante;
import es.unex.sextante.dataObjects.IRecord;
import es.unex.sextante.dataObjects.IRecordsetIterator;
import es.unex.sextante.dataObjects.ITable;
import es.unex.sextante.exceptions.GeoAlgorithmExecutionException;
import es.unex.sextante.exceptions.RepeatedParameterNameException;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Clase para el algoritmo de preprocesado desde SEXTANTE. Hereda de la clase principal PreprocessingAlgorithm.
 * 
 */
public class PreprocessingGuiAlgorithm extends PreprocessingAlgorithm{

	private static final String NAME = Sextante.getText("preprocessing_algorithm.general.name.gui");


	/**
	 * Método heredado de GeoAlgorithm. Aquí se definen los nombres y los tipos de entradas esperadas.
	 **/
	@Override
	public void defineCharacteristics() {
		setName(NAME);
		setGroup(UsefulMethods.EXPERIMENTAL_GROUP_NAME);
		try {
			//Layer con el mapa base
			m_Parameters.addInputVectorLayer("LAYER", Sextante.getText("genetic_algorithm.layer.in"), -1, true);
			//Tabla con los datos sobre las categorías (umbrales mínimos y máximos para el flitrado, relación con campos de la capa base y categorías del sistema a asignar)
			m_Parameters.addInputTable("LIMITS", Sextante.getText("preprocessing_algorithm.general.data_table"), true);
			//Archivo en el que se guardarán las relaciones entre las parcelas de entrada y de salida
			m_Parameters.addFilepath("PREPROCESSING_DATA_FILE_NAME", Sextante.getText("preprocessing_algorithm.file_name"), Boolean.FALSE, Boolean.TRUE, "");
		} catch (RepeatedParameterNameException e) {
			Sextante.addErrorToLog(e);
		}
	}


	/**
	 * Toma los parámetros pasados por el usuario desde el GUI de SEXTANTE para después
	 * ejecutar el algoritmo.
	 */
	@Override
	protected final void initializePrivateParameters() throws GeoAlgorithmExecutionException {
		fileName = m_Parameters.getParameterValueAsString("PREPROCESSING_DATA_FILE_NAME");

		ITable tableCoefAndLimits = m_Parameters.getParameterValueAsTable("LIMITS");
		// The cast keeps only the low byte of the record count, so the table must hold at most 127
		// rows for the arrays and indexes below to match it.
		categoriesNumber = (byte) tableCoefAndLimits.getRecordCount();
		categoriesName = new String[categoriesNumber];
		categoryMinArea = new float[categoriesNumber];
		categoryMaxArea = new float[categoriesNumber];
		categoryCompactnessRate = new float[categoriesNumber];
		categoryAptitudRate = new float[categoriesNumber];
		categoryFieldName = new String[categoriesNumber];
		categoryID = new int[categoriesNumber];
		htCategoryIndexByID = new Hashtable<Integer, Byte>();

		IRecordsetIterator record = tableCoefAndLimits.iterator();
		ArrayList<String> fixCatName = new ArrayList<String>();
		ArrayList<Integer> fixCatID = new ArrayList<Integer>();

		// Este índice sirve para ir guardando las categorías fijas al final del array. Luego se usa para saber cuántas categorías no son fijas
		int categoryIndex = 0;

		// Variable categories fill the arrays from index 0 in table order. Fixed ones are held
		// aside and appended after them, so indexes below variableCategoriesNumber are always
		// variable and the rest are fixed.
		while (record.hasNext()){
			IRecord catParam = record.next();
			// Columnas: 0 nombre, 1 área mínima, 2 área máxima, 3 coef. compacidad, 4 coef. aptitud, 5 campo, 6 ID, 7 fija
			if ((Boolean)catParam.getValue(7)){
				fixCatName.add((String) catParam.getValue(0));
				fixCatID.add(((Integer) catParam.getValue(6)));
			} else {
				categoriesName[categoryIndex] = (String) catParam.getValue(0);
				categoryID[categoryIndex] = (Integer) catParam.getValue(6);
				// If two rows share an ID, the later put wins. Fixed rows are stored last, so a
				// fixed row overrides a variable one with the same ID.
				htCategoryIndexByID.put(categoryID[categoryIndex], (byte) categoryIndex);
				// Values are parsed from their text form, so any numeric column type works;
				// non-numeric text throws NumberFormatException.
				categoryMinArea[categoryIndex] = Float.valueOf(catParam.getValue(1).toString());
				categoryMaxArea[categoryIndex] = Float.valueOf(catParam.getValue(2).toString());
				categoryCompactnessRate[categoryIndex] = Float.valueOf(catParam.getValue(3).toString());
				// Only variable categories add to these sums. They are added to here and not reset
				// first.
				coefCompSum += categoryCompactnessRate[categoryIndex];
				categoryAptitudRate[categoryIndex] = Float.valueOf(catParam.getValue(4).toString());
				coefSuitSum += categoryAptitudRate[categoryIndex];
				categoryFieldName[categoryIndex] = (String) catParam.getValue(5);
				categoryIndex++;
			}
		}

		variableCategoriesNumber = (byte) categoryIndex;
		// Fixed categories get only a name, ID and index entry. Their area, rate and field slots
		// keep the array defaults (0 or null).
		for (int i=categoryIndex; i<categoriesNumber; i++){
			categoriesName[i] = fixCatName.get(i-categoryIndex);
			categoryID[i] = fixCatID.get(i-categoryIndex);
			htCategoryIndexByID.put(categoryID[i], (byte) i);
		}
	}
}
