/*
 * Declares the parameters of a parallel genetic-algorithm run for the SEXTANTE GUI, then copies
 * the user's values into fields inherited from GeneralParallelGeneticAlgorithm.
 * defineCharacteristics and initializeInputParameters share m_Parameters through string keys, so
 * each key read in the second method must match a key declared in the first. Several declared
 * parameters, such as the fitness method, compactness and aptitude rates and both file paths, are
 * not read in this class.
 */
package es.ralvinor.gac.planning.general.ga.gui;

import es.ralvinor.gac.planning.general.ga.GeneralParallelGeneticAlgorithm;
import es.unex.sextante.dataObjects.IVectorLayer;
import es.ralvinor.gac.planning.utils.UsefulMethods;
import es.unex.sextante.core.Sextante;
import es.unex.sextante.exceptions.GeoAlgorithmExecutionException;
import es.unex.sextante.exceptions.RepeatedParameterNameException;

public class GeneralParallelGeneticGuiAlgorithm extends GeneralParallelGeneticAlgorithm {
    /**
     * Resolved once, when the class loads, from the project's text bundle.
     */
    private static final String NAME = UsefulMethods.getText("genetic_algorithm.parallel.name.gui");

    @Override
    public final void defineCharacteristics() {
        setName(NAME);
        setGroup(UsefulMethods.PLANNING_GROUP_NAME);

        // Keys read with getParameterValueAsInt are declared with a 1 in the third argument, and
        // rates read as doubles with a 2; each call gives a default, then a lower and upper bound.
        try {
            m_Parameters.addInputVectorLayer("INPUT_LAYER", UsefulMethods.getText("genetic_algorithm.layer.in.pre"), -1, true);
            // Defaults to 50 individuals and cannot be set below 1.
            m_Parameters.addNumericalValue("POPULATION_SIZE", UsefulMethods.getText("genetic_algorithm.param.population_size"), 1, 50, 1.0, Integer.MAX_VALUE);
            m_Parameters.addNumericalValue("CROSSOVER_RATE", UsefulMethods.getText("genetic_algorithm.param.crossover_rate"), 2, 1, 0, 1.0);
            m_Parameters.addNumericalValue("MUTATION_RATE", UsefulMethods.getText("genetic_algorithm.param.mutation_rate"), 2, 0.002, 0, 1.0);
            // Defaults to 4, with no upper bound other than Integer.MAX_VALUE.
            m_Parameters.addNumericalValue("MAX_FITNESS_EQUAL_TIMES_FOR_MUTATION_REDUCTION", UsefulMethods.getText("genetic_algorithm.param.max_fitness_equal_times_for_mutation_reduction"), 1, 4.0, 0.0, Integer.MAX_VALUE);
            m_Parameters.addNumericalValue("MUTATION_RATE_REDUCTION", UsefulMethods.getText("genetic_algorithm.param.mutation_rate_reduction"), 2, 0.5, 0, 1.0);
            // The first choice is a "select one" placeholder, so the named methods start at index
            // 1.
            m_Parameters.addSelection("INDIVIDUAL_FITNESS_CALCULATION_METHOD", UsefulMethods.getText("general_algorithm.param.individual_fitness_calculation_method"),
                    new String[]{UsefulMethods.getText("spinners.select_one"), "SPOT_CIRCLE", "CATEGORY_AREA_PERIMETER", "CATEGORY_CIRCLE", "SHAPE_INDEX", "CATEGORY_HEXAGON", "SPOT_HEXAGON", "BOTH_BY_CIRCLE"});
            // Defaults to 16 and cannot go below 1; initializeInputParameters stores one less.
            m_Parameters.addNumericalValue("PROCESSORS", UsefulMethods.getText("genetic_algorithm.processors.number"), 1, 16.0, 1.0, Integer.MAX_VALUE);
            m_Parameters.addNumericalValue("MAX_TIME", UsefulMethods.getText("genetic_algorithm.param.max_time"), 2, 0.5, 0, Integer.MAX_VALUE);
            m_Parameters.addNumericalValue("COMPACTNESS_RATE", UsefulMethods.getText("genetic_algorithm.param.compactness_rate"), 2, 0.8, 0, 10000.0);
            m_Parameters.addNumericalValue("APTITUDE_RATE", UsefulMethods.getText("genetic_algorithm.param.aptitude_rate"), 2, 0.2, 0, 10000.0);
            m_Parameters.addBoolean("ALLOW_EQUAL_INDIVIDUALS", UsefulMethods.getText("genetic_algorithm.param.allow_equal_individuals"), false);
            m_Parameters.addFilepath("PREPROCESSED_FILE", UsefulMethods.getText("genetic_algorithm.param.recovery_data_filename"), Boolean.FALSE, true, "");
            m_Parameters.addFilepath("SOLUTION_FILE", UsefulMethods.getText("genetic_algorithm.param.save_solution_filename"), Boolean.FALSE, true, "");
            m_Parameters.addBoolean("SAVE_OUTPUT_LAYER", Sextante.getText("general.param.save_output"), true);
            addOutputVectorLayer("OUTPUT_LAYER", UsefulMethods.getText("genetic_algorithm.layer.out"), IVectorLayer.SHAPE_TYPE_POLYGON);
        } catch (RepeatedParameterNameException ex) {
            Sextante.addErrorToLog(ex);
        }
    }

    @Override
    protected final void initializeInputParameters() throws GeoAlgorithmExecutionException {
        populationSize = m_Parameters.getParameterValueAsInt("POPULATION_SIZE");
        // The maximum equals the starting size, and increasePopulation is set to 0 below, so the
        // population size is fixed for the whole run.
        maxPopulationSize = populationSize;
        // The value is read as a double and narrowed to float to fit the inherited field.
        crossoverRate = Double.valueOf(m_Parameters.getParameterValueAsDouble("CROSSOVER_RATE")).floatValue();
        originalMutationRate = Double.valueOf(m_Parameters.getParameterValueAsDouble("MUTATION_RATE")).floatValue();
        // The configured rate is kept in originalMutationRate, apart from the working
        // mutationRate.
        mutationRate = originalMutationRate;
        maxFitnessEqualTimesForMutationReduction = m_Parameters.getParameterValueAsInt("MAX_FITNESS_EQUAL_TIMES_FOR_MUTATION_REDUCTION");
        mutationRateReduction = Double.valueOf(m_Parameters.getParameterValueAsDouble("MUTATION_RATE_REDUCTION")).floatValue();
        // One is subtracted from the user's count, so the default of 16 stores 15 and the minimum
        // of 1 stores 0.
        processors = m_Parameters.getParameterValueAsInt("PROCESSORS") - 1;
        enabledProcessors = processors;
        maxTime = Double.valueOf(m_Parameters.getParameterValueAsDouble("MAX_TIME")).floatValue();
        increasePopulation = 0;
        allowEqualIndividuals = m_Parameters.getParameterValueAsBoolean("ALLOW_EQUAL_INDIVIDUALS");
        checkpointFolder = "";
        bSaveOutputLayer = m_Parameters.getParameterValueAsBoolean("SAVE_OUTPUT_LAYER");
    }
}
