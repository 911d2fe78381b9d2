package es.ralvinor.gac.planning.ruralarea.origin;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.precision.EnhancedPrecisionOp;

import es.ralvinor.gac.planning.ruralarea.preprocessing.RuralAreaPreprocessedData;
import es.ralvinor.gac.planning.utils.GeometriesUtils;
import es.ralvinor.gac.planning.utils.UsefulMethods;
import es.unex.sextante.core.GeoAlgorithm;
import es.unex.sextante.dataObjects.IFeature;
import es.unex.sextante.dataObjects.IFeatureIterator;
import es.unex.sextante.dataObjects.IVectorLayer;
import es.unex.sextante.exceptions.GeoAlgorithmExecutionException;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * The ruralAreaOriginAlgorithm class contains the implementation details to generate origin areas for the genetic algorithm from traditional housings.
 * 
 * @see es.unex.sextante.core.GeoAlgorithm
 * 
 */
public abstract class RuralAreaOriginAlgorithm extends GeoAlgorithm {

	/*
	 * INPUTS
	 */
	/** The geographical data of the rural areas. */
	protected static final String RURAL_AREA = "RURAL_AREA";
	/** The geographical data of the roads. */
	protected static final String ROADS_LINES = "ROADS_LINES";
	/** The percentage of traditional housings to select (possible values are 25%, 50% and 75%). */
	protected static final String PERCENTAGE_SELECTED_HOUSINGS = "PERCENTAGE_SELECTED_BUILDINGS";
	/** The preprocessed data of the rural area. */
	protected static final String PREPROCESSED_FILE = "PREPROCESSED_FILE";
	/** The output data folder. */
	protected static final String OUTPUT_FOLDER = "OUTPUT_FOLDER";

	// OPTIONS
	protected static final String SELECTED_HOUSINGS_25 = "25%";
	protected static final String SELECTED_HOUSINGS_50 = "50%";
	protected static final String SELECTED_HOUSINGS_75 = "75%";

	/*
	 * SHAPE CONSTANTS
	 */
	protected static enum SHAPE_BUILDING_ATTRIBUTES {
		tipo_estru, tipo_edif, consolida, tipo_habi;
	}

	protected static enum TIPO_HABI {
		P, S, D, B, OT;
	}

	/*
	 * INPUTS FILES
	 */
	/** The geographical data of the rural areas. */
	protected IVectorLayer ruralAreaLayer;
	/** The geographical data of the roads. */
	protected IVectorLayer roadsLinesLayer;

	/*
	 * INPUT PARAMETERS
	 */
	/** The percentage of traditional housings to select. */
	protected double percentageSelectedHousings;

	/** The preprocessed data of the rural area. */
	protected String recoveryFileName;

	/*
	 * OUTPUT FOLDER
	 */
	/** The output data folder. */
	protected String outputFolder;

	/*
	 * PREPROCESSING VALUES
	 */
	private List<Geometry> plotsGeometries;
	private List<Geometry> buildingsGeometries;
	private double traditionalDMCValue;
	private boolean[] isTraditionalBuilding;
	private boolean[] isHousingBuilding;

	@Override
	public abstract void defineCharacteristics();

	/**
	 * Initialize the algorithm private parameters.
	 * 
	 * @throws GeoAlgorithmExecutionException if some problem occurs while the parameters are initialized.
	 */
	protected abstract void initializePrivateParameters() throws GeoAlgorithmExecutionException;

	@Override
	public boolean processAlgorithm() throws GeoAlgorithmExecutionException {
		// INITIALIZE PRIVATE PARAMETERS
		initializePrivateParameters();
		// READ PREPROCESSING VALUES
		readPreprocessingData();

		IFeatureIterator ruralAreaIterator = ruralAreaLayer.iterator();
		/* Traditional housings. */
		List<Geometry> traditionalHousings = new ArrayList<Geometry>();

		int traditionalAreaCount = 0;

		while (ruralAreaIterator.hasNext()) {
			IFeature ruralAreaFeature = ruralAreaIterator.next();
			// The NUCLEO field (Integer as the genetic step writes it) is compared by its byte
			// value, so only features whose value is 1 count as traditional areas.
			Number nucleo = (Number) ruralAreaFeature.getRecord().getValue(ruralAreaLayer.getFieldIndexByName("NUCLEO"));
			/* Traditional area. */
			if (nucleo.byteValue() == RuralAreaPreprocessedData.TRADITIONAL_AREA) {
				traditionalAreaCount++;

				/* Buildings. */
				int buildingIndex = 0;
				// buildingIndex must advance for every building, not only matches, so it stays
				// aligned with the isTraditionalBuilding and isHousingBuilding arrays.
				for (Geometry buildingGeom : buildingsGeometries) {
					/* Traditional housing. */
					if (isTraditionalHousingBuilding(buildingIndex)) {
						// A housing belongs to the area when its centroid falls inside it; a
						// housing inside two traditional areas is added twice.
						if (ruralAreaFeature.getGeometry().intersects(buildingGeom.getCentroid())) {
							traditionalHousings.add(buildingGeom);
						}
					}
					buildingIndex++;
				}
			}
		}

		ruralAreaIterator.close();

		if (traditionalAreaCount == 0) {
			UsefulMethods.info("No existe NRHT");
			return true;
		}

		int housingsNumber = traditionalHousings.size();

		if (housingsNumber == 0) {
			UsefulMethods.info("No hay viviendas tradicionales en el NRHT");
			return true;
		} else {
			UsefulMethods.info("Viviendas tradicionales: " + housingsNumber);

		}

		/* Traditional housings ordered by minimum distance to a road. */
		List<Geometry> roads = GeometriesUtils.getGeometryList(roadsLinesLayer);
		List<Double> distances = new ArrayList<Double>();
		List<Integer> sortHousingsIndexes = new ArrayList<Integer>();
		int housingIndex = 0;

		for (Geometry buildingGeom : traditionalHousings) {
			// Starts above any real distance; with no roads every housing keeps this value and
			// keeps its original order.
			double minDistance = Integer.MAX_VALUE;

			for (Geometry roadGeom : roads) {
				double distance = buildingGeom.getCentroid().distance(roadGeom);
				if (distance < minDistance) {
					minDistance = distance;
				}
			}

			// Insertion sort: the new distance goes after all equal ones, so ties keep their
			// original order and distances stays ascending.
			int index = 0;
			for (Double dist : distances) {
				if (dist > minDistance) {
					break;
				}
				index++;
			}

			distances.add(index, minDistance);
			// sortHousingsIndexes holds positions into traditionalHousings in the same order as
			// distances, so its first entries are the housings nearest a road.
			sortHousingsIndexes.add(index, housingIndex);
			housingIndex++;
		}

		// Truncates toward zero, e.g. 0.25 * 7 = 1.75 gives 1 housing; a small count can give 0
		// housings.
		int selectedHousingsNumber = Double.valueOf(percentageSelectedHousings * housingsNumber).intValue();
		UsefulMethods.info("Viviendas tradicionales seleccionadas: " + selectedHousingsNumber);

		List<Geometry> selectedHousings = new ArrayList<Geometry>();

		for (int selectedHousingIndex = 0; selectedHousingIndex < selectedHousingsNumber; selectedHousingIndex++) {
			selectedHousings.add(traditionalHousings.get(sortHousingsIndexes.get(selectedHousingIndex)));
		}

		if (selectedHousings.size() == 0) {
			UsefulMethods.info("Ninguna vivienda seleccionada. " + percentageSelectedHousings + " * " + housingsNumber + " = 0");
			return true;
		}

		// Three nested buffers at 0.5, 1 and 1.5 times the traditional DMC value, each merged over
		// all selected housings.
		Geometry buffer_0_5 = EnhancedPrecisionOp.buffer(selectedHousings.get(0), 0.5 * traditionalDMCValue);
		Geometry buffer_1 = EnhancedPrecisionOp.buffer(selectedHousings.get(0), 1 * traditionalDMCValue);
		Geometry buffer_1_5 = EnhancedPrecisionOp.buffer(selectedHousings.get(0), 1.5 * traditionalDMCValue);

		for (int selectedHousingIndex = 1; selectedHousingIndex < selectedHousingsNumber; selectedHousingIndex++) {
			buffer_0_5 = EnhancedPrecisionOp.union(buffer_0_5, EnhancedPrecisionOp.buffer(selectedHousings.get(selectedHousingIndex), 0.5 * traditionalDMCValue));
			buffer_1 = EnhancedPrecisionOp.union(buffer_1, EnhancedPrecisionOp.buffer(selectedHousings.get(selectedHousingIndex), 1 * traditionalDMCValue));
			buffer_1_5 = EnhancedPrecisionOp.union(buffer_1_5, EnhancedPrecisionOp.buffer(selectedHousings.get(selectedHousingIndex), 1.5 * traditionalDMCValue));
		}

		// Parts holding fewer than three traditional housings, counted among all of them and not
		// only the selected ones, are removed from each buffer.
		buffer_0_5 = checkPolygons(buffer_0_5, traditionalHousings);
		buffer_1 = checkPolygons(buffer_1, traditionalHousings);
		buffer_1_5 = checkPolygons(buffer_1_5, traditionalHousings);

		Geometry origin_0_5 = null;
		Geometry origin_1 = null;
		Geometry origin_1_5 = null;

		// Each origin collects every plot touching its buffer; it starts null and the first
		// matching plot is taken as is (customUnion swallows the null and returns it).
		for (Geometry plotGeom : plotsGeometries) {
			if (plotGeom.intersects(buffer_0_5)) {
				origin_0_5 = origin_0_5 == null ? plotGeom : GeometriesUtils.customUnion(origin_0_5, plotGeom);
			}

			if (plotGeom.intersects(buffer_1)) {
				origin_1 = origin_1 == null ? plotGeom : GeometriesUtils.customUnion(origin_1, plotGeom);
			}

			if (plotGeom.intersects(buffer_1_5)) {
				origin_1_5 = origin_1_5 == null ? plotGeom : GeometriesUtils.customUnion(origin_1_5, plotGeom);
			}

		}

		// An origin stays null when no plot touches its buffer.
		GeometriesUtils.writeGeomInShp("BUFFER_0_5", outputFolder + "origen_0_5.shp", IVectorLayer.SHAPE_TYPE_POLYGON, origin_0_5, m_OutputFactory.getDefaultCRS());
		GeometriesUtils.writeGeomInShp("BUFFER_1", outputFolder + "origen_1.shp", IVectorLayer.SHAPE_TYPE_POLYGON, origin_1, m_OutputFactory.getDefaultCRS());
		GeometriesUtils.writeGeomInShp("BUFFER_1_5", outputFolder + "origen_1_5.shp", IVectorLayer.SHAPE_TYPE_POLYGON, origin_1_5, m_OutputFactory.getDefaultCRS());

		return !m_Task.isCanceled();
	}

	/**
	 * Check if the polygons contain at least three housings.
	 * 
	 * @param buffer the initial polygons.
	 * @param buildings the buildings.
	 * @return the checked polygons.
	 */
	private final Geometry checkPolygons(Geometry buffer, List<Geometry> buildings) {
		Geometry checkedBuffer = buffer;

		// Parts are read from the original buffer while removals go to checkedBuffer, so removing
		// one part does not shift the indexes being walked.
		for (int polygonIndex = 0; polygonIndex < buffer.getNumGeometries(); polygonIndex++) {
			Geometry polygonGeom = buffer.getGeometryN(polygonIndex);
			int buildingsNumber = 0;

			for (Geometry housingGeom : buildings) {
				if (polygonGeom.intersects(housingGeom.getCentroid())) {
					buildingsNumber++;
				}
			}

			/* Remove the polygons with fewer than three housings. */
			if (buildingsNumber < 3) {
				checkedBuffer = EnhancedPrecisionOp.difference(checkedBuffer, polygonGeom);
			}
		}

		return checkedBuffer;
	}

	/**
	 * Check if the building is a traditional housing.
	 * 
	 * @param buildingIndex the building index.
	 * @return if the building is a traditional housing.
	 */
	private final boolean isTraditionalHousingBuilding(int buildingIndex) {
		if (isTraditionalBuilding[buildingIndex] && isHousingBuilding[buildingIndex]) {
			return true;
		}
		return false;
	}

	/**
	 * Read preprocessing data.
	 */
	private final void readPreprocessingData() {
		RuralAreaPreprocessedData data = GeometriesUtils.readPreprocessedData(recoveryFileName);

		/* Geometries. */
		plotsGeometries = data.getPlotsGeometries();
		buildingsGeometries = data.getBuildingsGeometries();
		/* Scalar values. */
		traditionalDMCValue = data.getTraditionalDMCValue();
		/* Boolean list. */
		isTraditionalBuilding = data.getIsTraditionalBuilding();
		isHousingBuilding = data.getIsHousingBuilding();
	}
}
