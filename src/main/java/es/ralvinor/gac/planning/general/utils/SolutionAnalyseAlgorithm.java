/*
 * Loads a saved planning solution, scores it twice and writes the results to a semicolon-separated
 * text file next to the output layer. execute first restores the plot index table, the category
 * table, the count of modifiable plots and the per-plot category choices from a serialized file,
 * through recoverySolutionData and readSolutionData. It then evaluates that solution with a
 * category-based compactness fitness and a spot-based one, passing one FitnessState to both.
 * getOutputLayerValues maps a feature position to its ID and category using the restored tables,
 * so it needs recoverySolutionData to have run first.
 */
package es.ralvinor.gac.planning.general.utils;

import es.ralvinor.gac.planning.PlanningAlgorithmException;
import es.unex.sextante.dataObjects.IVectorLayer;
import es.ralvinor.gac.planning.commonrecovery.IRecoveredData;
import es.ralvinor.gac.planning.general.GeneralAlgorithm;
import es.ralvinor.gac.planning.general.fitness.AbstractIndividualFitnessCalculation;
import es.ralvinor.gac.planning.general.fitness.FitnessState;
import es.ralvinor.gac.planning.general.fitness.bycategory.CircleCompactnessMethodByCategory;
import es.ralvinor.gac.planning.general.fitness.byspot.CircleCompactnessMethodBySpot;
import es.ralvinor.gac.planning.general.recovery.GeneralRecoveryCheckpointData;
import es.ralvinor.gac.planning.general.recovery.GeneralRecoverySolutionData;
import es.ralvinor.gac.planning.utils.UsefulMethods;
import es.unex.sextante.core.Sextante;
import es.unex.sextante.dataObjects.IFeature;
import es.unex.sextante.exceptions.GeoAlgorithmExecutionException;
import es.unex.sextante.exceptions.RepeatedParameterNameException;
import es.unex.sextante.exceptions.WrongOutputIDException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;

public class SolutionAnalyseAlgorithm extends GeneralAlgorithm
{
	public final static String GEN_SHP = "GEN_SHP";
	/**
	 * Maps a feature position to a grouped index. Grouped indices below variablePlotsNumber point
	 * into solution; higher ones mark plots whose category is fixed.
	 */
	private int[] plotsIndex;
	private int[] categoryID;
	private int variablePlotsNumber;
	/**
	 * Holds one entry per modifiable grouped plot, and each byte is an index into categoryID.
	 */
	private byte[] solution;

	public final static String TINICIAL = "TINICIAL";
	public final static String NMOVIMIENTOS = "NMOVIMIENTOS";
	public final static String NTEMPERATURAS = "NTEMPERATURAS";
	public final static String CTEENFRIAMIENTO = "CTEENFRIAMIENTO";

	/**
	 * These four fields are set only by initializeInputParameters, from the parameters named by
	 * the four constants above.
	 */
	protected double dTInit;
	protected int iNMov;
	protected int iNTemp;
	protected double dCte;
	private boolean bGenShp = false;
	private BufferedWriter bwLog;
	
	@Override
	public void defineCharacteristics()
	{
		setName(UsefulMethods.getText("general.soultionanalyse.name.gui"));
		setGroup(UsefulMethods.PLANNING_GROUP_NAME);

		try
		{
			m_Parameters.addInputVectorLayer("INPUT_LAYER", Sextante.getText("simulated_annealing.layer.in"), -1, true);
			m_Parameters.addNumericalValue("COMPACTNESS_RATE", Sextante.getText("planning.param.compactness_rate"), 0.50, 2);
			m_Parameters.addNumericalValue("APTITUDE_RATE", Sextante.getText("planning.param.aptitude_rate"), 0.50, 2);
			// The first option is an empty string, so the three labelled methods sit at indices 1
			// to 3.
			final String[] sMethods = { "", Sextante.getText("planning.param.individual_fitness_calculation_method.1"), Sextante.getText("planning.param.individual_fitness_calculation_method.2"),
					Sextante.getText("planning.param.individual_fitness_calculation_method.3") };
			m_Parameters.addSelection("INDIVIDUAL_FITNESS_CALCULATION_METHOD", Sextante.getText("planning.param.individual_fitness_calculation_method"), sMethods);
			addOutputVectorLayer("OUTPUT_LAYER", Sextante.getText("simulated_annealing.layer.out"), IVectorLayer.SHAPE_TYPE_POLYGON);
			m_Parameters.addFilepath("PREPROCESSED_FILE", Sextante.getText("planning.param.recovery_data_filename"), Boolean.FALSE, Boolean.TRUE, "");
			m_Parameters.addFilepath("SOLUTION_FILE", Sextante.getText("planning.param.saved_solution_filename"), Boolean.FALSE, Boolean.TRUE, "");
			m_Parameters.addBoolean("SAVE_OUTPUT_LAYER", Sextante.getText("general.param.save_output"), true);
		}
		catch (final RepeatedParameterNameException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	protected void initializePrivateParameters() throws GeoAlgorithmExecutionException
	{
		// Only the save flag is read here; this method does not read the other parameters declared
		// in defineCharacteristics.
		bSaveOutputLayer = m_Parameters.getParameterValueAsBoolean("SAVE_OUTPUT_LAYER");
	}
	
	@Override
	protected void printPrivateSetUpInfo()
	{
	}
	
	@Override
	public byte[] execute()
	{
		UsefulMethods.info("genetic_algorithm.finish.writing_output");
		// This must run before the scoring below, which reads solution. readSolutionData throws
		// IllegalStateException when the file cannot be read, so in that case execute stops here.
		recoverySolutionData(saveFileName);

		// Obtener la variable para escribir el log
		File fLog = null;
		try {
			String out = m_OutputObjects.getOutput("OUTPUT_LAYER").getOutputChannel().getAsCommandLineParameter();
			// Preparar el fichero log
			fLog = new File(out + ".data");
			try {
				bwLog = new BufferedWriter(new FileWriter(fLog, false));
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (WrongOutputIDException e) {
			e.printStackTrace();
		}
		
		double dOpt;
		// The same state object goes to both fitness calculations, and its compactness and
		// suitability are read right after each call.
		FitnessState state = new FitnessState();
		try { 
			// Compacidad calculada por categorías
			AbstractIndividualFitnessCalculation instaciaCalculoFiness = new CircleCompactnessMethodByCategory(); 
			dOpt = instaciaCalculoFiness.getIndividualFitness(solution, state); 
			bwLog.write("Metodo;Fitness;Compacidad;Aptitud;Nº de Manchas\n"); 
			// The category row leaves the spot-count column empty; only the spot-based row below
			// writes the size of htSpots.
			bwLog.write("Categorias;" + dOpt  + ";" + state.compactness + ";" + state.suitability + ";\n");
			// Compacidad calculada por manchas
			instaciaCalculoFiness = new CircleCompactnessMethodBySpot();
			dOpt = instaciaCalculoFiness.getIndividualFitness(solution, state);
			bwLog.write("Manchas;" + dOpt + ";" + state.compactness + ";" + state.suitability + ";" + state.htSpots.size() + "\n"); 
		} catch (IOException writeEx) {
		    System.err.println(writeEx.toString());
		}
		
		try {
			bwLog.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		// Returns the solution array restored from the file.
		return solution;
		
	}

	protected final Object[] getOutputLayerValues(int plotIndex, int fieldsNumber, byte[] solution, IFeature feature)
	{
		// Fills two slots, matching ID and CATEGORIA from getOutputFieldNames, so fieldsNumber
		// must be at least 2. Example: plotIndex 5 with plotsIndex[5] = 3 and variablePlotsNumber
		// 10 is modifiable, so if solution[3] is 2 the category is categoryID[2].
		Object[] layerValues = new Object[fieldsNumber];
		layerValues[0] = plotIndex;

		int groupedIndex = plotsIndex[plotIndex];

		if (groupedIndex < variablePlotsNumber) //Parcelas modificables
		{
			layerValues[1] = categoryID[solution[groupedIndex]];
		}
		else //Parcelas invariables
		{
			// A fixed plot takes its category from the Pre_CatID field, which is parsed as a
			// double and truncated, so a stored 4.0 gives 4.
			int cat = (int) Double.parseDouble(feature.getRecord().getValue(inputLayer.getFieldIndexByName("Pre_CatID")).toString());
		
			// When categoryID has twelve entries it maps the stored category directly; otherwise
			// the built-in table below is used, indexed the same way.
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
		// The cast requires the stored object to be a GeneralRecoverySolutionData.
		// readSolutionData throws on a read failure instead of returning null.
		GeneralRecoverySolutionData data = (GeneralRecoverySolutionData) readSolutionData(file);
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
			// Reads one serialized object, which must be an IRecoveredData.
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

		// Reached only after one of the three exceptions has been logged. Unlike the version in
		// SolutionToMapAlgorithm, this one throws rather than returning null.
		throw new IllegalStateException("Unable to read solution data: " + recoveryFileName);
	}

	protected final Class[] getOutputFieldTypes()
	{
		return new Class[] { Integer.class, Integer.class };
	}

	protected final String[] getOutputFieldNames()
	{
		return new String[] { "ID", "CATEGORIA" };
	}

	private void initializeInputParameters() throws GeoAlgorithmExecutionException
	{

		dTInit = m_Parameters.getParameterValueAsDouble(TINICIAL);
		iNMov = m_Parameters.getParameterValueAsInt(NMOVIMIENTOS);
		iNTemp = m_Parameters.getParameterValueAsInt(NTEMPERATURAS);
		dCte = m_Parameters.getParameterValueAsDouble(CTEENFRIAMIENTO);
	}

	@Override
	protected void recoveryCheckpointData(GeneralRecoveryCheckpointData chekpointData) throws PlanningAlgorithmException
	{
		// Checkpoint data is ignored; only a message is printed.
		System.err.println("Este algoritmo no tiene implementado la recuperación de datos");
	}
}
