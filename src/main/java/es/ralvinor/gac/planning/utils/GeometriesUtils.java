/*
 * Runs JTS overlay operations (intersection, union, difference) through EnhancedPrecisionOp after
 * buffering each input by zero, which rebuilds polygon topology before the overlay. It also
 * flattens collections to polygons, picks the building features that overlap given plots, writes
 * geometries to shapefiles through a gvSIG vector layer, and reads serialized preprocessed data.
 * cleanGeometryCollections merges its qualifying parts through customUnion. getUsefulBuildings
 * loads the layer with getFeatureList and tests every plot-building pair with customIntersects.
 * Each writer creates the layer, adds features, then calls postProcess and close, in that order.
 */
package es.ralvinor.gac.planning.utils;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.precision.EnhancedPrecisionOp;

import es.ralvinor.gac.planning.ruralarea.genetic.objects.CategoryPlot;
import es.ralvinor.gac.planning.ruralarea.genetic.objects.Individual;
import es.ralvinor.gac.planning.ruralarea.preprocessing.RuralAreaPreprocessedData;
import es.unex.sextante.dataObjects.IFeature;
import es.unex.sextante.dataObjects.IFeatureIterator;
import es.unex.sextante.dataObjects.IVectorLayer;
import es.unex.sextante.exceptions.IteratorException;
import es.unex.sextante.gvsig.core.gvVectorLayer;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Utils class
 * 
 */
public class GeometriesUtils {

    /**
     * Transform a GeometryCollection to Polygon
     * 
     * @param area
     * @return
     */
    public static final Geometry cleanGeometryCollections(
	    final Geometry area) {

	// Stays null when no part passes both tests, so an input with only lines, points or tiny
	// polygons yields null.
	Geometry out = null;
	boolean geometryCollection = false;
	// JTS reports one part for a single geometry, whose only part is itself, so a plain Polygon
	// also goes through this loop once.
	for (int i = 0; i < area.getNumGeometries(); i++) {
	    geometryCollection = true;
	    final Geometry object = area.getGeometryN(i);
	    // Se eliminan las geometrias menores de 0.1 m2,
	    // si no son poligonos se eliminan
	    if (object.getArea() > 0.1) {
		// Besides the area test, this drops nested collections whose area is above 0.1.
		if (object.getGeometryType().equals("Polygon")
			|| object.getGeometryType().equals("MultiPolygon")) {
		    if (out != null) {
			// The first kept part is taken as is; each later one is merged into it, so two
			// separate polygons come back as one, possibly multi-part, geometry.
			out = customUnion(out, object);
		    } else {
			out = object;
		    }
		}
	    }
	}
	if (!geometryCollection) {
	    // Reached only when the input has no parts; then anything other than a GeometryCollection
	    // is returned unchanged, and a GeometryCollection gives null.
	    if (!area.getGeometryType().equals("GeometryCollection")) {
		out = area;
	    }
	}

	return out;
    }

    /**
     * Splits a MultiPolygon into its polygons; any other geometry is
     * returned as the only element.
     */
    public final static List<Geometry> convertToPolygon(
	    final Geometry multiPolygon) {
	final List<Geometry> polygonsList = new ArrayList<Geometry>();
	// Example: a MultiPolygon of three polygons gives a three-element list. A Polygon, or any
	// other type including a GeometryCollection, gives a one-element list holding the input
	// itself.
	if (multiPolygon.getGeometryType().equals("MultiPolygon")) {
	    for (int i = 0; i < multiPolygon.getNumGeometries(); i++) {
		final Geometry polygon = multiPolygon.getGeometryN(i);
		if (polygon.getGeometryType().equals("Polygon")) {
		    polygonsList.add(polygon);
		}
	    }
	} else {
	    polygonsList.add(multiPolygon);
	}
	return polygonsList;
    }

    /**
     * @param plotsGeometries
     * @return
     * @throws IteratorException
     */
    public final static List<IFeature> getUsefulBuildings(final List<Geometry> plotsGeometries,
    	final IVectorLayer buildingLayer) throws IteratorException {

	final List<IFeature> usefulBuildingFeatures = new ArrayList<IFeature>();
	// All building features are read once so that the inner loop can scan them again for every
	// plot.
	final List<IFeature> allBuildingsFeatures = getFeatureList(buildingLayer);
	for (final Geometry plotGeometry : plotsGeometries) {
	    for (final IFeature buildingFeature : allBuildingsFeatures) {
		// The area test (above 0.1) means that a building only touching a plot along an edge or at
		// a corner does not count.
		if (customIntersects(plotGeometry, buildingFeature
			.getGeometry())) {
		    // A building that overlaps several plots is added only once, at the position of the
		    // first plot it matched; the check relies on the feature's equals.
		    if (!usefulBuildingFeatures.contains(buildingFeature)) {
			usefulBuildingFeatures.add(buildingFeature);
		    }
		}
	    }
	}

	return usefulBuildingFeatures;
    }

    /**
     * Returns true if the intersection area is greater than 0.1
     * 
     * @param geometry
     * @param parameter
     * @return
     */
    public final static boolean customIntersects(final Geometry geometry,
	    final Geometry parameter) {
	// Each input is buffered by zero three times in a row, and the intersection is computed on
	// these results instead of on the raw inputs.
	Geometry geometryApply = EnhancedPrecisionOp.buffer(geometry, 0);
	Geometry parameterApply = EnhancedPrecisionOp.buffer(parameter, 0);

	geometryApply = EnhancedPrecisionOp.buffer(geometryApply, 0);
	parameterApply = EnhancedPrecisionOp.buffer(parameterApply, 0);

	geometryApply = EnhancedPrecisionOp.buffer(geometryApply, 0);
	parameterApply = EnhancedPrecisionOp.buffer(parameterApply, 0);

	// The test is strict: an overlap of exactly 0.1 gives false, and geometries sharing only a
	// boundary give an area of 0 and so false.
	if (EnhancedPrecisionOp.intersection(geometryApply, parameterApply)
		.getArea() > 0.1) {
	    return true;
	}

	return false;

    }

    /**
     * 
     * @param geometry
     * @param parameter
     * @param range
     * @return
     */
    public final static boolean customIntersects(final Geometry geometry,
	    final Geometry parameter, final double range) {
	// Same steps as the two-argument version, with range in place of 0.1. Example: range 0 makes
	// any overlap with positive area return true.
	Geometry geometryApply = EnhancedPrecisionOp.buffer(geometry, 0);
	Geometry parameterApply = EnhancedPrecisionOp.buffer(parameter, 0);

	geometryApply = EnhancedPrecisionOp.buffer(geometryApply, 0);
	parameterApply = EnhancedPrecisionOp.buffer(parameterApply, 0);

	geometryApply = EnhancedPrecisionOp.buffer(geometryApply, 0);
	parameterApply = EnhancedPrecisionOp.buffer(parameterApply, 0);

	if (EnhancedPrecisionOp.intersection(geometryApply, parameterApply)
		.getArea() > range) {
	    return true;
	}

	return false;

    }

    /**
     * 
     * @param geometry
     * @param parameter
     * @return
     */
    public final static Geometry customIntersection(final Geometry geometry,
	    final Geometry parameter) {
	// Returns the intersection itself rather than a yes/no answer; it is empty when the inputs do
	// not overlap.
	Geometry geometryApply = EnhancedPrecisionOp.buffer(geometry, 0);
	Geometry parameterApply = EnhancedPrecisionOp.buffer(parameter, 0);

	geometryApply = EnhancedPrecisionOp.buffer(geometryApply, 0);
	parameterApply = EnhancedPrecisionOp.buffer(parameterApply, 0);

	geometryApply = EnhancedPrecisionOp.buffer(geometryApply, 0);
	parameterApply = EnhancedPrecisionOp.buffer(parameterApply, 0);

	return EnhancedPrecisionOp.intersection(geometryApply, parameterApply);
    }
    
    /**
     * 
     * @param geometry
     * @param geometryBufferSize
     * @param parameter
     * @param parameterBufferSize
     * @return
     */
    public final static Geometry customIntersection(final Geometry geometry, final double geometryBufferSize,
	    final Geometry parameter, final double parameterBufferSize) {
	// Each input is first grown by its own distance, or shrunk if that distance is negative, then
	// buffered by zero twice. Example: geometryBufferSize 5 widens the first shape by 5 units
	// before the intersection.
	Geometry geometryApply = EnhancedPrecisionOp.buffer(geometry, geometryBufferSize);
	Geometry parameterApply = EnhancedPrecisionOp.buffer(parameter, parameterBufferSize);

	geometryApply = EnhancedPrecisionOp.buffer(geometryApply, 0);
	parameterApply = EnhancedPrecisionOp.buffer(parameterApply, 0);

	geometryApply = EnhancedPrecisionOp.buffer(geometryApply, 0);
	parameterApply = EnhancedPrecisionOp.buffer(parameterApply, 0);

	return EnhancedPrecisionOp.intersection(geometryApply, parameterApply);
    }    

    /**
     * 
     * @param geometry
     * @param parameter
     * @return
     */
    public final static Geometry customUnion(final Geometry geometry,
	    final Geometry parameter) {
	// Starts as the untouched first geometry, so that if buffering it throws, the original comes
	// back unchanged.
	Geometry geometryApply = geometry;
	try{
    	geometryApply = EnhancedPrecisionOp.buffer(geometry, 0);
    	Geometry parameterApply = EnhancedPrecisionOp.buffer(parameter, 0);

    	geometryApply = EnhancedPrecisionOp.buffer(geometryApply, 0);
    	parameterApply = EnhancedPrecisionOp.buffer(parameterApply, 0);

    	geometryApply = EnhancedPrecisionOp.buffer(geometryApply, 0);
    	parameterApply = EnhancedPrecisionOp.buffer(parameterApply, 0);

    	return EnhancedPrecisionOp.union(geometryApply, parameterApply);    	
	}catch(Exception e){
		e.printStackTrace();
	}
	return geometryApply;
    }

    /**
     * @param geometry
     * @param parameter
     * @return
     */
    public final static Geometry customDifference(final Geometry geometry,
	    final Geometry parameter) {
	// The result is the part of geometry not covered by parameter, after both have been buffered
	// by zero three times.
	Geometry geometryApply = EnhancedPrecisionOp.buffer(geometry, 0);
	Geometry parameterApply = EnhancedPrecisionOp.buffer(parameter, 0);

	geometryApply = EnhancedPrecisionOp.buffer(geometryApply, 0);
	parameterApply = EnhancedPrecisionOp.buffer(parameterApply, 0);

	geometryApply = EnhancedPrecisionOp.buffer(geometryApply, 0);
	parameterApply = EnhancedPrecisionOp.buffer(parameterApply, 0);

	return EnhancedPrecisionOp.difference(geometryApply, parameterApply);
    }

    /**
     * Creates a new individual with copies of the category plots.
     */
    public static final Individual createIndividualClone(
    	final Individual optimum) {
	// Each entry becomes a new CategoryPlot built from the original's category and plot, so the
	// clone holds its own list and CategoryPlot objects.
	final List<CategoryPlot> provCategoryPlots = new ArrayList<CategoryPlot>();
	for (final CategoryPlot categoryPlot : optimum.getPlots()) {
	    provCategoryPlots.add(new CategoryPlot(categoryPlot.getCategory(),
		    categoryPlot.getPlot()));
	}

	// The consolidation method is carried over unchanged from the source individual.
	return new Individual(provCategoryPlots, optimum.getConsolidationMethod());
    }

    /**
     * 
     * @param sName
     * @param sFilename
     * @param iShapeType
     * @param oGeom
     * @param oCRS
     */
    public static void writeGeomInShp(final String sName, final String sFilename,
	    final int iShapeType, final Geometry oGeom, final Object oCRS) {

	// The message is logged before the null check, so a null geometry logs a line but writes no
	// file.
	UsefulMethods.info("Escribiendo shape: " + sFilename);

	if (oGeom != null) {
	    // A single integer ID field; the one feature written gets ID 1.
	    final Class[] fieldTypes = { Integer.class };
	    final String[] fieldNames = { "ID" };
	    final gvVectorLayer oVectorLayer = new gvVectorLayer();
	    oVectorLayer.create(sName, sFilename, iShapeType, fieldTypes,
		    fieldNames, oCRS);

	    oVectorLayer.addFeature(oGeom, new Integer[] { 1 });

	    oVectorLayer.postProcess();
	    oVectorLayer.close();
	}
    }

    /**
     * 
     * @param sName
     * @param sFilename
     * @param iShapeType
     * @param oGeometries
     * @param useType
     * @param oCRS
     */
    public static void writeUsesInShp(final String sName, final String sFilename,
	    final int iShapeType, final List<Geometry> oGeometries,
	    final List<String> useType, final Object oCRS) {

	// Two fields: an integer ID and a text USE.
	final Class[] fieldTypes = { Integer.class, String.class };
	final String[] fieldNames = { "ID", "USE" };
	final gvVectorLayer oVectorLayer = new gvVectorLayer();
	oVectorLayer.create(sName, sFilename, iShapeType, fieldTypes, fieldNames, oCRS);

	// Se escriben los poligonos de accion
	int i = 0;
	for (final Geometry oGeometry : oGeometries) {
	    // The ID is the geometry's position in the list, and USE comes from the same position, so
	    // useType needs at least as many entries as there are geometries, or get throws
	    // IndexOutOfBoundsException.
	    oVectorLayer.addFeature(oGeometry, new Object[] { i, useType.get(i) });
	    i++;
	}

	oVectorLayer.postProcess();
	oVectorLayer.close();
    }
    
    /**
     * 
     * @param sName
     * @param sFilename
     * @param iShapeType
     * @param oGeometries
     * @param oCRS
     */
    public static void writeGeomInShp(final String sName, final String sFilename,
	    final int iShapeType, final List<Geometry> oGeometries, final Object oCRS) {

	final Class[] fieldTypes = { Integer.class };
	final String[] fieldNames = { "ID" };
	final gvVectorLayer oVectorLayer = new gvVectorLayer();
	oVectorLayer.create(sName, sFilename, iShapeType, fieldTypes, fieldNames, oCRS);

	// Se escriben los poligonos de accion
	for (final Geometry oGeometry : oGeometries) {
	    // Every feature gets ID 1, whatever its position in the list.
	    oVectorLayer.addFeature(oGeometry, new Integer[] { 1 });
	}

	oVectorLayer.postProcess();
	oVectorLayer.close();
    }    

    /**
     * 
     * @param sName
     * @param sFilename
     * @param iShapeType
     * @param oGeometries
     * @param potencialTraditionalPlot
     * @param potencialCommonPlot
     * @param oCRS
     */
    public static void writePotentialPlotsInShp(final String sName, final String sFilename,
	    final int iShapeType, final List<Geometry> oGeometries,
	    final boolean[] potencialTraditionalPlot,
	    final boolean[] potencialCommonPlot, final Object oCRS) {

	final Class[] fieldTypes = { Integer.class, Integer.class };
	final String[] fieldNames = { "ID", "CATEGORY" };
	final gvVectorLayer oVectorLayer = new gvVectorLayer();
	oVectorLayer.create(sName, sFilename, iShapeType, fieldTypes,
		fieldNames, oCRS);

	int cat = 0;
	// Se escriben los poligonos de accion
	int i = 0;
	for (final Geometry oGeometry : oGeometries) {
	    // Category codes: 0 for neither flag, 1 for traditional only, 2 for common only, 3 for
	    // both. Example: both flags true set cat to 1, then raise it to 3.
	    cat = 0;
	    if (potencialTraditionalPlot[i]) {
		cat = 1;
	    }
	    if (potencialCommonPlot[i]) {
		if (cat == 1) {
		    cat = 3;
		} else {
		    cat = 2;
		}
	    }
	    // The ID field is always 1, and both flag arrays need an entry for each geometry.
	    oVectorLayer.addFeature(oGeometry, new Integer[] { 1, cat });
	    i++;
	}

	oVectorLayer.postProcess();
	oVectorLayer.close();
    }

    /**
     * Deserializes one RuralAreaPreprocessedData object from the file and logs the file name. A
     * missing file, an unknown class or an I/O error prints its trace and returns null.
     */
    public static final RuralAreaPreprocessedData readPreprocessedData(final String fileName) {
    	RuralAreaPreprocessedData data = null;
    	
    	try {
    	      FileInputStream fileIn = new FileInputStream(fileName);
    	      ObjectInputStream in = new ObjectInputStream(fileIn);
    	      data = (RuralAreaPreprocessedData) in.readObject();
    	      in.close();	   
    	      fileIn.close();
    	      
    	      UsefulMethods.info("genetic_algorithm.recovery.data", fileName);
    	      
    	      return data;
    	} catch (ClassNotFoundException e) {
    	    e.printStackTrace();
    	} catch (FileNotFoundException e) {
    		e.printStackTrace();
    	} catch (IOException e) {
    	    e.printStackTrace();
    	}	

    	return null;	
    }    
    
    
    /**
     * Returns a List of
     * {@link es.unex.sextante.dataObjects.IFeature} from a given layer. The list
     * is out of a possible iterator, allowing for random access.
     *
     * @param vectorLayer
     * @return
     * @throws IteratorException
     */
    public final static List<IFeature> getFeatureList(
    	final IVectorLayer vectorLayer) throws IteratorException {
    	
    	// A null layer gives an empty list instead of an exception.
    	if (vectorLayer == null) {
    	    return new ArrayList<IFeature>();
    	}
    	
    	// The iterator is drained completely into the list and then closed, so callers can index
    	// the features and walk them again.
    	final IFeatureIterator iterator = vectorLayer.iterator();
    	final List<IFeature> list = new ArrayList<IFeature>();
    	while (iterator.hasNext()) {
    	    list.add(iterator.next());
    	}
    	iterator.close();
    	
    	return list;
    }

		
    /**
     * Returns a List of the geometries of the features from a given layer.
     * The list is out of a possible iterator, allowing for random access.
     *
     * @param vectorLayer
     * @return A List with all geometries
     * @throws IteratorException
     */
    public final static List<Geometry> getGeometryList(
    	final IVectorLayer vectorLayer) throws IteratorException {
    	
    	if (vectorLayer == null) {
    	    return new ArrayList<Geometry>();
    	}
    	
    	// Same traversal as getFeatureList, but only each feature's geometry is kept, in layer
    	// order.
    	final IFeatureIterator iterator = vectorLayer.iterator();
    	final List<Geometry> list = new ArrayList<Geometry>();
    	IFeature feature;
    	while (iterator.hasNext()) {
    	    feature = iterator.next();
    	   
    	    list.add(feature.getGeometry());
    	}
    	iterator.close();
    	
    	return list;
    }
    
}
