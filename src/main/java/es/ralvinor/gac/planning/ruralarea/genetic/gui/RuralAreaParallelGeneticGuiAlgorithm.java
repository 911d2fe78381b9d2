/*
 * Declares a rural-area planning algorithm for a SEXTANTE-style toolbox: defineCharacteristics
 * sets its name and group, then registers the genetic-run inputs and three polygon output layers.
 * The inputs are population size, iteration cap, objective choice, consolidation thresholds and
 * method, solution cutting, six objective weights and four file paths. The parent class supplies
 * the search itself; this subclass describes the form shown to the user.
 */
package es.ralvinor.gac.planning.ruralarea.genetic.gui;

import es.ralvinor.gac.planning.ruralarea.genetic.RuralAreaParallelGeneticAlgorithm;
import es.unex.sextante.dataObjects.IVectorLayer;
import es.ralvinor.gac.planning.utils.UsefulMethods;
import es.unex.sextante.core.Sextante;
import es.unex.sextante.exceptions.GeoAlgorithmExecutionException;
import es.unex.sextante.exceptions.RepeatedParameterNameException;

public class RuralAreaParallelGeneticGuiAlgorithm extends RuralAreaParallelGeneticAlgorithm
{

    /**
     * Looked up once when the class loads, so a later change of language does not rename the
     * algorithm.
     */
    private static final String NAME = UsefulMethods.getText("rural_area.name");


    public RuralAreaParallelGeneticGuiAlgorithm()
    {
    }


    /**
     * Every registration sits in one try block, so if any name repeats, the exception is logged
     * and every parameter and output after that call is left unregistered.
     */
    @Override
    public void defineCharacteristics()
    {
        setName(NAME);
        setGroup(UsefulMethods.RURAL_GROUP_NAME);

        try
        {
            // Tipo numérico 1: entero, 2: decimal.
            m_Parameters.addNumericalValue("POPULATION_SIZE", UsefulMethods.getText("genetic_algorithm.param.population_size"),
                    1, 50.0, 1.0, Integer.MAX_VALUE);

            // Like POPULATION_SIZE above (integer, default 50, at least 1), this is an integer
            // value defaulting to 2500, but its minimum is 0 rather than 1.
            m_Parameters.addNumericalValue("MAX_ITERATIONS", UsefulMethods.getText("genetic_algorithm.param.iterations.max") ,
                    1, 2500.0, 0.0, Integer.MAX_VALUE);

            // Elegir función objetivo.
            m_Parameters.addSelection("CHOOSE_DMC_OR_LAW", UsefulMethods.getText("rural_area.param_in.choose_law_or_dmc"), new String[] {CHOOSE_DMC, CHOOSE_LAW});
            
            // Decimal thresholds bounded to 0..1, defaulting to 0.5 here for the traditional value
            // and 0.33 below for the common one.
            m_Parameters.addNumericalValue("TRADITIONAL_CONSOLIDATION_VALUE", UsefulMethods.getText("genetic_algorithm.param.traditional_consolidation_value"),
                    2, 0.5, 0.0, 1.0);
            
            m_Parameters.addNumericalValue("COMMON_CONSOLIDATION_VALUE", UsefulMethods.getText("genetic_algorithm.param.common_consolidation_value"),
                    2, 0.33, 0.0, 1.0);
            
            m_Parameters.addSelection("CONSOLIDATION_METHOD", UsefulMethods.getText("rural_area.param_in.consolidation_method"),
                    new String[]
                    {
                        CONSOLIDATION_METHOD_BY_LAW, CONSOLIDATION_METHOD_BY_PLOTS
                    });

            // The yes/no choice is built from the parent's CUT_SOLUTION_YES and CUT_SOLUTION_NO
            // constants, listed in that order.
            m_Parameters.addSelection("CUT_SOLUTION", UsefulMethods.getText("rural_area.param_in.cut_solution"),
                    new String[]
                    {
                        CUT_SOLUTION_YES, CUT_SOLUTION_NO
                    });

            // The six objective weights default to 0.4, 0.1, 0.1, 0.1, 0.2 and 0.1, which sum to
            // 1.0; nothing here enforces that sum when a user edits them.
            m_Parameters.addNumericalValue("OBJECTIVE_FUNCTION_WEIGHT_APTITUDE", 
                    UsefulMethods.getText("rural_area.param_in.weight.aptitude"),
                    2, 0.4, 0.0, 1.0);

            m_Parameters.addNumericalValue("OBJECTIVE_FUNCTION_WEIGHT_TRADITIONAL_BUILDING_FITNESS", 
                    UsefulMethods.getText("rural_area.param_in.weight.traditional_building_fitness"),
                    2, 0.1, 0.0, 1.0);

            m_Parameters.addNumericalValue("OBJECTIVE_FUNCTION_WEIGHT_TOTAL_BUILDING_FITNESS", 
                    UsefulMethods.getText("rural_area.param_in.weight.total_building_fitness"),
                    2, 0.1, 0.0, 1.0);

            m_Parameters.addNumericalValue("OBJECTIVE_FUNCTION_WEIGHT_TRADITIONAL_AREA_RATIO", 
                    UsefulMethods.getText("rural_area.param_in.weight.traditional_area_ratio"),
                    2, 0.1, 0.0, 1.0);

            m_Parameters.addNumericalValue("OBJECTIVE_FUNCTION_WEIGHT_TOTAL_AREA_RATIO", 
                    UsefulMethods.getText("rural_area.param_in.weight.total_area_ratio"),
                    2, 0.2, 0.0, 1.0);

            m_Parameters.addNumericalValue("OBJECTIVE_FUNCTION_WEIGHT_COMPACTNESS", 
                    UsefulMethods.getText("rural_area.param_in.weight.compactness"),
                    2, 0.1, 0.0, 1.0);
            
            // The two aptitude-weight file labels are fetched through Sextante.getText rather than
            // UsefulMethods.getText, so their text comes from SEXTANTE's own lookup.
            m_Parameters.addFilepath("TRADITIONAL_AREA_APTITUDE_WEIGHTS_FILE_NAME",
                    Sextante.getText("preprocessing_algorithm.rural_area.parameter.rural_area_aptitude_wights"),
                    false, true, "");
     
            m_Parameters.addFilepath("COMMON_AREA_APTITUDE_WEIGHTS_FILE_NAME",
                    Sextante.getText("preprocessing_algorithm.rural_area.parameter.common_area_aptitude_wights"),
                    false, true, "");

            // The paths for loading the preprocessed data and for saving the solution use the same
            // flags and empty default as the two weight files.
            m_Parameters.addFilepath("PREPROCESSED_FILE", UsefulMethods.getText("genetic_algorithm.param.recovery_data_filename"), false, true, "");
            m_Parameters.addFilepath("SOLUTION_FILE", UsefulMethods.getText("genetic_algorithm.param.save_solution_filename"), false, true, "");

            // Tipo de forma 2: polígono.
            addOutputVectorLayer("APTITUDE_MAP", UsefulMethods.getText("rural_area.param_in.aptitude_map"), IVectorLayer.SHAPE_TYPE_POLYGON);

            // All three outputs are declared as polygon layers: the aptitude map above, the final
            // genetic result here and the intermediate solutions next.
            addOutputVectorLayer("OUTPUT_LAYER", UsefulMethods.getText("genetic_algorithm.layer.out.genetic"), IVectorLayer.SHAPE_TYPE_POLYGON);

            addOutputVectorLayer("INTER_SOLUTIONS", UsefulMethods.getText("rural_area.intersolutions"), IVectorLayer.SHAPE_TYPE_POLYGON);
        }
        catch (RepeatedParameterNameException e)
        {
            // Only logs, so the caller gets no signal and the algorithm keeps whatever was
            // registered before the repeated name.
            Sextante.addErrorToLog(e);
        }
    }

    /**
     * Empty override, so none of the values registered above are read at this level.
     */
    @Override
    protected void initializeInputParameters() throws GeoAlgorithmExecutionException
    {
    }
}
