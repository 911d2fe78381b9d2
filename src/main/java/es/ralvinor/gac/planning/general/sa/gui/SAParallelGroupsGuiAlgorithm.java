/*
 * Exposes a simulated-annealing planning algorithm in the planning group whose superclass name
 * points to parallel groups, with its settings entered through the parameter panel.
 * defineCharacteristics declares the layers, rates, fitness-method choice, two file pickers, the
 * annealing numbers, a processor count and two save flags. initializeInputParameters copies the
 * annealing numbers, processor count and flags into inherited fields of the same names. The
 * parameter set matches the parallel planning variant without TEMP_EXP_FACTOR, so tempExpFactor is
 * not set by this class.
 */
package es.ralvinor.gac.planning.general.sa.gui;

import es.ralvinor.gac.planning.general.sa.SAParallelGroupsAlgorithm;
import es.unex.sextante.dataObjects.IVectorLayer;
import es.ralvinor.gac.planning.utils.UsefulMethods;
import es.unex.sextante.core.Sextante;
import es.unex.sextante.exceptions.GeoAlgorithmExecutionException;
import es.unex.sextante.exceptions.RepeatedParameterNameException;

public class SAParallelGroupsGuiAlgorithm
    extends SAParallelGroupsAlgorithm {

    private static final String NAME = UsefulMethods.getText("simulated_annealing.parallel_groups.name.gui");

    @Override
    public void defineCharacteristics() {

        setName(NAME);
        setGroup(UsefulMethods.PLANNING_GROUP_NAME);

        try {
            m_Parameters.addInputVectorLayer("INPUT_LAYER", UsefulMethods.getText("genetic_algorithm.layer.in"), -1, true);
            m_Parameters.addNumericalValue("COMPACTNESS_RATE", Sextante.getText("planning.param.compactness_rate"), 0.5, 2);
            m_Parameters.addNumericalValue("APTITUDE_RATE", Sextante.getText("planning.param.aptitude_rate"), 0.5, 2);
            // The empty first entry keeps each label at the index equal to its key suffix, so
            // index 1 selects method 1.
            final String[] sMethods = {
                    "",
                    Sextante.getText("planning.param.individual_fitness_calculation_method.1"),
                    Sextante.getText("planning.param.individual_fitness_calculation_method.2"),
                    Sextante.getText("planning.param.individual_fitness_calculation_method.3")
            };
            m_Parameters.addSelection("INDIVIDUAL_FITNESS_CALCULATION_METHOD", Sextante.getText("planning.param.individual_fitness_calculation_method"), sMethods);

            addOutputVectorLayer("OUTPUT_LAYER", Sextante.getText("planning.param.layer.out"), IVectorLayer.SHAPE_TYPE_POLYGON);
            // FALSE asks for a file rather than a folder, and the empty string applies no
            // extension filter.
            m_Parameters.addFilepath("PREPROCESSED_FILE", Sextante.getText("planning.param.recovery_data_filename"), Boolean.FALSE, Boolean.TRUE, "");
            m_Parameters.addFilepath("SOLUTION_FILE", Sextante.getText("planning.param.save_solution_filename"), Boolean.FALSE, Boolean.TRUE, "");

            m_Parameters.addNumericalValue("TINICIAL", Sextante.getText("sa.param.initial_temp"), 10, 2);
            // Read back as an int, the 2e6 default becomes 2000000 moves.
            m_Parameters.addNumericalValue("NMOVIMIENTOS", Sextante.getText("sa.param.number_movements"), 2e6, 1);
            m_Parameters.addNumericalValue("NTEMPERATURAS", Sextante.getText("sa.param.number_temp"), 200, 1);
            m_Parameters.addNumericalValue("CTEENFRIAMIENTO", Sextante.getText("sa.param.cooling_constant"), 0.95, 2);
            m_Parameters.addNumericalValue("FACTORUNION", Sextante.getText("sa.param.factor_union"), 1e6, 2);
            // Explicit bounds of 1 and Integer.MAX_VALUE are given only to this numeric parameter.
            m_Parameters.addNumericalValue("PROCESSORS", UsefulMethods.getText("genetic_algorithm.processors"), 1, 4, 1, Integer.MAX_VALUE);

            m_Parameters.addBoolean("SAVE_CHECKPOINT", Sextante.getText("general.param.save_checkpoint"), false);
            m_Parameters.addBoolean("SAVE_OUTPUT_LAYER", Sextante.getText("general.param.save_output"), true);

        } catch (final RepeatedParameterNameException e) {
            // A repeated name aborts the try block, leaving the parameters after it unregistered.
            e.printStackTrace();
        }
    }

    @Override
    protected void initializeInputParameters()
        throws GeoAlgorithmExecutionException {

            // Each name must match its declaration above exactly.
            dTInit = m_Parameters.getParameterValueAsDouble("TINICIAL");
            iNMov = m_Parameters.getParameterValueAsInt("NMOVIMIENTOS");
            iNTemp = m_Parameters.getParameterValueAsInt("NTEMPERATURAS");
            dCte = m_Parameters.getParameterValueAsDouble("CTEENFRIAMIENTO");
            factorUnion = m_Parameters.getParameterValueAsDouble("FACTORUNION");
            processors = m_Parameters.getParameterValueAsInt("PROCESSORS");
            // Every requested processor starts enabled, so the two fields begin with the same
            // value.
            enabledProcessors = processors;
            bSaveCheckpoint = m_Parameters.getParameterValueAsBoolean("SAVE_CHECKPOINT");
            bSaveOutputLayer = m_Parameters.getParameterValueAsBoolean("SAVE_OUTPUT_LAYER");
    }

}
