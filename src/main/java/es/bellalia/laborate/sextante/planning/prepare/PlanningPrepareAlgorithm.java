/*
 * Builds two polygon layers from one input layer. Each input feature with a valid geometry is
 * copied to the result layer with a sequential ID, its TIPO value, a category cycling from 0 to 5,
 * its area and six random scores. Each invalid geometry goes to a second layer with only its ID
 * and TIPO, and a message is printed to standard error. Both layers are created in
 * processAlgorithm before the single pass over the input, and that pass stops early if setProgress
 * returns false.
 */
package es.bellalia.laborate.sextante.planning.prepare;

import com.vividsolutions.jts.geom.Geometry;

import es.unex.sextante.core.GeoAlgorithm;
import es.unex.sextante.core.Sextante;
import es.unex.sextante.dataObjects.IFeature;
import es.unex.sextante.dataObjects.IFeatureIterator;
import es.unex.sextante.dataObjects.IVectorLayer;
import es.unex.sextante.exceptions.GeoAlgorithmExecutionException;
import es.unex.sextante.exceptions.RepeatedParameterNameException;

public class PlanningPrepareAlgorithm extends GeoAlgorithm {

    private static final String NAME = Sextante
            .getText("preparacion_ejemplo");
    public static final String LAYER = "LAYER";
    public static final String RESULTPOLYGON = "RESULTPOLYGON";
    public static final String NONVALIDPOLYGON = "NONVALIDPOLYGON";
    
    /**
     * These six codes match the six values that i % 6 can take. Adding setUpHearLength to a code
     * gives the index of its S_* column: SUNC 3 + 4 = 7, which is "S_SUNC".
     */
    public static final int ZR  = 0;
    public static final int SU  = 1;
    public static final int ZRE = 2;
    public static final int SUNC = 3;    
    public static final int DOT = 4;
    public static final int ZV  = 5;    
    
    /**
     * This must equal the count of leading non-score fields (ID, TIPO, Categoria, Area), so it
     * must be updated if fields are added before the scores.
     */
    public static int setUpHearLength = 4; //first index of the S_* score fields
    

    private IVectorLayer m_Layer;
    private IVectorLayer m_OutputPolygon;
    private IVectorLayer m_OutputErrPolygon;

    public void defineCharacteristics() {
        try {
            m_Parameters.addInputVectorLayer(LAYER, Sextante
                    .getText("Parcelario"), -1, true); //any shape type
            addOutputVectorLayer(RESULTPOLYGON, Sextante
                    .getText("Poligonos"), IVectorLayer.SHAPE_TYPE_POLYGON); 
            addOutputVectorLayer(NONVALIDPOLYGON, Sextante
                    .getText("Poligonos"), IVectorLayer.SHAPE_TYPE_POLYGON); 
            
        } catch (RepeatedParameterNameException e) {
            Sextante.addErrorToLog(e);
        }
    }

    public boolean processAlgorithm() throws GeoAlgorithmExecutionException {
        IFeature feature;
        IFeatureIterator iter;
        int i;
        int j;
        Object[] setUpParameters;
        Geometry g;
        
        m_Layer = m_Parameters.getParameterValueAsVectorLayer(LAYER);
        
        // fieldTypes and sFieldNames are parallel arrays, so index k pairs a type with a name.
        // Each valid feature's value array is sized from fieldTypes.length, so the arrays must
        // keep the same length.
        Class[] fieldTypes = new Class[] {Integer.class, //id
                                          String.class, //tipo original
                                          Integer.class, //categoria asignada
                                          Double.class, //área
                                          Double.class, //ZR
                                          Double.class, //SU
                                          Double.class, //ZRE
                                          Double.class, //SUNC
                                          Double.class, //DOT
                                          Double.class}; //ZV
        String[] sFieldNames = new String[] { "ID", 
                                              "TIPO", 
                                              "Categoria",
                                              "Area", 
                                              "S_ZR",
                                              "S_SU",
                                              "S_ZRE",
                                              "S_SUNC",
                                              "S_DOT",
                                              "S_ZV"};
        
        // The output layer is named after the input layer, for example "parcelas" becomes
        // "parcelas_Polygon".
        m_OutputPolygon = getNewVectorLayer(RESULTPOLYGON,
                                            m_Layer.getName() + "_Polygon",
                                            IVectorLayer.SHAPE_TYPE_POLYGON,
                                            fieldTypes,
                                            sFieldNames);
        
              
        Class[] errFieldTypes = new Class[] { Integer.class, //id
                                              String.class}; //tipo original
        String[] sErrFieldNames = new String[] { "GID1", 
                                                 "TIPO"};
        
        m_OutputErrPolygon  = getNewVectorLayer(NONVALIDPOLYGON,
                                                m_Layer.getName() + "_NonValidPolygon",
                                                IVectorLayer.SHAPE_TYPE_POLYGON,
                                                errFieldTypes,
                                                sErrFieldNames);
        
        int iShapeCount = m_Layer.getShapesCount();
        iter = m_Layer.iterator();
        
        
        // The counter i is used as the ID in both output layers. Each ID therefore lands in
        // exactly one of the two layers, and the layers together number the input features 0, 1, 2
        // and so on.
        for (i = 0; (iter.hasNext()) && (setProgress(i, iShapeCount)); i++) {
        	System.out.println("Feature Count = " + i);
            feature = iter.next();
            g = feature.getGeometry();   
            
            
            // An invalid geometry is written to the error layer rather than dropped, so every
            // feature read appears in one of the outputs.
            if(g.isValid()){
                setUpParameters = new Object[fieldTypes.length];
                setUpParameters[0] = i; //id
                // The input layer is expected to have a field named TIPO. Its index is looked up
                // again for each feature.
                setUpParameters[1] = feature.getRecord().getValue(m_Layer.getFieldIndexByName("TIPO")); //Tipo original de la geometria
                // Features cycle through the categories by read order; for example, feature 7 gets
                // 7 % 6 = 1, which is SU.
                setUpParameters[2] = i%6; //categoria asignada
                setUpParameters[3] = g.getArea(); //Area de la geometria
                // Fills indices 4 to 9, one value per S_* field, each from Math.random() in the
                // range [0, 1).
                for (j = setUpHearLength; j < setUpParameters.length; j++){
                    setUpParameters[j] = Math.random();
                }
        
                m_OutputPolygon.addFeature(g, setUpParameters);
            }else{
                // The error record holds just two values, matching the GID1 and TIPO fields of the
                // error layer.
                setUpParameters = new Object[errFieldTypes.length];
                setUpParameters[0] = i; //id
                setUpParameters[1] = feature.getRecord().getValue(m_Layer.getFieldIndexByName("TIPO")); //Tipo original de la geometria
                m_OutputErrPolygon.addFeature(g, setUpParameters);
                System.err.println("Geometria no valida: id=" + i);
            }     
            
        }
        iter.close();
        
        // Returns true even when the loop ended early because setProgress returned false.
        return true;
    }

}
