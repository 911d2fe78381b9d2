package es.ralvinor.gac.planning.test;

import es.ralvinor.gac.planning.utils.UsefulMethods;
import es.unex.sextante.additionalInfo.AdditionalInfoVectorLayer;
import es.unex.sextante.core.GeoAlgorithm;
import es.unex.sextante.core.Sextante;
import es.unex.sextante.dataObjects.IFeature;
import es.unex.sextante.dataObjects.IFeatureIterator;
import es.unex.sextante.dataObjects.IRecord;
import es.unex.sextante.dataObjects.IRecordsetIterator;
import es.unex.sextante.dataObjects.ITable;
import es.unex.sextante.dataObjects.IVectorLayer;
import es.unex.sextante.exceptions.GeoAlgorithmExecutionException;
import es.unex.sextante.exceptions.IteratorException;
import es.unex.sextante.exceptions.RepeatedParameterNameException;

import java.util.ArrayList;

///////////////////////////////////////////////////////////////////////////////////////////////////
//Clase: PlaningMaxSuitAlgorithm          																	 //
///////////////////////////////////////////////////////////////////////////////////////////////////
//Asigna a cada parcela la categoría de mayor aptitud ponderada									         //
///////////////////////////////////////////////////////////////////////////////////////////////////
public class PlaningMaxSuitAlgorithm extends GeoAlgorithm {

	/**************************************************************************************************************************************
	 * Creamos los parámetros y las salidas
	 **************************************************************************************************************************************/
	private static final String PARCELARIO = "LAYER";
	private static final String CATEGORIES = "CATEGORIES";
	private static final String RESULT = "RESULT";

	/**************************************************************************************************************************************
	 * Declaración de variables
	 **************************************************************************************************************************************/

	// Capa de vectores con el parcelario
	private IVectorLayer m_Layer, m_Output;

	// Numero de categorías
	private int categoriesNumber;

	// Array con los coeficientes de aptitudes asociados a cada categoría
	private double[] categorySuitabilityRate;

	// Nombre del campo de aptitud de cada categoría en la capa del parcelario
	private String[] categoryFieldName;

	// Array con los numeros ID de cada categoría
	private int[] categoryID;

	/************************************************************************************************************************************
	 * Definimos los datos de entrada/salida y el nombre del algoritmo
	 ***********************************************************************************************************************************/

	@Override
	public void defineCharacteristics() {

		setName(Sextante.getText("max_suit_map.name.gui"));
		setGroup(UsefulMethods.EXPERIMENTAL_GROUP_NAME);

		try {

			// Tipo de forma 2: capas de polígonos
			m_Parameters.addInputVectorLayer(PARCELARIO, Sextante.getText("Parcelario"), AdditionalInfoVectorLayer.SHAPE_TYPE_POLYGON, true);
			// readCatParameters reads this table by column position: 4 is the suitability rate, 5
			// the aptitude field name, 6 the category ID, and 7 the no-data flag.
			m_Parameters.addInputTable(CATEGORIES, "Limites_de_area", true);
			addOutputVectorLayer(RESULT, Sextante.getText("Resultado"), IVectorLayer.SHAPE_TYPE_POLYGON);

		} catch (RepeatedParameterNameException e) {

			Sextante.addErrorToLog(e);
		}
	}

	/************************************************************************************************************************************
	 * Proceso principal del algoritmo
	 ************************************************************************************************************************************/

	@Override
	public boolean processAlgorithm() throws GeoAlgorithmExecutionException {

		/**********************************************************************************************************************************
		 * Recoger los parémetros
		 **********************************************************************************************************************************/
		m_Layer = m_Parameters.getParameterValueAsVectorLayer(PARCELARIO);
		ITable tableCoefAndLimits = m_Parameters.getParameterValueAsTable(CATEGORIES);

		/**********************************************************************************************************************************
		 * Crear capa de salida
		 **********************************************************************************************************************************/

		// Crear un nuevo archivo para la capa de salida
		String[] sFields = new String[m_Layer.getFieldCount() + 1];
		// One extra slot holds maxCat as the last field. The original fields keep their indices,
		// which lets the record values be copied straight across.
		Class[] types = new Class[m_Layer.getFieldCount() + 1];
		// Añadir la categoría máxima
		sFields[sFields.length - 1] = Sextante.getText("maxCat");
		types[sFields.length - 1] = Integer.class;
		// Añadir el resto de campos de la capa original
		for (int i = 0; i < m_Layer.getFieldCount(); i++) {
			sFields[i] = m_Layer.getFieldName(i);
			types[i] = m_Layer.getFieldType(i);
		}
		IVectorLayer layerOut = getNewVectorLayer(RESULT, m_Layer.getName(), IVectorLayer.SHAPE_TYPE_POLYGON, types, sFields);

		// Iterator de la capa de entrada
		IFeatureIterator iter = m_Layer.iterator();

		// Número de parcelas
		int plotsNumber = m_Layer.getShapesCount();

		/**********************************************************************************************************************************
		 * Determinar índices para los campos de aptitud
		 **********************************************************************************************************************************/
		readCatParameters(tableCoefAndLimits);

		/**********************************************************************************************************************************
		 *
		 * Cálculo de la suma de todas las normalizaciones
		 *
		 **********************************************************************************************************************************/

		// Ahora recorremos las parcelas sumando los coeficientes de suelo

		int plotCounter = 0;
		// These are running sums over all plots of the best and worst weighted suitability.
		double suitMax = 0;
		double suitMin = 0;

		// The loop stops as soon as setProgress returns false, and the return value below then
		// reflects the cancellation.
		while (iter.hasNext() && setProgress(plotCounter, plotsNumber)) {

			IFeature feature = iter.next();

			// Category 0 is the starting choice, and the strict > keeps the lower index on ties.
			// For example, weighted values 0.4, 0.6 and 0.6 give maxCat 1.
			int maxCat = 0;
			// Calcular la aptitud ponderada por categoría
			double sMax = categorySuitabilityRate[0]
					* ((Double) feature.getRecord().getValue(m_Layer.getFieldIndexByName(categoryFieldName[0])));
			// At least one category must survive readCatParameters; with none, index 0 is out of
			// bounds.
			double sMin = categorySuitabilityRate[0] * ((Double) feature.getRecord().getValue(m_Layer.getFieldIndexByName(categoryFieldName[0])));
			for (int c = 1; c < categoryFieldName.length; c++) {
				// Each aptitude field must hold a Double. Another type throws ClassCastException,
				// and a null value throws NullPointerException on unboxing.
				double suit = categorySuitabilityRate[c] * ((Double) feature.getRecord().getValue(m_Layer.getFieldIndexByName(categoryFieldName[c])));
				if (suit > sMax) {
					sMax = suit;
					maxCat = c;
				}
				if (suit < sMin) {
					sMin = suit;
				}
			}
			suitMax += sMax;
			suitMin += sMin;

			Object[] layerValues = new Object[types.length];
			// The input values fill the leading slots in their original order, which matches the
			// sFields layout.
			System.arraycopy(feature.getRecord().getValues(), 0, layerValues, 0, m_Layer.getFieldCount());
			// The stored value is the category ID from the table, not its position.
			layerValues[types.length - 1] = Integer.valueOf(categoryID[maxCat]);
			layerOut.addFeature(feature.getGeometry(), layerValues);
			plotCounter++;

		}

		return (!m_Task.isCanceled());
	}

	/**********************************************************************************************************************************
	 * Leemos el archivo con los datos de las categorías (niveles de aptitud y limitaciones por área)
	 **********************************************************************************************************************************/
	private void readCatParameters(ITable tableCoefAndLimits) {

		ArrayList<Double> alSuitabilityRate = new ArrayList<Double>();
		ArrayList<String> alFieldName = new ArrayList<String>();
		ArrayList<Integer> alID = new ArrayList<Integer>();

		// Crear un iterator para recorrer el archivo de categorías

		IRecordsetIterator record = tableCoefAndLimits.iterator();
		int categoryIndex = 0;
		while (record.hasNext()) {
			try {
				// Un record es una categoria
				IRecord catParam = record.next();
				// Column 7 must be a Boolean. When it is true the category is left out entirely,
				// so positions shift for all the categories after it.
				boolean noData = ((Boolean) catParam.getValue(7)).booleanValue();
				if (!noData) {
					alSuitabilityRate.add((Double) catParam.getValue(4));
					alFieldName.add((String) catParam.getValue(5));
					alID.add((Integer) catParam.getValue(6));
					// Only kept rows are counted, so categoryIndex always equals the size of each
					// list.
					categoryIndex++;
				}

			} catch (IteratorException e) {
				// An iterator failure is only printed, and that row contributes no category.
				e.printStackTrace();
			}

		}
		// Transpasar los array list a fixed size array
		categoriesNumber = categoryIndex;
		categorySuitabilityRate = new double[categoriesNumber];
		categoryFieldName = new String[categoriesNumber];
		categoryID = new int[categoriesNumber];
		for (int c = 0; c < categoriesNumber; c++) {
			categorySuitabilityRate[c] = alSuitabilityRate.get(c).doubleValue();
			categoryFieldName[c] = alFieldName.get(c);
			categoryID[c] = alID.get(c).intValue();
		}

	}

}
