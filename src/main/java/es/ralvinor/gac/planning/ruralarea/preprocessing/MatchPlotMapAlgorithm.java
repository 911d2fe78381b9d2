package es.ralvinor.gac.planning.ruralarea.preprocessing;

import es.ralvinor.gac.planning.utils.UsefulMethods;
import es.unex.sextante.core.GeoAlgorithm;
import es.unex.sextante.core.Sextante;
import es.unex.sextante.dataObjects.IFeature;
import es.unex.sextante.dataObjects.IFeatureIterator;
import es.unex.sextante.dataObjects.IVectorLayer;
import es.unex.sextante.exceptions.GeoAlgorithmExecutionException;
import es.unex.sextante.exceptions.RepeatedParameterNameException;

import java.util.ArrayList;
import java.util.List;

/**
 * MatchPlotMapAlgorithm class implementation. This class perform a match
 * between one plot map and a rural area. The goal is to get all geometry
 * features of the rural area that intersect the plot map.
 * 
 * 
 */
public class MatchPlotMapAlgorithm extends GeoAlgorithm {

	private static final String NAME = UsefulMethods
			.getText("preprocessing_algorithm.rural_area.match_plot_map.name.gui");

	// Constants to identify Input and Output Parameters.
	private static final String PLOT_MAP = "PLOT_MAP";
	private static final String RURAL_AREA = "RURAL_AREA";
	private static final String RESULT = "RESULT";

	// Variables to save input parameters.
	private IVectorLayer plotMap;
	private IVectorLayer ruralArea;

	// Variables to save information during execution.
	private List<IFeature> plotsFeatures;
	private int plotsNumber;

	/**
	 * Declares two input layers of any shape type and one output layer; a repeated parameter name
	 * is only logged, not thrown.
	 */
	public void defineCharacteristics() {
		setName(NAME);
		setGroup(UsefulMethods.RURAL_GROUP_NAME);

		try {

			// Input parameters
			m_Parameters.addInputVectorLayer(PLOT_MAP, UsefulMethods
					.getText("preprocessing_algorithm.rural_area.match_plot_map.plot_map"), -1, true);

			m_Parameters
					.addInputVectorLayer(RURAL_AREA, UsefulMethods
							.getText("preprocessing_algorithm.rural_area.match_plot_map.rural_area"), -1,
							true);

			addOutputVectorLayer(RESULT, UsefulMethods
					.getText("genetic_algorithm.layer.out"), IVectorLayer.SHAPE_TYPE_POLYGON);

		} catch (RepeatedParameterNameException e) {
			Sextante.addErrorToLog(e);
		}

	}

	@Override
	public boolean processAlgorithm() throws GeoAlgorithmExecutionException {

		// Get common parameters from the graphical interface.
		initializeCommonParameters();

		// Do algorithm calculations.
		dataPreProcessing();

		// Save preprocess result in output layer.
		savePreprocessingShp();

		// Reports failure when the user has cancelled, although both steps above have already run
		// by then.
		return !m_Task.isCanceled();

	}

	/**
	 * Get common parameters from the SEXTANTE parameters object.
	 * 
	 * @throws GeoAlgorithmExecutionException
	 */
	protected final void initializeCommonParameters()
			throws GeoAlgorithmExecutionException {

		plotMap = m_Parameters.getParameterValueAsVectorLayer(PLOT_MAP);
		ruralArea = m_Parameters.getParameterValueAsVectorLayer(RURAL_AREA);

	}


	/**
	 * This method performs a preprocessing during the data import.
	 * 
	 * This process perform a match between the input plot map and the rural
	 * area. The goal is to get all geometry features of the rural area that
	 * intersect the plot map.
	 * 
	 * 
	 * @throws GeoAlgorithmExecutionException
	 */
	private final void dataPreProcessing()
			throws GeoAlgorithmExecutionException {

		// Insantiate structure to save plots features
		plotsFeatures = new ArrayList<IFeature>();

		// Insantiate structure to save rural area features
		List<IFeature> ruralAreaFeatures = new ArrayList<IFeature>();

		// Load the rural area polygons
		IFeatureIterator ruralAreaIterator = ruralArea.iterator();
		// Both layers are read fully into memory, because the plot map is scanned again for every
		// rural-area feature.
		while (ruralAreaIterator.hasNext()) {
			ruralAreaFeatures.add(ruralAreaIterator.next());
		}
		ruralAreaIterator.close();
		
		List<IFeature> plotsMaps = new ArrayList<IFeature>();

		IFeatureIterator plotMapIterator = plotMap.iterator();
		while (plotMapIterator.hasNext()) {
			plotsMaps.add(plotMapIterator.next());
		}
		plotMapIterator.close();
		
		int totalNumber = ruralAreaFeatures.size();
		int plotCounter = 0;
		// Progress is reported over the rural-area features, since the outer loop walks through
		// them.
		for (IFeature ruralAreaFeature : ruralAreaFeatures) {
			
			setProgress(plotCounter, totalNumber);
			
			boolean ok = false;
			for (IFeature plotFeature : plotsMaps) {
				// A rural-area feature is kept if its overlap with any plot-map feature has area
				// above 0.001 in layer units, so features that only touch along an edge or point
				// are dropped; buffer(0.0) is applied to both geometries before intersecting.
				if (ruralAreaFeature
						.getGeometry()
						.buffer(0.0)
						.intersection(plotFeature.getGeometry().buffer(0.0))
						.getArea() > 0.001) {
					ok = true;
					// One matching plot is enough, so the inner search stops at the first hit and
					// each rural-area feature is added at most once.
					break;
				}
			}
			
			if (ok) {
				plotsFeatures.add(ruralAreaFeature);
			}

			plotCounter++;
		}

		// Number of plots
		plotsNumber = plotsFeatures.size();

	}

	/**
	 * Save one layer features in a new Shapefile.
	 * 
	 * @throws GeoAlgorithmExecutionException
	 */
	private final void savePreprocessingShp()
			throws GeoAlgorithmExecutionException {

		UsefulMethods.info("genetic_algorithm.finish.writing_output");

		// The output layer copies the rural area's shape type and field schema, so every kept
		// feature's record values can be written unchanged.
		IVectorLayer layerOut = getNewVectorLayer(RESULT, UsefulMethods
				.getText("genetic_algorithm.layer.out"), ruralArea
				.getShapeType(), ruralArea.getFieldTypes(), ruralArea
				.getFieldNames());


		// Save plots in the new Shapefile
		int plotIndex = 0;
		setProgressText(Sextante
				.getText("genetic_algorithm.finish.saving_shape"));
		for (IFeature feature : plotsFeatures) {

			// Progress
			setProgress(plotIndex, plotsNumber);

			// Save feature in the layer
			layerOut.addFeature(feature.getGeometry(), feature.getRecord()
					.getValues());

			plotIndex++;
		}

	}

}
