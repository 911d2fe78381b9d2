/*
 * Dissolves every polygon of an input layer into one geometry and writes each part of the result
 * as a feature with an index and its area. Features are read in batches of LIMIT, and each batch
 * is nested into a geometry collection and unioned in one call. In serial mode each batch result
 * is merged into a running total. In tree mode treeCreator keeps the batch results and treeUnion
 * merges them pairwise, level by level. A null from either path makes processAlgorithm return
 * false; stage timings are printed to standard output.
 */
package es.bellalia.laborate.sextante.planning.test;

import com.vividsolutions.jts.geom.Geometry;
import es.unex.sextante.additionalInfo.AdditionalInfoVectorLayer;
import com.vividsolutions.jts.geom.GeometryFactory;

import es.unex.sextante.core.GeoAlgorithm;
import es.unex.sextante.core.Sextante;
import es.unex.sextante.dataObjects.IFeature;
import es.unex.sextante.dataObjects.IFeatureIterator;
import es.unex.sextante.dataObjects.IVectorLayer;
import es.unex.sextante.exceptions.GeoAlgorithmExecutionException;
import es.unex.sextante.exceptions.IteratorException;
import es.unex.sextante.exceptions.RepeatedParameterNameException;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

public class UnionTestAlgorithm extends GeoAlgorithm{
	
    /**
     * Declares the polygon input CAPA, the batch size LIMIT, the tree-mode switch MODO (off by
     * default) and the polygon output RESULT.
     */
    public void defineCharacteristics() {
		try {
			m_Parameters.addInputVectorLayer("CAPA",
					Sextante.getText("Capa"), AdditionalInfoVectorLayer.SHAPE_TYPE_POLYGON,
					true);

			// numerical type 1: integer
			m_Parameters.addNumericalValue("LIMIT", Sextante
					.getText("Stack_limit"),
					1, 5000, 1, Double.MAX_VALUE);
			
			m_Parameters.addBoolean("MODO", "Union en arbol", false);
			
			addOutputVectorLayer("RESULT", Sextante
					.getText("Union"), IVectorLayer.SHAPE_TYPE_POLYGON);
		} 
		catch (RepeatedParameterNameException e) {
			// The exception is only printed, so parameters added before the repeated name stay
			// defined.
			e.printStackTrace();
		}
    }
	@Override
	public boolean processAlgorithm() throws GeoAlgorithmExecutionException {
		Date d=new Date();
		long timeInicio = d.getTime();
		IVectorLayer m_Layer = m_Parameters.getParameterValueAsVectorLayer("CAPA");
		int stackLimit = m_Parameters.getParameterValueAsInt("LIMIT");
		boolean bTreeMethod = m_Parameters.getParameterValueAsBoolean("MODO");
		
		// Field types and field names pair by index; the values built in the saving loop must
		// follow the same order, ID then Area.
		Class[] fieldTypes = new Class[2];
		fieldTypes[0] = Integer.class;
		fieldTypes[1] = Double.class;
		
		String[] sFieldNames = new String[2];
		sFieldNames[0] = "ID";
		sFieldNames[1] = "Area";
		
		IVectorLayer m_OutputPolygon = this.getNewVectorLayer("RESULT",
				m_Layer.getName() + "_unido", IVectorLayer.SHAPE_TYPE_POLYGON,
				fieldTypes,sFieldNames);
		
		Geometry geomColl;
		
		// Both paths use the same batching, so LIMIT means the same in either mode.
		if (!bTreeMethod) geomColl = serialUnion(m_Layer, stackLimit);
		else        geomColl = treeUnion(treeCreator(m_Layer, stackLimit));

		// Null comes from an empty layer or from an empty batch, which happens when setProgress
		// stops the reading loop before it takes a feature.
		if (geomColl == null) return false;
		 
		d = new Date();
		long timeUnion = d.getTime();
		// Integer division truncates to whole seconds, so a stage under one second prints 0s.
		System.out.println("Tiempo uniones: " + (timeUnion-timeInicio)/1000 + "s");
		setProgressText("Guardando");
		// A multi-part result yields one feature per part; a result that is a single polygon
		// yields one feature.
		for (int j = 0 ; j< geomColl.getNumGeometries(); j++ ){
			Geometry subgeom = geomColl.getGeometryN(j);
			Object[] values = new Object[2];
			values[0] = new Integer(j);
			values[1] = new Double(subgeom.getArea());
			m_OutputPolygon.addFeature(subgeom,values);
		} 
		
		d = new Date();
		long timeGuardar = d.getTime();
		
		System.out.println("Tiempo guardado: " + (timeGuardar - timeUnion)/1000 + "s");
		System.out.println("Tiempo total: " + (timeGuardar-timeInicio)/1000 + "s");
		return true;
	}
	
	/**
	 * Returns the union of all features, or null for an empty layer or an empty batch.
	 */
	private Geometry serialUnion(IVectorLayer layer, int stackLimit) throws IteratorException{
		int iShapeCount = layer.getShapesCount();
		System.out.println("Nº elemntos: " + iShapeCount);
		IFeatureIterator iter = layer.iterator();
		int i=0;
		Geometry geometrias = null;
		Geometry geomColl= null;
		Date d = new Date();
		long timeInit = d.getTime();
		long timeStageInit = timeInit;
		System.out.println("Tiempor por etapa en ms");
		System.out.println("i\tetapa\tcrarColl\tunirColl\tunirGloval");
		while (iter.hasNext()){
			geomColl = null;
			while (iter.hasNext() && setProgress(i, iShapeCount)){
				
				IFeature feature = iter.next();
				// Each feature after the first wraps the previous collection with its own
				// geometry, so features A, B, C become ((A, B), C), and one union call dissolves
				// the whole batch.
				if (geomColl == null) geomColl = feature.getGeometry();
				else {
					Geometry[] geomsToUnion = new Geometry[2];
					geomsToUnion[0] =geomColl;
					geomsToUnion[1]=feature.getGeometry();			
					GeometryFactory fact = geomColl.getFactory();
					geomColl = fact.createGeometryCollection(geomsToUnion);
				}
				i++;
				// i counts across batches, so the break fires every stackLimit features: with a
				// limit of 5000 and 12000 features, the batches hold 5000, 5000 and 2000.
				if (i%stackLimit ==0) break;		
			}
			if (geomColl == null) return null;
			d = new Date();
			long timeStagePre = d.getTime();
			long timeCrea = timeStagePre;
			long timeUColl = 0;
			long timeUGloval = 0;
			setProgressText("uniendo en i: " + i + "/" + iShapeCount);
			// The first batch result becomes the running total; each later batch is unioned alone
			// and then merged into it.
			if (geometrias == null) {
				geometrias = geomColl.union();
				d = new Date();
				timeUColl = d.getTime();
				timeUGloval = timeUColl;
			} 
			else {
				Geometry g = geomColl.union();
				d = new Date();
				timeUColl = d.getTime();
				geometrias = geometrias.union(g);
				d = new Date();
				timeUGloval = d.getTime();
			}
			d = new Date();
			long timeStageEnd = d.getTime();
			// Columns in milliseconds: whole stage, collection building, batch union, merge into
			// the total.
			System.out.println(i + "\t" + (timeStageEnd - timeStageInit) + "\t" + (timeCrea - timeStageInit) + "\t" + (timeUColl - timeCrea)
							+ "\t" + (timeUGloval - timeUColl));
			timeStageInit = timeStageEnd;
		}
		return geometrias;
	}
	/**
	 * Uses the same batching as serialUnion but stores each batch union in order for treeUnion;
	 * returns null on an empty batch.
	 */
	private ArrayList<Geometry> treeCreator(IVectorLayer layer, int stackLimit) throws IteratorException{
		int iShapeCount = layer.getShapesCount();
		System.out.println("Nº elemntos: " + iShapeCount);
		IFeatureIterator iter = layer.iterator();
		int i=0;
		ArrayList<Geometry> geometrias = new ArrayList<Geometry>();
		Geometry geomColl= null;
		Date d = new Date();
		long timeInit = d.getTime();
		long timePre = timeInit;
		while (iter.hasNext()){
			geomColl = null;
			while (iter.hasNext() && setProgress(i, iShapeCount)){
				
				IFeature feature = iter.next();
				if (geomColl == null) geomColl = feature.getGeometry();
				else {
					Geometry[] geomsToUnion = new Geometry[2];
					geomsToUnion[0] =geomColl;
					geomsToUnion[1]=feature.getGeometry();			
					GeometryFactory fact = geomColl.getFactory();
					geomColl = fact.createGeometryCollection(geomsToUnion);
				}
				i++;
				if (i%stackLimit ==0) break;		
			}
			if (geomColl == null) return null;
			setProgressText("uniendo en i: " + i + "/" + iShapeCount);
			geometrias.add(geomColl.union());
			d = new Date();
			long time = d.getTime();
			System.out.println("Tiempo etapa: " + (time-timePre) + "ms i: " + i);
			timePre = time;
		}
		d = new Date();
		long timeUnionParcial = d.getTime();
		System.out.println("Tiempo uniones parciales: " + (timeUnionParcial-timeInit)/1000 + "s");
		return geometrias;
	}
	/**
	 * Each union replaces two geometries with one, so merging n inputs takes n - 1 unions, and ops
	 * holds that count for progress.
	 */
	private Geometry treeUnion(ArrayList<Geometry> geometrias) {
		if (geometrias == null || geometrias.isEmpty()) return null;
		int level =1;
		int ops = geometrias.size()-1;
		int op =0;
		Date d = new Date();
		long timeInit = d.getTime();
		long tp = timeInit;
		while (geometrias.size()>1){
			ArrayList<Geometry> geometriasNew = new ArrayList<Geometry>();
			Iterator<Geometry> iterGeoms= geometrias.iterator();
			// Pairs are taken in list order; an unpaired last item is carried up, so 5 inputs
			// shrink to 3, then 2, then 1.
			while (iterGeoms.hasNext() && setProgress(op, ops)){
				Geometry geo1 = iterGeoms.next();
				if (iterGeoms.hasNext()){
					Geometry geo2 = iterGeoms.next();
					op++;
					setProgressText("Uniendo level: " + level + " op: " + op + "/" + ops);
					geometriasNew.add(geo1.union(geo2));
					d = new Date();
					long t = d.getTime();
					System.out.println("level: " + level + " op: " + op + " time: " + (t-tp));
					tp=t;
				}
				else geometriasNew.add(geo1);
			}
			// Items still left mean setProgress returned false, so the run was cancelled.
			if (iterGeoms.hasNext()) return null;
			geometrias = geometriasNew;
			level++;
		}
		d = new Date();
		long timeUnion = d.getTime();
		System.out.println("Tiempo uniones en arbol: " + (timeUnion-timeInit)/1000 + "s");		
		// The loop ends only when exactly one geometry remains, and that geometry is the full
		// union.
		return geometrias.get(0);
	}
}
