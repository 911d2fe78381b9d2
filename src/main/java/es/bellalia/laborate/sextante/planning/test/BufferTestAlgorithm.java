/*
 * Buffers road axes by a distance taken from each road's owner field and merges all buffers into
 * one geometry. processAlgorithm reads the parameters and fills per-category arrays from a
 * parameter table through initializeCatParameters. It then passes each road to getDist and
 * computeBuffer, which union every nonzero buffer into geomColl. Finally each part of geomColl is
 * written as one polygon feature. geomColl is shared state that grows across computeBuffer calls,
 * and getDist relies on m_InfraTitular being set before the loop starts.
 */
package es.bellalia.laborate.sextante.planning.test;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.operation.buffer.BufferOp;
import com.vividsolutions.jts.simplify.TopologyPreservingSimplifier;

import es.unex.sextante.core.GeoAlgorithm;
import es.unex.sextante.core.Sextante;
import es.unex.sextante.dataObjects.IFeature;
import es.unex.sextante.dataObjects.IFeatureIterator;
import es.unex.sextante.dataObjects.IRecord;
import es.unex.sextante.dataObjects.IRecordsetIterator;
import es.unex.sextante.dataObjects.ITable;
import es.unex.sextante.dataObjects.IVectorLayer;
import es.unex.sextante.exceptions.GeoAlgorithmExecutionException;
import es.unex.sextante.exceptions.IteratorException;
import es.unex.sextante.exceptions.OptionalParentParameterException;
import es.unex.sextante.exceptions.RepeatedParameterNameException;
import es.unex.sextante.exceptions.UndefinedParentParameterNameException;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Este algoritmo genera los buffers sobre las infraestructuras previamente simplificadas.
 *
 */
public class BufferTestAlgorithm extends GeoAlgorithm {

	//Input
	public static final String PARCELARIO = "LAYER";
	/**
	 * Both are fields of the parcel layer, since addTableField names PARCELARIO as their parent.
	 */
	public static final String P_INITCAT = "P_INITCAT";
	public static final String P_FIXCAT = "P_FIXCAT";
	public static final String CAT_PARAMETERS = "CAT_PARAMETERS";
	public static final String CANTERAS = "CANTERAS";
	public static final String VIAS_EJES = "VIAS_EJES";
	public static final String VIAS_EJES_TITULAR = "VIAS_EJES_TITULAR";
	public static final String VIAS_BORDES = "VIAS_BORDES";
	public static final String VIAS_BORDES_TITULAR = "VIAS_BORDES_TITULAR";
	public static final String INFRAESTRUTURAS = "INFRAESTRUTURAS";
	public static final String DISTANCE = "DISTANCE";
	public static final String PREPROCESSING_DATA_FILE_NAME = "PREPROCESSING_DATA_FILE_NAME";
	
	//Output
	public static final String RESULT = "RESULT";

	private IVectorLayer parcelario;
    private IVectorLayer m_Infra;
    /**
     * Column index of the owner field in road-axis records; getDist uses it to index each record's
     * value array.
     */
    private int m_InfraTitular;
    private IVectorLayer m_OutputPolygon;
    /**
     * Running union of all buffers. It stays null until the first road with a nonzero distance,
     * and its parts become the output features.
     */
    private Geometry geomColl;
    private IVectorLayer m_Canteras;
    
    /**
     * Set from the record count of the category table; being a byte, it holds counts up to 127.
     */
    private byte categoriesNumber;
    /**
     * Number of non-fixed categories, which occupy indices 0 to n-1 of the category arrays; fixed
     * categories follow them.
     */
    private byte variableCategoriesNumber;
    private String[] categoriesName;
    private float[] categoryMinArea;
    private float[] categoryMaxArea;
    private float[] categoryCompactnessRate;
    private float[] categoryAptitudRate;
    private String[] categoryFieldName;
    private int[] categoryID;
    private boolean[] categoryFix;
    /**
     * Maps a category ID (column 6 of the table) to its index in the category arrays.
     */
    private Hashtable<Integer, Byte> htCategoryIndexByID;
    

    public void defineCharacteristics()
    {
    	try {
            m_Parameters.addInputVectorLayer(PARCELARIO, Sextante
                    .getText("Parcelario"), IVectorLayer.SHAPE_TYPE_POLYGON, true);
			m_Parameters.addTableField(P_INITCAT, "Categoria_inicial", PARCELARIO);
			m_Parameters.addTableField(P_FIXCAT, "Parcela_fija", PARCELARIO);
			m_Parameters.addInputTable(CAT_PARAMETERS, "Paramatros_de_categorias", true);
            m_Parameters.addInputVectorLayer(CANTERAS, "Canteras", IVectorLayer.SHAPE_TYPE_POLYGON, false);
            m_Parameters.addInputVectorLayer(VIAS_EJES, Sextante
                    .getText("Vias_ejes"), IVectorLayer.SHAPE_TYPE_LINE, true);
			m_Parameters.addTableField(VIAS_EJES_TITULAR, Sextante.getText("Titular"), VIAS_EJES);
            m_Parameters.addInputVectorLayer(VIAS_BORDES, Sextante
                    .getText("Vias_ejes"), IVectorLayer.SHAPE_TYPE_LINE, true);
			m_Parameters.addTableField(VIAS_BORDES_TITULAR, Sextante.getText("Titular"), VIAS_BORDES);
            m_Parameters.addFilepath(PREPROCESSING_DATA_FILE_NAME, Sextante.getText("preprocessing_algorithm.file_name"), 
					Boolean.FALSE, Boolean.TRUE, "");
            
            addOutputVectorLayer(RESULT, Sextante
                    .getText("Poligonos"), IVectorLayer.SHAPE_TYPE_POLYGON); 
            
        } catch (RepeatedParameterNameException e) {
            Sextante.addErrorToLog(e);
        } catch (UndefinedParentParameterNameException e) {
			Sextante.addErrorToLog(e);
			e.printStackTrace();
		} catch (OptionalParentParameterException e) {
			Sextante.addErrorToLog(e);
			e.printStackTrace();
		}
    }

    public boolean processAlgorithm() throws GeoAlgorithmExecutionException
    {
    	parcelario = m_Parameters.getParameterValueAsVectorLayer(PARCELARIO);
    	// These values are read but not stored, except the road axes (the layer that is buffered)
    	// and their owner field.
    	m_Parameters.getParameterValueAsInt(P_INITCAT);
    	m_Parameters.getParameterValueAsInt(P_FIXCAT);
    	ITable tableCatParameters = m_Parameters.getParameterValueAsTable(CAT_PARAMETERS);
    	// An IteratorException from reading the table propagates out of processAlgorithm.
    	initializeCatParameters(tableCatParameters);
    	m_Canteras = m_Parameters
			.getParameterValueAsVectorLayer(CANTERAS);
    	m_Infra = m_Parameters.getParameterValueAsVectorLayer(VIAS_EJES);
    	m_InfraTitular = m_Parameters.getParameterValueAsInt(VIAS_EJES_TITULAR);
    	m_Parameters.getParameterValueAsVectorLayer(VIAS_BORDES);
    	m_Parameters.getParameterValueAsInt(VIAS_BORDES_TITULAR);
    	
    	IFeature feature;
        IFeatureIterator iter;
    	
    	//Output layer definition
        Class[] fieldTypes = new Class[] {Integer.class, //id
                                          String.class, //tipo original
                                          Double.class, //área
                                          Double.class}; //buffer
        String[] sFieldNames = new String[] { "ID", 
                                              "TIPO", 
                                              "Area", 
                                              "buffer"};
        
        // The layer is named after the parcel layer even though its features come from the road
        // axes, for example "parcelas_buffered".
        m_OutputPolygon = getNewVectorLayer(RESULT,
                parcelario.getName() + "_buffered",
                IVectorLayer.SHAPE_TYPE_POLYGON,
                fieldTypes,
                sFieldNames);
        
        // Progress is measured against the road-axis feature count, not the parcel count.
        int iShapeCount = m_Infra.getShapesCount();
        iter = m_Infra.iterator();
        int i;
        
        for (i = 0; (iter.hasNext()) && (setProgress(i, iShapeCount)); i++) {
        	feature = iter.next();
            Geometry geom = feature.getGeometry();   
            // For example, an owner of "Provincial" yields 9.5; roads with a distance of 0 add
            // nothing to the union.
            double distancia = getDist(feature.getRecord().getValues());
            
			computeBuffer(geom, distancia);
        }        
        System.out.println("Procesados: " + i);
        
        // No buffer at all (no road, or none with a listed owner) leaves the output layer empty.
        int subGeometries = geomColl == null ? 0 : geomColl.getNumGeometries();
        System.out.println("SubGeometrias: " + subGeometries);
        
        Object[] values = null;
        setProgressText("Guardando");
        // Overlapping buffers merge in the union, so there can be fewer output features than
        // roads. For instance, two crossing roads give one polygon. A single Polygon reports one
        // geometry.
        for (int j = 0; j < subGeometries; j++){
        	Geometry subgeom = geomColl.getGeometryN(j);
        	values = new Object[4];
        	values[0] = new Integer(j); //id
        	// The type and buffer fields get the constants "test" and 0.0 whatever distance was
        	// used.
        	values[1] = new String("test"); //tipo original
        	values[2] = new Double(subgeom.getArea());
        	values[3] = new Double(0.0); //buffer
        	m_OutputPolygon.addFeature(subgeom, values);
        }
        	
        
        // After a cancel the loop stops early, but the partial union is still saved before false
        // is returned.
        return !m_Task.isCanceled();
    }
    
    private double getDist(Object[] values) {
		double dist;
		// The owner field must hold String values, since the value is cast to String before
		// comparison.
		String titular = (String) values[m_InfraTitular];
		// Buffer distance by road owner: Estatal 30, Autonómica 12, Provincial 9.5, anything else
		// 0, as is a missing owner. The match is exact and case-sensitive.
		if("Estatal".equals(titular))
			dist = 30.0;
		else if("Autonómica".equals(titular))
			dist = 12.0;
		else if("Provincial".equals(titular))
			dist = 9.50;
		else
			dist = 0.0;
		return dist;
	}
    
    /**
     * Each call with a nonzero distance simplifies lines and polygons with a tolerance of one
     * tenth of the distance, for example 3.0 for 30. It then buffers the result and unions it into
     * geomColl. Points skip simplification and are buffered as they are.
     */
    private void computeBuffer(Geometry originalGeometry, double bufferDistance){
    	Geometry newGeometry;
    	Geometry inputParam = originalGeometry;
    	
    	// getDist returns only 0, 9.5, 12 or 30, so this test only filters out roads whose owner
    	// matched none of the listed names.
    	if(bufferDistance != 0.0){
        	if(originalGeometry.getDimension() != 0)
				inputParam = TopologyPreservingSimplifier.simplify(originalGeometry, bufferDistance/10.0);
			BufferOp bufOp = new BufferOp(inputParam);
			newGeometry = bufOp.getResultGeometry(bufferDistance);
			// Each union involves the whole accumulated geometry, so the cost rises with the
			// number of buffered roads.
			if(geomColl == null)
				geomColl = newGeometry;
			else
				geomColl = geomColl.union(newGeometry);
    	}
    }
    
    /**
     * Reads one category per table row using columns 0 name, 1 min area, 2 max area, 3 compactness
     * rate, 4 aptitude rate, 5 field name, 6 integer ID and 7 a Boolean fixed flag. Variable
     * categories are stored from index 0 in table order, fixed ones after them, and the rates of
     * the variable categories are normalized to sum to 1.
     */
    private final void initializeCatParameters(ITable tableCatParameters) throws IteratorException{
    	categoriesNumber = (byte) tableCatParameters.getRecordCount();
    	categoriesName = new String[categoriesNumber];
    	categoryMinArea = new float[categoriesNumber];
        categoryMaxArea = new float[categoriesNumber];
        categoryCompactnessRate = new float[categoriesNumber];
        categoryAptitudRate = new float[categoriesNumber];
        categoryFieldName = new String[categoriesNumber];
        categoryID = new int[categoriesNumber];
        categoryFix = new boolean[categoriesNumber];
        htCategoryIndexByID = new Hashtable<Integer, Byte>();
    	
        IRecordsetIterator record = tableCatParameters.iterator();
        IRecord catParam;
        ArrayList<String> fixCatName = new ArrayList<String>();
        ArrayList<Integer> fixCatID = new ArrayList<Integer>();
        variableCategoriesNumber = 0;
        float coefCompSum = 0F;
        float coefSuitSum = 0F;
        int categoryIndex = 0;
        while(record.hasNext()){
        	catParam = record.next();
        	// Column 7 is cast to Boolean and unboxed. A fixed category keeps only its name and
        	// ID, so its area and rate slots stay at 0 and its field name stays null.
        	if(!((Boolean) catParam.getValue(7))){
        		categoriesName[categoryIndex] = (String) catParam.getValue(0);
            	categoryID[categoryIndex] = (Integer) catParam.getValue(6);
            	htCategoryIndexByID.put(categoryID[categoryIndex], (byte) categoryIndex);
            	// Going through toString and Float.valueOf accepts numeric columns of any type as
            	// well as numeric strings.
            	categoryMinArea[categoryIndex] = Float.valueOf(catParam.getValue(1).toString());
            	categoryMaxArea[categoryIndex] = Float.valueOf(catParam.getValue(2).toString());
            	
            	categoryCompactnessRate[categoryIndex] = 
            			Float.valueOf(catParam.getValue(3).toString());
            	coefCompSum += categoryCompactnessRate[categoryIndex];
            	
            	categoryAptitudRate[categoryIndex] = Float.valueOf(catParam.getValue(4).toString());
            	coefSuitSum += categoryAptitudRate[categoryIndex];
            	
            	categoryFieldName[categoryIndex] = (String) catParam.getValue(5);
            	
            	variableCategoriesNumber++;
            	categoryIndex++;
            }else{
            	fixCatName.add((String) catParam.getValue(0));
            	fixCatID.add((Integer) catParam.getValue(6));
            }
        }
        
        // With 5 rows of which 2 are fixed, the variable categories fill indices 0 to 2 and the
        // fixed ones fill 3 and 4, read from list positions i - 3.
        for(int i = variableCategoriesNumber; i < categoriesNumber; i++){
        	categoriesName[i] = fixCatName.get(i-variableCategoriesNumber);
        	categoryID[i] = fixCatID.get(i-variableCategoriesNumber);
        	htCategoryIndexByID.put(categoryID[i], (byte) i);
        }
                
        //Normalización de los coeficientes por categoría
        for(int i = 0; i < variableCategoriesNumber; i++){
        	// For example, compactness rates 2, 1 and 1 become 0.5, 0.25 and 0.25. If the rates
        	// sum to 0, the float division yields NaN.
        	categoryCompactnessRate[i] = categoryCompactnessRate[i] / coefCompSum;
            categoryAptitudRate[i] = categoryAptitudRate[i] / coefSuitSum;
        }
    }
}
