package es.ralvinor.gac.planning.general.utils;

import es.ralvinor.gac.planning.PlanningAlgorithmException;
import es.ralvinor.gac.planning.general.GeneralAlgorithm;
import es.ralvinor.gac.planning.general.GlobalVars;
import es.ralvinor.gac.planning.general.fitness.AbstractIndividualFitnessCalculation;
import es.ralvinor.gac.planning.general.fitness.FitnessState;
import es.ralvinor.gac.planning.general.fitness.bycategory.CircleCompactnessMethodByCategory;
import es.ralvinor.gac.planning.general.fitness.byspot.CircleCompactnessMethodBySpot;
import es.ralvinor.gac.planning.general.recovery.GeneralRecoveryCheckpointData;
import es.ralvinor.gac.planning.general.recovery.sa.SAParallelCheckpointData;
import es.ralvinor.gac.planning.utils.UsefulMethods;
import es.unex.sextante.core.Sextante;
import es.unex.sextante.dataObjects.IFeature;
import es.unex.sextante.dataObjects.IFeatureIterator;
import es.unex.sextante.dataObjects.IVectorLayer;
import es.unex.sextante.exceptions.GeoAlgorithmExecutionException;
import es.unex.sextante.exceptions.IteratorException;
import es.unex.sextante.exceptions.RepeatedParameterNameException;
import es.unex.sextante.exceptions.UnsupportedOutputChannelException;
import es.unex.sextante.exceptions.WrongOutputIDException;
import es.unex.sextante.outputs.FileOutputChannel;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * This algorithm allows to analyse some solutions into a checkpoint file. <br>
 * 
 * It generates a solution (shapes and scores) for each solution into checkpoint file.
 */
public class CheckpointAnalyseAlgorithm extends GeneralAlgorithm {

	/**
	 * Configuration key to generate a shape for each solution fond on checkpoint
	 */
	public static final String GEN_SHP = "GEN_SHP"; //$NON-NLS-1$
	/**
	 * True if it shall generate a shape file for each solution on finish
	 */
	private boolean bGenShp;

	/**
	 * Filled only by recoveryCheckpointData. execute reads its length and its first entry, so a
	 * checkpoint must be recovered before running.
	 */
	private byte[][] solutions; // Soluciones

	private int numTemperaturas;
	private byte[] bestSolution; // Mejor solucion

	private BufferedWriter bwLog;

	/**
	 * Define general parameters to algorithm
	 */
	@Override
	public void defineCharacteristics() {
		setName(Sextante.getText("checkpoint_anaLyse.name.gui"));
		setGroup(UsefulMethods.EXPERIMENTAL_GROUP_NAME);
		try {
			m_Parameters.addInputVectorLayer(
					"INPUT_LAYER",
					Sextante.getText("simulated_annealing.layer.in"),
					-1, true);
			m_Parameters.addNumericalValue("COMPACTNESS_RATE",
					Sextante.getText("planning.param.compactness_rate"),
					2.0,
					1);
			m_Parameters.addNumericalValue("APTITUDE_RATE",
					Sextante.getText("planning.param.aptitude_rate"),
					2.0,
					1);
			// The first entry is blank, so the five listed methods sit at selection indices 1 to
			// 5.
			String[] sMethods = {
					"",
					Sextante.getText("planning.param.individual_fitness_calculation_method.1"), //$NON-NLS-1$
					Sextante.getText("planning.param.individual_fitness_calculation_method.2"), //$NON-NLS-1$
					Sextante.getText("planning.param.individual_fitness_calculation_method.3"), //$NON-NLS-1$
					Sextante.getText("planning.param.individual_fitness_calculation_method.4"), //$NON-NLS-1$
					Sextante.getText("planning.param.individual_fitness_calculation_method.5"), }; //$NON-NLS-1$
			m_Parameters
					.addSelection(
							"INDIVIDUAL_FITNESS_CALCULATION_METHOD",
							Sextante.getText("planning.param.individual_fitness_calculation_method"), sMethods); //$NON-NLS-1$
			addOutputVectorLayer("OUTPUT_LAYER",
					Sextante.getText("simulated_annealing.layer.out"),
					IVectorLayer.SHAPE_TYPE_POLYGON);
			m_Parameters.addFilepath("PREPROCESSED_FILE",
					Sextante.getText("simulated_annealing.param.recovery_data_filename"),
					Boolean.FALSE, 
					Boolean.TRUE, 
					"");
			m_Parameters.addFilepath(
					"SOLUTION_FILE",
					Sextante.getText("simulated_annealing.param.saved_solution_filename"),
					Boolean.FALSE, 
					Boolean.TRUE,
					"");
			m_Parameters.addBoolean("SAVE_OUTPUT_LAYER",
					Sextante.getText("general.param.save_output"), true);
			m_Parameters.addBoolean(GEN_SHP, "Generar_Shapes", false);
		} catch (RepeatedParameterNameException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * {@inheritDoc}
	 * @return 
	 */
	@Override
	public byte[] execute() {
		// Scores every recovered solution twice, by category and by spot, into a ".data" file
		// beside the output path. It then optionally writes one shapefile per solution.
		UsefulMethods.info("genetic_algorithm.finish.writing_output");
		String outputPathAndName = null;
		try {
			outputPathAndName = getPathAndName();
			// The log name reuses the output path with its extension removed, e.g. "out.shp" gives
			// "out.data".
			File fLog = new File(outputPathAndName + ".data"); //$NON-NLS-1$
			try {
				bwLog = new BufferedWriter(new FileWriter(fLog, false));
			} catch (IOException e2) {
				e2.printStackTrace();
			}
		} catch (WrongOutputIDException e1) {
			e1.printStackTrace();
		}
		try {
			for (int i = 0; i < solutions.length; i++) {
				FitnessState state = new FitnessState();
				AbstractIndividualFitnessCalculation instaciaCalculorFiness = new CircleCompactnessMethodByCategory();
				double dOpt = instaciaCalculorFiness.getIndividualFitness(solutions[i], state);
				// The header is repeated for each solution, so the file holds three lines per
				// solution: header, category row and spot row.
				bwLog.write("Metodo;Fitness;Compacidad;Aptitud;Nº de Manchas\n");
				// The category row leaves the spot-count field empty, so both rows keep five
				// fields.
				bwLog.write("Categorias;" + dOpt + ";" + state.compactness + ";" + state.suitability + ";\n");
				instaciaCalculorFiness = new CircleCompactnessMethodBySpot();
				// The same FitnessState is passed to the second calculation, and only this call
				// supplies the spot count.
				dOpt = instaciaCalculorFiness.getIndividualFitness(solutions[i], state);
				bwLog.write("Manchas;" + dOpt + ";" + state.compactness +";" + state.suitability +";" + state.htSpots.size() +"\n");
			}
		} catch (IOException e1) {
			System.err.println(e1.toString());
		}
		
		if(bGenShp)
		{
			for (int s = 0; s < solutions.length; s++) {
				try {
					Class[] fieldTypes = getOutputFieldTypes();
					String[] fieldNames = getOutputFieldNames();
					// Each solution gets its own output ID and file, e.g. solution 2 of "out.shp"
					// goes to "out.2.shp".
					addOutputVectorLayer("OUTPUT_LAYER" + s, Sextante.getText("simulated_annealing.layer.out") + s, IVectorLayer.SHAPE_TYPE_POLYGON);
					getOutputObjects().getOutput("OUTPUT_LAYER" + s).setOutputChannel(new FileOutputChannel(outputPathAndName + "." + s + ".shp"));
					IVectorLayer layerOut = getNewVectorLayer("OUTPUT_LAYER" + s, UsefulMethods.getText("genetic_algorithm.layer.out") + s, IVectorLayer.SHAPE_TYPE_POLYGON, fieldTypes, fieldNames);
					IFeatureIterator iter = inputLayer.iterator();
					int shapeCount = inputLayer.getShapesCount(), i = 0;
					setProgressText("planning_algorithm.finish.saving_shape: " + s);
					// The loop also ends when setProgress returns false, leaving that layer with
					// only the features added so far.
					while (iter.hasNext() && setProgress(i, shapeCount)) {
						try {
							IFeature feature = iter.next();
							Object[] layerValues = getOutputLayerValues(i, fieldNames.length, solutions[s], feature);
							layerOut.addFeature(feature.getGeometry(), layerValues);
						} catch (IteratorException e) {
							e.printStackTrace();
						}
						// Incremented outside the try, so a feature that fails to read still
						// advances the index and later features keep their position.
						i++;
					}
					iter.close();
				} catch (UnsupportedOutputChannelException e) {
					e.printStackTrace();
				} catch (WrongOutputIDException e) {
					e.printStackTrace();
				}
			}
		}
		if (bwLog != null) {
			try {
				bwLog.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// An empty solution array passes both loops but throws ArrayIndexOutOfBoundsException
		// here.
		return solutions[0];
	}
	

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void initializePrivateParameters() throws GeoAlgorithmExecutionException {
		bGenShp = m_Parameters.getParameterValueAsBoolean(GEN_SHP);
		bSaveOutputLayer = m_Parameters.getParameterValueAsBoolean("SAVE_OUTPUT_LAYER");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void printPrivateSetUpInfo() {
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void recoveryCheckpointData(
			GeneralRecoveryCheckpointData checkpointData)
			throws PlanningAlgorithmException {
		/*
		 * Recuperamos los datos necesarios para recuperar la ejecución del algoritmo desde donde se dejó hasta que se llegue al número máximo de
		 * generaciones que hay que evaluar
		 */
		SAParallelCheckpointData saCheckpointData = (SAParallelCheckpointData) checkpointData;
		preprocessedSerializable = saCheckpointData
				.getPreprocessedSerializable();
		
		recoveryPreprocesedData(preprocessedSerializable);
		solutions = saCheckpointData.getSolutions();
		bestSolution = saCheckpointData.getBestSolution();
		numTemperaturas = saCheckpointData.getIteration();
		// Numbering continues one after the recovered file, e.g. file 4 gives next number 5.
		checkpointFileNumber = saCheckpointData.getCheckpointFileNumber() + 1;
		
		GeneralRecoveryCheckpointData.showInfo(saCheckpointData);
	}
	
	/**
	 * Independientemente de que se use el método que se use para asignar las categorías, esta operación es necesaria para generar la capa vectorial
	 * resultante Devuelve un array de objetos de la Clase Class (java), que se usará durante el proceso de recuperación de la capa shape de entrada
	 * para cada una de las soluciones
	 */
	protected final Class[] getOutputFieldTypes() {
		// Paired by position with getOutputFieldNames, and ID and CATEGORIA are both Integer.
		// getOutputLayerValues fills exactly indices 0 and 1, so both arrays must keep this order
		// and at least two entries.
		return new Class[] { Integer.class, Integer.class };
	}

	/**
	 * Devuelve un array de Strings con los nombres de los campos que debe contener la capa vectorial resultante de los objetos de cada cultivo para
	 * cada una de las soluciones
	 */
	protected final String[] getOutputFieldNames() {
		return new String[] { "ID", "CATEGORIA" };
	}

	/**
	 * Devuelve el el objeto resultante que se generará en esta capa vectorial a partir de la información de cada polígono del multipolígono
	 */
	private final Object[] getOutputLayerValues(int plotIndex, int fieldsNumber,
			byte[] solution, IFeature feature) {
		Object[] layerValues = new Object[fieldsNumber];
		layerValues[0] = plotIndex;
		// Grouped indices below variablePlotsNumber are decision variables and take their category
		// from the solution. The rest keep the category stored in the input field Pre_CatID.
		int groupedIndex = plotsIndex[plotIndex];
		if (groupedIndex < GlobalVars.variablePlotsNumber) {
			layerValues[1] = GlobalVars.categoryID[solution[groupedIndex]];
		} else {
			// Parsed through double so stored values such as "3.0" are accepted, and the cast
			// truncates, giving 3.
			int cat = (int) Double.parseDouble(feature.getRecord().getValue(
					inputLayer.getFieldIndexByName("Pre_CatID")).toString());
			layerValues[1] = GlobalVars.categoryID[cat];
		}
		return layerValues;
	}

	/**
	 * Devuelve la cadena completa para el archivo de salida resultado de este algoritmo.
	 * 
	 * @return la cadena completa para el archivo de salida resultado de este algoritmo
	 * @throws WrongOutputIDException
	 *             se devuelve la excepción cuando se produce el error.
	 */
	private String getPathAndName() throws WrongOutputIDException {
		String pathAndName ;
		String out = m_OutputObjects.getOutput("OUTPUT_LAYER")
				.getOutputChannel().getAsCommandLineParameter();
		// Only the text after the last dot is dropped, e.g. "/data/out.shp" becomes "/data/out",
		// and a path without a dot is kept whole.
		int pointIndex = out.lastIndexOf(".");
		if (pointIndex < 0) {
			pathAndName = out;
		} else {
			pathAndName = out.substring(0, pointIndex);
		}
		return pathAndName;
	}
}
