/*
 * Builds a polygon layer from a saved planning solution, copying each input feature with its
 * position as ID, its category and a flag that says whether the plot is fixed. processAlgorithm
 * reads the layer and the solution path and restores the tables through recoverySolutionData and
 * readSolutionData. It then walks the features in order and asks getOutputLayerValues for each
 * row. A failed read leaves solution null, and processAlgorithm turns that into a
 * GeoAlgorithmExecutionException before the output layer is created.
 */
package es.ralvinor.gac.planning.general.utils;

import es.ralvinor.gac.planning.commonrecovery.IRecoveredData;
import es.unex.sextante.additionalInfo.AdditionalInfoVectorLayer;
import es.ralvinor.gac.planning.general.recovery.GeneralRecoverySolutionData;
import es.ralvinor.gac.planning.utils.UsefulMethods;
import es.unex.sextante.core.GeoAlgorithm;
import es.unex.sextante.core.Sextante;
import es.unex.sextante.dataObjects.IFeature;
import es.unex.sextante.dataObjects.IFeatureIterator;
import es.unex.sextante.dataObjects.IVectorLayer;
import es.unex.sextante.exceptions.GeoAlgorithmExecutionException;
import es.unex.sextante.exceptions.RepeatedParameterNameException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;

public class SolutionToMapAlgorithm extends GeoAlgorithm
{
	public final static String INPUT_LAYER = "INPUT_LAYER";
	public final static String PREPROCESSED_FILE = "PREPROCESSED_FILE";
	private final static String SOLUTION_FILE = "SOLUTION_FILE";
	protected final static String OUTPUT_LAYER = "OUTPUT_LAYER";

	private int[] plotsIndex;
	private int[] categoryID;

	/**
	 * Set at the start of processAlgorithm, and read again by getOutputLayerValues to find the
	 * Pre_CatID field.
	 */
	private IVectorLayer inputLayer;
	private int variablePlotsNumber;
	private byte[] solution;

	public void defineCharacteristics()
	{
		setName(Sextante.getText("soultion_to_map.name.gui"));
		setGroup(UsefulMethods.EXPERIMENTAL_GROUP_NAME);

		try
		{
			m_Parameters.addInputVectorLayer(INPUT_LAYER, Sextante.getText("Parcelario_preprocesado"), AdditionalInfoVectorLayer.SHAPE_TYPE_POLYGON, true);
			m_Parameters.addFilepath(SOLUTION_FILE, Sextante.getText("planning.param.save_solution_filename"), Boolean.FALSE, Boolean.TRUE, "");
			addOutputVectorLayer(OUTPUT_LAYER, Sextante.getText("planning.param.layer.out"), IVectorLayer.SHAPE_TYPE_POLYGON);
		}
		catch (final RepeatedParameterNameException e)
		{
			e.printStackTrace();
		}
	}


	public boolean processAlgorithm() throws GeoAlgorithmExecutionException
	{
		//Grabar dato en el log
		UsefulMethods.info("genetic_algorithm.finish.writing_output");
		inputLayer = m_Parameters.getParameterValueAsVectorLayer(INPUT_LAYER);
		final String solutionFileName = m_Parameters.getParameterValueAsString(SOLUTION_FILE);

		// Vamos a recuperar la solución guardada
		recoverySolutionData(solutionFileName);
		// readSolutionData returns null on a read failure and recoverySolutionData then clears
		// solution, so this check stops the run before any output layer exists.
		if (solution == null)
			throw new GeoAlgorithmExecutionException("Unable to read solution file: " + solutionFileName);

		@SuppressWarnings("rawtypes")
		final
		Class[] fieldTypes = getOutputFieldTypes();

		// Preparar la capa de salida
		final String[] fieldNames = getOutputFieldNames();
		final IVectorLayer layerOut = getNewVectorLayer(OUTPUT_LAYER, UsefulMethods.getText("genetic_algorithm.layer.out"), IVectorLayer.SHAPE_TYPE_POLYGON, fieldTypes, fieldNames);

		final IFeatureIterator iter = inputLayer.iterator();
		int shapeCount = inputLayer.getShapesCount();
		int i = 0;

		setProgressText("genetic_algorithm.finish.saving_shape");

		Object[] layerValues;
		// The counter i is both the progress count and the plot position passed to
		// getOutputLayerValues, so features are matched to plotsIndex by their iteration order.
		// The loop ends early when setProgress returns false.
		while (iter.hasNext() && setProgress(i, shapeCount))
		{
			final IFeature feature = iter.next();

			layerValues = getOutputLayerValues(i, fieldNames.length, solution, feature);

			layerOut.addFeature(feature.getGeometry(), layerValues);

			i++;
		}
		iter.close();

		// Returns false when the task was cancelled, including when cancellation ended the loop
		// above.
		return !m_Task.isCanceled();
	}
	
	protected final Object[] getOutputLayerValues(int plotIndex, int fieldsNumber, byte[] solution, IFeature feature)
	{
		Object[] layerValues = new Object[fieldsNumber];
		// Three slots are filled, matching ID, CATEGORIA and PARC_FIJA. Example: plotsIndex[7] =
		// 12 with variablePlotsNumber 10 is a fixed plot, so PARC_FIJA is true and the category
		// comes from Pre_CatID.
		layerValues[0] = plotIndex;

		int groupedIndex = plotsIndex[plotIndex];

		if (groupedIndex < variablePlotsNumber) //Parcelas modificables
		{
			layerValues[1] = categoryID[solution[groupedIndex]];
			layerValues[2] = false; 
		}
		else //Parcelas invariables
		{
			layerValues[2] = true; 
			// The Pre_CatID text is parsed as a double and truncated, so 3.0 becomes 3, and that
			// value is then used as an index.
			int cat = (int) Double.parseDouble(feature.getRecord().getValue(inputLayer.getFieldIndexByName("Pre_CatID")).toString());

			// categoryID is used directly only when it has twelve entries; otherwise the built-in
			// table below maps the stored value, indexed the same way.
			if (categoryID.length == 12)
				layerValues[1] = categoryID[cat];
			else
			{
				int[] categoriasAdhoc = { 2, 9, 7, 8, 10, 11, 1, 3, 4, 5, 6, 0 };
				layerValues[1] = categoriasAdhoc[cat];
			}
		}

		return layerValues;
	}

	protected final void recoverySolutionData(String file)
	{
		GeneralRecoverySolutionData data = (GeneralRecoverySolutionData) readSolutionData(file);
		// A null from readSolutionData clears solution so that processAlgorithm can detect the
		// failure. The other tables keep their previous values.
		if (data == null)
		{
			solution = null;
			return;
		}
		variablePlotsNumber = data.getVariablePlotsNumber();
		categoryID = data.getCategoryID();
		plotsIndex = data.getPlotsIndex();
		solution = data.getSolution();
	}

	protected final IRecoveredData readSolutionData(String recoveryFileName)
	{
		IRecoveredData data = null;
		try
		{
			FileInputStream fileIn = new FileInputStream(recoveryFileName);
			ObjectInputStream in = new ObjectInputStream(fileIn);
			data = (IRecoveredData) in.readObject();
			in.close();
			fileIn.close();

			return data;
		}
		catch (final ClassNotFoundException e)
		{
			Sextante.addErrorToLog(e);
		}
		catch (final FileNotFoundException e)
		{
			Sextante.addErrorToLog(e);
		}
		catch (final IOException e)
		{
			Sextante.addErrorToLog(e);
		}

		// Reached after one of the three exceptions has been logged.
		return null;
	}

	protected final Class[] getOutputFieldTypes()
	{
		return new Class[] { Integer.class, Integer.class, Boolean.class };
	}

	protected final String[] getOutputFieldNames()
	{
		return new String[] { "ID", "CATEGORIA", "PARC_FIJA" };
	}
}
