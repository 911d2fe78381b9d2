/*
 * Exposes the parallel-fitness simulated annealing algorithm for command-line runs.
 * defineCharacteristics registers the inputs, including the CONFIGURATION_FILE string, and
 * initializeInputParameters reads that path back to load the annealing settings into fields
 * inherited from the parent algorithm. Missing optional keys get defaults, and every lookup
 * failure leaves as a GeoAlgorithmExecutionException.
 */
package es.ralvinor.gac.planning.general.sa.cmd;

import es.ralvinor.gac.planning.PlanningAlgorithmException;
import es.unex.sextante.dataObjects.IVectorLayer;
import es.ralvinor.gac.planning.general.sa.SAParallelFitnessAlgorithm;
import es.ralvinor.gac.planning.utils.ConfigurationParametersManager;
import es.ralvinor.gac.planning.utils.UsefulMethods;
import es.unex.sextante.core.Sextante;
import es.unex.sextante.exceptions.GeoAlgorithmExecutionException;
import es.unex.sextante.exceptions.RepeatedParameterNameException;

import java.io.FileNotFoundException;

/**
 * Only the parameter definition and loading are replaced here; the annealing itself comes from
 * SAParallelFitnessAlgorithm.
 */
public class SAParallelFitnessCmdAlgorithm extends SAParallelFitnessAlgorithm {
	protected static final String CONFIGURATION_FILE = "CONFIGURATION_FILE";
	/**
	 * Resolved from the text resources when the class loads.
	 */
	private static final String NAME = UsefulMethods.getText("simulated_annealing.parallel_fitness.name.cmd");

	@Override
	public void defineCharacteristics() {
		setName(NAME);
		setGroup(UsefulMethods.GROUP_CMD_NAME);
		try {
			m_Parameters.addInputVectorLayer("INPUT_LAYER", UsefulMethods.getText("genetic_algorithm.layer.in"), -1, true);
			m_Parameters.addNumericalValue("COMPACTNESS_RATE", UsefulMethods.getText("genetic_algorithm.param.compactness_rate"), 0.5, 2);
			m_Parameters.addNumericalValue("APTITUDE_RATE", UsefulMethods.getText("genetic_algorithm.param.aptitude_rate"), 0.5, 2);

			// Metodo de calculo de fitness
			final String[] sMethods = { "", Sextante.getText("planning.param.individual_fitness_calculation_method.1"), Sextante.getText("planning.param.individual_fitness_calculation_method.2"), Sextante.getText("planning.param.individual_fitness_calculation_method.3"), Sextante.getText("planning.param.individual_fitness_calculation_method.4"), Sextante.getText("planning.param.individual_fitness_calculation_method.5"), Sextante.getText("planning.param.individual_fitness_calculation_method.6"), Sextante.getText("planning.param.individual_fitness_calculation_method.7") };
			// The leading empty string shifts the seven methods to indices 1 to 7.
			m_Parameters.addSelection("INDIVIDUAL_FITNESS_CALCULATION_METHOD", Sextante.getText("planning.param.individual_fitness_calculation_method"), sMethods);

			m_Parameters.addString(CONFIGURATION_FILE, UsefulMethods.getText("genetic_algorithm.param.configuration_file"));
			m_Parameters.addString("PREPROCESSED_FILE", UsefulMethods.getText("genetic_algorithm.param.recovery_data_filename"));
			m_Parameters.addString("SOLUTION_FILE", UsefulMethods.getText("genetic_algorithm.param.save_solution_filename"));

			addOutputVectorLayer("OUTPUT_LAYER", UsefulMethods.getText("genetic_algorithm.layer.out"), IVectorLayer.SHAPE_TYPE_POLYGON);
		} catch (final RepeatedParameterNameException e1) {
			// Printing instead of rethrowing leaves the parameters registered before the duplicate
			// name in place.
			e1.printStackTrace();
		}
	}

  @Override
  protected void initializeInputParameters() throws GeoAlgorithmExecutionException {
	  try {
		  // Configuracion
		  String configurationFile = m_Parameters.getParameterValueAsString(CONFIGURATION_FILE);
		  ConfigurationParametersManager manager = null; 
	
		  try { 
			  // A missing configuration file raises an algorithm
			  // error.
			  manager = new ConfigurationParametersManager(configurationFile); 
		  } catch (FileNotFoundException e) {
			  e.printStackTrace();
			  throw new GeoAlgorithmExecutionException(e.getMessage());
		  }
	
		  // Parametros
		  String messages = "";
	
		  // Required keys: a failed lookup falls to the outer catch, and unparsable numbers throw
		  // an unchecked NumberFormatException.
		  dTInit = Double.parseDouble(manager.getParameterAsString("TINICIAL"));
		  iNMov = Integer.parseInt(manager.getParameterAsString("NMOVIMIENTOS"));
		  iNTemp = Integer.parseInt(manager.getParameterAsString("NTEMPERATURAS"));
		  dCte = Double.parseDouble(manager.getParameterAsString("CTEENFRIAMIENTO"));
		  try {
			  factorUnion = Double.parseDouble(manager.getParameterAsString("FACTORUNION"));
		  } catch (PlanningAlgorithmException e){
			  // A factor of 1 makes the scaled temperature equal to the plain one.
			  factorUnion = 1;					
		  }
	
		  try{
			  // Any value other than "true", ignoring case, reads as false.
			  bSaveOutputLayer = Boolean.parseBoolean(manager.getParameterAsString("SAVE_OUTPUT_LAYER"));
		  }catch(PlanningAlgorithmException e){
			  bSaveOutputLayer = false;
		  }
	
		  processors = Integer.parseInt(manager.getParameterAsString("PROCESSORS"));
		  // All configured threads are enabled at the start.
		  enabledProcessors = processors;

		  // A count of zero or less adds an error line, and the check below turns it into an
		  // exception.
		  if (processors <= 0)
			  messages += "El número de threads debe ser mayor que 0\n";
	
		  if (messages.length() > 0)
			  throw new GeoAlgorithmExecutionException("Errores en los parámetros:\n" + messages);
	  } catch (PlanningAlgorithmException gaee) {
		  // Only the message of the lookup failure is carried into the new exception.
		  throw new GeoAlgorithmExecutionException(gaee.getMessage());
	  }
  }
}
