/*
 * Abstract SEXTANTE algorithm that turns a plot layer and aspect, slope, land-use, infrastructure,
 * road and building layers into planning data, saved both as a serialized
 * RuralAreaPreprocessedData file and as a polygon attribute layer. processAlgorithm reads the plot
 * layer, lets the subclass fill the protected inputs, then runs dataPreProcessing and both writers
 * in that order. dataPreProcessing splits plots mostly under CA or AG use into rings, classifies
 * the buildings that touch plots, derives two distance scales from building centroids, and builds,
 * trims and tests buffer areas around groups of buildings. Each step leaves its results in
 * instance fields that later steps read, so the step order must be kept.
 */
package es.ralvinor.gac.planning.ruralarea.preprocessing;

import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.TopologyException;
import com.vividsolutions.jts.geom.prep.PreparedGeometry;
import com.vividsolutions.jts.geom.prep.PreparedGeometryFactory;
import com.vividsolutions.jts.index.strtree.STRtree;
import com.vividsolutions.jts.precision.EnhancedPrecisionOp;

import es.ralvinor.gac.planning.PlanningAlgorithmException;
import es.ralvinor.gac.planning.utils.GeometriesUtils;
import es.ralvinor.gac.planning.utils.UsefulMethods;
import es.unex.sextante.core.GeoAlgorithm;
import es.unex.sextante.core.Sextante;
import es.unex.sextante.dataObjects.IFeature;
import es.unex.sextante.dataObjects.IFeatureIterator;
import es.unex.sextante.dataObjects.IRecord;
import es.unex.sextante.dataObjects.IVectorLayer;
import es.unex.sextante.exceptions.GeoAlgorithmExecutionException;
import es.unex.sextante.exceptions.IteratorException;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Subclasses declare parameters in defineCharacteristics and load every protected layer and
 * setting in initializePrivateParameters; this base class then drives the whole computation and
 * holds all derived state in its fields.
 */
public abstract class RuralAreaPreprocessingAlgorithm extends GeoAlgorithm {

	// INPUTS
	protected static final String INPUT_LAYER = "INPUT_LAYER";
	/**
	 * Keys under which parameters and outputs are registered; of the input keys, only INPUT_LAYER
	 * is read in this class.
	 */
	protected static final String CONFIGURATION_FILE = "CONFIGURATION_FILE";
	protected static final String BUILDINGS = "BUILDINGS";
	protected static final String EXCLUDED_AREAS = "EXCLUDED_AREAS";
	protected static final String PLOT_ASPECT = "PLOT_ASPECT";
	protected static final String SEWERAGE_NET = "SEWERAGE_NET";
	protected static final String WATER_SUPPLY = "WATER_SUPPLY";
	protected static final String LIGHTING_POINTS = "LIGHTING_POINTS";
	protected static final String SLOPE = "SLOPE";
	protected static final String LAND_USES = "LAND_USES";
	protected static final String PARKS_GARDENS = "PARKS_GARDENS";
	protected static final String ROADS_LINES = "ROADS_LINES";
	protected static final String ROADS_POLYGONS = "ROADS_POLYGONS";

	protected static final String SPATIAL_DETERMINANT = "SPATIAL_DETERMINANT";
	protected static final String STRUCTURAL_INTENSITY = "STRUCTURAL_INTENSITY";
	protected static final String STRUCTURAL_SHAPE = "STRUCTURAL_SHAPE";

	protected static final String TRADITIONAL_BUILDABLE_MINIMUN_PLOT = "TRADITIONAL_BUILDABLE_MINIMUN_PLOT";
	protected static final String COMMON_BUILDABLE_MINIMUN_PLOT = "COMMON_BUILDABLE_MINIMUN_PLOT";
	protected static final String PERCENTAGE_BULDINGS_IN_DMC = "PERCENTAGE_BULDINGS_IN_DMC";
	protected static final String MIN_BUILDING_AREA_IN_PLOT = "MIN_BUILDING_AREA_IN_PLOT";
	protected static final String BUILDING_TO_ONE_PLOT = "BUILDING_TO_ONE_PLOT";
	protected static final String BUILDING_TO_SEVERAL_PLOTS_SURFACE = "BUILDING_TO_SEVERAL_PLOTS_SURFACE";

	/**
	 * The constant names double as attribute field names of the building layer, since fields are
	 * looked up with name(), so renaming a constant changes which field is read.
	 */
	protected static enum SHAPE_BUILDING_ATTRIBUTES {
		tipo_estru, tipo_edif, consolida, tipo_habi
	}

	protected static final String CHOOSE_HOUSINGS_OR_NOT_FOR_TRADITIONAL_BUFFERS = "CHOOSE_HOUSINGS_OR_NOT_FOR_TRADITIONAL_BUFFERS";

	/**
	 * Localized labels resolved once through UsefulMethods.getText when the class is initialized;
	 * none of these label constants is read elsewhere in this class.
	 */
	protected static final String CHOOSE_HOUSINGS_FOR_TRADITIONAL_BUFFERS = UsefulMethods
			.getText("preprocessing_algorithm.rural_area.parameter.choose_housings_or_not_for_traditional_buffers.housings");
	protected static final String CHOOSE_BUILDINGS_FOR_TRADITIONAL_BUFFERS = UsefulMethods
			.getText("preprocessing_algorithm.rural_area.parameter.choose_housings_or_not_for_traditional_buffers.buildings");

	protected static final String CHOOSE_HOUSINGS_OR_NOT_FOR_COMMON_BUFFERS = "CHOOSE_HOUSINGS_OR_NOT_FOR_COMMON_BUFFERS";

	protected static final String CHOOSE_HOUSINGS_FOR_COMMON_BUFFERS = UsefulMethods
			.getText("preprocessing_algorithm.rural_area.parameter.choose_housings_or_not_for_common_buffers.housings");
	protected static final String CHOOSE_BUILDINGS_FOR_COMMON_BUFFERS = UsefulMethods
			.getText("preprocessing_algorithm.rural_area.parameter.choose_housings_or_not_for_common_buffers.buildings");

	protected static final String PREPROCESSING_DATA_FILE_NAME = "PREPROCESSING_DATA_FILE_NAME";
	protected static final String OUTPUT_FOLDER = "OUTPUT_FOLDER";

	/**
	 * Passed as layer names to writeGeomInShp, together with file paths built from buffersFolder.
	 */
	protected static final String BUFFERS_TRADITIONAL_0_5 = "BUFFERS_TRADITIONAL_0_5";
	protected static final String BUFFERS_TRADITIONAL_1 = "BUFFERS_TRADITIONAL_1";
	protected static final String BUFFERS_TRADITIONAL_1_5 = "BUFFERS_TRADITIONAL_1_5";
	protected static final String BUFFERS_TRADITIONAL_2 = "BUFFERS_TRADITIONAL_2";

	protected static final String BUFFERS_COMMON_0_5 = "BUFFERS_COMMON_0_5";
	protected static final String BUFFERS_COMMON_1 = "BUFFERS_COMMON_1";
	protected static final String BUFFERS_COMMON_1_5 = "BUFFERS_COMMON_1_5";
	protected static final String BUFFERS_COMMON_2 = "BUFFERS_COMMON_2";

	/**
	 * Also used only as layer names for writeGeomInShp when the final area geometries are written.
	 */
	protected static final String OPTIMUM_TRADITIONAL_DMC_AREA = "OPTIMUM_TRADITIONAL_DMC_AREA";
	protected static final String OPTIMUM_COMMON_DMC_AREA = "OPTIMUM_COMMON_DMC_AREA";

	protected static final String OPTIMUM_TRADITIONAL_LAW_AREA = "OPTIMUM_TRADITIONAL_LAW_AREA";
	protected static final String OPTIMUM_COMMON_LAW_AREA = "OPTIMUM_COMMON_LAW_AREA";

	/**
	 * Key of the polygon output layer that savePreprocessingShp creates.
	 */
	protected static final String RESULT = "RESULT";

	protected static final String DMC_INCLUDED_PLOTS_25 = "25%";
	protected static final String DMC_INCLUDED_PLOTS_50 = "50%";
	protected static final String DMC_INCLUDED_PLOTS_75 = "75%";

	/**
	 * Returned by getAspect, getSlope and getLandUses when their layer is null or nothing overlaps
	 * the plot.
	 */
	protected static final String EMPTY = "";

	protected static final String SPATIAL_DETERMINANT_MOUNTAIN = UsefulMethods
			.getText("preprocessing_algorithm.rural_area.parameter.spatial_determinant.mountain");
	protected static final String SPATIAL_DETERMINANT_INTERNAL = UsefulMethods
			.getText("preprocessing_algorithm.rural_area.parameter.spatial_determinant.internal");
	protected static final String SPATIAL_DETERMINANT_COAST = UsefulMethods
			.getText("preprocessing_algorithm.rural_area.parameter.spatial_determinant.coast");
	protected static final String SPATIAL_DETERMINANT_URBAN_PROXIMITY = UsefulMethods
			.getText("preprocessing_algorithm.rural_area.parameter.spatial_determinant.urban_proximity");

	protected static final String STRUCTURAL_INTENSITY_HIGH = UsefulMethods
			.getText("preprocessing_algorithm.rural_area.parameter.structural_intesity.high");
	protected static final String STRUCTURAL_INTENSITY_MEDIUM = UsefulMethods
			.getText("preprocessing_algorithm.rural_area.parameter.structural_intesity.medium");
	protected static final String STRUCTURAL_INTENSITY_LOW = UsefulMethods
			.getText("preprocessing_algorithm.rural_area.parameter.structural_intesity.low");
	protected static final String STRUCTURAL_INTENSITY_NONE = UsefulMethods
			.getText("preprocessing_algorithm.rural_area.parameter.structural_intesity.none");

	protected static final String STRUCTURAL_SHAPE_CIRCLE = UsefulMethods
			.getText("preprocessing_algorithm.rural_area.parameter.structural_shape.circle");
	protected static final String STRUCTURAL_SHAPE_SQUARE = UsefulMethods
			.getText("preprocessing_algorithm.rural_area.parameter.structural_shape.square");
	protected static final String STRUCTURAL_SHAPE_RECTANGLE = UsefulMethods
			.getText("preprocessing_algorithm.rural_area.parameter.structural_shape.rectangle");
	protected static final String STRUCTURAL_SHAPE_IRREGULAR = UsefulMethods
			.getText("preprocessing_algorithm.rural_area.parameter.structural_shape.irregular");

	protected static enum HISTORICAL_BUILDINGS_TYPE {
		I, CC, PA, M
	}

	protected static enum PUBLIC_BUILDINGS_TYPE {
		E, I, PR, P, CU, DE
	}

	protected static enum RURAL_BUILDINGS_TYPE {
		PE, M, LV, H, PL, FT, FR
	}

	protected static enum RURAL_ACTIVITY_BUILDINGS_TYPE {
		C, N, L, SL, IV
	}

	/**
	 * tipo_habi codes: any other value is stored as none, and a building counts as housing unless
	 * its code equals OT ignoring case.
	 */
	protected static enum TIPO_HABI {
		P, S, D, B, OT
	}

	/**
	 * Fixed buffer distance, in layer units, around each selected building for the law-based
	 * traditional area, and the distance stored for every building when that area survives
	 * trimming.
	 */
	private static final double TRADITIONAL_BUILDINGS_LAW_BUFFER = 50;
	/**
	 * Filled by getDMC on each run and read by calculateBuffer and the area builders; because
	 * these fields are static, every instance of every subclass shares one value, and each run
	 * overwrites it.
	 */
	private static double TRADITIONAL_BUILDINGS_DMC_BUFFER;
	private static double COMMON_BUILDINGS_DMC_BUFFER;

	/**
	 * Plot layer from INPUT_LAYER; its features are read once into plotsGeometries, and only that
	 * list is used afterwards.
	 */
	private IVectorLayer plotMap;
	/**
	 * Its features are filtered down to buildingsFeatures, but attribute field indexes are still
	 * looked up on this layer.
	 */
	protected IVectorLayer buildings;
	protected IVectorLayer plotAspectLayer;
	protected IVectorLayer sewerageNetLayer;
	protected IVectorLayer waterSupplyLayer;
	protected IVectorLayer lightingPointsLayer;
	protected IVectorLayer slopeLayer;
	protected IVectorLayer landUsesLayer;
	protected IVectorLayer parksGardensLayer;
	protected IVectorLayer roadsLinesLayer;
	protected IVectorLayer roadsPolygonsLayer;

	/**
	 * These settings are not assigned in this class; they are read only after
	 * initializePrivateParameters has run.
	 */
	protected double traditionalBuildableMinimunPlotArea;
	protected double commonBuildableMinimunPlotArea;
	protected String preprocessingDataFileName;
	/**
	 * Fraction of the sorted centroid distances that getDMC averages; 0.5 keeps the shorter half.
	 */
	protected double percentageBuildingsInDMC;
	protected boolean useHousingsInTraditionalArea;
	protected boolean useHousingsInCommonArea;
	/**
	 * Only compared with zero: any positive value turns on the trimming of links between a
	 * building and the several plots it touches.
	 */
	protected int minimunBuildingAreaInPlot;
	protected String buffersFolder;
	/**
	 * Chooses the trimming rule: true keeps only the plot with the largest overlap, false keeps
	 * each plot whose overlap reaches the surface below.
	 */
	protected boolean buildingsToOnePlot;
	/**
	 * Minimum overlap area a plot must have with a shared building to stay linked to it when
	 * buildingsToOnePlot is false.
	 */
	protected double buildingsToSeveralPlotsSuface;

	/**
	 * Starts as the input shape count, used for progress during the first pass, and is reset to
	 * the number of plots after cutting; every per-plot array is sized from the second value.
	 */
	private int plotsNumber;
	private int buildingsNumber;
	/**
	 * Counts filled by getBuildingsProperties, one increment per building that matches.
	 */
	private int traditionalBuildingsNumber;
	private int traditionalHousingBuildingsNumber;
	private int housingBuildingsNumber;

	private boolean[] excludedPlots;
	private String[] plotAspect;
	private String[] plotSlope;
	private String[] landUses;
	/**
	 * Access code per plot from getDistanceToRoads: DIRECT_ACCESS, INDIRECT_ACCESS, or the byte
	 * default 0 when neither applies.
	 */
	private byte[] distanceToRoads;
	private byte[] distanceToAlleyway;
	private byte[] distanceToSquare;

	/**
	 * Shortest distance from each plot to any feature of the layer, or Double.MAX_VALUE when the
	 * layer has no features.
	 */
	private double[] minimumDistanceToSewerageNet;
	private double[] minimumDistanceToWaterSupply;
	private double[] minimumDistanceToLightingPoints;

	/**
	 * Shortest distance per road class, where TIPO_VIA codes T, R and P feed alleyway, road and
	 * square; Double.MAX_VALUE when no feature of that class exists.
	 */
	private double[] minimumDistanceToRoads;
	private double[] minimumDistanceToAlleyway;
	private double[] minimumDistanceToSquare;

	/**
	 * Area and perimeter of each plot, narrowed to float.
	 */
	private float[] area;
	private float[] frontier;

	/**
	 * Sum of all plot areas, added up in float as plots are visited.
	 */
	private float totalArea;

	/**
	 * Growable lists filled by neighboursCalculation and then copied into the arrays below, which
	 * are the ones that get saved.
	 */
	private ArrayList<Integer> neighborsIndex;
	private ArrayList<Integer> neighbors;
	private ArrayList<Float> neighborsFrontier;

	/**
	 * Compressed adjacency: the neighbours of plot i are the entries of neighborsArray from
	 * neighborsIndexArray[i] up to, but not including, neighborsIndexArray[i + 1], with the shared
	 * length at the same positions of neighborsFrontierArray.
	 */
	int[] neighborsIndexArray;
	int[] neighborsArray;
	float[] neighborsFrontierArray;

	/**
	 * Per-building flags, indexed in buildingsFeatures order and filled by getBuildingsProperties.
	 */
	private boolean[] isTraditionalBuilding;
	private boolean[] isHousingBuilding;
	private boolean[] isTraditionalHousingBuilding;
	private boolean[] isConsolidatedBuilding;

	/**
	 * Per-building type codes; a code missing from the matching enum is stored as none.
	 */
	private String[] housingBuildingType;
	private String[] historicalBuildingType;
	private String[] publicBuildingType;
	private String[] ruralBuildingType;
	private String[] ruralActivityBuildingType;

	/**
	 * Row-major plot-by-building matrices: the entry for plot p and building b sits at p *
	 * buildingsNumber + b and holds the overlap area of the building's buffer with the plot, or 0.
	 */
	private double[] traditionalPlotAreaInLawDistanceToBuildings;
	private double[] traditionalPlotAreaInDMCDistanceToBuildings;
	private double[] commonPlotAreaInDistanceToBuildings;

	/**
	 * Per-building buffer distances: the DMC and common ones are set by getOptimalGeometryArea,
	 * and the law one is set to TRADITIONAL_BUILDINGS_LAW_BUFFER for all buildings when the law
	 * area survives; entries never set stay 0.
	 */
	private double[] traditionalAreaDMCBuildingsBuffer;
	private double[] traditionalAreaLawBuildingsBuffer;
	private double[] commonAreaBuildingsBuffer;

	/**
	 * Per plot, whether the matching final area geometry intersects the plot.
	 */
	private boolean[] potencialTraditionalPlotInDMCDistance;
	private boolean[] potencialTraditionalPlotInLawDistance;

	private boolean[] potencialCommonPlotInDMCDistance;
	private boolean[] potencialCommonPlotInLawDistance;

	/**
	 * Row-major plot-by-building incidence at index p * buildingsNumber + b; hasBuildings[p] is
	 * true exactly when row p still has a true entry after trimming.
	 */
	private boolean[] plotsAndBuildings;
	private boolean[] hasBuildings;

	/**
	 * Final area definitions; each stays null or is ignored when its area does not exist.
	 */
	private Geometry traditionalDMCAreaOptimalDefinition;
	private Geometry traditionalLawAreaOptimalDefinition;
	private Geometry commonDMCAreaOptimalDefinition;
	private Geometry commonLawAreaOptimalDefinition;

	/**
	 * Full plotsNumber by plotsNumber distance matrix, and its largest entry.
	 */
	private double[] plotDistances;
	private double maximumPlotDistance;

	/**
	 * Area code per plot for the DMC and law variants: TRADITIONAL_AREA, COMMON_AREA or OUT_AREA.
	 */
	private byte[] optimumDMCIndividual;
	private byte[] optimumLawIndividual;

	/**
	 * A plot's position in this list is the plot index used by every per-plot array and matrix,
	 * and by the ID column of the output layer.
	 */
	private List<Geometry> plotsGeometries;
	/**
	 * Parallel lists of the collected buildings; a building's position is the index used by all
	 * per-building arrays.
	 */
	private List<IFeature> buildingsFeatures;
	private List<Geometry> buildingsGeometries;
	/**
	 * Kept as a field because both itemToCut and getLandUses read it.
	 */
	private List<IFeature> landUsesFeatures;

	/**
	 * Define los parámetros del algoritmo.
	 */
	public abstract void defineCharacteristics();

	/**
	 * Inicializa los parámetros propios de cada algoritmo.
	 * 
	 * @throws GeoAlgorithmExecutionException
	 */
	protected abstract void initializePrivateParameters() throws GeoAlgorithmExecutionException;

	/**
	 * Algoritmo de preprocesado en areas rurales
	 * 
	 * @return true si se calcula.
	 * @throws GeoAlgorithmExecutionException
	 */
	@Override
	public boolean processAlgorithm() throws GeoAlgorithmExecutionException {

		// Each step relies on fields filled by the one before it; any exception is printed and
		// rethrown as a GeoAlgorithmExecutionException that carries only its message.
		try {

			// Initialize parameters
			initializeCommonParameters();

			// Process preprocessing data
			dataPreProcessing();

			// Save solution in serialized file
			savePreprocessingSerializable();

			// Save solution as output layer
			savePreprocessingShp();

			// Reports false when the task was cancelled, even though both outputs have already
			// been written by then.
			return !m_Task.isCanceled();

		} catch (Exception e) {
			e.printStackTrace();
			throw new GeoAlgorithmExecutionException(e.getMessage());
		}
	}

	/**
	 * Initialize the common parameters of the Rural Area preprocessing algorithms
	 * @throws GeoAlgorithmExecutionException 
	 */
	protected final void initializeCommonParameters()
			throws GeoAlgorithmExecutionException {
		
		// Read before initializePrivateParameters, so the subclass runs with the plot layer
		// already set.
		plotMap =  m_Parameters.getParameterValueAsVectorLayer(INPUT_LAYER);
	
		initializePrivateParameters();
	}

	/**
	 * Prepara el escenario para su posterior utilización.
	 * 
	 * @throws IteratorException
	 * @throws PlanningAlgorithmException
	 */
	private final void dataPreProcessing() throws IteratorException,
			PlanningAlgorithmException {

		// Start time for the elapsed-time log at the end of this method.
		Calendar startTime = Calendar.getInstance();

		// Used only for progress during the first pass; it is replaced once the cut plots are
		// counted.
		plotsNumber = plotMap.getShapesCount();

		// Vars for calculations
		IFeatureIterator plotFeatureIterator = plotMap.iterator();
		// The building lists are filled while plots are read, and each auxiliary layer is read
		// once into a list that all later passes reuse.
		plotsGeometries = new ArrayList<Geometry>();

		buildingsFeatures = new ArrayList<IFeature>();
		buildingsGeometries = new ArrayList<Geometry>();

		List<IFeature> allBuildingsFeatures = GeometriesUtils
				.getFeatureList(buildings);

		List<IFeature> aspectsFeatures = GeometriesUtils
				.getFeatureList(plotAspectLayer);

		List<IFeature> sewerageNetFeatures = GeometriesUtils
				.getFeatureList(sewerageNetLayer);

		List<IFeature> waterSupplyFeatures = GeometriesUtils
				.getFeatureList(waterSupplyLayer);

		List<IFeature> lightingPointsFeatures = GeometriesUtils
				.getFeatureList(lightingPointsLayer);

		List<IFeature> slopesFeatures = GeometriesUtils.getFeatureList(slopeLayer);

		landUsesFeatures = GeometriesUtils.getFeatureList(landUsesLayer);

		List<IFeature> parksGardensFeatures = GeometriesUtils
				.getFeatureList(parksGardensLayer);

		List<IFeature> roadLinesFeatures = GeometriesUtils
				.getFeatureList(roadsLinesLayer);

		List<IFeature> roadsPolygonssFeatures = GeometriesUtils
				.getFeatureList(roadsPolygonsLayer);

		// Cut plots containing roads
		List<Geometry> itemsToCut = new ArrayList<Geometry>();

		Geometry plotGeometry;
		int plotCounter = 0;

		UsefulMethods
				.info("preprocessing_algorithm.rural_area.buildings_selection");
		setProgressText(UsefulMethods
				.getText("preprocessing_algorithm.rural_area.buildings_selection"));

		// The loop stops early if setProgress returns false.
		for (; plotFeatureIterator.hasNext()
				&& setProgress(plotCounter, plotsNumber); plotCounter++) {

			plotGeometry = plotFeatureIterator.next().getGeometry();

			// Search buildings in the plot and collect items to cut
			getBuildingsInPlot(allBuildingsFeatures, plotGeometry,
					buildingsFeatures, buildingsGeometries);

			// Buildings are collected against the uncut plot; plots where CA and AG cover more
			// than 60% go to the cutting list, and the rest are kept whole.
			if (itemToCut(plotGeometry)) {
				itemsToCut.add(plotGeometry);
			} else {
				plotsGeometries.add(plotGeometry);
			}

		}

		// Cut candidates are merged next, so that touching ones are split as one shape below.
		plotFeatureIterator.close();

		// Process itemstToCut list to join all that are intersected
		itemsToCut = unionOfItemsToCut(itemsToCut);

		UsefulMethods.info("C\u00e1lculo del centroide");

		Geometry buildingUnion = null;

		for (Geometry buildingGeometry : buildingsGeometries) {

			if (buildingUnion != null) {
				buildingUnion = buildingUnion.union(buildingGeometry);
			} else {
				buildingUnion = buildingGeometry;
			}
		}

		UsefulMethods.info("Corte de carreteras");

		// Each merged shape is split into rings around an interior point, with radii 25, 50, 75
		// and so on; each piece is the new overlap minus the previous one, until a larger disc
		// adds no area. Example: a shape lying within 60 of its point gives pieces for radii 25,
		// 50 and 75, and radius 100 stops the loop.
		for (Geometry geomToCut : itemsToCut) {

			int i;
			// Prepare variables
			Geometry lastIntersection = null;
			double lastIntersectionArea = 0;

			// Calculate geometry interior point
			Geometry point = geomToCut.getInteriorPoint();

			// The interior point lies on the shape, so every disc overlaps it; i starts at 1 and
			// is post-incremented, so the radii are 25, 50, 75.
			i = 1;

			while (true) {
				// Calculate buffer
				Geometry buffer = point.buffer(25 * i++);

				// Check if buffer intersects with polygon
				if (GeometriesUtils.customIntersects(buffer, geomToCut)) {

					// Make intersection and get area of intersection
					Geometry intersection = GeometriesUtils.customIntersection(
							buffer, geomToCut);

					// Equal areas mean the previous disc already covered the whole shape.
					if (lastIntersectionArea > 0
							&& intersection.getArea() == lastIntersectionArea) {
						// If no ring was ever stored, the shape is kept whole so the plot does not
						// disappear.
						if (lastIntersection == null) {
							plotsGeometries.add(geomToCut);
						}
						break;
					}

					lastIntersectionArea = intersection.getArea();

					Geometry newGeometry = null;
					// Difference with last intersection
					if (lastIntersection != null) {
						// Subtracting the previous disc overlap leaves only the ring between the
						// two radii.
						newGeometry = GeometriesUtils.customDifference(
								intersection, lastIntersection);
					} else {
						newGeometry = intersection;
					}

					// An empty ring adds nothing and leaves lastIntersection unchanged, so the
					// next difference is still taken against the last stored disc.
					if (!newGeometry.isEmpty()) {
						lastIntersection = intersection;

						for (Geometry geom : GeometriesUtils
								.convertToPolygon(newGeometry)) {

							// Each polygon of the ring becomes its own plot, so a ring broken into
							// parts yields several plots.
							plotsGeometries.add(geom);
						}
					}
				}
			}
		}

		// Update grouped plots number
		plotsNumber = plotsGeometries.size();

		// Separate data
		plotAspect = new String[plotsNumber];
		// plotsNumber now counts the plots after cutting, and all per-plot arrays from here on are
		// sized from it.
		plotSlope = new String[plotsNumber];
		landUses = new String[plotsNumber];

		plotCounter = 0;

		UsefulMethods.info("C\u00e1lculo de atritubutos de individuos");

		setProgressText(UsefulMethods
				.getText("preprocessing_algorithm.rural_area.plots_attributes_calculation"));

		// The iteration order of plotsGeometries fixes the plot indexes;
		// getMinumumDistancesToElements must be reached with index 0 first, because that call
		// allocates its arrays.
		for (Geometry plotGeometryToGet : plotsGeometries) {

			setProgress(plotCounter, plotsNumber);

			plotAspect[plotCounter] = getAspect(aspectsFeatures,
					plotGeometryToGet);

			plotSlope[plotCounter] = getSlope(slopesFeatures,
					plotGeometryToGet);

			// The plot index is passed only for the error log inside getLandUses.
			landUses[plotCounter] = getLandUses(plotCounter,
					plotGeometryToGet, parksGardensFeatures);

			getMinumumDistancesToElements(plotCounter, plotGeometryToGet,
					roadLinesFeatures, roadsPolygonssFeatures,
					sewerageNetFeatures, waterSupplyFeatures,
					lightingPointsFeatures);

			plotCounter++;
		}

		// Buildings were collected in the first plot pass, so with no plots, or no building
		// touching a plot, this is 0 and the check below stops the run.
		buildingsNumber = buildingsGeometries.size();

		UsefulMethods.info("Datos del preprocesado");
		UsefulMethods.info("rural_area.preprocessed_data.plots_number",
				plotsNumber);
		UsefulMethods.info("rural_area.preprocessed_data.buildings_number",
				buildingsNumber);

		// Every later per-building step needs at least one building.
		if (buildingsNumber == 0) {
			throw new PlanningAlgorithmException(
					"El n\u00famero de edificaciones es 0");
		}

		// getBuildingsProperties must run before getDMC and the buffer steps, since the selection
		// helpers read the flag arrays it fills.
		UsefulMethods.info("Datos de edificaciones");

		// Inicializacion de atributos de edificaciones
		getBuildingsProperties(buildingsFeatures);

		UsefulMethods.info(
				"rural_area.preprocessed_data.buildings_number.traditional",
				traditionalBuildingsNumber);

		// The traditional scale uses buildings chosen by isBuildingForTraditionalArea, and the
		// common scale uses those chosen by isBuildingForCommonArea.
		UsefulMethods.info("NRHT:");

		// Calculo de DMC
		TRADITIONAL_BUILDINGS_DMC_BUFFER = getDMC(buildingsFeatures, true);

		UsefulMethods.info("NRC:");

		COMMON_BUILDINGS_DMC_BUFFER = getDMC(buildingsFeatures, false);

		UsefulMethods.info("rural_area.preprocessed_data.dmc.percentage",
				percentageBuildingsInDMC);
		UsefulMethods.info("rural_area.preprocessed_data.dmc.traditional",
				TRADITIONAL_BUILDINGS_DMC_BUFFER);
		UsefulMethods.info("rural_area.preprocessed_data.dmc.common",
				COMMON_BUILDINGS_DMC_BUFFER);

		// Spatial index to optimize neighbors search
		STRtree tree = new STRtree();
		// The tree returns the stored prepared geometries themselves, so this table finds each
		// plot's index through that same object.
		Hashtable<PreparedGeometry, Integer> plotsByGeometry = new Hashtable<PreparedGeometry, Integer>();

		hasBuildings = new boolean[plotsNumber];
		// Sized plotsNumber * buildingsNumber; for example, 1000 plots and 200 buildings give
		// 200,000 flags.
		plotsAndBuildings = new boolean[plotsNumber * buildingsNumber];

		area = new float[plotsNumber];
		frontier = new float[plotsNumber];
		excludedPlots = new boolean[plotsNumber];

		plotCounter = 0;

		PreparedGeometry plotPreparedGeometry;

		setProgressText(UsefulMethods
				.getText("preprocessing_algorithm.rural_area.plots"));

		for (Geometry plotGeometryToFor : plotsGeometries) {

			setProgress(plotCounter, plotsNumber);

			// Area and perimeter are narrowed to float here, while totalArea adds the same area
			// again.
			area[plotCounter] = (float) plotGeometryToFor.getArea();

			frontier[plotCounter] = (float) plotGeometryToFor.getLength();

			totalArea += (float) plotGeometryToFor.getArea();

			int buildingCounter = 0;

			for (IFeature buildingFeatureToFor : buildingsFeatures) {

				Geometry buildingGeometryToFor = buildingFeatureToFor.getGeometry();

				// Any intersection links a plot and a building, so one building may be linked to
				// several plots at this point.
				if (GeometriesUtils.customIntersects(plotGeometryToFor,
						buildingGeometryToFor)) {
					hasBuildings[plotCounter] = true;
					plotsAndBuildings[(plotCounter * buildingsNumber)
							+ buildingCounter] = true;
				}

				buildingCounter++;
			}

			plotPreparedGeometry = PreparedGeometryFactory.prepare(plotGeometryToFor);
			// The tree is indexed by envelope; neighboursCalculation then confirms envelope hits
			// with real intersection tests.
			tree.insert(plotPreparedGeometry.getGeometry()
					.getEnvelopeInternal(), plotPreparedGeometry);

			plotsByGeometry.put(plotPreparedGeometry, plotCounter);

			plotCounter++;
		}

		// Only when the setting is positive, each building linked to more than one plot is
		// reduced, either to its largest overlap or to the plots whose overlap reaches
		// buildingsToSeveralPlotsSuface; plots left with no building then lose hasBuildings.
		if (minimunBuildingAreaInPlot > 0) {
			for (int buildingIndex = 0; buildingIndex < buildingsNumber; buildingIndex++) {

				// Plots linked to this building; testing hasBuildings first skips rows that have
				// no links at all.
				List<Integer> plots = new ArrayList<Integer>();

				for (int plotIndex = 0; plotIndex < plotsNumber; plotIndex++) {
					if (hasBuildings[plotIndex]
							&& plotsAndBuildings[(plotIndex * buildingsNumber)
							+ buildingIndex]) {
						plots.add(plotIndex);
					}
				}

				List<Integer> plotsToDelete = new ArrayList<Integer>();

				if (plots.size() > 1) {
					if (buildingsToOnePlot) {

						// maxPlot is a position in plots, not a plot index. The strict < keeps the
						// first of several equal overlaps, and if every overlap is 0 it stays -1,
						// so all links of the building are removed.
						double maxIntersectionArea = 0;
						int maxPlot = -1;

						for (int plotIndex = 0; plotIndex < plots.size(); plotIndex++) {
							double intersectionArea = GeometriesUtils
									.customIntersection(
											buildingsFeatures
											.get(buildingIndex)
											.getGeometry(),
											plotsGeometries
											.get(plots
													.get(plotIndex)))
													.getArea();

							if (maxIntersectionArea < intersectionArea){
								maxIntersectionArea = intersectionArea;
								maxPlot = plotIndex;
							}
						}

						for (int plotIndex = 0; plotIndex < plots.size(); plotIndex++) {
							if (maxPlot != plotIndex) {
								plotsToDelete.add(plots.get(plotIndex));
							}
						}
					} else {
						for (int plotIndex = 0; plotIndex < plots.size(); plotIndex++) {
							double intersectionArea = GeometriesUtils
									.customIntersection(
											buildingsFeatures
											.get(buildingIndex)
											.getGeometry(),
											plotsGeometries
											.get(plots
													.get(plotIndex)))
													.getArea();

							// Example: with a threshold of 5 and overlaps of 80 and 3, only the
							// link with the overlap of 3 is removed; if every overlap is below the
							// threshold, all links go.
							if (intersectionArea < buildingsToSeveralPlotsSuface) {
								plotsToDelete.add(plots.get(plotIndex));
							}
						}
					}

					// Links are cleared only after the choice is made, so the loops above still
					// see every link of this building.
					for (int plotIndex = 0; plotIndex < plotsToDelete.size(); plotIndex++) {
						plotsAndBuildings[(plotsToDelete.get(plotIndex) * buildingsNumber)
						                  + buildingIndex] = false;
					}
				}
			}

			// hasBuildings is recomputed so that it stays true only for plots that still have a
			// link.
			for (int plotIndex = 0; plotIndex < plotsNumber; plotIndex++) {
				if (hasBuildings[plotIndex]) {
					boolean hasBuilding = false;

					for (int buildingIndex = 0; buildingIndex < buildingsNumber; buildingIndex++) {
						if (plotsAndBuildings[(plotIndex * buildingsNumber)
						                      + buildingIndex]) {
							hasBuilding = true;
							break;
						}
					}

					if (!hasBuilding) {
						hasBuildings[plotIndex] = false;
					}
				}
			}
		}

		// Eight shapefiles follow, each the union of selected building buffers at 0.5, 1, 1.5 and
		// 2 times one of the two scales; with a scale of 40 the radii are 20, 40, 60 and 80.
		UsefulMethods
		.info("preprocessing_algorithm.rural_area.saving_buffers.trad.0_5");
		GeometriesUtils.writeGeomInShp(
				BUFFERS_TRADITIONAL_0_5,
				buffersFolder + "preprocesado_buffer_trad_0_5.shp",
				IVectorLayer.SHAPE_TYPE_POLYGON, calculateBuffer(0.5,
						TRADITIONAL_BUILDINGS_DMC_BUFFER, true),
						m_OutputFactory.getDefaultCRS());

		UsefulMethods
		.info("preprocessing_algorithm.rural_area.saving_buffers.trad.1");
		GeometriesUtils.writeGeomInShp(
				BUFFERS_TRADITIONAL_1,
				buffersFolder + "preprocesado_buffer_trad_1.shp",
				IVectorLayer.SHAPE_TYPE_POLYGON, calculateBuffer(1,
						TRADITIONAL_BUILDINGS_DMC_BUFFER, true),
						m_OutputFactory.getDefaultCRS());

		UsefulMethods
		.info("preprocessing_algorithm.rural_area.saving_buffers.trad.1_5");
		GeometriesUtils.writeGeomInShp(
				BUFFERS_TRADITIONAL_1_5,
				buffersFolder + "preprocesado_buffer_trad_1_5.shp",
				IVectorLayer.SHAPE_TYPE_POLYGON, calculateBuffer(1.5,
						TRADITIONAL_BUILDINGS_DMC_BUFFER, true),
						m_OutputFactory.getDefaultCRS());

		UsefulMethods
		.info("preprocessing_algorithm.rural_area.saving_buffers.trad.2");
		GeometriesUtils.writeGeomInShp(
				BUFFERS_TRADITIONAL_2,
				buffersFolder + "preprocesado_buffer_trad_2.shp",
				IVectorLayer.SHAPE_TYPE_POLYGON, calculateBuffer(2,
						TRADITIONAL_BUILDINGS_DMC_BUFFER, true),
						m_OutputFactory.getDefaultCRS());

		UsefulMethods
		.info("preprocessing_algorithm.rural_area.saving_buffers.common.0_5");
		GeometriesUtils.writeGeomInShp(
				BUFFERS_COMMON_0_5,
				buffersFolder + "preprocesado_buffer_comun_0_5.shp",
				IVectorLayer.SHAPE_TYPE_POLYGON, calculateBuffer(0.5,
						COMMON_BUILDINGS_DMC_BUFFER, false),
						m_OutputFactory.getDefaultCRS());

		UsefulMethods
		.info("preprocessing_algorithm.rural_area.saving_buffers.common.1");
		GeometriesUtils.writeGeomInShp(
				BUFFERS_COMMON_1,
				buffersFolder + "preprocesado_buffer_comun_1.shp",
				IVectorLayer.SHAPE_TYPE_POLYGON, calculateBuffer(1,
						COMMON_BUILDINGS_DMC_BUFFER, false),
						m_OutputFactory.getDefaultCRS());

		UsefulMethods
		.info("preprocessing_algorithm.rural_area.saving_buffers.common.1_5");
		GeometriesUtils.writeGeomInShp(
				BUFFERS_COMMON_1_5,
				buffersFolder + "preprocesado_buffer_comun_1_5.shp",
				IVectorLayer.SHAPE_TYPE_POLYGON, calculateBuffer(1.5,
						COMMON_BUILDINGS_DMC_BUFFER, false),
						m_OutputFactory.getDefaultCRS());

		UsefulMethods
		.info("preprocessing_algorithm.rural_area.saving_buffers.common.2");
		GeometriesUtils.writeGeomInShp(
				BUFFERS_COMMON_2,
				buffersFolder + "preprocesado_buffer_comun_2.shp",
				IVectorLayer.SHAPE_TYPE_POLYGON, calculateBuffer(2,
						COMMON_BUILDINGS_DMC_BUFFER, false),
						m_OutputFactory.getDefaultCRS());

		// Must come before getDistanceToRoads, which reads the adjacency arrays built here.
		neighboursCalculation(tree, plotsByGeometry);

		// Needs both the road distances from the attribute pass and the neighbour arrays.
		getDistanceToRoads();

		// Building buffers for each area
		traditionalAreaDMCBuildingsBuffer = new double[buildingsNumber];
		// Allocated before the area builders write into them; any building they never reach keeps
		// 0.
		traditionalAreaLawBuildingsBuffer = new double[buildingsNumber];
		commonAreaBuildingsBuffer = new double[buildingsNumber];

		// Traditional DMC area: the union of buffers at 1.5 times the scale, kept only if one part
		// holds more than two traditional housings, then widened and trimmed to plots. If there is
		// none, the common area is tested instead on a 2-times buffer that needs more than one
		// housing.
		boolean existsCommonDMCArea = true;
		traditionalDMCAreaOptimalDefinition = calculateBuffer(1.5,
				TRADITIONAL_BUILDINGS_DMC_BUFFER, true);
		boolean existsTraditionalDMCArea = existsArea(
				traditionalDMCAreaOptimalDefinition, true);

		if (existsTraditionalDMCArea) {

			UsefulMethods.info("Tiene \u00ef\u00bf\u00bdrea tradicional por DMC");

			// Widens parts that lie close to each other by half the scale and records per-building
			// distances; the result is null when no part keeps two selected buildings.
			traditionalDMCAreaOptimalDefinition = getOptimalGeometryArea(
					traditionalDMCAreaOptimalDefinition,
					0.5 * TRADITIONAL_BUILDINGS_DMC_BUFFER, true);

			GeometriesUtils.writeGeomInShp(OPTIMUM_TRADITIONAL_LAW_AREA,
					buffersFolder + "preprocesado_buffer_trad_dmc_no_cut.shp",
					IVectorLayer.SHAPE_TYPE_POLYGON,
					traditionalDMCAreaOptimalDefinition,
					m_OutputFactory.getDefaultCRS());

			traditionalDMCAreaOptimalDefinition = cutAreasWithNearbyHousings(
					traditionalDMCAreaOptimalDefinition, true);

			// Null here means trimming left no part with two selected buildings, or a geometry
			// calculation failed.
			existsTraditionalDMCArea = traditionalDMCAreaOptimalDefinition != null;

			if (!existsTraditionalDMCArea) {
				UsefulMethods
				.info("Recortando y suprimiendo poligonos por no tener suficientes edificaciones, no tiene \u00ef\u00bf\u00bdrea tradicional por DMC");
			}

		} else {
			UsefulMethods.info("No tiene \u00ef\u00bf\u00bdrea tradicional por DMC");

			// This geometry only feeds the existence test; when the test passes, it is replaced by
			// getCommonAreaOptimalDefinition below.
			commonDMCAreaOptimalDefinition = calculateBuffer(2,
					COMMON_BUILDINGS_DMC_BUFFER, false);
			existsCommonDMCArea = existsArea(commonDMCAreaOptimalDefinition,
					false);
		}

		// existsCommonDMCArea starts true, so the common area is built whenever a traditional area
		// was found, and otherwise only when the test above passed.
		if (existsCommonDMCArea) {

			// Rebuilt from 1.5 times the common scale, independent of any geometry above; the call
			// also overwrites commonAreaBuildingsBuffer.
			commonDMCAreaOptimalDefinition = getCommonAreaOptimalDefinition();

			if (commonDMCAreaOptimalDefinition != null) {
				UsefulMethods.info("Tiene \u00ef\u00bf\u00bdrea com\u00ef\u00bf\u00bdn por DMC");

				GeometriesUtils.writeGeomInShp(OPTIMUM_TRADITIONAL_LAW_AREA,
						buffersFolder + "preprocesado_buffer_comun_dmc_no_cut.shp",
						IVectorLayer.SHAPE_TYPE_POLYGON, commonDMCAreaOptimalDefinition,
						m_OutputFactory.getDefaultCRS());

				commonDMCAreaOptimalDefinition = cutAreasWithNearbyHousings(
						commonDMCAreaOptimalDefinition, false);

				existsCommonDMCArea = commonDMCAreaOptimalDefinition != null;

				if (!existsCommonDMCArea) {
					UsefulMethods
					.info("Recortando y suprimiendo poligonos por no tener suficientes edificaciones, no tiene \u00ef\u00bf\u00bdrea com\u00ef\u00bf\u00bdn por DMC");
				}
			} else {
				existsCommonDMCArea = false;
				UsefulMethods.info("No tiene \u00ef\u00bf\u00bdrea com\u00ef\u00bf\u00bdn por DMC");
			}
		} else {
			UsefulMethods.info("No tiene \u00ef\u00bf\u00bdrea com\u00ef\u00bf\u00bdn por DMC");
		}

		// Law variant: the same scheme with a fixed distance of 50 for traditional buildings, but
		// trimmed with cutAreas only, so no nearby housing pieces are added.
		boolean existsCommonLawArea = true;
		traditionalLawAreaOptimalDefinition = calculateBuffer(1,
				TRADITIONAL_BUILDINGS_LAW_BUFFER, true);
		boolean existsTraditionalLawArea = existsArea(
				traditionalLawAreaOptimalDefinition, true);

		if (existsTraditionalLawArea) {

			GeometriesUtils.writeGeomInShp(OPTIMUM_TRADITIONAL_LAW_AREA,
					buffersFolder + "preprocesado_buffer_trad_ley_no_cut.shp",
					IVectorLayer.SHAPE_TYPE_POLYGON, traditionalLawAreaOptimalDefinition,
					m_OutputFactory.getDefaultCRS());

			UsefulMethods.info("Tiene \u00ef\u00bf\u00bdrea tradicional por ley");

			traditionalLawAreaOptimalDefinition = cutAreas(
					traditionalLawAreaOptimalDefinition, true);

			existsTraditionalLawArea = traditionalLawAreaOptimalDefinition != null;

			if (existsTraditionalLawArea) {
				// Every building, selected or not, gets the fixed distance once the law area
				// exists.
				for (int i = 0; i < buildingsNumber; i++) {
					traditionalAreaLawBuildingsBuffer[i] = TRADITIONAL_BUILDINGS_LAW_BUFFER;
				}
			} else {
				UsefulMethods
				.info("Recortando y suprimiendo poligonos por no tener suficientes edificaciones, no tiene \u00ef\u00bf\u00bdrea tradicional por ley");
			}

		} else {
			UsefulMethods.info("No tiene \u00ef\u00bf\u00bdrea tradicional por ley");

			// Again only an existence test. The common law area below is built by the same calls
			// as the common DMC area, on the same common scale, so both come from identical
			// inputs.
			commonLawAreaOptimalDefinition = calculateBuffer(2,
					COMMON_BUILDINGS_DMC_BUFFER, false);
			existsCommonLawArea = existsArea(commonLawAreaOptimalDefinition,
					false);
		}

		// As in the DMC branch, this stays true when a traditional law area was found.
		if (existsCommonLawArea) {

			commonLawAreaOptimalDefinition = getCommonAreaOptimalDefinition();

			if (commonLawAreaOptimalDefinition != null) {
				UsefulMethods.info("Tiene \u00ef\u00bf\u00bdrea com\u00ef\u00bf\u00bdn por ley");

				GeometriesUtils.writeGeomInShp(OPTIMUM_TRADITIONAL_LAW_AREA,
						buffersFolder + "preprocesado_buffer_comun_ley_no_cut.shp",
						IVectorLayer.SHAPE_TYPE_POLYGON, commonLawAreaOptimalDefinition,
						m_OutputFactory.getDefaultCRS());

				commonLawAreaOptimalDefinition = cutAreasWithNearbyHousings(
						commonLawAreaOptimalDefinition, false);

				existsCommonLawArea = commonLawAreaOptimalDefinition != null;

				if (!existsCommonLawArea) {
					UsefulMethods
					.info("Recortando y suprimiendo poligonos por no tener suficientes edificaciones, no tiene \u00ef\u00bf\u00bdrea com\u00ef\u00bf\u00bdn por ley");
				}
			} else {
				existsCommonLawArea = false;
				UsefulMethods.info("No tiene \u00ef\u00bf\u00bdrea com\u00ef\u00bf\u00bdn por ley");
			}
		} else {
			UsefulMethods.info("No tiene \u00ef\u00bf\u00bdrea com\u00ef\u00bf\u00bdn por ley");
		}

		// Each surviving area passes through cleanGeometryCollections before it is written and
		// before the intersection tests below use it.
		if (existsTraditionalDMCArea) {

			traditionalDMCAreaOptimalDefinition = GeometriesUtils
					.cleanGeometryCollections(traditionalDMCAreaOptimalDefinition);
			GeometriesUtils.writeGeomInShp(OPTIMUM_TRADITIONAL_DMC_AREA,
					buffersFolder + "preprocesado_buffer_trad_dmc.shp",
					IVectorLayer.SHAPE_TYPE_POLYGON, traditionalDMCAreaOptimalDefinition,
					m_OutputFactory.getDefaultCRS());
		}

		if (existsCommonDMCArea) {

			commonDMCAreaOptimalDefinition = GeometriesUtils
					.cleanGeometryCollections(commonDMCAreaOptimalDefinition);
			GeometriesUtils.writeGeomInShp(OPTIMUM_COMMON_DMC_AREA,
					buffersFolder + "preprocesado_buffer_comun_dmc.shp",
					IVectorLayer.SHAPE_TYPE_POLYGON, commonDMCAreaOptimalDefinition,
					m_OutputFactory.getDefaultCRS());

		}

		if (existsTraditionalLawArea) {

			traditionalLawAreaOptimalDefinition = GeometriesUtils
					.cleanGeometryCollections(traditionalLawAreaOptimalDefinition);
			GeometriesUtils.writeGeomInShp(OPTIMUM_TRADITIONAL_LAW_AREA,
					buffersFolder + "preprocesado_buffer_trad_ley.shp",
					IVectorLayer.SHAPE_TYPE_POLYGON, traditionalLawAreaOptimalDefinition,
					m_OutputFactory.getDefaultCRS());
		}

		if (existsCommonLawArea) {
			commonLawAreaOptimalDefinition = GeometriesUtils
					.cleanGeometryCollections(commonLawAreaOptimalDefinition);
			GeometriesUtils.writeGeomInShp(OPTIMUM_COMMON_LAW_AREA,
					buffersFolder + "preprocesado_buffer_comun_ley.shp",
					IVectorLayer.SHAPE_TYPE_POLYGON, commonLawAreaOptimalDefinition,
					m_OutputFactory.getDefaultCRS());
		}

		potencialTraditionalPlotInDMCDistance = new boolean[plotsNumber];
		potencialTraditionalPlotInLawDistance = new boolean[plotsNumber];
		potencialCommonPlotInDMCDistance = new boolean[plotsNumber];
		potencialCommonPlotInLawDistance = new boolean[plotsNumber];

		// Three row-major plot-by-building matrices of overlap areas, holding 0 where the
		// building's buffer misses the plot or the area does not exist.
		traditionalPlotAreaInLawDistanceToBuildings = new double[plotsNumber
		                                                         * buildingsNumber];

		traditionalPlotAreaInDMCDistanceToBuildings = new double[plotsNumber
		                                                         * buildingsNumber];

		commonPlotAreaInDistanceToBuildings = new double[plotsNumber
		                                                 * buildingsNumber];

		plotCounter = 0;

		setProgressText(UsefulMethods
				.getText("preprocessing_algorithm.rural_area.plots"));

		for (Geometry plotGeometryToFor : plotsGeometries) {

			setProgress(plotCounter, plotsNumber);

			// Each flag is tested only when its area exists, because a missing area may be null.
			if (existsTraditionalDMCArea
					&& GeometriesUtils.customIntersects(
							traditionalDMCAreaOptimalDefinition,
							plotGeometryToFor)) {
				potencialTraditionalPlotInDMCDistance[plotCounter] = true;
			}

			if (existsTraditionalLawArea
					&& GeometriesUtils.customIntersects(
							traditionalLawAreaOptimalDefinition,
							plotGeometryToFor)) {
				potencialTraditionalPlotInLawDistance[plotCounter] = true;
			}

			if (existsCommonDMCArea
					&& GeometriesUtils.customIntersects(
							commonDMCAreaOptimalDefinition, plotGeometryToFor)) {
				potencialCommonPlotInDMCDistance[plotCounter] = true;
			}

			if (existsCommonLawArea
					&& GeometriesUtils.customIntersects(
							commonLawAreaOptimalDefinition, plotGeometryToFor)) {
				potencialCommonPlotInLawDistance[plotCounter] = true;
			}

			int buildingCounter = 0;

			for (IFeature buildingFeatureToFor : buildingsFeatures) {

				Geometry buildingGeometryToFor = buildingFeatureToFor.getGeometry();

				// Only buildings selected for the area contribute. The distance comes from the
				// per-building array recorded by getOptimalGeometryArea, so a building that was
				// never reached is tested with 0, which is its own outline.
				if (isBuildingForTraditionalArea(buildingCounter)) {
					if (existsTraditionalDMCArea
							&& GeometriesUtils.customIntersects(
									EnhancedPrecisionOp.buffer(
											buildingGeometryToFor,
											traditionalAreaDMCBuildingsBuffer[buildingCounter]),
											plotGeometryToFor)) {

						// The stored value is the area that the four-argument customIntersection
						// returns for the building, the same distance used in the test, and the
						// plot.
						traditionalPlotAreaInDMCDistanceToBuildings[(plotCounter * buildingsNumber)
						                                            + buildingCounter] = GeometriesUtils
						                                            .customIntersection(
						                                            		buildingGeometryToFor,
						                                            		traditionalAreaDMCBuildingsBuffer[buildingCounter],
						                                            		plotGeometryToFor, 0)
						                                            		.getArea();
					}

					// Law overlaps use the fixed distance of 50 both for the test and for the
					// stored value.
					if (existsTraditionalLawArea
							&& GeometriesUtils.customIntersects(
									EnhancedPrecisionOp.buffer(
											buildingGeometryToFor,
											TRADITIONAL_BUILDINGS_LAW_BUFFER),
											plotGeometryToFor)) {
						traditionalPlotAreaInLawDistanceToBuildings[(plotCounter * buildingsNumber)
						                                            + buildingCounter] = GeometriesUtils
						                                            .customIntersection(
						                                            		buildingGeometryToFor,
						                                            		TRADITIONAL_BUILDINGS_LAW_BUFFER,
						                                            		plotGeometryToFor, 0)
						                                            		.getArea();
					}
				}

				// Common overlaps use the same per-building distance for both variants, so either
				// branch stores the same value; the DMC test is simply tried first.
				if (isBuildingForCommonArea(buildingCounter)) {
					if (existsCommonDMCArea
							&& GeometriesUtils.customIntersects(
									EnhancedPrecisionOp.buffer(
											buildingGeometryToFor,
											commonAreaBuildingsBuffer[buildingCounter]),
											plotGeometryToFor)) {

						commonPlotAreaInDistanceToBuildings[(plotCounter * buildingsNumber)
						                                    + buildingCounter] = GeometriesUtils
						                                    .customIntersection(
						                                    		buildingGeometryToFor,
						                                    		commonAreaBuildingsBuffer[buildingCounter],
						                                    		plotGeometryToFor, 0)
						                                    		.getArea();
					} else if (existsCommonLawArea
							&& GeometriesUtils.customIntersects(
									EnhancedPrecisionOp.buffer(
											buildingGeometryToFor,
											commonAreaBuildingsBuffer[buildingCounter]),
											plotGeometryToFor)) {
						// Reached only when no common DMC area exists but a common law area does.
						commonPlotAreaInDistanceToBuildings[(plotCounter * buildingsNumber)
						                                    + buildingCounter] = GeometriesUtils
						                                    .customIntersection(
						                                    		buildingGeometryToFor,
						                                    		commonAreaBuildingsBuffer[buildingCounter],
						                                    		plotGeometryToFor, 0)
						                                    		.getArea();
					}
				}

				buildingCounter++;
			}

			plotCounter++;
		}

		// Each file records which plots the traditional and common areas of one variant reach.
		GeometriesUtils.writePotentialPlotsInShp("POTENTAL_PLOTS_WITH_DMC",
				buffersFolder + "potential_plots_with_dmc.shp", 2,
				plotsGeometries, potencialTraditionalPlotInDMCDistance,
				potencialCommonPlotInDMCDistance,
				m_OutputFactory.getDefaultCRS());

		GeometriesUtils.writePotentialPlotsInShp("POTENTAL_PLOTS_WITH_50_METERS",
				buffersFolder + "potential_plots_with_50_meters.shp",
				2, plotsGeometries,
				potencialTraditionalPlotInLawDistance,
				potencialCommonPlotInLawDistance,
				m_OutputFactory.getDefaultCRS());

		plotCounter = 0;

		optimumDMCIndividual = new byte[plotsNumber];
		optimumLawIndividual = new byte[plotsNumber];

		setProgressText(Sextante
				.getText("preprocessing_algorithm.rural_area.individual_calculation"));

		// Traditional wins when a plot touches both areas; plots touching neither get OUT_AREA.
		for (Geometry plotGeometryToFor : plotsGeometries) {

			setProgress(plotCounter, plotsNumber);

			// The test repeats the intersection used for the potential flags above, against the
			// same final geometries.
			if (existsTraditionalDMCArea
					&& GeometriesUtils.customIntersects(
							traditionalDMCAreaOptimalDefinition,
							plotGeometryToFor)) {
				optimumDMCIndividual[plotCounter] = RuralAreaPreprocessedData.TRADITIONAL_AREA;
			} else if (existsCommonDMCArea
					&& GeometriesUtils.customIntersects(
							commonDMCAreaOptimalDefinition, plotGeometryToFor)) {
				optimumDMCIndividual[plotCounter] = RuralAreaPreprocessedData.COMMON_AREA;
			} else {
				optimumDMCIndividual[plotCounter] = RuralAreaPreprocessedData.OUT_AREA;
			}

			if (existsTraditionalLawArea
					&& GeometriesUtils.customIntersects(
							traditionalLawAreaOptimalDefinition,
							plotGeometryToFor)) {
				optimumLawIndividual[plotCounter] = RuralAreaPreprocessedData.TRADITIONAL_AREA;
			} else if (existsCommonLawArea
					&& GeometriesUtils.customIntersects(
							commonLawAreaOptimalDefinition, plotGeometryToFor)) {
				optimumLawIndividual[plotCounter] = RuralAreaPreprocessedData.COMMON_AREA;
			} else {
				optimumLawIndividual[plotCounter] = RuralAreaPreprocessedData.OUT_AREA;
			}

			plotCounter++;
		}

		// A full matrix, including the zero diagonal and both orders of each pair; 1000 plots need
		// a million doubles, about 8 MB, and as many distance computations.
		plotDistances = new double[plotsNumber * plotsNumber];

		maximumPlotDistance = 0;

		// Calculate plot distances
		int plotCounter1 = 0;
		int plotCounter2 = 0;

		setProgressText(Sextante
				.getText("preprocessing_algorithm.rural_area.distances_calculation"));

		for (Geometry plotGeometry1 : plotsGeometries) {

			setProgress(plotCounter1, plotsNumber);

			plotCounter2 = 0;

			for (Geometry plotGeometry2 : plotsGeometries) {

				plotDistances[(plotCounter1 * plotsNumber) + plotCounter2] = plotGeometry1
						.distance(plotGeometry2);

				// maximumPlotDistance starts at 0, so a single plot leaves it at 0.
				if (plotDistances[(plotCounter1 * plotsNumber) + plotCounter2] > maximumPlotDistance) {
					maximumPlotDistance = plotDistances[(plotCounter1 * plotsNumber)
					                                    + plotCounter2];
				}

				plotCounter2++;
			}

			plotCounter1++;
		}

		UsefulMethods.time(
				UsefulMethods.getText("preprocessing_algorithm.time"),
				startTime);
	}

	/**
	 * Calculate the neighorhood of rural plots.
	 * 
	 * @param tree
	 * @param plotsByGeometry
	 */
	private final void neighboursCalculation(STRtree tree,
			Hashtable<PreparedGeometry, Integer> plotsByGeometry) {

		// The adjacency is built in compressed form. For each plot the tree gives candidates whose
		// envelopes meet its envelope, and a candidate becomes a neighbour when the cleaned shapes
		// intersect along a part of positive length.
		neighborsIndex = new ArrayList<Integer>();
		neighbors = new ArrayList<Integer>();
		neighborsFrontier = new ArrayList<Float>();

		int plotCounter = 0;

		setProgressText(UsefulMethods
				.getText("preprocessing_algorithm.neighbors_calculation"));

		for (Geometry geom : plotsGeometries) {
			setProgress(plotCounter, plotsNumber);
			Envelope env = geom.getEnvelopeInternal();
			// Envelope hits include the plot itself and plots that only share bounding-box area;
			// both are filtered out below.
			List<PreparedGeometry> candidates = tree.query(env);

			ArrayList<Integer> plotNeighbors = new ArrayList<Integer>();
			ArrayList<Float> plotNeighborsBorderLength = new ArrayList<Float>();

			for (PreparedGeometry candidatePreparedGeom : candidates) {
				Integer candidatePlotGrupedId = plotsByGeometry
						.get(candidatePreparedGeom);

				// The Integer id is unboxed for the comparison with the plot index, and buffer(0)
				// cleans both shapes before the intersects test.
				if ((candidatePlotGrupedId != plotCounter)
						&& EnhancedPrecisionOp.buffer(
								candidatePreparedGeom.getGeometry(), 0).intersects(
										EnhancedPrecisionOp.buffer(geom, 0))) {
					{

						Geometry intersection = GeometriesUtils
								.customIntersection(geom,
										candidatePreparedGeom.getGeometry());

						// Zero length means the plots meet only at points, which does not count as
						// neighbouring; for overlapping plots the length is the perimeter of the
						// overlap.
						if (intersection.getLength() > 0) {

							plotNeighbors.add(candidatePlotGrupedId);
							// The shared length is narrowed to float for neighborsFrontier.
							plotNeighborsBorderLength.add(Double.valueOf(
									intersection.getLength()).floatValue());
						}
					}
				}
			}

			// Offset where this plot's neighbours start. For example, if plot 0 has neighbours 1
			// and 2 and plot 1 has neighbour 0, the offsets run 0, 2, 3.
			neighborsIndex.add(neighbors.size());
			neighbors.addAll(plotNeighbors);
			neighborsFrontier.addAll(plotNeighborsBorderLength);

			plotCounter++;
		}

		// Closing index: end of the last plot's neighbors
		neighborsIndex.add(neighbors.size());

		// Copied into primitive arrays, which are what the serialized data receives.
		neighborsIndexArray = new int[neighborsIndex.size()];
		neighborsArray = new int[neighbors.size()];
		neighborsFrontierArray = new float[neighborsFrontier.size()];

		for (int i = 0; i < neighborsIndex.size(); i++) {
			neighborsIndexArray[i] = neighborsIndex.get(i);
		}

		for (int i = 0; i < neighbors.size(); i++) {
			neighborsArray[i] = neighbors.get(i);
			neighborsFrontierArray[i] = neighborsFrontier.get(i);
		}
	}

	/**
	 * Check if geometry has more than 60% of its area with CA or AG land uses.
	 * 
	 * @param plotGeom
	 * @return
	 * @throws IteratorException
	 */
	private final boolean itemToCut(Geometry plotGeom) throws IteratorException {

		// Without a land-use layer, no plot is cut.
		if (landUsesLayer == null) {
			return false;
		}

		int field = landUsesLayer.getFieldIndexByName("USO_SIGPAC");
		double intersectionArea = 0;

		// Overlap areas are summed feature by feature. Example: a plot of 1000 with 400 of CA and
		// 250 of AG sums 650, which is above 600, so the plot is cut.
		for (IFeature landUseFeature : landUsesFeatures) {
			String landUseName = (String) landUseFeature.getRecord().getValue(
					field);

			// Codes are compared exactly, so lowercase values are not counted here.
			if ((landUseName.equals("CA") || landUseName.equals("AG"))
					&& GeometriesUtils.customIntersects(plotGeom,
							landUseFeature.getGeometry())) {

				double area = GeometriesUtils.customIntersection(plotGeom,
						landUseFeature.getGeometry()).getArea();

				intersectionArea += area;

			}
		}

		if (intersectionArea > 0.6 * plotGeom.getArea()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Group the intersection plots in the original layer as one
	 * 
	 * @param itemsToCut
	 * @return
	 */
	private List<Geometry> unionOfItemsToCut(List<Geometry> itemsToCut) {

		List<Geometry> newItemsToCut = new ArrayList<Geometry>();

		// An empty list returns early, before index 0 is read.
		if (itemsToCut.isEmpty()) {
			return newItemsToCut;
		}

		// Every item is unioned in, so the result holds the parts of the union of all candidates:
		// shapes sharing a border dissolve into one polygon, and separate ones stay as separate
		// parts.
		Geometry items = itemsToCut.get(0);

		for (int geomToCut1Index = 0; geomToCut1Index < itemsToCut.size(); geomToCut1Index++) {

			Geometry geomToCut1 = itemsToCut.get(geomToCut1Index);

			items = GeometriesUtils.customUnion(items, geomToCut1);

			for (int geomToCut2Index = geomToCut1Index + 1; geomToCut2Index < itemsToCut
					.size(); geomToCut2Index++) {

				Geometry geomToCut2 = itemsToCut.get(geomToCut2Index);

				double intersectionLength = GeometriesUtils.customIntersection(
						geomToCut1, geomToCut2).getLength();

				if (intersectionLength > 10) {
					items = GeometriesUtils.customUnion(items, geomToCut2);
				}
			}
		}

		// Each part of the union becomes one shape to cut.
		for (int geomIndex = 0; geomIndex < items.getNumGeometries(); geomIndex++) {
			newItemsToCut.add(items.getGeometryN(geomIndex));
		}

		return newItemsToCut;

	}

	/**
	 * Escribe los datos del preprocesado en un fichero serializable.
	 * 
	 * @throws GeoAlgorithmExecutionException
	 */
	private final void savePreprocessingSerializable()
			throws GeoAlgorithmExecutionException {

		UsefulMethods.info("genetic_algorithm.finish.saving_solution",
				preprocessingDataFileName);

		// The argument order must match the RuralAreaPreprocessedData constructor; the two static
		// scales are stored too, so the file carries the values of this run.
		RuralAreaPreprocessedData data = new RuralAreaPreprocessedData(
				plotsGeometries, buildingsGeometries, plotsNumber,
				buildingsNumber, traditionalBuildingsNumber,
				traditionalHousingBuildingsNumber, housingBuildingsNumber,
				excludedPlots, plotAspect, plotSlope, landUses,
				distanceToRoads, distanceToAlleyway, distanceToSquare,
				minimumDistanceToSewerageNet, minimumDistanceToWaterSupply,
				minimumDistanceToLightingPoints, area, frontier, totalArea,
				neighborsIndexArray, neighborsArray, neighborsFrontierArray,
				isTraditionalBuilding, isHousingBuilding,
				isConsolidatedBuilding, housingBuildingType,
				historicalBuildingType, publicBuildingType, ruralBuildingType,
				ruralActivityBuildingType,
				traditionalPlotAreaInLawDistanceToBuildings,
				traditionalPlotAreaInDMCDistanceToBuildings,
				commonPlotAreaInDistanceToBuildings,
				traditionalAreaDMCBuildingsBuffer,
				traditionalAreaLawBuildingsBuffer, commonAreaBuildingsBuffer,
				plotsAndBuildings, hasBuildings,
				traditionalBuildableMinimunPlotArea,
				commonBuildableMinimunPlotArea, optimumDMCIndividual,
				optimumLawIndividual, potencialTraditionalPlotInDMCDistance,
				potencialTraditionalPlotInLawDistance,
				potencialCommonPlotInDMCDistance,
				potencialCommonPlotInLawDistance, plotDistances,
				maximumPlotDistance, traditionalDMCAreaOptimalDefinition,
				traditionalLawAreaOptimalDefinition,
				commonDMCAreaOptimalDefinition, commonLawAreaOptimalDefinition,
				TRADITIONAL_BUILDINGS_DMC_BUFFER, COMMON_BUILDINGS_DMC_BUFFER);
		UsefulMethods.info(data.toString());

		FileOutputStream fileOut;

		try {

			// The whole object is written with Java serialization to preprocessingDataFileName;
			// either kind of I/O failure is wrapped with its message only.
			fileOut = new FileOutputStream(preprocessingDataFileName);
			ObjectOutputStream out = new ObjectOutputStream(fileOut);
			out.writeObject(data);
			out.close();
			fileOut.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			throw new GeoAlgorithmExecutionException(e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
			throw new GeoAlgorithmExecutionException(e.getMessage());
		}

	}

	/**
	 * Save the attributes result of this algorithm
	 * 
	 * @throws GeoAlgorithmExecutionException
	 */
	private final void savePreprocessingShp()
			throws GeoAlgorithmExecutionException {

		UsefulMethods.info("genetic_algorithm.finish.writing_output");

		// vector output
		Class[] fieldTypes = { Integer.class, Boolean.class, Boolean.class,
				Boolean.class, Boolean.class, String.class, String.class,
				String.class, Integer.class, Integer.class, Integer.class,
				Double.class, Double.class, Double.class };

		// fieldNames and fieldTypes are parallel arrays of 14 entries, and layerValues below uses
		// the same positions, so a change to one of them must be made to all three.
		String[] fieldNames = { "ID", "ED", "ED_TRAD", "VIV_TRAD", "ED_CONS",
				"ORIENTACION", "PENDIENTE", "USOS_SUELO", "D_CARRET",
				"D_AVENIDAS", "D_PLAZAS", "MIN_SANEAM", "MIN_ABAST",
				"MIN_LUZ" };

		// The layer is registered under RESULT through SEXTANTE's output handling.
		IVectorLayer layerOut = getNewVectorLayer(RESULT,
				UsefulMethods.getText("genetic_algorithm.layer.out"),
				IVectorLayer.SHAPE_TYPE_POLYGON, fieldTypes, fieldNames);

		int plotIndex = 0;

		setProgressText(Sextante
				.getText("genetic_algorithm.finish.saving_shape"));

		// Save plots
		for (Geometry plotGeom : plotsGeometries) {

			setProgress(plotIndex, plotsNumber);

			Object[] layerValues = new Object[fieldTypes.length];

			Boolean hasTraditionalBuildings = Boolean.FALSE;
			Boolean hasHousingBuildings = Boolean.FALSE;
			Boolean hasConsolidatedBuildings = Boolean.FALSE;

			// The flags are ORed over the buildings still linked to the plot after trimming;
			// VIV_TRAD uses the traditional-housing flag, not plain housing.
			if (hasBuildings[plotIndex]) {

				for (int buildingIndex = 0; buildingIndex < buildingsNumber; buildingIndex++) {
					if (plotsAndBuildings[(plotIndex * buildingsNumber)
					                      + buildingIndex]) {
						if (isTraditionalBuilding[buildingIndex]) {
							hasTraditionalBuildings = Boolean.TRUE;
						}

						if (isTraditionalHousingBuilding[buildingIndex]) {
							hasHousingBuildings = Boolean.TRUE;
						}

						if (isConsolidatedBuilding[buildingIndex]) {
							hasConsolidatedBuildings = Boolean.TRUE;
						}
					}
				}
			}

			// The ID is the plot's position in plotsGeometries, which matches every serialized
			// per-plot array.
			layerValues[0] = plotIndex;
			layerValues[1] = hasBuildings[plotIndex];
			layerValues[2] = hasTraditionalBuildings;
			layerValues[3] = hasHousingBuildings;
			layerValues[4] = hasConsolidatedBuildings;
			layerValues[5] = plotAspect[plotIndex];
			layerValues[6] = plotSlope[plotIndex];
			layerValues[7] = landUses[plotIndex];
			// The D_ columns carry the access codes from getDistanceToRoads, while the MIN_
			// columns carry metric distances.
			layerValues[8] = distanceToRoads[plotIndex];
			layerValues[9] = distanceToAlleyway[plotIndex];
			layerValues[10] = distanceToSquare[plotIndex];
			layerValues[11] = minimumDistanceToSewerageNet[plotIndex];
			layerValues[12] = minimumDistanceToWaterSupply[plotIndex];
			layerValues[13] = minimumDistanceToLightingPoints[plotIndex];

			layerOut.addFeature(plotGeom, layerValues);

			plotIndex++;
		}
	}

	/**
	 * Une los buffers de las edificaciones del área indicada, a una distancia
	 * de bufferDistanceRatio * buffer.
	 * 
	 * @param bufferDistanceRatio
	 * @param buffer
	 * @param traditional
	 * @return
	 */
	private final Geometry calculateBuffer(double bufferDistanceRatio,
			double buffer, boolean traditional) {

		// Example: a ratio of 1.5 and a scale of 40 buffer each selected building by 60. The union
		// grows one building at a time, and the result is null when no building is selected.
		double bufferDistance = bufferDistanceRatio * buffer;

		Geometry geom = null;
		int buildingIndex = 0;

		for (IFeature building : buildingsFeatures) {
			if ((traditional && isBuildingForTraditionalArea(buildingIndex))
					|| (!traditional && isBuildingForCommonArea(buildingIndex))) {

				if (geom != null) {
					geom = geom.union(building.getGeometry().buffer(
							bufferDistance));
				} else {
					geom = building.getGeometry().buffer(bufferDistance);
				}
			}
			buildingIndex++;
		}

		return geom;
	}

	/**
	 * Devuelve true si algún polígono del área contiene más de 2 viviendas
	 * tradicionales, o más de 1 vivienda en el área común.
	 * 
	 * @param geom
	 * @param traditional
	 * @return
	 */
	private final boolean existsArea(Geometry geom, boolean traditional) {
		// A null geometry, as calculateBuffer returns with no selected building, means no area.
		if (geom == null) {
			return false;
		}

		int geometryIndex = 0;

		// Each part is checked on its own; the first part holding more than two traditional
		// housings, or more than one housing for the common area, returns true.
		while (geometryIndex < geom.getNumGeometries()) {

			Geometry polygon = geom.getGeometryN(geometryIndex);

			int totalBuildings = 0;
			int buildingCounter = 0;

			// This counts housing flags directly, ignoring the useHousings settings; a housing
			// counts when it touches the part at all, so a building spanning two parts counts in
			// both.
			for (IFeature building : buildingsFeatures) {
				if ((traditional && isTraditionalHousingBuilding[buildingCounter])
						|| (!traditional && isHousingBuilding[buildingCounter])) {

					if (GeometriesUtils.customIntersects(polygon,
							building.getGeometry())) {
						totalBuildings++;
					}
				}
				buildingCounter++;
			}

			if ((traditional && totalBuildings > 2)
					|| (!traditional && totalBuildings > 1)) {
				return true;
			}

			geometryIndex++;
		}

		return false;
	}

	/**
	 * Calcula el área común óptima a partir de los buffers de las
	 * edificaciones del área común.
	 * 
	 * @return
	 * @throws PlanningAlgorithmException
	 */
	private final Geometry getCommonAreaOptimalDefinition()
			throws PlanningAlgorithmException {
		Geometry commonGeom = null;
		// Same 1.5 start ratio as the traditional area, after which getOptimalGeometryArea adds
		// half the common scale.
		double bufferDistance = 1.5 * COMMON_BUILDINGS_DMC_BUFFER;

		int buildingIndex = 0;

		for (IFeature building : buildingsFeatures) {
			if (isBuildingForCommonArea(buildingIndex)) {
				if (commonGeom != null) {
					commonGeom = commonGeom.union(building.getGeometry().buffer(
							bufferDistance));
				} else {
					commonGeom = building.getGeometry().buffer(bufferDistance);
				}
			}

			buildingIndex++;
		}

		// Null when no building is selected for the common area, so the loop never started the
		// union.
		if (commonGeom == null) {
			UsefulMethods
			.info("No tiene \u00ef\u00bf\u00bdrea com\u00ef\u00bf\u00bdn porque no tiene suficientes edificaciones");
			return null;
		} else {

			return getOptimalGeometryArea(commonGeom,
					0.5 * COMMON_BUILDINGS_DMC_BUFFER, false);

		}
	}

	/**
	 * Amplía con dmcBuffer los polígonos que se tocan tras ampliarlos y guarda
	 * el buffer resultante de cada edificación.
	 */
	private final Geometry getOptimalGeometryArea(
			Geometry firstBufferGeometry,
			final double dmcBuffer, final boolean traditional) {

		// Parts with fewer than two selected buildings are dropped first, and null is returned
		// when none remain.
		if (firstBufferGeometry == null) {
			return null;
		}

		// Eliminamos todos los poligonos en los que no entra mas de una edificación
		firstBufferGeometry = removePolygons(firstBufferGeometry, traditional);

		if (firstBufferGeometry == null) {
			return null;
		}

		// With a single part nothing can join it, so the buildings touching it get 1.5 times the
		// scale and the part is returned unchanged.
		if (firstBufferGeometry.getNumGeometries() == 1) {
			Geometry geom = firstBufferGeometry.getGeometryN(0);

			int buildingIndex = 0;
			for (IFeature buildingFeature : buildingsFeatures) {
				if (GeometriesUtils.customIntersects(
						buildingFeature.getGeometry(), geom)) {
					if (traditional) {
						traditionalAreaDMCBuildingsBuffer[buildingIndex] = 1.5
								* TRADITIONAL_BUILDINGS_DMC_BUFFER;
					} else {
						commonAreaBuildingsBuffer[buildingIndex] = 1.5
								* COMMON_BUILDINGS_DMC_BUFFER;
					}

				}

				buildingIndex++;
			}

			return firstBufferGeometry;
		}

		// Ampliamos cada polígono con el buffer de DMC
		List<Geometry> polygonsSecondBuffer = new ArrayList<Geometry>();
		// Example: a scale of 20 gives parts buffered by 30, widened here by 10. Two parts 15
		// apart each grow by 10, so their widened shapes meet and their buildings get 40; a
		// distant part keeps its buffer of 30 and its buildings get 30.
		for (int geometryIndex = 0; geometryIndex < firstBufferGeometry
				.getNumGeometries(); geometryIndex++) {
			Geometry polygon = firstBufferGeometry.getGeometryN(geometryIndex);
			polygonsSecondBuffer.add(polygon.buffer(dmcBuffer));
		}

		// Pairwise test over all widened parts; any part that meets at least one other is marked.
		Set<Integer> intersectedPolygons = new HashSet<Integer>();

		for (int polygonIndex1 = 0; polygonIndex1 < polygonsSecondBuffer.size(); polygonIndex1++) {

			Geometry polygon1 = polygonsSecondBuffer.get(polygonIndex1);

			for (int polygonIndex2 = polygonIndex1 + 1; polygonIndex2 < polygonsSecondBuffer
					.size(); polygonIndex2++) {

				Geometry polygon2 = polygonsSecondBuffer.get(polygonIndex2);

				if (GeometriesUtils.customIntersects(polygon1, polygon2)) {
					intersectedPolygons.add(polygonIndex1);
					intersectedPolygons.add(polygonIndex2);
				}
			}
		}

		Geometry finalBufferGeometry = null;

		for (int i = 0; i < polygonsSecondBuffer.size(); i++) {

			Geometry geom = null;

			if (intersectedPolygons.contains(i)) {
				geom = polygonsSecondBuffer.get(i);

				int buildingIndex = 0;

				// Every building that touches the part gets the distance, whether it is selected
				// for the area or not; a building touching two parts keeps the value from the
				// later one.
				for (IFeature buildingFeature : buildingsFeatures) {
					if (GeometriesUtils.customIntersects(
							buildingFeature.getGeometry(), geom)) {
						if (traditional) {
							traditionalAreaDMCBuildingsBuffer[buildingIndex] = 2
									* TRADITIONAL_BUILDINGS_DMC_BUFFER;
						} else {
							commonAreaBuildingsBuffer[buildingIndex] = 2
									* COMMON_BUILDINGS_DMC_BUFFER;
						}
					}

					buildingIndex++;
				}

			} else {
				// Unmarked parts are taken unwidened from the same position, which relies on the
				// widened list keeping the part order.
				geom = firstBufferGeometry.getGeometryN(i);

				int buildingIndex = 0;
				for (IFeature buildingFeature : buildingsFeatures) {
					if (GeometriesUtils.customIntersects(
							buildingFeature.getGeometry(), geom)) {
						if (traditional) {
							traditionalAreaDMCBuildingsBuffer[buildingIndex] = 1.5
									* TRADITIONAL_BUILDINGS_DMC_BUFFER;
						} else {
							commonAreaBuildingsBuffer[buildingIndex] = 1.5
									* COMMON_BUILDINGS_DMC_BUFFER;
						}
					}

					buildingIndex++;
				}
			}

			// Marked parts enter widened and the rest at their original size, all unioned into one
			// geometry.
			if (finalBufferGeometry != null) {
				finalBufferGeometry = finalBufferGeometry.union(geom);
			} else {
				finalBufferGeometry = geom;
			}

		}

		return finalBufferGeometry;
	}

	/**
	 * Quita del área las parcelas que la cortan y no tienen viviendas dentro
	 * del área.
	 */
	private final Geometry cutAreas(Geometry area, boolean traditional) {

		// cleanGeometryCollections runs first, and a null result passes straight through.
		Geometry newArea = GeometriesUtils.cleanGeometryCollections(area);

		if (newArea == null) {
			return null;
		}

		try {
			int plotCounter = 0;
			setProgressText(UsefulMethods
					.getText("preprocessing_algorithm.rural_area.plots.cut"));

			// Plots are visited in index order and newArea shrinks along the way, so later tests
			// see earlier cuts.
			for (Geometry plotGeometry : plotsGeometries) {

				setProgress(plotCounter, plotsNumber);

				double intersectionArea = GeometriesUtils.customIntersection(
						newArea, plotGeometry).getArea();

				// Only plots that are partly covered: some overlap, with more than 0.1 of the plot
				// left outside; plots fully covered stay untouched.
				if (intersectionArea > 0
						&& plotGeometry.getArea() - intersectionArea > 0.1) {

					int buildingCounter = 0;

					boolean hasBuilding = false;
					boolean cutArea = true;

					// A straddling plot survives only if one of its linked housings lies in the
					// area. Otherwise, including when it has no linked housing, the whole plot is
					// subtracted. Example: a plot of 500 with 200 inside, whose only housing lies
					// outside, loses those 200.
					for (IFeature buildingFeature : buildingsFeatures) {

						if (plotsAndBuildings[(plotCounter * buildingsNumber)
						                      + buildingCounter]
						                      && isHousingBuilding[buildingCounter]) {
							hasBuilding = true;

							if (GeometriesUtils.customIntersects(newArea,
									buildingFeature.getGeometry())) {
								cutArea = false;
							}
						}

						buildingCounter++;
					}

					// Both operands are cleaned with buffer(0) before EnhancedPrecisionOp takes
					// the difference.
					if (!hasBuilding || cutArea) {
						newArea = EnhancedPrecisionOp.difference(
								EnhancedPrecisionOp.buffer(newArea, 0),
								EnhancedPrecisionOp.buffer(plotGeometry, 0));
					}
				}

				plotCounter++;
			}

			// Parts left with fewer than two selected buildings are removed, and a
			// TopologyException anywhere above makes the result null.
			return removePolygons(newArea, traditional);

		} catch (TopologyException e) {
			UsefulMethods.info("\u00ef\u00bf\u00bd\u00ef\u00bf\u00bdError al calcular la geometr\u00ef\u00bf\u00bda!!");
			return null;
		}

	}

	/**
	 * Recorta el área y le añade la parte de parcela cercana a las viviendas
	 * que quedan a menos de 10 metros del área.
	 */
	private final Geometry cutAreasWithNearbyHousings(Geometry area,
			boolean traditional) {

		// Trims first; any null from cutAreas ends the method with null.
		Geometry newArea = cutAreas(area, traditional);

		if (newArea == null) {
			return null;
		}

		int plotIndex = 0;

		setProgressText(UsefulMethods
				.getText("preprocessing_algorithm.rural_area.plots.cut.nearbyHousings"));

		// Check housings for not includings groups of plots.
		for (Geometry plotGeom : plotsGeometries) {
			// Plots that overlap the trimmed area by more than 0.1, or touch it, are searched for
			// linked housings that lie outside the area but within 10 of it.
			double intersectionArea = GeometriesUtils.customIntersection(
					newArea, plotGeom).getArea();

			if (intersectionArea > 0.1
					|| EnhancedPrecisionOp.buffer(plotGeom, 0).touches(
							EnhancedPrecisionOp.buffer(newArea, 0))) {

				int buildingIndex = 0;

				for (IFeature buildingFeature : buildingsFeatures) {
					Geometry buildingGeom = buildingFeature.getGeometry();

					// Only housings linked to this plot that do not yet intersect the area are
					// candidates.
					if (plotsAndBuildings[(plotIndex * buildingsNumber)
					                      + buildingIndex]
					                      && isHousingBuilding[buildingIndex]
					                                           && !(GeometriesUtils.customIntersects(buildingGeom, newArea))) {

						Geometry buildingBuffer = EnhancedPrecisionOp.buffer(
								buildingGeom, 10);

						if (GeometriesUtils.customIntersects(buildingBuffer,
								newArea)) {

							// The added piece is what the four-argument customIntersection returns
							// for the building, 15 and this plot. newArea grows as the loop runs,
							// so a later plot may touch it only because of an earlier addition.
							Geometry intersection = GeometriesUtils
									.customIntersection(buildingGeom, 15,
											plotGeom, 0);

							newArea = EnhancedPrecisionOp.union(
									EnhancedPrecisionOp.buffer(intersection, 0),
									EnhancedPrecisionOp.buffer(newArea, 0));
						}
					}

					buildingIndex++;
				}
			}

			plotIndex++;
		}

		// Added pieces are counted like any other part when removePolygons runs again.
		return removePolygons(newArea, traditional);
	}

	/**
	 * Devuelve la unión de los polígonos que contienen más de una edificación
	 * del área, o null si no queda ninguno.
	 */
	private final Geometry removePolygons(Geometry geom, boolean traditional) {

		Geometry newGeom = null;

		// Each part is kept only if more than one building selected for the area intersects it;
		// kept parts are unioned after buffer(0) cleanup, and null means no part qualified.
		for (int geometryIndex = 0; geometryIndex < geom.getNumGeometries(); geometryIndex++) {

			Geometry polygon = geom.getGeometryN(geometryIndex);

			int totalBuildings = 0;
			int buildingCounter = 0;

			for (IFeature building : buildingsFeatures) {
				if ((traditional && isBuildingForTraditionalArea(buildingCounter))
						|| (!traditional && isBuildingForCommonArea(buildingCounter))) {

					if (GeometriesUtils.customIntersects(polygon,
							building.getGeometry())) {
						totalBuildings++;
					}
				}

				buildingCounter++;
			}

			if (totalBuildings > 1) {
				if (newGeom != null) {
					newGeom = EnhancedPrecisionOp
							.union(EnhancedPrecisionOp.buffer(newGeom, 0),
									EnhancedPrecisionOp.buffer(polygon, 0));
				} else {
					newGeom = polygon;
				}
			}
		}

		return newGeom;
	}

	/**
	 * Calcula las propiedades de las edificaciones seleccionadas: si son
	 * tradicionales, viviendas o consolidadas, y sus tipos.
	 * 
	 * @param buildingsFeatures
	 */
	private final void getBuildingsProperties(List<IFeature> buildingsFeatures) {

		isTraditionalBuilding = new boolean[buildingsNumber];
		isHousingBuilding = new boolean[buildingsNumber];
		isTraditionalHousingBuilding = new boolean[buildingsNumber];

		isConsolidatedBuilding = new boolean[buildingsNumber];

		housingBuildingType = new String[buildingsNumber];
		historicalBuildingType = new String[buildingsNumber];
		publicBuildingType = new String[buildingsNumber];
		ruralBuildingType = new String[buildingsNumber];
		ruralActivityBuildingType = new String[buildingsNumber];

		// The loop follows buildingsFeatures order, so each flag and code lands at the building's
		// index.
		int buildingIndex = 0;
		for (IFeature buildingFeature : buildingsFeatures) {

			UsefulMethods.info("Edif tradicional?");

			if (isTraditionalBuilding(buildingFeature.getRecord())) {
				traditionalBuildingsNumber++;
				isTraditionalBuilding[buildingIndex] = true;

				UsefulMethods.info("TRUE");
			}

			UsefulMethods.info("Vivienda?");

			if (isHousingBuilding(buildingFeature.getRecord())) {
				housingBuildingsNumber++;
				isHousingBuilding[buildingIndex] = true;

				UsefulMethods.info("TRUE");
			}

			UsefulMethods.info("Vivenda tradicional?");

			// Traditional housing requires both flags on the same building.
			if (isTraditionalBuilding[buildingIndex]
					&& isHousingBuilding[buildingIndex]) {
				traditionalHousingBuildingsNumber++;
				isTraditionalHousingBuilding[buildingIndex] = true;

				UsefulMethods.info("TRUE");
			}

			UsefulMethods.info("Consolidada?");

			isConsolidatedBuilding[buildingIndex] = isConsolidatedBuilding(buildingFeature
					.getRecord());

			UsefulMethods.info(isConsolidatedBuilding[buildingIndex] + "");

			UsefulMethods.info("Tipo?");

			// The field index is looked up on the buildings layer by the enum name for every
			// building.
			String type = (String) buildingFeature.getRecord().getValue(
					buildings.getFieldIndexByName(SHAPE_BUILDING_ATTRIBUTES.tipo_habi
							.name()));
			
			UsefulMethods.info("Tipo I: " + type);

			// contains matches names exactly, so a lowercase code or a null value becomes none.
			if (!contains(TIPO_HABI.values(), type)) {

				type = "none";
			}

			housingBuildingType[buildingIndex] = type;

			// The four remaining type arrays all read tipo_edif, and each keeps the code only if
			// its own enum lists it.
			type = (String) buildingFeature.getRecord().getValue(
					buildings.getFieldIndexByName(SHAPE_BUILDING_ATTRIBUTES.tipo_edif
							.name()));

			UsefulMethods.info("Tipo II " + type);

			if (!contains(HISTORICAL_BUILDINGS_TYPE.values(), type)) {
				type = "none";
			}

			historicalBuildingType[buildingIndex] = type;

			type = (String) buildingFeature.getRecord().getValue(
					buildings.getFieldIndexByName(SHAPE_BUILDING_ATTRIBUTES.tipo_edif
							.name()));
			
			UsefulMethods.info("Tipo III " + type);

			if (!contains(PUBLIC_BUILDINGS_TYPE.values(), type)) {
				type = "none";
			}

			publicBuildingType[buildingIndex] = type;

			type = (String) buildingFeature.getRecord().getValue(
					buildings.getFieldIndexByName(SHAPE_BUILDING_ATTRIBUTES.tipo_edif
							.name()));
			
			UsefulMethods.info("Tipo IV: " + type);

			if (!contains(RURAL_BUILDINGS_TYPE.values(), type)) {
				type = "none";
			}

			ruralBuildingType[buildingIndex] = type;

			type = (String) buildingFeature.getRecord().getValue(
					buildings.getFieldIndexByName(SHAPE_BUILDING_ATTRIBUTES.tipo_edif
							.name()));
			
			UsefulMethods.info("Tipo V: " + type);

			if (!contains(RURAL_ACTIVITY_BUILDINGS_TYPE.values(), type)) {
				type = "none";
			}

			ruralActivityBuildingType[buildingIndex] = type;

			buildingIndex++;
		}
	}

	/**
	 * True when tipo_estru equals T ignoring case; a null value throws NullPointerException.
	 */
	private final boolean isTraditionalBuilding(IRecord buildingRecord) {
		return ((String) buildingRecord.getValue(buildings
				.getFieldIndexByName(SHAPE_BUILDING_ATTRIBUTES.tipo_estru
						.name()))).equalsIgnoreCase("T");
	}

	/**
	 * Any tipo_habi value other than OT, ignoring case, counts as housing, including codes outside
	 * TIPO_HABI; a null value throws NullPointerException.
	 */
	private final boolean isHousingBuilding(IRecord buildingRecord) {

		return !((String) buildingRecord
				.getValue(buildings
						.getFieldIndexByName(SHAPE_BUILDING_ATTRIBUTES.tipo_habi
								.name())))
								.equalsIgnoreCase(TIPO_HABI.OT.name());
	}

	/**
	 * True when consolida equals S ignoring case; a null value throws NullPointerException.
	 */
	private final boolean isConsolidatedBuilding(IRecord buildingRecord) {
		return ((String) buildingRecord.getValue(buildings
				.getFieldIndexByName(SHAPE_BUILDING_ATTRIBUTES.consolida
						.name()))).equalsIgnoreCase("S");
	}

	/**
	 * Calcula la DMC como la media del porcentaje percentageBuildingsInDMC de
	 * las menores distancias entre los centroides de las edificaciones del
	 * área indicada.
	 * 
	 * @param buildingsFeatures
	 * @param traditional
	 * @return
	 */
	private final double getDMC(List<IFeature> buildingsFeatures,
			boolean traditional) {

		// Example: four selected buildings give six centroid distances, and with a fraction of 0.5
		// the three smallest are averaged. With fewer than two selected buildings the list stays
		// empty and the result is 0.
		List<Double> distances = new ArrayList<Double>();

		int building1Index = 0;

		for (IFeature building1 : buildingsFeatures) {

			if ((traditional && isBuildingForTraditionalArea(building1Index))
					|| (!traditional && isBuildingForCommonArea(building1Index))) {
				// Each unordered pair is taken once, so m selected buildings give m(m-1)/2
				// distances, each inserted in place by a linear scan.
				for (int building2Index = building1Index + 1; building2Index < buildingsFeatures
						.size(); building2Index++) {

					if ((traditional && isBuildingForTraditionalArea(building2Index))
							|| (!traditional && isBuildingForCommonArea(building2Index))) {
						IFeature building2 = buildingsFeatures.get(building2Index);

						// Distances are between centroids, not between building outlines.
						double newDistance = building1.getGeometry()
								.getCentroid()
								.distance(building2.getGeometry().getCentroid());

						int distanceIndex = 0;

						for (Double distance : distances) {
							// The strict > places a new distance after any equal ones, which keeps
							// the list ascending.
							if (distance > newDistance) {
								break;
							}

							distanceIndex++;
						}

						distances.add(distanceIndex, newDistance);
					}
				}
			}

			building1Index++;
		}

		double dmc = 0;

		int distanceIndex = 0;

		// Truncates toward zero, e.g. 7 x 0.5 gives 3, but never below 1.
		int distancesNumber = Math.max(1, Double.valueOf(
				distances.size() * percentageBuildingsInDMC).intValue());

		UsefulMethods.info("rural_area.preprocessed_data.distances");
		UsefulMethods.info(
				"rural_area.preprocessed_data.distances.original_number",
				distances.size());

		String msg = "";

		for (Double distance : distances) {

			msg += distance + ";";
		}

		UsefulMethods.info(msg);
		UsefulMethods.info(
				"rural_area.preprocessed_data.distances.percentage",
				percentageBuildingsInDMC);
		UsefulMethods.info(
				"rural_area.preprocessed_data.distances.number",
				distancesNumber);

		msg = "";

		// Only the first distancesNumber entries, which are the smallest, are summed.
		for (Double distance : distances) {
			if (distanceIndex >= distancesNumber)
				break;

			msg += distance + ";";

			dmc += distance;

			distanceIndex++;
		}

		UsefulMethods.info(msg);

		return dmc / distancesNumber;
	}

	/**
	 * Comprueba las edificaciones que tiene la parcela pasada por parámetro.
	 * 
	 * @param allBuildingsFeatures
	 * @param plotGeometry
	 * @param buildingsFeatures
	 * @param buildingsGeometries
	 */
	private final void getBuildingsInPlot(List<IFeature> allBuildingsFeatures,
			Geometry plotGeometry, List<IFeature> buildingsFeatures,
			List<Geometry> buildingsGeometries) {

		// A building is appended only when buildingsGeometries does not already contain its
		// geometry; both lists grow together, so they stay aligned.
		for (IFeature buildingFeature : allBuildingsFeatures) {
			if (GeometriesUtils.customIntersects(plotGeometry,
					buildingFeature.getGeometry())
					&& !buildingsGeometries.contains(buildingFeature
							.getGeometry())) {
				buildingsFeatures.add(buildingFeature);
				buildingsGeometries.add(buildingFeature.getGeometry());

			}
		}
	}

	/**
	 * Calculo de la orientación predominante de la parcela.
	 * 
	 * @param plotsAspectList
	 * @param plotGeometry
	 * @return
	 * @throws IteratorException
	 */
	private final String getAspect(List<IFeature> plotsAspectList,
			Geometry plotGeometry) throws IteratorException {

		if (plotAspectLayer == null) {
			return EMPTY;
		}

		// Sums the overlap area per TIPO value and returns the value with the largest total,
		// lowercased; on a tie, the first key in HashMap iteration order wins, and with no overlap
		// the result is EMPTY.
		Map<String, Double> aspectSurfaces = new HashMap<String, Double>();

		int field = plotAspectLayer.getFieldIndexByName("TIPO");

		for (IFeature plotAspectFeature : plotsAspectList) {

			String aspect = (String) plotAspectFeature.getRecord().getValue(
					field);

			double surface = 0;

			if (GeometriesUtils.customIntersects(plotGeometry,
					plotAspectFeature.getGeometry())) {

				// Uses plain Geometry.intersection, so a TopologyException here propagates out of
				// the whole run.
				surface = plotGeometry.intersection(
						plotAspectFeature.getGeometry()).getArea();

				Double totalSurface = aspectSurfaces.get(aspect);

				if (totalSurface == null) {
					totalSurface = 0.0;
				}

				aspectSurfaces.put(aspect, totalSurface + surface);
			}
		}

		double maxSurface = 0;
		String finalAspect = EMPTY;

		for (String key : aspectSurfaces.keySet()) {

			if (aspectSurfaces.get(key) > maxSurface) {
				maxSurface = aspectSurfaces.get(key);
				finalAspect = key;
			}
		}

		return finalAspect.toLowerCase();
	}

	/**
	 * Calculo de la pendiente predominante de la parcela.
	 * 
	 * @param slopeList
	 * @param plotGeometry
	 * @return
	 * @throws IteratorException
	 */
	private final String getSlope(List<IFeature> slopeList, Geometry plotGeometry)
			throws IteratorException {

		if (slopeLayer == null) {
			return EMPTY;
		}

		Map<String, Double> slopeSurfaces = new HashMap<String, Double>();

		// Same scheme as getAspect, on the PENDIENTE field, with the field index looked up for
		// every feature.
		for (IFeature slopeFeature : slopeList) {

			String slopeString = (String) slopeFeature
					.getRecord()
					.getValue(
							slopeLayer.getFieldIndexByName("PENDIENTE"));

			double surface = 0;

			if (GeometriesUtils.customIntersects(plotGeometry,
					slopeFeature.getGeometry())) {
				surface += plotGeometry.intersection(slopeFeature.getGeometry())
						.getArea();

				Double totalSurface = slopeSurfaces.get(slopeString);

				if (totalSurface == null) {
					totalSurface = 0.0;
				}

				slopeSurfaces.put(slopeString, totalSurface + surface);
			}
		}

		double maxSurface = 0;
		String finalSlope = EMPTY;

		for (String key : slopeSurfaces.keySet()) {

			if (slopeSurfaces.get(key) > maxSurface) {
				maxSurface = slopeSurfaces.get(key);
				finalSlope = key;
			}
		}

		return finalSlope.toLowerCase();
	}

	/**
	 * Calculamos los usos de suelo del SIGPAC (Sistema de Información
	 * Geográfica de Parcelas Agrícolas) y los parques y jardines que se
	 * solapan con la parcela, como lista "uso:superficie" separada por comas.
	 * 
	 * @param plotIndex
	 * @param plotGeometry
	 * @param parksGardensFeatures
	 * @return
	 * @throws IteratorException
	 * @throws PlanningAlgorithmException
	 */
	private final String getLandUses(int plotIndex, Geometry plotGeometry,
			List<IFeature> parksGardensFeatures) throws IteratorException,
			PlanningAlgorithmException {

		// Without a land-use layer the result is EMPTY, with parks and gardens left out as well.
		if (landUsesLayer == null) {
			return EMPTY;
		}

		// Example result: ca:350.2,ar:12.5. There is one entry per overlapping feature, so the
		// same code can appear more than once.
		String uses = EMPTY;
		double intersectionArea;
		int field = landUsesLayer.getFieldIndexByName("USO_SIGPAC");

		for (IFeature landUseFeature : landUsesFeatures) {

			// Codes are lowercased here, while itemToCut compares the uppercase CA and AG.
			String landUseName = ((String) landUseFeature.getRecord()
					.getValue(field)).toLowerCase();

			try {

				intersectionArea = GeometriesUtils.customIntersection(
						plotGeometry, landUseFeature.getGeometry())
						.getArea();

				// Land-use overlaps of 0.1 or less are left out, and a TopologyException skips
				// just that feature.
				if (intersectionArea > 0.1) {
					uses += landUseName + ":" + intersectionArea + ",";
				}

			} catch (TopologyException e) {
				UsefulMethods.info("La parcela " + plotIndex
						+ " y el uso " + field + " fallan en la intersecci\u00ef\u00bf\u00bdn");
			}
		}

		for (IFeature parkGardenFeature : parksGardensFeatures) {

			// Parks and gardens are listed as ar whenever customIntersects is true, without the
			// 0.1 floor, so a zero area can appear.
			if (GeometriesUtils.customIntersects(plotGeometry,
					parkGardenFeature.getGeometry())) {
				uses += "ar:"
						+ plotGeometry.intersection(
								parkGardenFeature.getGeometry()).getArea()
								+ ",";
			}
		}

		// Drops the trailing comma; an empty string is returned as is.
		if (!uses.isEmpty()) {
			uses = uses.substring(0, uses.length() - 1);
		}

		return uses;
	}

	/*
	 * Calcula las distancias de la parcela a las vías y a las
	 * infraestructuras.
	 */
	private final void getMinumumDistancesToElements(int plotIndex,
			Geometry plotGeometry, List<IFeature> roadsLinesFeatures,
			List<IFeature> roadsPolygonFeatures,
			List<IFeature> sewerageNetFeatures,
			List<IFeature> waterSupplyFeatures,
			List<IFeature> lightingPointsFeatures) {

		// The arrays are allocated on the call for plot 0, so calls must start there and cover
		// every plot once.
		if (plotIndex == 0) {
			minimumDistanceToRoads = new double[plotsNumber];
			minimumDistanceToAlleyway = new double[plotsNumber];
			minimumDistanceToSquare = new double[plotsNumber];

			minimumDistanceToSewerageNet = new double[plotsNumber];
			minimumDistanceToWaterSupply = new double[plotsNumber];
			minimumDistanceToLightingPoints = new double[plotsNumber];

			distanceToRoads = new byte[plotsNumber];
			distanceToAlleyway = new byte[plotsNumber];
			distanceToSquare = new byte[plotsNumber];
		}

		getMinimumDistanceToRoads(plotIndex, roadsLinesFeatures,
				roadsPolygonFeatures, plotGeometry);

		// Each infrastructure distance is the minimum over all features of its layer.
		minimumDistanceToSewerageNet[plotIndex] = getMinimumDistance(
				sewerageNetFeatures, plotGeometry);
		minimumDistanceToWaterSupply[plotIndex] = getMinimumDistance(
				waterSupplyFeatures, plotGeometry);
		minimumDistanceToLightingPoints[plotIndex] = getMinimumDistance(
				lightingPointsFeatures, plotGeometry);
	}

	private final void getMinimumDistanceToRoads(int plotIndex,
			List<IFeature> roadsLinesList, List<IFeature> roadsPolygonList,
			Geometry plotGeometry) {

		// Each class starts at Double.MAX_VALUE and stays there if no feature of that class
		// exists; TIPO_VIA codes other than T, R and P are ignored.
		double toRoads = Double.MAX_VALUE;
		double toAlleyways = Double.MAX_VALUE;
		double toSquares = Double.MAX_VALUE;

		for (IFeature feature : roadsLinesList) {
			double distance = plotGeometry.distance(feature.getGeometry());

			if (((String) feature.getRecord().getValue(
					roadsLinesLayer.getFieldIndexByName("TIPO_VIA")))
					.equals("T")) {
				if (distance < toAlleyways) {
					toAlleyways = distance;
				}
			} else if (((String) feature.getRecord().getValue(
					roadsLinesLayer.getFieldIndexByName("TIPO_VIA")))
					.equals("R")) {
				if (distance < toRoads) {
					toRoads = distance;
				}
			} else if (((String) feature.getRecord().getValue(
					roadsLinesLayer.getFieldIndexByName("TIPO_VIA")))
					.equals("P")) {

				if (distance < toSquares) {
					toSquares = distance;
				}
			}
		}

		// Polygon roads use the same codes, read from their own layer, and the minimum spans both
		// layers.
		for (IFeature feature : roadsPolygonList) {
			double distance = plotGeometry.distance(feature.getGeometry());

			if (((String) feature.getRecord().getValue(
					roadsPolygonsLayer.getFieldIndexByName("TIPO_VIA")))
					.equals("T")) {
				if (distance < toAlleyways) {
					toAlleyways = distance;
				}
			} else if (((String) feature.getRecord().getValue(
					roadsPolygonsLayer.getFieldIndexByName("TIPO_VIA")))
					.equals("R")) {
				if (distance < toRoads) {
					toRoads = distance;
				}
			} else if (((String) feature.getRecord().getValue(
					roadsPolygonsLayer.getFieldIndexByName("TIPO_VIA")))
					.equals("P")) {

				if (distance < toSquares) {
					toSquares = distance;
				}
			}
		}

		minimumDistanceToRoads[plotIndex] = toRoads;
		minimumDistanceToAlleyway[plotIndex] = toAlleyways;
		minimumDistanceToSquare[plotIndex] = toSquares;
	}

	/**
	 * Marca el acceso de cada parcela: 1 si es directo (a 10 metros o menos),
	 * 2 si es a través de una parcela vecina.
	 */
	private final void getDistanceToRoads() {

		setProgressText(UsefulMethods
				.getText("preprocessing_algorithm.rural_area.access_calculation"));

		for (int plotIndex = 0; plotIndex < plotsNumber; plotIndex++) {

			setProgress(plotIndex, plotsNumber);

			boolean accessToRoads = false;
			boolean accessToAlleyway = false;
			boolean accessToSquare = false;

			// Within 10 of a class counts as direct access.
			if (minimumDistanceToRoads[plotIndex] <= 10) {
				distanceToRoads[plotIndex] = RuralAreaPreprocessedData.DIRECT_ACCESS;
				accessToRoads = true;
			}

			if (minimumDistanceToAlleyway[plotIndex] <= 10) {
				distanceToAlleyway[plotIndex] = RuralAreaPreprocessedData.DIRECT_ACCESS;
				accessToAlleyway = true;
			}

			if (minimumDistanceToSquare[plotIndex] <= 10) {
				distanceToSquare[plotIndex] = RuralAreaPreprocessedData.DIRECT_ACCESS;
				accessToSquare = true;
			}

			// Otherwise a class is reached indirectly when any neighbour lies within 10 of it; a
			// class reached neither way keeps code 0.
			if (!accessToRoads || !accessToAlleyway || !accessToSquare) {

				// Neighbour slice from the compressed adjacency; the closing offset makes
				// plotIndex + 1 valid for the last plot.
				for (int neighborIndex = neighborsIndexArray[plotIndex]; neighborIndex < neighborsIndexArray[plotIndex + 1]; neighborIndex++) {

					int neighborId = neighborsArray[neighborIndex];

					if (!accessToRoads && minimumDistanceToRoads[neighborId] <= 10) {
						distanceToRoads[plotIndex] = RuralAreaPreprocessedData.INDIRECT_ACCESS;
						accessToRoads = true;
					}

					if (!accessToAlleyway && minimumDistanceToAlleyway[neighborId] <= 10) {
						distanceToAlleyway[plotIndex] = RuralAreaPreprocessedData.INDIRECT_ACCESS;
						accessToAlleyway = true;
					}

					if (!accessToSquare && minimumDistanceToSquare[neighborId] <= 10) {
						distanceToSquare[plotIndex] = RuralAreaPreprocessedData.INDIRECT_ACCESS;
						accessToSquare = true;
					}

					// Stops once all three classes are reached.
					if (accessToRoads && accessToAlleyway && accessToSquare) {
						break;
					}
				}
			}
		}
	}

	private final double getMinimumDistance(List<IFeature> featureList,
			Geometry geometry) {

		// Double.MAX_VALUE for an empty list.
		double minimumDistance = Double.MAX_VALUE;

		for (IFeature feature : featureList) {

			double distance = geometry.distance(feature.getGeometry());

			if (distance < minimumDistance) {
				minimumDistance = distance;
			}
		}

		return minimumDistance;
	}

	/**
	 * Devuelve true si un código está en un enumerado.
	 * 
	 * @param array
	 * @param item
	 * @return
	 */
	private final boolean contains(Enum[] array, String item) {

		// Exact, case-sensitive name match; a null item returns false.
		for (Enum e : array) {
			if (e.name().equals(item)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Devuelve true si la edificación pasada por índice es para calcular el
	 * espacio tradicional en cualquiera de los modos usados.
	 * 
	 * @param buildingIndex
	 * @return
	 */
	private final boolean isBuildingForTraditionalArea(int buildingIndex) {
		// With the housing option only traditional housings count, otherwise every traditional
		// building.
		if (useHousingsInTraditionalArea) {
			return isTraditionalHousingBuilding[buildingIndex];
		} else {
			return isTraditionalBuilding[buildingIndex];
		}
	}

	/**
	 * Devuelve true si la edificación pasada por índice es para calcular el
	 * espacio común en cualquiera de los modos usados.
	 * 
	 * @param buildingIndex
	 * @return
	 */
	private final boolean isBuildingForCommonArea(int buildingIndex) {
		// With the housing option every housing counts, otherwise only consolidated buildings.
		if (useHousingsInCommonArea) {
			return isHousingBuilding[buildingIndex];
		} else {
			return isConsolidatedBuilding[buildingIndex];
		}
	}
}
