/*
 * Supplies the inputs of the inherited rural-area preprocessing algorithm through the SEXTANTE
 * parameter framework. defineCharacteristics registers named vector layers, selections, numbers, a
 * boolean, two paths and a polygon output layer. initializePrivateParameters later reads the
 * values stored under those same keys into inherited fields, converts some of them, and logs the
 * results. A key renamed in one method must be renamed in the other, or the value read back will
 * not be the one the user set.
 */
package es.ralvinor.gac.planning.ruralarea.preprocessing.gui;

import es.ralvinor.gac.planning.ruralarea.preprocessing.RuralAreaPreprocessingAlgorithm;
import es.unex.sextante.dataObjects.IVectorLayer;
import es.unex.sextante.additionalInfo.AdditionalInfoVectorLayer;
import es.ralvinor.gac.planning.utils.UsefulMethods;
import es.unex.sextante.core.Sextante;
import es.unex.sextante.exceptions.GeoAlgorithmExecutionException;
import es.unex.sextante.exceptions.RepeatedParameterNameException;

public class RuralAreaPreprocessingGuiAlgorithm extends
	RuralAreaPreprocessingAlgorithm {

    /**
     * Resolved once, when the class is initialised, and reused as the algorithm name on every call
     * to defineCharacteristics.
     */
    private static final String NAME = UsefulMethods
	    .getText("preprocessing_algorithm.rural_area.name.gui");

    @Override
    public void defineCharacteristics() {
	setName(NAME);
	setGroup(UsefulMethods.RURAL_GROUP_NAME);
	// A single try covers every registration, so a duplicate key skips all parameters registered
	// after it, not just the duplicate.
	try {
	    // Shape types: -1 any, 1 lines, 2 polygons
	    m_Parameters
		    .addInputVectorLayer(
			    "BUILDINGS",
			    UsefulMethods
				    .getText("preprocessing_algorithm.rural_area.layer_in.buildings"),
			    -1, true);
	    m_Parameters.addInputVectorLayer("INPUT_LAYER", UsefulMethods
		    .getText("genetic_algorithm.layer.in"),
		    -1, true);
	    // The final false makes this and the following layers optional, while BUILDINGS and
	    // INPUT_LAYER above are registered with true, so these may be left unset when the
	    // algorithm runs.
	    m_Parameters
		    .addInputVectorLayer(
			    "LAND_USES",
			    UsefulMethods
				    .getText("preprocessing_algorithm.rural_area.layer_in.land_uses"),
			    -1, false);
	    m_Parameters
		    .addInputVectorLayer(
			    "PLOT_ASPECT",
			    UsefulMethods
				    .getText("preprocessing_algorithm.rural_area.layer_in.plot_aspect"),
			    -1, false);
	    m_Parameters
		    .addInputVectorLayer(
			    "SLOPE",
			    UsefulMethods
				    .getText("preprocessing_algorithm.rural_area.layer_in.slope"),
			    -1, false);
	    // Roads are split into two inputs limited by shape type, lines here and polygons below,
	    // instead of the -1 "any" used elsewhere.
	    m_Parameters
		    .addInputVectorLayer(
			    "ROADS_LINES",
			    UsefulMethods
				    .getText("preprocessing_algorithm.rural_area.layer_in.roads.lines"),
			    AdditionalInfoVectorLayer.SHAPE_TYPE_LINE, false);
	    m_Parameters
		    .addInputVectorLayer(
			    "ROADS_POLYGONS",
			    UsefulMethods
				    .getText("preprocessing_algorithm.rural_area.layer_in.roads.polygons"),
			    AdditionalInfoVectorLayer.SHAPE_TYPE_POLYGON, false);
	    m_Parameters
		    .addInputVectorLayer(
			    "SEWERAGE_NET",
			    UsefulMethods
				    .getText("preprocessing_algorithm.rural_area.layer_in.sewerage_net"),
			    -1, false);
	    m_Parameters
		    .addInputVectorLayer(
			    "WATER_SUPPLY",
			    UsefulMethods
				    .getText("preprocessing_algorithm.rural_area.layer_in.water_supply"),
			    -1, false);
	    m_Parameters
		    .addInputVectorLayer(
			    "LIGHTING_POINTS",
			    UsefulMethods
				    .getText("preprocessing_algorithm.rural_area.layer_in.lighting_points"),
			    -1, false);
	    m_Parameters
		    .addInputVectorLayer(
			    "PARKS_GARDENS",
			    UsefulMethods
				    .getText("preprocessing_algorithm.rural_area.layer_in.park_gardens"),
			    -1, false);
	    // Each of these three selections lists an empty string first, ahead of the inherited
	    // constants, giving a blank first choice.
	    m_Parameters
		    .addSelection(
			    "SPATIAL_DETERMINANT",
			    UsefulMethods
				    .getText("preprocessing_algorithm.rural_area.parameter.spatial_determinant"),
			    new String[] { "", SPATIAL_DETERMINANT_MOUNTAIN,
				    SPATIAL_DETERMINANT_INTERNAL,
				    SPATIAL_DETERMINANT_COAST,
				    SPATIAL_DETERMINANT_URBAN_PROXIMITY });
	    m_Parameters
		    .addSelection(
			    "STRUCTURAL_INTENSITY",
			    UsefulMethods
				    .getText("preprocessing_algorithm.rural_area.parameter.structural_intesity"),
			    new String[] { "", STRUCTURAL_INTENSITY_HIGH,
				    STRUCTURAL_INTENSITY_MEDIUM,
				    STRUCTURAL_INTENSITY_LOW,
				    STRUCTURAL_INTENSITY_NONE });
	    m_Parameters
		    .addSelection(
			    "STRUCTURAL_SHAPE",
			    UsefulMethods
				    .getText("preprocessing_algorithm.rural_area.parameter.structural_shape"),
			    new String[] { "", STRUCTURAL_SHAPE_CIRCLE,
				    STRUCTURAL_SHAPE_SQUARE,
				    STRUCTURAL_SHAPE_RECTANGLE,
				    STRUCTURAL_SHAPE_IRREGULAR });
	    // Numerical value types: 1 integer, 2 double
	    m_Parameters
		    .addNumericalValue(
			    "TRADITIONAL_BUILDABLE_MINIMUN_PLOT",
			    UsefulMethods
				    .getText("preprocessing_algorithm.rural_area.parameter.traditional_buildable_minimum_plot"),
			    2, 300, 0,
			    Double.MAX_VALUE);
	    // Arguments are value type, default, minimum and maximum: a double defaulting to 600,
	    // twice the traditional default of 300, and bounded below by 0.
	    m_Parameters
		    .addNumericalValue(
			    "COMMON_BUILDABLE_MINIMUN_PLOT",
			    UsefulMethods
				    .getText("preprocessing_algorithm.rural_area.parameter.common_buildable_minimum_plot"),
			    2, 600, 0,
			    Double.MAX_VALUE);
	    // These labels are matched literally in initializePrivateParameters, so changing the text
	    // here without changing it there sends the value to the error branch.
	    m_Parameters
		    .addSelection(
			    "PERCENTAGE_BULDINGS_IN_DMC",
			    UsefulMethods
				    .getText("preprocessing_algorithm.rural_area.parameter.percentage_buildings_in_dmc"),
			    new String[] { "25%", "50%", "75%" });
	    m_Parameters
		    .addSelection(
			    "CHOOSE_HOUSINGS_OR_NOT_FOR_TRADITIONAL_BUFFERS",
			    UsefulMethods
				    .getText("preprocessing_algorithm.rural_area.parameter.choose_housings_or_not_for_traditional_buffers"),
			    new String[] {
				    CHOOSE_HOUSINGS_FOR_TRADITIONAL_BUFFERS,
				    CHOOSE_BUILDINGS_FOR_TRADITIONAL_BUFFERS });
	    m_Parameters
		    .addSelection(
			    "CHOOSE_HOUSINGS_OR_NOT_FOR_COMMON_BUFFERS",
			    UsefulMethods
				    .getText("preprocessing_algorithm.rural_area.parameter.choose_housings_or_not_for_common_buffers"),
			    new String[] { CHOOSE_HOUSINGS_FOR_COMMON_BUFFERS,
				    CHOOSE_BUILDINGS_FOR_COMMON_BUFFERS });
	    // Type 1 registers an integer, which is why the value is later read with
	    // getParameterValueAsInt rather than as a double.
	    m_Parameters
		    .addNumericalValue(
			    "MIN_BUILDING_AREA_IN_PLOT",
			    UsefulMethods
				    .getText("preprocessing_algorithm.rural_area.parameter.min_building_area_in_plot"),
			    1, 60, 0,
			    Integer.MAX_VALUE);
	    m_Parameters
		    .addBoolean(
			    "BUILDING_TO_ONE_PLOT",
			    UsefulMethods
				    .getText("preprocessing_algorithm.rural_area.parameter.building_to_one_plot"),
			    false);
	    m_Parameters
		    .addNumericalValue(
			    "BUILDING_TO_SEVERAL_PLOTS_SURFACE",
			    UsefulMethods
				    .getText("preprocessing_algorithm.rural_area.parameter.building_to_sevaral_plots_surface"),
			    2, 600, 0,
			    Double.MAX_VALUE);
	    // The third argument is false here and true for OUTPUT_FOLDER, so the first path names a
	    // file and the second a folder; the description text here comes from Sextante.getText, not
	    // UsefulMethods.
	    m_Parameters
		    .addFilepath("PREPROCESSING_DATA_FILE_NAME", Sextante
			    .getText("preprocessing_algorithm.file_name"),
			    Boolean.FALSE, Boolean.TRUE, "");
	    m_Parameters
		    .addFilepath("OUTPUT_FOLDER", Sextante
			    .getText("preprocessing_algorithm.output_folder_name"),
			    Boolean.TRUE, Boolean.TRUE, "");
	    // The single declared output is a polygon vector layer under the key RESULT.
	    addOutputVectorLayer(
		    "RESULT",
		    UsefulMethods.getText("genetic_algorithm.layer.out.pre"),
		    IVectorLayer.SHAPE_TYPE_POLYGON);

	} catch (RepeatedParameterNameException e) {
	    // The exception is only logged, so the method returns normally with whatever parameters
	    // were registered before the failure.
	    Sextante.addErrorToLog(e);
	}
    }

    @Override
    public void initializePrivateParameters()
	    throws GeoAlgorithmExecutionException {
	// Every layer is fetched by the key it was registered under in defineCharacteristics.
	buildings = m_Parameters.getParameterValueAsVectorLayer("BUILDINGS");
	plotAspectLayer = m_Parameters
		.getParameterValueAsVectorLayer("PLOT_ASPECT");
	sewerageNetLayer = m_Parameters
		.getParameterValueAsVectorLayer("SEWERAGE_NET");
	waterSupplyLayer = m_Parameters
		.getParameterValueAsVectorLayer("WATER_SUPPLY");
	lightingPointsLayer = m_Parameters
		.getParameterValueAsVectorLayer("LIGHTING_POINTS");
	slopeLayer = m_Parameters
		.getParameterValueAsVectorLayer("SLOPE");
	landUsesLayer = m_Parameters
		.getParameterValueAsVectorLayer("LAND_USES");
	parksGardensLayer = m_Parameters
		.getParameterValueAsVectorLayer("PARKS_GARDENS");
	roadsLinesLayer = m_Parameters
		.getParameterValueAsVectorLayer("ROADS_LINES");
	roadsPolygonsLayer = m_Parameters
		.getParameterValueAsVectorLayer("ROADS_POLYGONS");
	traditionalBuildableMinimunPlotArea = m_Parameters
		.getParameterValueAsDouble("TRADITIONAL_BUILDABLE_MINIMUN_PLOT");
	commonBuildableMinimunPlotArea = m_Parameters
		.getParameterValueAsDouble("COMMON_BUILDABLE_MINIMUN_PLOT");
	// The selection arrives as its label text and is mapped to a fraction below, for example "50%"
	// gives 0.5 and "75%" gives 0.75.
	final String percentageBuildingsInDMCString = m_Parameters
		.getParameterValueAsString("PERCENTAGE_BULDINGS_IN_DMC");
	if (percentageBuildingsInDMCString.equals("25%")) {
	    percentageBuildingsInDMC = 0.25;
	} else if (percentageBuildingsInDMCString.equals("50%")) {
	    percentageBuildingsInDMC = 0.5;
	} else if (percentageBuildingsInDMCString.equals("75%")) {
	    percentageBuildingsInDMC = 0.75;
	} else {
	    // An unmatched label is only logged; percentageBuildingsInDMC is not assigned here and
	    // keeps whatever value it already had.
	    UsefulMethods.info("Error en parámetro: "
		    + Sextante.getText("preprocessing_algorithm.rural_area.parameter.percentage_buildings_in_dmc"));
	}
	this.preprocessingDataFileName = m_Parameters
		.getParameterValueAsString("PREPROCESSING_DATA_FILE_NAME");
	// equals is called on the constant, so the flag is true only for an exact match and false for
	// the other option or for a null value.
	useHousingsInTraditionalArea = CHOOSE_HOUSINGS_FOR_TRADITIONAL_BUFFERS.equals(m_Parameters
		.getParameterValueAsString("CHOOSE_HOUSINGS_OR_NOT_FOR_TRADITIONAL_BUFFERS"));
	useHousingsInCommonArea = CHOOSE_HOUSINGS_FOR_COMMON_BUFFERS.equals(m_Parameters
		.getParameterValueAsString("CHOOSE_HOUSINGS_OR_NOT_FOR_COMMON_BUFFERS"));
	// Read as an int to match the integer type it was registered with.
	minimunBuildingAreaInPlot = m_Parameters
		.getParameterValueAsInt("MIN_BUILDING_AREA_IN_PLOT");

	// A trailing slash is added when missing so file names can be appended directly, for example
	// "out" becomes "out/"; a path already ending in "/" is left as it is.
	buffersFolder = m_Parameters.getParameterValueAsString("OUTPUT_FOLDER");
	if (!buffersFolder.endsWith("/")) {
	    buffersFolder += "/";
	}
	
	// BUILDING_TO_ONE_PLOT and BUILDING_TO_SEVERAL_PLOTS_SURFACE are read last, after the folder;
	// their order has no effect since each is read independently.
	buildingsToOnePlot = m_Parameters.getParameterValueAsBoolean("BUILDING_TO_ONE_PLOT");
	buildingsToSeveralPlotsSuface = m_Parameters.getParameterValueAsDouble("BUILDING_TO_SEVERAL_PLOTS_SURFACE");

	// Each logged line passes the parameter's text key followed by its resolved value, so the log
	// shows the converted values, such as 0.25, not the raw labels.
	UsefulMethods.info("Parámetros del preprocesado:");
	UsefulMethods.info(
		"preprocessing_algorithm.rural_area.parameter.traditional_buildable_minimum_plot",
		": " + traditionalBuildableMinimunPlotArea);
	UsefulMethods.info(
		"preprocessing_algorithm.rural_area.parameter.common_buildable_minimum_plot",
		": " + commonBuildableMinimunPlotArea);
	UsefulMethods.info(
		"preprocessing_algorithm.rural_area.parameter.percentage_buildings_in_dmc",
		": " + percentageBuildingsInDMC);
	UsefulMethods.info(
		"preprocessing_algorithm.rural_area.parameter.choose_housings_or_not_for_traditional_buffers",
		": " + useHousingsInTraditionalArea);
	UsefulMethods
		.info("preprocessing_algorithm.rural_area.parameter.choose_housings_or_not_for_common_buffers",
			": " + useHousingsInCommonArea);
	UsefulMethods.info(
		"preprocessing_algorithm.rural_area.parameter.min_building_area_in_plot",
		": " + minimunBuildingAreaInPlot);
	UsefulMethods.info(
		"preprocessing_algorithm.rural_area.parameter.building_to_one_plot",
		": " + buildingsToOnePlot);
	UsefulMethods.info(
		"preprocessing_algorithm.rural_area.parameter.building_to_sevaral_plots_surface",
		": " + buildingsToSeveralPlotsSuface);
	// An empty line on standard output closes the parameter listing.
	System.out.println();
    }

}
