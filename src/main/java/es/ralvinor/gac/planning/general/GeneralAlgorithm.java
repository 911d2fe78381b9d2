package es.ralvinor.gac.planning.general;

import es.ralvinor.gac.planning.PlanningAlgorithm;
import es.ralvinor.gac.planning.PlanningAlgorithmException;
import es.ralvinor.gac.planning.commonrecovery.IRecoveredData;
import es.ralvinor.gac.planning.general.fitness.IndividualFitnessCalculation;
import es.ralvinor.gac.planning.general.preprocessing.GeneralPreprocessedData;
import es.ralvinor.gac.planning.general.recovery.GeneralRecoveryCheckpointData;
import es.ralvinor.gac.planning.general.recovery.GeneralRecoverySolutionData;
import es.ralvinor.gac.planning.general.utils.GeneralUtils;
import es.ralvinor.gac.planning.utils.UsefulMethods;
import es.unex.sextante.core.Sextante;
import es.unex.sextante.dataObjects.IFeature;
import es.unex.sextante.dataObjects.IFeatureIterator;
import es.unex.sextante.dataObjects.IVectorLayer;
import es.unex.sextante.exceptions.GeoAlgorithmExecutionException;

import java.util.Calendar;

/**
 * Genetic planning over plots: indices below variablePlotsNumber are variable plots, the rest up
 * to plotsNumber are fixed.
 */
public abstract class GeneralAlgorithm extends PlanningAlgorithm {

	//Inputs
	protected static final String INPUT_LAYER = "INPUT_LAYER";

	
	//Parameters
	protected static final String COMPACTNESS_RATE = "COMPACTNESS_RATE";
	protected static final String APTITUDE_RATE = "APTITUDE_RATE";
	protected static final String INDIVIDUAL_FITNESS_CALCULATION_METHOD = "INDIVIDUAL_FITNESS_CALCULATION_METHOD";
	protected static final String SAVE_OUTPUT_LAYER = "SAVE_OUTPUT_LAYER";

	protected static final String CATEGORY_AREA_PERIMETER = "CATEGORY_AREA_PERIMETER";
	protected static final String CATEGORY_CIRCLE = "CATEGORY_CIRCLE";
	protected static final String CATEGORY_HEXAGON = "CATEGORY_HEXAGON";
	protected static final String SPOT_CIRCLE = "SPOT_CIRCLE";
	protected static final String SPOT_HEXAGON = "SPOT_HEXAGON";
	protected static final String SHAPE_INDEX = "SHAPE_INDEX";
	protected static final String BOTH_BY_CIRCLE = "BOTH_BY_CIRCLE";

	//General algorithm inner vars
	protected IVectorLayer inputLayer;
	protected boolean bSaveOutputLayer;
	protected String preprocessedSerializable;
	protected int checkpointFileNumber;
	protected int[] plotsIndex;

	//Parameters vars
	protected int individualFitnessCalculationMethod;

	public abstract void defineCharacteristics();

	/**
	 * Algorithm execution. Including initialization, main execution and end parts. 
	 * @throws PlanningAlgorithmException
	 */
	protected abstract byte[] execute() throws PlanningAlgorithmException;

	/**
	 * Algorithm inner initialization
	 * @throws GeoAlgorithmExecutionException
	 */
	protected abstract void initializePrivateParameters() throws GeoAlgorithmExecutionException;
	
	/**
	 * Print the private execution parameters
	 */
	protected abstract void printPrivateSetUpInfo();
	
	/*
	 * Execution
	 * (non-Javadoc)
	 * @see es.ralvinor.gac.planning.PlanningAlgorithm#doProcessAlgorithm()
	 */
	@Override
	public final void doProcessAlgorithm() throws PlanningAlgorithmException {
		// Only the master read the parameters, so only it sets the fitness method; execute runs on
		// every rank.
		if (isMaster()) {
			IndividualFitnessCalculation
					.setIndividualFitnessCalculationMethod(individualFitnessCalculationMethod);
		}
		
		Calendar startTime = Calendar.getInstance();

		//EXECUTE
		//-------------------------------
		//Run the algorithm to get the category of each variable plot
		byte[] sol = execute();
		//-------------------------------
		
		if (isMaster()) {
			//Final info messages
			UsefulMethods.time("general_algorithm.finish.total_time", startTime);
			
			// Reporting and saving happen on the master alone; the other ranks only take part in
			// execute.
			double[] categoryArea = new double[GlobalVars.categoriesNumber];
			int[] plots = new int[GlobalVars.categoriesNumber];
			for (int i = 0; i < GlobalVars.variablePlotsNumber; i++) {
				// Variable plot categories come from the solution and are used as indexes, so they
				// must be below categoriesNumber.
				byte category = sol[i];
				categoryArea[category]+=GlobalVars.area[i];
				plots[category]++;
			}
			
			for (int i = GlobalVars.variablePlotsNumber; i < GlobalVars.plotsNumber; i++) {
				byte category = GlobalVars.initialCat[i];
				// Fixed plots whose category is outside the problem's categories are left out of
				// the per-category totals.
				if (category >= GlobalVars.categoriesNumber) continue;
				categoryArea[category]+=GlobalVars.area[i];
				plots[category]++;
			}
			for(int i =0;i < GlobalVars.categoriesNumber;i++)
				UsefulMethods.info("Parcelas con categoría " + i + ": " + plots[i] + " ("+categoryArea[i]+")");
			GeneralUtils.printSolutionAreas(categoryArea);
	
			saveSolution(sol);

			if (bSaveOutputLayer) {
				try {
					writeOutput(sol);
				} catch (GeoAlgorithmExecutionException e) {
					e.printStackTrace();
					throw new PlanningAlgorithmException(e.getMessage());
				}
			}
		}
	}

	@Override
	protected final void initializeInnerParameters() throws GeoAlgorithmExecutionException {
		inputLayer = m_Parameters.getParameterValueAsVectorLayer(INPUT_LAYER);

		// Both rates are rounded to float precision before they are normalized.
		GlobalVars.compactnessRate = Double.valueOf(
				m_Parameters.getParameterValueAsDouble(COMPACTNESS_RATE)).floatValue();
		GlobalVars.aptitudRate = Double.valueOf(
				m_Parameters.getParameterValueAsDouble(APTITUDE_RATE)).floatValue();
		individualFitnessCalculationMethod = m_Parameters
				.getParameterValueAsInt(INDIVIDUAL_FITNESS_CALCULATION_METHOD);

		// Normalization of coefficients
		double addRate = GlobalVars.compactnessRate + GlobalVars.aptitudRate;
		// Weights are scaled to sum to 1. Example: rates 3 and 1 give 0.75 and 0.25. If both are 0
		// the division yields NaN.
		GlobalVars.compactnessRate = (GlobalVars.compactnessRate / addRate);
		GlobalVars.aptitudRate = (GlobalVars.aptitudRate / addRate);
		
		//Do private initializations
		initializePrivateParameters();

		// Runs after normalization and private setup, so the printed rates are the normalized
		// ones.
		printSetUpInfo();
	}

	protected abstract void recoveryCheckpointData(GeneralRecoveryCheckpointData data) throws PlanningAlgorithmException;
	
	/**
	 * Inicio general del problema
	 * @throws PlanningAlgorithmException 
	 */
	@Override
	protected final void recoveryPreprocesedData(String file) throws PlanningAlgorithmException {
		
		UsefulMethods.info("genetic_algorithm.recovery.preprocessed_data");

		IRecoveredData recoveredAux = readPreprocessedData(file);

		// A checkpoint bypasses the rest of this method, so GlobalVars and plotsIndex must be
		// filled by recoveryCheckpointData.
		if(recoveredAux instanceof GeneralRecoveryCheckpointData){
			recoveryCheckpointData((GeneralRecoveryCheckpointData)recoveredAux);
			return;
		}
		
		// A null result from readPreprocessedData passes this cast and fails at the first getter.
		GeneralPreprocessedData recuperate = (GeneralPreprocessedData) recoveredAux;
		preprocessedSerializable = file;
		checkpointFileNumber = 0;

		//Distribute read data for global use
		GlobalVars.plotsNumber = recuperate.getPlotsNumber();
		GlobalVars.variablePlotsNumber = recuperate.getVariablePlotsNumber();
		GlobalVars.categoriesNumber = recuperate.getCategoriesNumber();
		GlobalVars.categoriesName = recuperate.getCategoriesName();

		GlobalVars.categoryMinArea = recuperate.getCategoryMinArea();
		GlobalVars.categoryMaxArea = recuperate.getCategoryMaxArea();
		GlobalVars.categoryCompactnessRate = recuperate
				.getCategoryCompactnessRate();
		GlobalVars.categoryAptitudRate = recuperate.getCategoryAptitudRate();
		GlobalVars.categoryMinAreaSum = recuperate.getCategoryMinAreaSum();
		GlobalVars.categoryID = recuperate.getCategoryID();

		plotsIndex = recuperate.getPlotsIndex();

		GlobalVars.aptitudes = recuperate.getAptitudes();
		GlobalVars.area = recuperate.getArea();
		GlobalVars.categoriesArea=recuperate.getCategoriesArea();
		GlobalVars.perimeter = recuperate.getPerimeter();
		GlobalVars.initialCat = recuperate.getInitialCat();

		GlobalVars.neighbors = recuperate.getNeighbors();
		GlobalVars.neighborsFrontier = recuperate.getNeighborsFrontier();
		GlobalVars.neighborsIndex = recuperate.getNeighborsIndex();

		UsefulMethods.info("genetic_algorithm.param.plots_number", GlobalVars.plotsNumber);
		UsefulMethods.info("genetic_algorithm.param.plots_number.not_fixed",
				GlobalVars.variablePlotsNumber);
		float variableArea = 0, totalArea = 0;
		for (int i = 0; i < GlobalVars.variablePlotsNumber; i++) {
			variableArea+=GlobalVars.area[i];
		}
		totalArea += variableArea;
		// Fixed-plot area is summed up to area.length, not up to plotsNumber.
		for (int i = GlobalVars.variablePlotsNumber; i < GlobalVars.area.length; i++) {
			totalArea+=GlobalVars.area[i];
		}
		UsefulMethods.info("Área total de parcelas: " + totalArea + " m²");
		UsefulMethods.info("Área total de parcelas variables: " + variableArea + " m²");
		
		// Reported only as the totals of the per-category area limits; nothing here checks them.
		float min = 0, max = 0;
		for (int i = 0; i <GlobalVars.categoryMaxArea.length; i++) {
			max += GlobalVars.categoryMaxArea[i];
			min += GlobalVars.categoryMinArea[i];
		}
    	UsefulMethods.info("Restricciones por área mínima: " + min + " m²");
    	UsefulMethods.info("Restricciones por área máxima: " + max + " m²");
    	
    	String categoriesNames = "";
    	for (int i = 0; i < GlobalVars.categoriesNumber; i++) categoriesNames += GlobalVars.categoriesName[i] + " ";
		UsefulMethods.info("Número de categorías variables: " + GlobalVars.categoriesNumber
				+ " ( " + categoriesNames
				+ ")\n");
	}
	
	/**
	 * The saved object carries category IDs, plotsIndex and aptitudes alongside the raw solution
	 * bytes.
	 */
	protected final IRecoveredData getRecoveredData(byte[] solution){
		return new GeneralRecoverySolutionData(solution, GlobalVars.categoryID, plotsIndex, 
				GlobalVars.aptitudes, GlobalVars.plotsNumber, GlobalVars.variablePlotsNumber, 
				GlobalVars.categoriesNumber);
	}
	
	/**
	 * Method which writes the solution in the output layer  
	 * @param solution
	 * @throws GeoAlgorithmExecutionException
	 */
	protected final void writeOutput(Object sol)throws GeoAlgorithmExecutionException{
		// Feature order i is both the ID field value and the index into plotsIndex.
		byte[] solution = (byte[])sol;
		UsefulMethods.info("genetic_algorithm.finish.writing_output");
		Class[] fieldTypes = getOutputFieldTypes();
		String[] fieldNames = getOutputFieldNames();
		IVectorLayer layerOut = getNewVectorLayer(OUTPUT_LAYER,
				UsefulMethods.getText("genetic_algorithm.layer.out"), IVectorLayer.SHAPE_TYPE_POLYGON,
				fieldTypes, fieldNames);

		IFeatureIterator iter = inputLayer.iterator();
		int shapeCount = inputLayer.getShapesCount();
		int i = 0;
		setProgressText(Sextante.getText("genetic_algorithm.finish.saving_shape"));
		// Stops writing features as soon as setProgress returns false.
		while (iter.hasNext() && setProgress(i, shapeCount)) {
			IFeature feature = iter.next();
			Object[] layerValues = getOutputLayerValues(i,
					fieldNames.length, solution, feature);
			layerOut.addFeature(feature.getGeometry(), layerValues);
			i++;
		}
		iter.close();
	}
	/**
	 * Returns the SEXTANTE types for each field to add into the output layer.
	 * @return An array of Class with the associated type to each output layer
	 *         field.
	 */
	private final Class[] getOutputFieldTypes() {
		// 2 fields, ID (Integer) and categoryID (Integer), are added to
		// the plot features into the output layer.
		return new Class[] { Integer.class, Integer.class };
	}

	/**
	 * Returns the names for each field to add into the output layer
	 * @return An array of {String} with the name of each output layer field.
	 */
	private final String[] getOutputFieldNames() {
		// 2 fields, ID (Integer) and categoryID (Integer), are added to
		// the plot features into the output layer.
		return new String[] { "ID", "CATEGORIA" };
	}
	
	/**
	 * Returns an array with the new values of the output layer fields for a
	 * plot.
	 * @param fieldsNumber
	 *            - Number of field values to set to the plot.
	 * @return An array with the new values of the output layer fields.
	 */
	private final Object[] getOutputLayerValues( int i, int fieldsNumber, byte[] solution,IFeature piece) {
		Object[] layerValues = new Object[fieldsNumber];
		// ID numberic field (new fieldNames[0] = ID)
		layerValues[0] = i;
		// Plot CATEGORIA field (new fieldNames[1] = CATEGORIA)
		int groupedIndex = plotsIndex[i];

		if(groupedIndex < GlobalVars.variablePlotsNumber){
		// Se está trabajando con una parcela variable
			
			layerValues[1] = GlobalVars.categoryID[solution[groupedIndex]];
		}else{
			//Las parcelas fijas se procesan siempre de manera diferente: las del problema guardan su
			//categoría en initialCat, las no computables sólo en el campo Pre_CatID
			int cat = groupedIndex < GlobalVars.plotsNumber ? GlobalVars.initialCat[groupedIndex]
					: (int)Double.parseDouble(piece.getRecord().getValue(inputLayer.getFieldIndexByName("Pre_CatID")).toString());
			// Whatever its source, the internal category is mapped to its external ID through
			// categoryID.
			layerValues[1] = GlobalVars.categoryID[cat];
		}
		return layerValues;
	}

	private final void printSetUpInfo() {
		// Print algorithm setup information
		UsefulMethods.info("genetic_algorithm.param");
		UsefulMethods.info("genetic_algorithm.param.compactness_rate", Double.valueOf(GlobalVars.compactnessRate));
		UsefulMethods.info("genetic_algorithm.param.aptitude_rate", Double.valueOf(GlobalVars.aptitudRate));
		// Print algorithm specific setup information
		printPrivateSetUpInfo();
	}

}
