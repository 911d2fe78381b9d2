/*
 * Buffers each feature of an input vector layer by a numeric distance and writes the results to a
 * new polygon layer. The new layer copies the input's field names and types, so each output
 * feature keeps its source record values. Features are read until the iterator ends or progress
 * reporting signals a stop. With SIMPLIFY set, a multi-part buffer becomes one feature per part.
 * The elapsed time is printed at the end.
 */
package es.bellalia.laborate.sextante.planning.test;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.operation.buffer.BufferOp;

import es.unex.sextante.core.GeoAlgorithm;
import es.unex.sextante.core.Sextante;
import es.unex.sextante.dataObjects.IFeature;
import es.unex.sextante.dataObjects.IFeatureIterator;
import es.unex.sextante.dataObjects.IVectorLayer;
import es.unex.sextante.exceptions.GeoAlgorithmExecutionException;
import es.unex.sextante.exceptions.RepeatedParameterNameException;

import java.util.Date;

/**
 * Algoritmo básico para pruebas (Buffer).
 *
 */
public class TestBufferAlgorithm extends GeoAlgorithm
{

    /**
     * Configura los parámetros a usar.
     */
    public void defineCharacteristics()	{
    			
		try {
			m_Parameters.addInputVectorLayer("CAPA", Sextante.getText("Capa"), -1, true);
			m_Parameters.addNumericalValue("DISTANCIA", Sextante.getText("Distancia"), 2, 4, 0, Double.MAX_VALUE);
			m_Parameters.addBoolean("SIMPLIFY", "Simplificar_poligonos", false);
			addOutputVectorLayer("RESULT", Sextante.getText("Buffer"), IVectorLayer.SHAPE_TYPE_POLYGON);
		} catch (RepeatedParameterNameException e) {
			e.printStackTrace();
		}
    }

    /* (non-Javadoc)
     * @see es.unex.sextante.core.GeoAlgorithm#processAlgorithm()
     */
    public boolean processAlgorithm() throws GeoAlgorithmExecutionException{
    	Date d = new Date();
		long timeInicio = d.getTime();
    	
		IVectorLayer m_Layer = m_Parameters.getParameterValueAsVectorLayer("CAPA");
		double bufferDistance = m_Parameters.getParameterValueAsDouble("DISTANCIA");
		boolean simplify = m_Parameters.getParameterValueAsBoolean("SIMPLIFY");

		Class[] fieldTypes = m_Layer.getFieldTypes();
		String[] sFieldNames = m_Layer.getFieldNames();
		
		IVectorLayer m_OutputPolygon = getNewVectorLayer("RESULT", 
				m_Layer.getName() 
				+ "_buffered", IVectorLayer.SHAPE_TYPE_POLYGON, 
				fieldTypes, 
				sFieldNames);
		
		int iShapeCount = m_Layer.getShapesCount();
		System.out.println("Nº elemntos: " + iShapeCount);
		
		IFeatureIterator iter = m_Layer.iterator();
		int i = 0;
		// The loop ends early once setProgress returns false; i counts the processed features for
		// that progress report.
		while(iter.hasNext() && setProgress(i, iShapeCount)){
			IFeature feature = iter.next();
			
			Geometry originalGeometry = feature.getGeometry();
			BufferOp bufOp = new BufferOp(originalGeometry);
			Geometry newGeometry =  bufOp.getResultGeometry(bufferDistance);
			
			if(simplify){
				// Example: buffering a multipoint whose two points lie farther apart than twice
				// the distance gives two polygons, so two features with the same attribute values
				// are added.
				for(int j = 0; j<newGeometry.getNumGeometries(); j++){
					Geometry subgeom = newGeometry.getGeometryN(j);
					m_OutputPolygon.addFeature(subgeom, feature.getRecord().getValues());
				}
			}else{
				m_OutputPolygon.addFeature(newGeometry, feature.getRecord().getValues());
			}
			i++;
		}
    	
		d = new Date();
		long timeGuardar = d.getTime();
		// Integer division gives whole seconds, so 2500 ms prints as 2.
		System.out.println("Tiempo buffer: " + (timeGuardar - timeInicio)/1000);
		
    	return true;
    }
    
}
