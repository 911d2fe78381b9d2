package es.ralvinor.gac.planning.test;

import es.ralvinor.gac.planning.commonrecovery.IRecoveredData;
import es.ralvinor.gac.planning.general.preprocessing.GeneralPreprocessedData;
import es.ralvinor.gac.planning.utils.UsefulMethods;
import es.unex.sextante.core.GeoAlgorithm;
import es.unex.sextante.core.Sextante;
import es.unex.sextante.exceptions.GeoAlgorithmExecutionException;
import es.unex.sextante.exceptions.RepeatedParameterNameException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;

///////////////////////////////////////////////////////////////////////////////////////////////////
//Clase: NeigborsTest          																				 //
///////////////////////////////////////////////////////////////////////////////////////////////////
//Prueba viendo colindantes															                     //
///////////////////////////////////////////////////////////////////////////////////////////////////
public class NeigborsTest extends GeoAlgorithm {

	/**************************************************************************************************************************************
	 * Creamos los parámetros y las salidas
	 **************************************************************************************************************************************/

	private static final String PREPROCESSED_FILE = "PREPROCESSED_FILE";

	/**************************************************************************************************************************************
	 * Datos de parcelas
	 **************************************************************************************************************************************/

	// Numero de parcelas
	private int plotsNumber;

	// Numero de parcelas variables
	private int variablePlotsNumber;

	// Número de categorías
	private byte categoriesNumber;

	// Nombre de categorías (Nombre de campo a extraer de la tabla de entrada)
	private String[] categoriesName;

	// Área sumnima requerida para usar la parcela con la categoría
	private float[] categoryMinArea;

	// Área maxima para destinar una parcela a su categoría
	private float[] categoryMaxArea;

	// Planeamiento: Indice de compacidad por categoría (valor entre 0 y 1) Mide "lo redondo"
	// que queremos que sea el area, de forma que un valor de 1 significa un area circular (optimo)
	// y uno de 0, el total no compacto solo linea.
	private float[] categoryCompactnessRate;

	// Planeamiento: Coeficiente de aptitud de suelo (Valor entre 0 y 1) Es el coeficiente de
	// aptitud de suelo para cada categoría, de modo que el 1 (mínimo) significa que todo el
	// suelo es adecuado y 0 que no lo es ninguno
	private float[] categoryAptitudRate;

	// Area minima sumada total
	private float categoryMinAreaSum;

	// Número ID de categoría
	private int[] categoryID;

	// ID de parcelas
	private int[] plotsIndex;

	/**************************************************************************************************************************************
	 * Datos referidos a las aptitudes del terreno
	 **************************************************************************************************************************************/

	// Coeficientes de aptitud en cada entrega/compraventa/derivación
	private float[] aptitudes;

	// Superficie asociada a cada parcela /delivery
	private double[] area;

	// Perimetro asociado a cada parcela/delivery
	private double[] perimeter;

	// Categorias de inicio de cada parcela/delivery
	private byte[] initialCat;

	// Colindantes totales de la parcela/delivery
	private int[] neighbors;

	// Frontera que tienen cada plot/delivery con sus colindantes
	private double[] neighborsFrontier;

	// Indice de inicio de cada colindante de cada parcela
	private int[] neighborsIndex;

	// Parámetros de compacidad y aptitud de suelo (total promedio de todas las categorías)
	private double compactnessRate, aptitudRate;

	/**************************************************************************************************************************************
	 * Definimos los datos de entrada/salida y el nombre del algoritmo
	 **************************************************************************************************************************************/

	@Override
	public void defineCharacteristics() {

		// The parameter is registered inside a try because addFilepath throws
		// RepeatedParameterNameException if a name is reused; with a single parameter that cannot
		// happen here.
		try {

			// The only input is the path of the serialized preprocessed data that processAlgorithm
			// reads back.
			m_Parameters.addFilepath(PREPROCESSED_FILE, Sextante.getText("planning.param.recovery_data_filename"), Boolean.FALSE, Boolean.TRUE, "");

		} catch (RepeatedParameterNameException e) {

			e.printStackTrace();

		}

	}

	/**********************************************************************************************************************************
	 * Proceso principal del algoritmo ----
	 **********************************************************************************************************************************/

	@Override
	public boolean processAlgorithm() throws GeoAlgorithmExecutionException {

		// Archivo de prueba
		String testFileName = m_Parameters.getParameterValueAsString(PREPROCESSED_FILE);

		// All the work, reading and logging, happens here. A read failure surfaces as
		// GeoAlgorithmExecutionException, not as a false return.
		recoveryPreprocesedData(testFileName);

		// This always returns true once the data has been read; cancellation is not checked.
		return (true);
	}

	/********************************************************************************************************************************
	 * Recuperación de datos preprocesados ---
	 ********************************************************************************************************************************/
	private final void recoveryPreprocesedData(String testFileName) throws GeoAlgorithmExecutionException {

		// The file must hold a GeneralPreprocessedData. Any other IRecoveredData type makes this
		// cast throw ClassCastException, which is not caught.
		GeneralPreprocessedData data = (GeneralPreprocessedData) readPreprocessedData(testFileName);

		plotsNumber = data.getPlotsNumber();
		variablePlotsNumber = data.getVariablePlotsNumber();
		categoriesNumber = data.getCategoriesNumber();
		categoriesName = data.getCategoriesName();
		categoryMinArea = data.getCategoryMinArea();
		categoryMaxArea = data.getCategoryMaxArea();
		categoryCompactnessRate = data.getCategoryCompactnessRate();
		categoryAptitudRate = data.getCategoryAptitudRate();
		categoryMinAreaSum = data.getCategoryMinAreaSum();
		categoryID = data.getCategoryID();
		plotsIndex = data.getPlotsIndex();
		aptitudes = data.getAptitudes();
		area = data.getArea();
		perimeter = data.getPerimeter();
		initialCat = data.getInitialCat();
		neighbors = data.getNeighbors();
		neighborsFrontier = data.getNeighborsFrontier();
		neighborsIndex = data.getNeighborsIndex();

		/*********************************************************************************************************************************
		 * Información básica
		 *********************************************************************************************************************************/
		UsefulMethods.info("genetic_algorithm.param.plots_number", ": " + plotsNumber);
		UsefulMethods.info("genetic_algorithm.param.plots_number.not_fixed", ": " + variablePlotsNumber);

		/*********************************************************************************************************************************
		 * Información de superficie
		 *********************************************************************************************************************************/

		float totalArea = 0;
		// The sum is held in a float, so each += narrows the double area to float precision, about
		// 7 significant digits. For example, 16777216 + 1 stays 16777216.
		for (int i = 0; i < area.length; i++)
			totalArea += area[i];
		UsefulMethods.info("Área total del parcelario: " + totalArea + " m²");

		// The loop runs over categoryMaxArea.length, so categoryMinArea must have at least as many
		// entries. Example: minimums 1000 and 2500 give a min of 3500 m².
		float min = 0;
		float max = 0;
		for (int i = 0; i < categoryMaxArea.length; i++) {
			max += categoryMaxArea[i];
			min += categoryMinArea[i];
		}

		UsefulMethods.info("Restricciones por área mínima: " + min + " m²");
		UsefulMethods.info("Restricciones por área máxima: " + max + " m²");

		// The loop runs up to categoriesNumber, so categoriesName needs at least that many
		// entries. Every name is followed by a space, so "A" and "B" print as "( A B )".
		String categoriesNames = "";
		for (int i = 0; i < categoriesNumber; i++)
			categoriesNames += categoriesName[i] + " ";

		UsefulMethods.info(new String("Número de categorías variables: " + categoriesNumber + " ( " + categoriesNames + ")\n"));

	}

	/***********************************************************************
	 * 
	 * 
	 * Leemos los parcelarios preprocesados
	 * 
	 * 
	 **********************************************************************/
	private final IRecoveredData readPreprocessedData(String testFileName) throws GeoAlgorithmExecutionException {

		UsefulMethods.info("genetic.recovery.preprocessed_data");

		IRecoveredData data = null;

		/*******************************************************************************************************************************
		 * Lectura del fichero
		 *******************************************************************************************************************************/

		try {

			FileInputStream fileIn = new FileInputStream(testFileName);
			ObjectInputStream in = new ObjectInputStream(fileIn);

			// readObject rebuilds whatever object graph the file holds. The cast to IRecoveredData
			// throws ClassCastException on a different type, and that exception is not caught
			// below.
			data = (IRecoveredData) in.readObject();

			in.close();
			fileIn.close();

			// The return sits inside the try, so the throw at the end is reached only after one of
			// the catches has logged a failure.
			return (data);

		} catch (final ClassNotFoundException e) {

			Sextante.addErrorToLog(e);

		} catch (final FileNotFoundException e) {

			// FileNotFoundException is a subclass of IOException, so this catch must stay before
			// the IOException one or it becomes unreachable and fails to compile.
			Sextante.addErrorToLog(e);

		} catch (final IOException e) {

			Sextante.addErrorToLog(e);
		}
		// A logged read failure becomes an execution exception, so the caller never receives null.
		throw new GeoAlgorithmExecutionException("cannot read " + testFileName);
	}

}
