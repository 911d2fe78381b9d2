package es.ralvinor.gac.planning.general.preprocessing.cmd;

import es.ralvinor.gac.planning.PlanningAlgorithmException;
import es.ralvinor.gac.planning.general.preprocessing.PreprocessingAlgorithm;
import es.ralvinor.gac.planning.utils.ConfigurationParametersManager;
import es.ralvinor.gac.planning.utils.UsefulMethods;
import es.unex.sextante.core.Sextante;
import es.unex.sextante.exceptions.GeoAlgorithmExecutionException;
import es.unex.sextante.exceptions.RepeatedParameterNameException;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Extiende el algoritmo general de preprocesado para obtener
 * los parámetros necesarios para procesar los datos de la
 * subdivisón a través de la consola de comandos.
 * 
 * @see PreprocessingAlgorithm
 */
public class PreprocessingCmdAlgorithm extends PreprocessingAlgorithm {

	/**
	 * Nombre del algoritmo. Se obtiene a partir de la clave
	 * <tt>preprocessing_algorithm.general.name.cmd</tt>.
	 */
	private static final String NAME = Sextante.getText("preprocessing_algorithm.general.name.cmd");

	/**
	 * Nombre de la propiedad donde incluir el nombre de una o varias
	 * categorías de parcelas. Si se define más de una categoría ambos
	 * nombres deben estar separadas por coma (,): "Cat1,Cat2,Cat3".
	 */
	private static final String CATEGORY_NAME = "NAME";
	/**
	 * Nombre de la propiedad donde incluir el área mínima en [m<sup>2</sup>] para
	 * una o varias categorías de parcelas. Si se define más de una categoría ambos
	 * valores deben estar separadas por coma (,): "3000,6000,40000".
	 * Cada valor corresponde a la categoría que ocupa el lugar en ambos conjunto de
	 * datos, nombre de la categoría y área mínima.
	 */
	private static final String CATEGORY_MIN_AREA = "MIN_AREA";
	/**
	 * Nombre de la propiedad donde incluir el área máxima en [m<sup>2</sup>] para
	 * una o varias categorías de parcelas. Si se define más de una categoría ambos
	 * valores deben estar separadas por coma (,): "5000,7500,60000".
	 * Cada valor corresponde a la categoría que ocupa el lugar en ambos conjunto de
	 * datos, nombre de la categoría y área máxima.
	 */
	private static final String CATEGORY_MAX_AREA = "MAX_AREA";
	/**
	 * Nombre de la propiedad donde incluir el coeficiente de compactividad del
	 * uno o varias categorías de parcelas. Si se define más de una categoría ambos
	 * valores deben estar separadas por coma (,): "1,1,1".
	 * Cada valor corresponde a la categoría que ocupa el lugar en ambos conjunto de
	 * datos, nombre de la categoría y su coeficiente.
	 */
	private static final String CATEGORY_COEF_COMP = "COEF_COMP";
	/**
	 * Nombre de la propiedad donde incluir el índice/aptitud del
	 * uno o varias categorías de parcelas. Si se define más de una categoría ambos
	 * valores deben estar separadas por coma (,): "1,1,1".
	 * Cada valor corresponde a la categoría que ocupa el lugar en ambos conjunto de
	 * datos, nombre de la categoría y su índice.
	 */
	private static final String CATEGORY_COEF_APT = "COEF_APT";
	/**
	 * Nombre de la propiedad donde incluir el nombre del campo del shapefile que
	 * se debe tomar como índice/aptitud para una o varias categorías de parcelas.
	 * Si se define más de una categoría ambos valores deben estar separadas por
	 * coma (,): "CampoCatC,-1".
	 * Cada valor corresponde a la categoría que ocupa el lugar en ambos conjunto de
	 * datos, nombre de la categoría y su índice.
	 */
	private static final String CATEGORY_FIELD_NAME = "FIELD_NAME";
	/**
	 * Nombre de la propiedad donde incluir la iendentificador único que distingue a cada
	 * categoría de parcela.
	 * @see #CATEGORY_NAME
	 */
	private static final String CATEGORY_IDS = "ID";
	/**
	 * Nombre de la propiedad donde indicar si una categorías de parcelas se considera fija.
	 * Si se define más de una categoría ambos valores deben estar separadas por
	 * coma (,): "false,true,false".
	 * Cada valor corresponde a la categoría que ocupa el lugar en ambos conjunto de
	 * datos, nombre de la categoría y su índice.
	 */
	private static final String CATEGORY_FIX = "FIX";
	
	/**
	 * {@inheritDoc}
	 * 
	 * El algoritmo consola de comandos añadirá los siguientes
	 * parámetros a los parámetros globales declarados en <tt>PreprocessingAlgorithm</tt>.
	 * 
	 * @see PreprocessingAlgorithm#defineCharacteristics()
	 */
	@Override
	public void defineCharacteristics() {
		// The name comes from the Sextante translation key, so it changes with the language
		// setting.
		setName(NAME);
		setGroup(UsefulMethods.GROUP_CMD_NAME);

		try {
			/* PARAMETRO DE ENTRADA con la subdivisión rural */
			m_Parameters.addInputVectorLayer(LAYER,
					Sextante.getText("genetic_algorithm.layer.in"),
					-1, true);

			/* PARAMETRO con el fichero de configuración de los límites */
			m_Parameters.addString(LIMITS,
					Sextante.getText("preprocessing_algorithm.general.data_properties"));

			/* PARAMETRO con la ruta donde se generará el fichero */
			m_Parameters.addString(PREPROCESSING_DATA_FILE_NAME,
					Sextante.getText("preprocessing_algorithm.file_name"));

		} catch (RepeatedParameterNameException e) {
			// A repeated parameter name is only logged, and any parameters that were not added
			// before the exception stay undefined.
			Sextante.addErrorToLog(e);
		}
	}

	/**
	 * {@inheritDoc}
	 * 
	 * Inicializa los parámetros específicos del preprocesado a través
	 * de la consola de comandos. Estos parámetros son siempre los
	 * límites que deben respetar por las categorías de las parcelas.
	 * Esos límites se definen en un fichero de configuración global
	 * a la aplicación que contiene todos los datos posibles a modificar
	 * o necesarios.
	 * 
	 * @see PreprocessingAlgorithm#initializePrivateParameters()
	 */
	@Override
	protected final void initializePrivateParameters()
			throws GeoAlgorithmExecutionException {
		try {
			fileName = m_Parameters.getParameterValueAsString(PREPROCESSING_DATA_FILE_NAME);

			/* Coge el valor del parámetro límites */
			String configurationFile = m_Parameters.getParameterValueAsString(LIMITS);
			
			/* carga el fichero de configuración y obtiene todos los datos */
			ConfigurationParametersManager manager = null;
			try {
				// A missing configuration file is reported as an execution error of this
				// algorithm, so the lines that use manager are never reached with null.
				manager = new ConfigurationParametersManager(configurationFile);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				throw new GeoAlgorithmExecutionException(e.getMessage());
			}
			
			/* obtengo todos los valores de las propiedades */
			String[] names = manager.getParameterAsString(CATEGORY_NAME).split(",");
			// All lists are matched by position with NAME and must each have at least as many
			// entries as NAME. A shorter list throws ArrayIndexOutOfBoundsException in the loop
			// below.
			String[] minAreas = manager.getParameterAsString(CATEGORY_MIN_AREA).split(",");
			String[] maxAreas = manager.getParameterAsString(CATEGORY_MAX_AREA).split(",");
			String[] coefsComp = manager.getParameterAsString(CATEGORY_COEF_COMP).split(",");
			String[] coefsApt = manager.getParameterAsString(CATEGORY_COEF_APT).split(",");
			String[] fieldNames = manager.getParameterAsString(CATEGORY_FIELD_NAME).split(",");
			String[] ids = manager.getParameterAsString(CATEGORY_IDS).split(",");
			String[] fix = manager.getParameterAsString(CATEGORY_FIX).split(",");
			
			// inicializamos arrays
			categoriesNumber = Integer.valueOf(names.length).byteValue();
			
			categoriesName = new String[categoriesNumber];
			categoryMinArea = new float[categoriesNumber];
			categoryMaxArea = new float[categoriesNumber];
			categoryCompactnessRate = new float[categoriesNumber];
			categoryAptitudRate = new float[categoriesNumber];
			categoryFieldName = new String[categoriesNumber];
			categoryID = new int[categoriesNumber];
			
			htCategoryIndexByID = new Hashtable<Integer, Byte>();
			
			// arrays para almacenar los datos de las categorías
			// fijas
			ArrayList<String> fixCatName = new ArrayList<String>();
			ArrayList<Integer> fixCatID = new ArrayList<Integer>();
			
			variableCategoriesNumber = 0;
			for (int i=0;i<categoriesNumber;i++) {
				// Any text other than "true", ignoring case, makes the category non-fixed.
				// Non-fixed categories are packed first, in the order they are listed.
				if (!Boolean.parseBoolean(fix[i].trim())) {
					categoriesName[variableCategoriesNumber] = names[i].trim();
					categoryMinArea[variableCategoriesNumber] = Float.parseFloat(minAreas[i].trim());
					categoryMaxArea[variableCategoriesNumber] = Float.parseFloat(maxAreas[i].trim());
					
					categoryCompactnessRate[variableCategoriesNumber] = Float.parseFloat(coefsComp[i].trim());
					// Only non-fixed categories add to the sums, so dataPreProcessing normalises
					// the weights over those categories alone.
					coefCompSum += categoryCompactnessRate[variableCategoriesNumber];
					categoryAptitudRate[variableCategoriesNumber] = Float.parseFloat(coefsApt[i].trim());
					coefSuitSum += categoryAptitudRate[variableCategoriesNumber];
					categoryFieldName[variableCategoriesNumber] = fieldNames[i].trim();
					categoryID[variableCategoriesNumber] = Integer.parseInt(ids[i].trim());
					// The value stored is the packed index, not the position in the file. If two
					// categories share an ID, the later one overwrites the earlier one in this
					// table.
					htCategoryIndexByID.put(categoryID[variableCategoriesNumber], variableCategoriesNumber);
					
					variableCategoriesNumber++;
				} else {
					// Fixed categories keep only their name and ID. Their area, coefficient and
					// field-name slots stay 0 or null.
					fixCatName.add(names[i].trim());
					fixCatID.add(Integer.parseInt(ids[i].trim()));
				}
			}
			
			// añado la información de las categorías fijas
			for (int i=variableCategoriesNumber;i<categoriesNumber;i++) {
				// Fixed categories are appended after the non-fixed ones in the order they are
				// listed. Example: FIX "false,true,false" gives indices 0, 2 and 1 for the three
				// categories.
				categoriesName[i] = fixCatName.get(i-variableCategoriesNumber);
				categoryID[i] = fixCatID.get(i-variableCategoriesNumber);
				
				htCategoryIndexByID.put(categoryID[i], (byte)i);
			}
			
			// muestro toda la información al usuario
			for (int i=0;i<categoriesNumber;i++) {
				if (i<variableCategoriesNumber) {
					UsefulMethods.info("Categoria no fija '"+categoriesName[i]+"': "+
							categoryMinArea[i]+", "+categoryMaxArea[i]+", "+
							categoryCompactnessRate[i]+", "+categoryAptitudRate[i]+", "+
							categoryFieldName[i]+", "+categoryID[i]);
				} else {
					UsefulMethods.info("Categoria fija '"+categoriesName[i]+"': "+
							categoryID[i]);
				}
			}
		} catch (PlanningAlgorithmException e) {
			// Configuration errors are reported as execution errors, so Sextante stops before
			// preprocessing begins.
			throw new GeoAlgorithmExecutionException(e.getMessage());
		}
	}
}
