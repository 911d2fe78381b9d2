/*
 * Command-line variant of the parallel genetic algorithm that declares its Sextante inputs and
 * output, then loads and validates run settings from a configuration file. defineCharacteristics
 * registers the parameters, including the input layer, the rates, the fitness method, the file
 * names and the save flag, plus a polygon output layer. initializeInputParameters reads
 * CONFIGURATION_FILE, loads that file through ConfigurationParametersManager and checks each
 * setting. It raises one exception that lists every problem found.
 */
package es.ralvinor.gac.planning.general.ga.cmd;

import es.ralvinor.gac.planning.PlanningAlgorithmException;
import es.unex.sextante.dataObjects.IVectorLayer;
import es.ralvinor.gac.planning.general.ga.GeneralParallelGeneticAlgorithm;
import es.ralvinor.gac.planning.utils.ConfigurationParametersManager;
import es.ralvinor.gac.planning.utils.UsefulMethods;
import es.unex.sextante.core.Sextante;
import es.unex.sextante.exceptions.GeoAlgorithmExecutionException;
import es.unex.sextante.exceptions.RepeatedParameterNameException;

import java.io.FileNotFoundException;

import mpi.MPI;

public class GeneralParallelGeneticCmdAlgorithm extends
		GeneralParallelGeneticAlgorithm {
	
/**
 * Resolved once, when the class is loaded, from the localized text bundle.
 */
private final static String NAME = UsefulMethods.getText("genetic_algorithm.parallel.name.cmd");
	
	@Override
	public final void defineCharacteristics() {
		this.setName(NAME);
		this.setGroup(UsefulMethods.GROUP_CMD_NAME);
		
		try {
			m_Parameters.addInputVectorLayer("INPUT_LAYER", UsefulMethods.getText("genetic_algorithm.layer.in.pre"), -1, true);
			// Compactness defaults to 0.8 and aptitude to 0.2, and both are bounded to the range 0
			// to 10000.
			m_Parameters.addNumericalValue("COMPACTNESS_RATE", UsefulMethods.getText("genetic_algorithm.param.compactness_rate"), 2, 0.8d, 0.0d, 10000.0d);
			m_Parameters.addNumericalValue("APTITUDE_RATE", UsefulMethods.getText("genetic_algorithm.param.aptitude_rate"), 2, 0.2d, 0.0d, 10000.0d);
			// The method selector defaults to 1 and is bounded to the range 1 to 7.
			m_Parameters.addNumericalValue("INDIVIDUAL_FITNESS_CALCULATION_METHOD", UsefulMethods.getText("general_algorithm.param.individual_fitness_calculation_method"), 1, 1d, 1d, 7d);
			m_Parameters.addString("CONFIGURATION_FILE", UsefulMethods.getText("genetic_algorithm.param.configuration_file"));
			m_Parameters.addString("PREPROCESSED_FILE", UsefulMethods.getText("genetic_algorithm.param.recovery_data_filename"));
			m_Parameters.addString("SOLUTION_FILE", UsefulMethods.getText("genetic_algorithm.param.save_solution_filename"));
			m_Parameters.addBoolean("SAVE_OUTPUT_LAYER", Sextante.getText("general.param.save_output"), true);
			
			addOutputVectorLayer("OUTPUT_LAYER", UsefulMethods.getText("genetic_algorithm.layer.out"), IVectorLayer.SHAPE_TYPE_POLYGON);
		} catch (RepeatedParameterNameException e) {
			// A repeated name is only printed, and parameters registered before it stay defined.
			e.printStackTrace();
		}
	}
	
	@Override
	protected final void initializeInputParameters() throws GeoAlgorithmExecutionException {
		try {
			configurationFile = m_Parameters.getParameterValueAsString("CONFIGURATION_FILE");
			ConfigurationParametersManager manager = null;
			try {
				manager = new ConfigurationParametersManager(configurationFile);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				// A missing configuration file is reported to the caller as an exception.
				throw new GeoAlgorithmExecutionException(e.getMessage());
			}
			// Collects every validation failure, so the user sees all bad settings at once instead
			// of only the first.
			String messages = "";
			// Se comprueba que el tamaño de la población sea mayor que 0.
			originalPopulationSize = Integer.parseInt(manager.getParameterAsString("POPULATION_SIZE"));
			if (originalPopulationSize < 1) {
				messages += "El tamaño de la población debe ser mayor que 0\n";
			}
			// One MPI process is excluded from the slave count. For example, with 5 processes
			// there are 4 slaves, so a population of 100 passes and 102 is reported.
			if (isMPJExecution() && originalPopulationSize % (MPI.COMM_WORLD.Size() - 1) != 0) {
				messages += "El tamaño de la población (" + originalPopulationSize + ")" + " deber ser múltiplo del número de clusters slaves que se van a utilizar (" + (MPI.COMM_WORLD.Size() - 1) + ")" + "n";
			}
			// The working size starts at the configured size. maxPopulationSize is the upper bound
			// that later checks compare against.
			populationSize = originalPopulationSize;
			
			// Se comprueba que el tamaño máximo de la población sea mayor que 0 e
			// igual
			// o mayor que el tamaño inicial de la misma.
			maxPopulationSize = Integer.parseInt(manager.getParameterAsString("MAX_POPULATION_SIZE"));
			if (maxPopulationSize < 1) {
				messages += "El tamaño máximo de la población debe ser mayor que 0\n";
			}
			// This check still runs when the initial size was already rejected, so both messages
			// can appear together.
			if (maxPopulationSize < originalPopulationSize) {
				messages += "El tamaño máximo de la población debe ser igual o mayor que el tamaño de la población inicial\n";
			}
			
			// Se comprueba que el tiempo máximo de ejecución sea mayor que 0.
			maxTime = Float.parseFloat(manager.getParameterAsString("MAX_TIME"));
			if (maxTime <= 0f) {
				messages += "El tiempo máximo de ejecución tiene que ser mayor que 0\n";
			}
			
			mpjExchangeTime = Float.parseFloat(manager.getParameterAsString("MPJ_EXCHANGE_TIME"));
			if (mpjExchangeTime <= 0f) {
				messages += "El tiempo de intercambio tiene que ser mayor que 0\n";
			}
			
			// Se obtiene la carpeta donde se guardan los checkpoints.
			checkpointFolder = manager.getParameterAsString("CHECKPOINT_FOLDER");
			
			// Se obtiene si se guarda o no la capa de salida.
			try {
				// If SAVE_OUTPUT_LAYER is missing from the configuration, the manager throws and
				// the output is not saved.
				bSaveOutputLayer = Boolean.parseBoolean(manager.getParameterAsString("SAVE_OUTPUT_LAYER"));
			} catch (PlanningAlgorithmException e) {
				bSaveOutputLayer = false;
			}
			
			// Se combinan todos los mensaje de error que haya habido.
			messages += initializeLocalParameters(configurationFile);
			
			// An empty string means every check, including the local ones, passed.
			if (messages.length() > 0) {
				throw new GeoAlgorithmExecutionException("Errores en los parámetros:\n" + messages);
			}
		} catch (PlanningAlgorithmException e) {
			// Configuration lookup failures reach the framework as its own exception type and keep
			// their original message.
			throw new GeoAlgorithmExecutionException(e.getMessage());
		}
	}
	
}
