/*
 * Compares two serialized planning solutions, each a byte array holding one category index per
 * plot, and reports how far they agree for each category as an HTML table. processAlgorithm reads
 * three file paths, then calls recoveryPreprocessingData, which fills the category count, names,
 * IDs and per-plot areas that the tally loop relies on. After that it calls getArrayData once for
 * the reference and once for the test solution. The preprocessing read must come first, because
 * the tally arrays are sized by categoriesNumber and weighted by area. Unreadable input raises an
 * exception, and solutions of different lengths produce an HTML error page instead of the table.
 */
package es.ralvinor.gac.planning.test;

import es.ralvinor.gac.planning.general.preprocessing.GeneralPreprocessedData;
import es.ralvinor.gac.planning.general.recovery.GeneralRecoverySolutionData;
import es.ralvinor.gac.planning.utils.UsefulMethods;
import es.unex.sextante.core.GeoAlgorithm;
import es.unex.sextante.core.Sextante;
import es.unex.sextante.dataObjects.IVectorLayer;
import es.unex.sextante.docEngines.html.HTMLDoc;
import es.unex.sextante.exceptions.GeoAlgorithmExecutionException;
import es.unex.sextante.exceptions.RepeatedParameterNameException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;

///////////////////////////////////////////////////////////////////////////////////////////////////
//Clase: PlanCompareAlgorithm         																		 //
///////////////////////////////////////////////////////////////////////////////////////////////////
//Compara los resultados de dos algoritmos                                                                     //
///////////////////////////////////////////////////////////////////////////////////////////////////
public class PlanCompareAlgorithm extends GeoAlgorithm {

	/**************************************************************************************************************************************
	 * Creamos los parámetros y las salidas
	 **************************************************************************************************************************************/
	private static final String PARCELARIO = "LAYER";
	private static final String RESULT = "RESULT";

	/**
	 * Each key names one file path input that processAlgorithm reads back with
	 * getParameterValueAsString, so the key used here and the key used there must match.
	 */
	protected static final String PREPROCESSING_FILE = "PREPROCESSING_FILE";
	private static final String REFERENCE_FILE = "REFERENCE";
	private static final String TEST_FILE = "TEST";

	// Capa del parcelario en uno o todos los taxones
	private IVectorLayer parcelario;

	/************************************************************************************************************************************
	 * Variables y parámetros
	 ************************************************************************************************************************************/

	// Nombre del fichero de reconocimiento de parámetros del parcelario preprocesado
	private String recoveryFileName;

	/********************************************************************************************************************************
	 * Datos de parcelas desde el algoritmo de preprocesado
	 ********************************************************************************************************************************/

	// Número de categorías
	private byte categoriesNumber;

	// Nombre de categorías (Nombre de campo a extraer de la tabla de entrada)
	private String[] categoriesName;

	// Número ID de categoría
	private int[] categoryID;

	// Array de superficie para cada delivery.
	private double[] area;

	/**********************************************************************************************************************************
	 * Definimos los datos de entrada/salida y el nombre del algoritmo
	 **********************************************************************************************************************************/
	@Override
	public void defineCharacteristics() {

		setName(Sextante.getText("plan_compare.name.gui"));
		setGroup(UsefulMethods.EXPERIMENTAL_GROUP_NAME);

		try {

			m_Parameters.addFilepath(PREPROCESSING_FILE, Sextante.getText("Preprocesed_file"), Boolean.FALSE, Boolean.TRUE, "");
			m_Parameters.addFilepath(REFERENCE_FILE, Sextante.getText("Solucion_de_referencia"), Boolean.FALSE, Boolean.TRUE, "");
			m_Parameters.addFilepath(TEST_FILE, Sextante.getText("Soulucion_a_testear"), Boolean.FALSE, Boolean.TRUE, "");

		} catch (RepeatedParameterNameException e) {
			// A repeated key is only logged, so defineCharacteristics returns normally with
			// whatever parameters were added before the failing call.
			Sextante.addErrorToLog(e);
		}

	}

	/**********************************************************************************************************************************
	 * Proceso principal del algoritmo
	 **********************************************************************************************************************************/
	@Override
	public boolean processAlgorithm() throws GeoAlgorithmExecutionException {

		/**********************************************************************************************************************************
		 * Recuperación de datos
		 **********************************************************************************************************************************/

		// Nombres de fichero para la recuperación de parámetros del preprocesado
		// del parcelario y de la solución a comparar.
		recoveryFileName = m_Parameters.getParameterValueAsString(PREPROCESSING_FILE);
		String referenceFileName = m_Parameters.getParameterValueAsString(REFERENCE_FILE);
		String testFileName = m_Parameters.getParameterValueAsString(TEST_FILE);

		// Recuperamos los datos preprocesados
		recoveryPreprocessingData();

		// Recuperamos las soluciones
		byte[] referenceData = getArrayData(referenceFileName);
		// getArrayData returns null instead of throwing when a file cannot be read, so the check
		// below covers both solutions.
		byte[] testData = getArrayData(testFileName);

		// area is null whenever the preprocessing file could not be read or deserialized, so this
		// single test also covers that failure.
		if ((area == null) || (referenceData == null) || (testData == null)) {
			throw new GeoAlgorithmExecutionException(Sextante.getText("ERROR"));
		}

		// Solutions are compared position by position, and index i also selects area[i]. When the
		// lengths differ, the method emits an HTML page explaining the mismatch and skips the
		// table, still returning success unless the task was cancelled.
		if (referenceData.length != testData.length) {
			HTMLDoc doc = new HTMLDoc();
			doc.open(Sextante.getText("Plan_compare"));
			doc.addHeader(Sextante.getText("ERROR"), 2);
			doc.addHeader(Sextante.getText("Comparacion_de_resultados_de_planeamiento"), 3);
			doc.addParagraph(Sextante.getText("No_coinciden_los_tamanhos_de_las_soluciones"));
			doc.close();
			addOutputText(Sextante.getText("ERROR"), Sextante.getText(Sextante.getText("Plan_compare_ERROR-Tamanhos_no_coinciden")),
					doc.getHTMLCode());
			return (!m_Task.isCanceled());
		}

		// The tallies are indexed by the byte stored in each solution, so every value must lie in
		// 0..categoriesNumber-1. count and countArea only collect plots where both solutions
		// agree.
		int count[] = new int[categoriesNumber];
		int countReff[] = new int[categoriesNumber];
		int countTest[] = new int[categoriesNumber];

		double countArea[] = new double[categoriesNumber];
		double countAreaReff[] = new double[categoriesNumber];
		double countAreaTest[] = new double[categoriesNumber];

		// Example with reference [0,1,1], test [0,1,0] and area [10,20,30]: positions 0 and 1
		// match, giving count=[1,1] and countArea=[10,20]. The other tallies become
		// countTest=[2,1], countAreaReff=[10,50] and countAreaTest=[40,20].
		for (int i = 0; i < referenceData.length; i++) {
			if (referenceData[i] == testData[i]) {
				count[referenceData[i]]++;
				countArea[referenceData[i]] += area[i];
			}
			countReff[referenceData[i]]++;
			countTest[testData[i]]++;

			countAreaReff[referenceData[i]] += area[i];
			countAreaTest[testData[i]] += area[i];
		}

		HTMLDoc doc = new HTMLDoc();
		doc.open(Sextante.getText("Plan_compare"));
		doc.addHeader(Sextante.getText("Comparacion_de_resultados"), 2);

		// The table has one header row plus one row per category, with seven columns to match the
		// headers set below.
		String[][] sTable = new String[1 + categoriesNumber][7];

		/*********************************************************************************************************************************
		 * Tabla de información sobre categorías
		 *********************************************************************************************************************************/
		sTable[0][0] = "ID";
		sTable[0][1] = "CATEGORIA";
		sTable[0][2] = "Coincidencia";
		sTable[0][3] = "Coincidencia_%Test";
		sTable[0][4] = "Area_reff_%";
		sTable[0][5] = "Area_test_%";
		sTable[0][6] = "Test-Reff";

		for (int c = 0; c < categoriesNumber; c++) {
			sTable[c + 1][0] = (Integer.valueOf(categoryID[c])).toString();
			sTable[c + 1][1] = categoriesName[c];
			sTable[c + 1][2] = (Integer.valueOf(count[c])).toString();
			// This is the share of the test solution's plots in category c that also match the
			// reference; in the example, category 0 gives 100*1/2=50. If the test has no plots in
			// c, count is zero as well, so 0/0 yields NaN in the table.
			sTable[c + 1][3] = (Double.valueOf((100.0 * count[c]) / countTest[c])).toString();

			// This is matched area as a share of the reference area for the category; in the
			// example, category 1 gives 20/50*100=40. The next column divides by the test area
			// instead, so category 0 gives 10/40*100=25.
			sTable[c + 1][4] = Double.valueOf((countArea[c] / countAreaReff[c]) * 100.0).toString();
			sTable[c + 1][5] = Double.valueOf((countArea[c] / countAreaTest[c]) * 100.0).toString();

			// A positive value means the test solution gives category c more area than the
			// reference; in the example, category 0 gives 40-10=30.
			sTable[c + 1][6] = (Double.valueOf(countAreaTest[c] - countAreaReff[c])).toString();
		}

		doc.addTable(sTable, "Cat_Stats", true, false);

		doc.addParagraph(Sextante.getText("Comparacion_de_resultados_de_plneamiento"));

		// Escribimos todo el texto en un documento html y lo sacamos al framework.
		doc.close();

		addOutputText(Sextante.getText("Plan_compare"), Sextante.getText(Sextante.getText("Compare")), doc.getHTMLCode());
		// The same HTML document is both built and published here, and the result reports success
		// unless the user cancelled.
		return (!m_Task.isCanceled());
	}

	/**********************************************************************************************************************************
	 * Recuperación de la solución
	 **********************************************************************************************************************************/
	private byte[] getArrayData(String fileName) {

		byte[] data = null;

		/********************************************************************************************************************************
		 * Lectura del fichero
		 ********************************************************************************************************************************/

		try {

			FileInputStream fileIn = new FileInputStream(fileName);
			ObjectInputStream in = new ObjectInputStream(fileIn);

			// Only the solution byte array is kept from the deserialized object. A stream holding
			// another class fails this cast with ClassCastException, which none of the catch
			// clauses below handle.
			data = ((GeneralRecoverySolutionData) in.readObject()).getSolution();
			in.close();
			fileIn.close();

		} catch (final ClassNotFoundException e) {

			Sextante.addErrorToLog(e);

		} catch (final FileNotFoundException e) {

			Sextante.addErrorToLog(e);

		} catch (final IOException e) {

			Sextante.addErrorToLog(e);
		}
		// The result stays null after any caught read error, and that error has already been
		// logged.
		return (data);

	}

	/**********************************************************************************************************************************
	 * Recuperación de datos desde el algoritmo de preprocesado
	 **********************************************************************************************************************************/
	private final void recoveryPreprocessingData() {

		UsefulMethods.info(Sextante.getText("planning.recovery.preprocessing_data"));

		GeneralPreprocessedData data = null;

		/****************************************************************************************************************************
		 * Lectura del fichero
		 ****************************************************************************************************************************/

		try {

			FileInputStream fileIn = new FileInputStream(recoveryFileName);
			ObjectInputStream in = new ObjectInputStream(fileIn);

			// The preprocessing object is read whole, and only four of its values are copied into
			// fields below.
			data = (GeneralPreprocessedData) in.readObject();

			in.close();
			fileIn.close();

		} catch (final ClassNotFoundException e) {

			Sextante.addErrorToLog(e);

		} catch (final FileNotFoundException e) {

			Sextante.addErrorToLog(e);

		} catch (final IOException e) {

			Sextante.addErrorToLog(e);
		}

		// On a failed read, area is set to null as the signal processAlgorithm tests, while the
		// category fields keep whatever values they held before.
		if (data == null) {
			area = null;
			return;
		}

		// These four values must come from the same preprocessing run that produced the solutions,
		// since solution length and category indices are checked only against them.
		categoriesNumber = data.getCategoriesNumber(); /*** Número de categorías ***/
		categoriesName = data.getCategoriesName(); /*** Nombre de categorías (Nombre de campo a extraer de la tabla de entrada) ***/
		categoryID = data.getCategoryID(); /*** Número ID de categoría ***/
		area = data.getArea(); /*** Array de superficies de cada delivery ***/
	}

}
