/*
 * Registers a simulated-annealing planning algorithm for command-line use, taking its annealing
 * settings from a configuration file rather than from the parameter panel. defineCharacteristics
 * declares the input layer, two rates, the fitness-method choice, three file names as plain
 * strings and a polygon output layer. initializeInputParameters then opens the file named by
 * CONFIGURATION_FILE and copies its entries into the inherited fields dTInit, iNMov, iNTemp, dCte,
 * factorUnion, bSaveOutputLayer and bSaveCheckpoint. The layer, rate, method and file-name
 * parameters are declared here but not read by this class.
 */
package es.ralvinor.gac.planning.general.sa.cmd;

import es.ralvinor.gac.planning.PlanningAlgorithmException;
import es.unex.sextante.dataObjects.IVectorLayer;
import es.ralvinor.gac.planning.general.sa.SimulatedAnnealingAlgorithm;
import es.ralvinor.gac.planning.utils.ConfigurationParametersManager;
import es.ralvinor.gac.planning.utils.UsefulMethods;
import es.unex.sextante.core.Sextante;
import es.unex.sextante.exceptions.GeoAlgorithmExecutionException;
import es.unex.sextante.exceptions.RepeatedParameterNameException;

import java.io.FileNotFoundException;

public class SimulatedAnnealingCmdAlgorithm
        extends SimulatedAnnealingAlgorithm {

    /**
     * Shared by both methods so the parameter declared and the parameter read back always have the
     * same name.
     */
    protected static final String CONFIGURATION_FILE = "CONFIGURATION_FILE";
    /**
     * Resolved once, when the class is loaded, not on each defineCharacteristics call.
     */
    private static final String NAME = UsefulMethods.getText("simulated_annealing.name.cmd");

    @Override
    public void defineCharacteristics() {

        setName(NAME);
        setGroup(UsefulMethods.GROUP_CMD_NAME);

        try {
            m_Parameters.addInputVectorLayer("INPUT_LAYER",
                    UsefulMethods.getText("genetic_algorithm.layer.in"),
                    -1, true);
            m_Parameters.addNumericalValue("COMPACTNESS_RATE", UsefulMethods.getText("genetic_algorithm.param.compactness_rate"), 0.5, 2);
            m_Parameters.addNumericalValue("APTITUDE_RATE", UsefulMethods.getText("genetic_algorithm.param.aptitude_rate"), 0.5, 2);
            // The empty first entry puts each label at the index equal to its key suffix, so index
            // 1 is method 1 and index 7 is method 7; this variant offers seven methods where the
            // GUI variants offer three.
            final String[] sMethods = {
                    "",
                    Sextante.getText("planning.param.individual_fitness_calculation_method.1"),
                    Sextante.getText("planning.param.individual_fitness_calculation_method.2"),
                    Sextante.getText("planning.param.individual_fitness_calculation_method.3"),
                    Sextante.getText("planning.param.individual_fitness_calculation_method.4"),
                    Sextante.getText("planning.param.individual_fitness_calculation_method.5"),
                    Sextante.getText("planning.param.individual_fitness_calculation_method.6"),
                    Sextante.getText("planning.param.individual_fitness_calculation_method.7")
            };
            m_Parameters.addSelection("INDIVIDUAL_FITNESS_CALCULATION_METHOD", Sextante.getText("planning.param.individual_fitness_calculation_method"), sMethods);
            // Only the path is a parameter; the annealing numbers come from the file's contents
            // when initializeInputParameters runs.
            m_Parameters.addString(CONFIGURATION_FILE,
                    UsefulMethods.getText("genetic_algorithm.param.configuration_file"));

            // Declared as plain strings rather than file-path parameters, so no file chooser is
            // involved and any text is accepted.
            m_Parameters.addString("PREPROCESSED_FILE",
                    UsefulMethods.getText("genetic_algorithm.param.recovery_data_filename"));

            m_Parameters.addString("SOLUTION_FILE",
                    UsefulMethods.getText("genetic_algorithm.param.save_solution_filename"));

            addOutputVectorLayer("OUTPUT_LAYER",
                    UsefulMethods.getText("genetic_algorithm.layer.out"),
                    IVectorLayer.SHAPE_TYPE_POLYGON);
        } catch (final RepeatedParameterNameException e) {
            // A repeated name aborts the try block, so every parameter after the duplicate stays
            // unregistered and only the printed stack trace shows it.
            e.printStackTrace();
        }
    }

    @Override
    protected void initializeInputParameters()
            throws GeoAlgorithmExecutionException {
        try {
            final String configurationFile = m_Parameters.getParameterValueAsString(CONFIGURATION_FILE);
            ConfigurationParametersManager manager = null;
            try {
                // If the file is not found, a GeoAlgorithmExecutionException is raised to the caller.
                manager = new ConfigurationParametersManager(configurationFile);
            } catch (final FileNotFoundException e) {
                e.printStackTrace();
                // The rethrown exception carries only the message text, not the
                // FileNotFoundException itself.
                throw new GeoAlgorithmExecutionException(e.getMessage());
            }

            final String messages = "";
            // These four keys are required: a missing one makes getParameterAsString throw
            // PlanningAlgorithmException, which the outer catch converts. A value that does not
            // parse throws NumberFormatException, which neither catch handles.
            dTInit = Double.parseDouble(manager.getParameterAsString("TINICIAL"));
            iNMov = Integer.parseInt(manager.getParameterAsString("NMOVIMIENTOS"));
            iNTemp = Integer.parseInt(manager.getParameterAsString("NTEMPERATURAS"));
            dCte = Double.parseDouble(manager.getParameterAsString("CTEENFRIAMIENTO"));

            // Optional parameters fall back to defaults when missing from the file
            try {
                factorUnion = Double.parseDouble(
                        manager.getParameterAsString("FACTORUNION"));
            } catch (final PlanningAlgorithmException e) {
                // Missing key falls back to 1.0, whereas the GUI variants offer 1e6 as their
                // default.
                factorUnion = 1.0;
            }

            try {
                // parseBoolean gives true only for "true" in any letter case, so "yes" or "1"
                // reads as false, the same as a missing key.
                bSaveOutputLayer = Boolean.parseBoolean(
                        manager.getParameterAsString("SAVE_OUTPUT_LAYER"));
            } catch (final PlanningAlgorithmException e) {
                bSaveOutputLayer = false;
            }

            try {
                bSaveCheckpoint = Boolean.parseBoolean(
                        manager.getParameterAsString("SAVE_CHECKPOINT"));
            } catch (final PlanningAlgorithmException e) {
                bSaveCheckpoint = false;
            }

            if (messages.length() > 0) {
                throw new GeoAlgorithmExecutionException("Errores en los parámetros:\n" + messages);
            }
        } catch (final PlanningAlgorithmException e) {
            // Reached when any of the four required keys is absent; only its message is passed on.
            throw new GeoAlgorithmExecutionException(e.getMessage());
        }
    }
}
