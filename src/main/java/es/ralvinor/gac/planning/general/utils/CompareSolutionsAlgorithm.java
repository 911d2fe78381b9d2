/*
 * Compares two polygon layers of plot categories. For each algorithm polygon it finds the manual
 * polygon with the largest overlap, converts both category codes into a shared code set, counts
 * the matches and writes a layer recording both codes. processAlgorithm first loads every manual
 * polygon into an STR-tree and parallel lists. It then scans the algorithm layer, queries the tree
 * by envelope and fills three lists indexed by algorithm feature position. writeShp reads those
 * lists, so it must run after the scan has filled them.
 */
package es.ralvinor.gac.planning.general.utils;

import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.prep.PreparedGeometry;
import com.vividsolutions.jts.geom.prep.PreparedGeometryFactory;
import com.vividsolutions.jts.index.strtree.STRtree;

import es.ralvinor.gac.planning.utils.GeometriesUtils;
import es.ralvinor.gac.planning.utils.UsefulMethods;
import es.unex.sextante.additionalInfo.AdditionalInfoVectorLayer;
import es.unex.sextante.core.GeoAlgorithm;
import es.unex.sextante.core.Sextante;
import es.unex.sextante.dataObjects.IFeature;
import es.unex.sextante.dataObjects.IFeatureIterator;
import es.unex.sextante.dataObjects.IVectorLayer;
import es.unex.sextante.exceptions.GeoAlgorithmExecutionException;
import es.unex.sextante.exceptions.RepeatedParameterNameException;
import es.unex.sextante.exceptions.UnsupportedOutputChannelException;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class CompareSolutionsAlgorithm extends GeoAlgorithm {

	public static final String MANUAL_SOLUTION = "MANUAL_SOLUTION";
	public static final String ALGORITHM_SOLUTION = "ALGORITHM_SOLUTION";
	public static final String OUTPUT_LAYER = "OUTPUT_LAYER";
	
	/**
	 * FIXED_CATEGORY is given to an algorithm plot when no manual plot overlaps it by more than
	 * the area threshold; neither conversion ever yields 0, so such plots never count as hits.
	 */
	public static final int FIXED_CATEGORY = 0;
	public static final int NATURAL_AREA = 1;
	public static final int AGRICULTURAL = 2;
	public static final int FORESTRY = 3;
	public static final int URBAN = 4;
	
	private IVectorLayer manualSolution;
	private IVectorLayer algorithmSolution;
	
	/**
	 * The manual lists share one index: position i holds the i-th manual feature's geometry and
	 * converted category; the algorithm lists and finalManualCategories likewise share the
	 * algorithm feature position.
	 */
	private List<Geometry> manualGeometries = new ArrayList<Geometry>();
	private List<Geometry> algorithmGeometries = new ArrayList<Geometry>();
	private List<Integer> algorithmCategories = new ArrayList<Integer>();
	private List<Integer> manualCategories = new ArrayList<Integer>();
	private List<Integer> finalManualCategories = new ArrayList<Integer>();
	/**
	 * Maps each prepared manual polygon back to its position in manualCategories, so a tree hit
	 * can be turned into a category.
	 */
	private Map<PreparedGeometry, Integer> plotsByGeometry = new Hashtable<PreparedGeometry, Integer>();
	
	private int indexManualUseField;
	private int indexAlgorithmUseField;

	@Override
	public void defineCharacteristics() {
		setName("Comparar soluciones (manual vs algoritmo)");
		setGroup(UsefulMethods.EXPERIMENTAL_GROUP_NAME);
		try {
			m_Parameters.addInputVectorLayer(MANUAL_SOLUTION,
					Sextante.getText("Solución manual"), AdditionalInfoVectorLayer.SHAPE_TYPE_POLYGON, true);
			m_Parameters.addInputVectorLayer(ALGORITHM_SOLUTION,
					Sextante.getText("Solución del algoritmo"), AdditionalInfoVectorLayer.SHAPE_TYPE_POLYGON, true);
			addOutputVectorLayer(OUTPUT_LAYER,
					Sextante.getText("planning.param.layer.out"), AdditionalInfoVectorLayer.SHAPE_TYPE_POLYGON);
		} catch (RepeatedParameterNameException e) {
			e.printStackTrace();
		} 
	}

	@Override
	public boolean processAlgorithm() throws GeoAlgorithmExecutionException {
		manualSolution = m_Parameters.getParameterValueAsVectorLayer(MANUAL_SOLUTION);
		algorithmSolution = m_Parameters.getParameterValueAsVectorLayer(ALGORITHM_SOLUTION);

		// The casts below require the manual field to hold Strings and the algorithm field to hold
		// Integers.
		indexManualUseField = manualSolution.getFieldIndexByName("ORDEN_V1");
		indexAlgorithmUseField = algorithmSolution.getFieldIndexByName("CATEGORIA");

		//Moving manual solution to an index 
		IFeatureIterator manualIterator = manualSolution.iterator();
		int count = 0;
		int totalRecords = manualSolution.getShapesCount();
		STRtree tree = new STRtree();
		UsefulMethods.info("Creando índices de los " + totalRecords + " registros");
		setProgressText("Creando índices");
		while(manualIterator.hasNext() && setProgress(count, totalRecords)) {
			IFeature feature = manualIterator.next();
			Geometry geom = feature.getGeometry();
			manualGeometries.add(geom);

			// Categories
			String category = (String) feature.getRecord().getValue(indexManualUseField);
			manualCategories.add(convertManualCategory(category));	

			// Index
			PreparedGeometry plotPreparedGeom = PreparedGeometryFactory.prepare(geom);
			tree.insert(plotPreparedGeom.getGeometry().getEnvelopeInternal(), plotPreparedGeom);
			// count is the position just added to manualCategories, so the map value indexes that
			// list; the post-increment keeps the two aligned.
			plotsByGeometry.put(plotPreparedGeom, count++);
		}
		manualIterator.close();
		
		//Calculating hits
		count = 0;
		totalRecords = algorithmSolution.getShapesCount();
		int hits = 0;
		IFeatureIterator algorithmIterator = algorithmSolution.iterator();
		setProgressText("Calculando aciertos");
		while(algorithmIterator.hasNext() && setProgress(count, totalRecords)) {
			// time is taken per feature, so the logged duration covers only the current feature,
			// not the batch of 50.
			Calendar time = Calendar.getInstance();
			IFeature algorithmFeature = algorithmIterator.next();
			Geometry geom = algorithmFeature.getGeometry();
			algorithmGeometries.add(geom);
			
			// Get category
			int category = convertAlgorithmCategory((Integer)algorithmFeature.getRecord().getValue(indexAlgorithmUseField));
			algorithmCategories.add(category);
			
			// Search for intersections
			Envelope env = geom.getEnvelopeInternal();
			// The envelope query returns every manual plot whose bounding box overlaps, a superset
			// that getManualCategory narrows by real intersection area.
			List<PreparedGeometry> candidates = tree.query(env);
			
			// Take best category
			int matchCategory = getManualCategory(count, geom, candidates);
			finalManualCategories.add(matchCategory);
			
			if(matchCategories(category, matchCategory)) {
				hits++;
			}

			if(count % 50 == 0) {
				UsefulMethods.info("Aciertos en " + count + ": " + hits + " (" + (UsefulMethods.getDiffTime(time) / 1000.0) + ")");
			}
			count++;
		}
		algorithmIterator.close();

		// totalRecords here is the algorithm layer's count; if it is zero the percentage is NaN.
		UsefulMethods.info("Aciertos: " + hits + "(" + (hits * 100.0 / totalRecords) + "%)");
		writeShp();
		return !m_Task.isCanceled();
	}

	/**
	 * Converts categories of the manual solution to closest algorithm category
	 * @param manualCategory category code of the manual solution
	 * @return the matching algorithm category, or -1 if there is none
	 */
	private Integer convertManualCategory(String manualCategory) {
		// A null field value throws NullPointerException here. Unrecognised codes give -1, and the
		// algorithm side also maps unknown codes to -1, so two unrecognised values compare equal
		// in matchCategories.
		if(manualCategory.equals("ESPA")) {
			return AGRICULTURAL;
		} else if(manualCategory.equals("A")) {
			return 7;
		} else if(manualCategory.equals("F")) {
			return 8;
		} else if(manualCategory.equals("NR") || manualCategory.equals("UR") || manualCategory.equals("URNZ")) {
			return 9;
		}
		return -1;
	}
	
	/**
	 * Converts categories of the algorithm to defined categories
	 * @param algorithmCategory category of the algorithm solution
	 * @return the same category if it is a known one, otherwise -1
	 */
	private Integer convertAlgorithmCategory(Integer algorithmCategory) {
		// The Integer is unboxed for each comparison, so a null field value throws
		// NullPointerException; the accepted codes are 2 (AGRICULTURAL), 7, 8 and 9.
		if(algorithmCategory == AGRICULTURAL || 
				algorithmCategory == 7 || 
				algorithmCategory == 8 || 
				algorithmCategory == 9) {
			return algorithmCategory;
		}
		return -1;
	}

	/**
	 * Gets the manual category of the candidate plot with the largest intersection area
	 * @param index position of the algorithm plot
	 * @param geom geometry of the algorithm plot
	 * @param candidates manual plots whose envelopes intersect the geometry
	 * @return the best matching manual category, or FIXED_CATEGORY if none overlaps enough
	 */
	private Integer getManualCategory(Integer index, Geometry geom, List<PreparedGeometry> candidates) {
		// Starting the running maximum at 0.10 makes it a minimum overlap: a candidate must
		// intersect by strictly more. Overlaps of 0.05 and 0.08 leave FIXED_CATEGORY; overlaps of
		// 3.0 then 5.0 pick the second candidate; equal areas keep the earlier one.
		double maxArea = 0.10;
		Integer category = FIXED_CATEGORY;
		
		for(PreparedGeometry candidatePreparedGeom : candidates) {
			Integer candidatePlotId = plotsByGeometry.get(candidatePreparedGeom);
			try {
				Double intersectionArea = GeometriesUtils.customIntersection(candidatePreparedGeom.getGeometry(), geom).getArea();
				if(intersectionArea > maxArea) {
					maxArea = intersectionArea;
					category = manualCategories.get(candidatePlotId);
				}
			} catch(Exception e) {
			}
		}			
		return category;
	}

	/**
	 * Compares categories to check if they match
	 * @param algorithmCategory category of the algorithm solution
	 * @param manualCategory category of the manual solution
	 * @return true if both categories are equal
	 */
	private boolean matchCategories(int algorithmCategory, int manualCategory) {
		if(algorithmCategory == manualCategory) {
			return true;
		} else {
			return false;
		}
	}
	
	public void writeShp() {
		UsefulMethods.info("Escribiendo shape.");
		try {
			// These two arrays define the output schema; their order must match the positions
			// filled in layerValues below.
			Class[] fieldTypes = new Class[] { Integer.class, Integer.class, Integer.class };
			String[] fieldNames = new String[] { "ID", "CAT", "REAL_CAT" };
			IVectorLayer layerOut = this.getNewVectorLayer(OUTPUT_LAYER,
					UsefulMethods.getText("genetic_algorithm.layer.out"),
					AdditionalInfoVectorLayer.SHAPE_TYPE_POLYGON, fieldTypes, fieldNames);

			int shapeCount = algorithmGeometries.size();
			int i = 0;
			this.setProgressText(Sextante
					.getText("genetic_algorithm.finish.saving_shape"));
			// All three lists have the same length because each scan iteration adds to each, so a
			// cancelled scan still leaves them aligned.
			while (i < shapeCount && setProgress(i, shapeCount)) {

				Geometry geom = algorithmGeometries.get(i);
				Object[] layerValues = new Object[3];
				// ID is the algorithm feature's position in iteration order, not a value read from
				// the input.
				layerValues[0] = i;
				layerValues[1] = algorithmCategories.get(i);
				layerValues[2] = finalManualCategories.get(i);
				layerOut.addFeature(geom, layerValues);
				i++;
			}
		} catch (UnsupportedOutputChannelException e) {
			e.printStackTrace();
		}		
	}
}
