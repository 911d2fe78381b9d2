/*
 * Builds a synthetic polygon layer. Five fixed axis-aligned blocks, which together tile the square
 * from (0,0) to (22500,22500), are each split again and again into quadrants. Every resulting cell
 * is written as a feature with an ID, a random CAT value, FIX set to false and a one-hot set of
 * four aptitude values. processAlgorithm reads the user's division count and passes that count, or
 * that count plus one or two, to dividingRect for each block, then hands the combined list to
 * writeOutput. writeOutput takes each feature's attributes from its list index and from
 * getRandomCategory.
 */
package es.ralvinor.gac.planning.general.utils;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;

import es.ralvinor.gac.planning.utils.Random;
import es.ralvinor.gac.planning.utils.UsefulMethods;
import es.unex.sextante.core.GeoAlgorithm;
import es.unex.sextante.core.Sextante;
import es.unex.sextante.dataObjects.IVectorLayer;
import es.unex.sextante.exceptions.GeoAlgorithmExecutionException;
import es.unex.sextante.exceptions.RepeatedParameterNameException;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Runs as a SEXTANTE geoalgorithm: defineCharacteristics declares the division count and the
 * polygon output, and processAlgorithm builds and writes the cells.
 */
public class DividingRectangleUtilityAlgorithm extends GeoAlgorithm{
	
	private static final String POLYGON = "POLYGON";
	private static final String NUMBER_OF_DIVISIONS = "NUMBER_OF_DIVISIONS";
	private static final String OUTPUT_LAYER = "OUTPUT_LAYER";
	/**
	 * Pool of CAT values; getRandomCategory picks one of these four for each feature.
	 */
	private static final Integer[] categories = {2,7,8,9};

	
	private IVectorLayer initialPolygon;
	public void defineCharacteristics(){

        setName("División en rectángulos de un polígono");
        setGroup(UsefulMethods.EXPERIMENTAL_GROUP_NAME);
        
        try{
        	// Only the division count is declared here; the blocks to split are built inside
        	// processAlgorithm, not read from an input layer.
        	m_Parameters.addNumericalValue(
					NUMBER_OF_DIVISIONS, "Número de divisiones", 1, 1.0, 1.0, 1000000);
            addOutputVectorLayer(OUTPUT_LAYER, Sextante.getText("planning.param.layer.out"),
    				IVectorLayer.SHAPE_TYPE_POLYGON);


        }
        catch (final RepeatedParameterNameException e) {
			// A repeated name is only printed, and because both declarations share this try block,
			// the output layer is then left undeclared.
			e.printStackTrace();
		}
    }
	
	public boolean processAlgorithm()
			throws GeoAlgorithmExecutionException {
		Integer numberOfDivisions = m_Parameters.getParameterValueAsInt(
				NUMBER_OF_DIVISIONS);
		
		GeometryFactory geometryFactory = new GeometryFactory();
		Geometry feature = null; 
		
		// dividingRect sorts x and y separately and keeps only their extremes, so the vertex order
		// of this ring does not matter to it; this is the 7500 by 15000 block at the origin.
		feature = geometryFactory.createPolygon(geometryFactory.createLinearRing(new Coordinate[] { 
				new Coordinate(0, 0), new Coordinate(0, 15000), 
				new Coordinate(7500, 0), 
				new Coordinate(7500, 15000),
				new Coordinate(0, 0) }), null);
		
		// The counts differ per block: with a count of 1 the five calls yield 4 + 16 + 64 + 64 +
		// 16 = 164 polygons.
		ArrayList<Polygon> polygons = this.dividingRect(feature, numberOfDivisions);
		
		feature = geometryFactory.createPolygon(geometryFactory.createLinearRing(new Coordinate[] { 
				new Coordinate(7500, 0), new Coordinate(7500, 7500),
				new Coordinate(22500, 0),
				new Coordinate(22500, 7500), 
				new Coordinate(7500, 0) }), null);
		
		polygons.addAll(this.dividingRect(feature, numberOfDivisions + 1));
		
		feature = geometryFactory.createPolygon(geometryFactory.createLinearRing(new Coordinate[] { 
				new Coordinate(7500, 7500), new Coordinate(7500, 15000), 
				new Coordinate(15000, 7500), 
				new Coordinate(15000, 15000), 
				new Coordinate(7500, 7500) }), null);
		
		polygons.addAll(this.dividingRect(feature, numberOfDivisions + 2));
		
		feature = geometryFactory.createPolygon(geometryFactory.createLinearRing(new Coordinate[] { 
				new Coordinate(0, 15000), new Coordinate(0, 22500), 
				new Coordinate(15000, 15000), 
				new Coordinate(15000, 22500), 
				new Coordinate(0, 15000) }), null);
		
		polygons.addAll(this.dividingRect(feature, numberOfDivisions + 2));
		
		feature = geometryFactory.createPolygon(geometryFactory.createLinearRing(new Coordinate[] { 
				new Coordinate(15000, 7500), new Coordinate(15000, 22500), 
				new Coordinate(22500, 7500), 
				new Coordinate(22500, 22500), 
				new Coordinate(15000, 7500) }), null);
		
		polygons.addAll(this.dividingRect(feature, numberOfDivisions + 1));
				
		// writeOutput derives ID and aptitudes from the list index, so the order of these appends
		// fixes each cell's attributes.
		writeOutput(polygons);
		
		// Reports failure when the task was cancelled, including a cancel that stopped writeOutput
		// partway.
		return !m_Task.isCanceled();
	}

	/**
	 * Splits rectangle p into four quadrants and, while numberOfDivisions is above 1, splits each
	 * quadrant again with one less, so it returns 4^numberOfDivisions polygons. The count must be
	 * at least 1, since 1 is the only stop case.
	 */
	public ArrayList<Polygon> dividingRect(Geometry p, int numberOfDivisions) {
		ArrayList<Polygon> polyArr = new ArrayList<Polygon>();
		ArrayList<Point> rectPoints = new ArrayList<Point>();
		GeometryFactory geometryFactory = new GeometryFactory();
		Point pointT;
		Point pointA;
		Point pointC;
		Point pointG;
		Point AT;
		Point AC;
		Point CG;
		Point GT;
		Point center;
		double X1, Y1;

		double pol1X[] = new double[5];
		double pol2X[] = new double[5];
		double pol3X[] = new double[5];
		double pol4X[] = new double[5];
		double pol1Y[] = new double[5];
		double pol2Y[] = new double[5];
		double pol3Y[] = new double[5];
		double pol4Y[] = new double[5];

		// x e y temporales para que sea más fácil volver a asignar los valores
		// de los puntos ordenados
		double[] xpoints = new double[p.getNumPoints() - 1];
		double[] ypoints = new double[p.getNumPoints() - 1];
		// Coordenada auxiliar para guardar las coordenadas de p
		Coordinate coord;
		// recorrido para coger los puntos que forman p (sin el punto de cierre)
		for (int count = 0; count < p.getNumPoints() - 1; count++) {
			coord = p.getCoordinates()[count];
			xpoints[count] = coord.x;
			ypoints[count] = coord.y;
		}

		Arrays.sort(ypoints);
		// sorted is the same array as xpoints, so xpoints itself is sorted; x and y are now
		// ordered independently and the original corner pairing is gone.
		double[] sorted = xpoints;
		Arrays.sort(sorted);
		
		// For an axis-aligned rectangle the sorted x values give the min at index 0 and the max at
		// index 3, and the sorted y values run ymin, ymin, ymax, ymax.
		double max = sorted[3];
		double min = sorted[0];
		double coords[] = {max,min,min,max};
		// Example for the block (0,0)-(7500,15000): the y values are 0, 0, 15000, 15000, so
		// T=(7500,0), A=(0,0), C=(0,15000) and G=(7500,15000).
		for (int i = 0; i < 4; i++) {
			X1 = coords[i];
			Y1 = ypoints[i];
			// las x e y ya están ordenadas y de indica quien es quien
			rectPoints.add(geometryFactory.createPoint(new Coordinate(X1, Y1)));
		}
		// Esquinas del rectángulo: T y G con la x máxima, A y C con la x mínima
		pointT = rectPoints.get(0);
		pointA = rectPoints.get(1);
		pointC = rectPoints.get(2);
		pointG = rectPoints.get(3);
		// Edge midpoints: AT on the min-y edge, AC on the min-x edge, CG on the max-y edge and GT
		// on the max-x edge; in the example they are (3750,0), (0,7500), (3750,15000) and
		// (7500,7500), with center at (3750,7500).
		AT = geometryFactory.createPoint(new Coordinate((pointA.getX() + pointT.getX()) / 2,
				pointA.getY()));
		AC = geometryFactory.createPoint(new Coordinate(pointA.getX(),(pointA.getY() + pointC.getY()) / 2));
		CG = geometryFactory.createPoint(new Coordinate((pointC.getX() + pointG.getX()) / 2,
				pointC.getY()));
		GT = geometryFactory.createPoint(new Coordinate(pointG.getX(),(pointG.getY() + pointT.getY()) / 2));
		center = geometryFactory.createPoint(new Coordinate((pointC.getX() + pointG.getX()) / 2,
				(pointC.getY() + pointA.getY()) / 2));

		// primer rectángulo
		pol1X[0] = pointT.getX();
		pol1X[1] = AT.getX();
		pol1X[2] = center.getX();
		pol1X[3] = GT.getX();
		pol1X[4] = pointT.getX();

		pol1Y[0] = pointT.getY();
		pol1Y[1] = AT.getY();
		pol1Y[2] = center.getY();
		pol1Y[3] = GT.getY();
		pol1Y[4] = pointT.getY();

		// segundo rectángulo
		pol2X[0] = pointA.getX();
		pol2X[1] = AC.getX();
		pol2X[2] = center.getX();
		pol2X[3] = AT.getX();
		pol2X[4] = pointA.getX();

		pol2Y[0] = pointA.getY();
		pol2Y[1] = AC.getY();
		pol2Y[2] = center.getY();
		pol2Y[3] = AT.getY();
		pol2Y[4] = pointA.getY();

		// tercer rectángulo
		pol3X[0] = CG.getX();
		pol3X[1] = center.getX();
		pol3X[2] = AC.getX();
		pol3X[3] = pointC.getX();
		pol3X[4] = CG.getX();

		pol3Y[0] = CG.getY();
		pol3Y[1] = center.getY();
		pol3Y[2] = AC.getY();
		pol3Y[3] = pointC.getY();
		pol3Y[4] = CG.getY();

		// cuarto rectángulo
		pol4X[0] = pointG.getX();
		pol4X[1] = GT.getX();
		pol4X[2] = center.getX();
		pol4X[3] = CG.getX();
		pol4X[4] = pointG.getX();

		pol4Y[0] = pointG.getY();
		pol4Y[1] = GT.getY();
		pol4Y[2] = center.getY();
		pol4Y[3] = CG.getY();
		pol4Y[4] = pointG.getY();

		// Five coordinates per ring with the first equal to the last, as a JTS LinearRing must be
		// closed.
		Coordinate coord1[] = new Coordinate[pol1X.length];
		for (int i = 0; i < pol1X.length; i++)
			coord1[i] = new Coordinate(pol1X[i], pol1Y[i]);
		

		polyArr.add(geometryFactory.createPolygon(geometryFactory.createLinearRing(coord1), null));

		Coordinate coord2[] = new Coordinate[pol2X.length];
		for (int i = 0; i < pol2X.length; i++)
			coord2[i] = new Coordinate(pol2X[i], pol2Y[i]);

		polyArr.add(geometryFactory.createPolygon(geometryFactory.createLinearRing(coord2), null));

		Coordinate coord3[] = new Coordinate[pol3X.length];
		for (int i = 0; i < pol3X.length; i++)
			coord3[i] = new Coordinate(pol3X[i], pol3Y[i]);

		polyArr.add(geometryFactory.createPolygon(geometryFactory.createLinearRing(coord3), null));

		Coordinate coord4[] = new Coordinate[pol4X.length];
		for (int i = 0; i < pol4X.length; i++)
			coord4[i] = new Coordinate(pol4X[i], pol4Y[i]);

		polyArr.add(geometryFactory.createPolygon(geometryFactory.createLinearRing(coord4), null));
		
		
		// Hay que ir llamando de forma recursiva abajo de todo hasta que se deje de hacer divisiones.
		if(numberOfDivisions == 1){
			return polyArr;
		} else {
			ArrayList<Polygon> finalArr = new ArrayList<Polygon>();
			ArrayList<Polygon> tempArr = new ArrayList<Polygon>();
			for (int i = 0 ; i < polyArr.size() ; i++){
				// Results are appended quadrant by quadrant, so every cell of one quadrant
				// precedes those of the next.
				tempArr = dividingRect(polyArr.get(i), numberOfDivisions - 1);
				finalArr.addAll(tempArr);
			}
			return finalArr;
		}
	}
	
	/**
	 * Creates the output layer with seven attribute columns and adds one feature per geometry,
	 * using the list index both as ID and as the key for the aptitude pattern.
	 */
	private final void writeOutput(ArrayList<Polygon> geometries) throws GeoAlgorithmExecutionException {
    	UsefulMethods.info("genetic_algorithm.finish.writing_output");
    	final Class[] fieldTypes = new Class[] { Integer.class, Double.class, Boolean.class,
    			Double.class, Double.class, Double.class, Double.class};
    	final String[] fieldNames = new String[] {"ID", "CAT", "FIX", "AGRO", "ESPNAT",
    			"FOREST", "URBAN"};
		final IVectorLayer layerOut = getNewVectorLayer(OUTPUT_LAYER,
				UsefulMethods.getText("genetic_algorithm.layer.out"),
				IVectorLayer.SHAPE_TYPE_POLYGON, fieldTypes, fieldNames);
		final int shapeCount = geometries.size();
		setProgressText(Sextante.getText("genetic_algorithm.finish.saving_shape"));
		// The loop also stops when setProgress returns false, leaving the remaining geometries
		// unwritten.
		for (int i = 0; i < shapeCount && setProgress(i, shapeCount); i++) {
			final double[] apts = getRandomAbsoluteAptitudes(i);
			// CAT is passed as a double to match its Double column, and FIX is always false.
			Object[] layerValues = new Object[] {i,getRandomCategory(),false,apts[0],apts[1],apts[2],apts[3]};
			layerOut.addFeature(geometries.get(i), layerValues);
		}
    }
    
    private final double getRandomCategory() {
    	// Indexes the four-entry categories array, so the call must yield a value from 0 to 3.
    	return categories[Random.nextInt(4)];
    }
    
    private final double getRandomAptitudes() {
    	return Random.nextDouble();
    }
	
	/**
	 * The result is fixed by the index, not drawn at random: i is taken modulo 1000, and the first
	 * bound it falls below selects a one-hot vector for AGRO, ESPNAT, FOREST and URBAN. For
	 * example, 1234 becomes 234, which is first below 250, so it gets {1,0,0,0}.
	 */
	private final double[] getRandomAbsoluteAptitudes(int i) {
		i = i % 1000;
		
        // For non-negative i, i / k == 0 means i < k, so each branch covers the band between the
        // previous bound and this one, e.g. 50 to 99 for the second branch.
        if (i / 50 == 0){
        	return new double[] {1.0,0.0,0.0,0.0};
        } else if (i / 100 == 0){
        	return new double[] {0.0,1.0,0.0,0.0};
        } else if (i / 150 == 0){
        	return new double[] {0.0,0.0,1.0,0.0};
        } else if (i / 200 == 0){
        	return new double[] {0.0,0.0,0.0,1.0};
        } else if (i / 250 == 0){
        	return new double[] {1.0,0.0,0.0,0.0};
        } else if (i / 350 == 0){
        	return new double[] {0.0,1.0,0.0,0.0};
        } else if (i / 450 == 0){
        	return new double[] {0.0,0.0,1.0,0.0};
        } else if (i / 500 == 0){
        	return new double[] {0.0,0.0,0.0,1.0};
        } else if (i / 550 == 0){
        	return new double[] {1.0,0.0,0.0,0.0};
        } else if (i / 600 == 0){
        	return new double[] {0.0,1.0,0.0,0.0};
        } else if (i / 650 == 0){
        	return new double[] {0.0,0.0,1.0,0.0};
        } else if (i / 700 == 0){
        	return new double[] {1.0,0.0,0.0,0.0};
        } else if (i / 750 == 0){
        	return new double[] {0.0,1.0,0.0,0.0};
        } else if (i / 775 == 0){
        	return new double[] {0.0,0.0,1.0,0.0};
        } else if (i / 850 == 0){
        	return new double[] {0.0,0.0,0.0,1.0};
        }  else if (i / 950 == 0){
        	return new double[] {1.0,0.0,0.0,0.0};
        } else if (i / 1000 == 0){
        	return new double[] {0.0,1.0,0.0,0.0};
        } else {
        	return new double[] {0.0,0.0,1.0,0.0};
        }
        
    }
}
