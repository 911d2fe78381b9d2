/*
 * Builds the preprocessed data for a land-planning optimisation from a parcel layer and optional
 * protection layers, as a SEXTANTE GeoAlgorithm: defineCharacteristics declares the inputs and
 * outputs, and processAlgorithm runs the pipeline. Protection layers become polygons, some
 * buffered by fixed, per-feature or per-owner distances; these go to a protections output layer
 * and, in order, into alProtecciones. Each parcel is cut by those areas: covered parts become
 * fixed plots of the protection's category, and the remainder keeps its initial category. Plots
 * near rural nuclei then lose forest aptitude, the plots are indexed (variable first, then fixed
 * computable, then the rest), and neighbours with shared border lengths are found through an
 * STR-tree. Everything is finally serialised as a GeneralPreprocessedData object, and fields set
 * by early steps are read by later ones, so the call order in processAlgorithm matters.
 */
package es.ralvinor.gac.planning.general.preprocessing;

import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryCollectionIterator;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.MultiLineString;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.geom.PrecisionModel;
import com.vividsolutions.jts.geom.TopologyException;
import com.vividsolutions.jts.geom.prep.PreparedGeometry;
import com.vividsolutions.jts.geom.prep.PreparedGeometryFactory;
import com.vividsolutions.jts.index.strtree.STRtree;
import com.vividsolutions.jts.precision.EnhancedPrecisionOp;
import com.vividsolutions.jts.precision.SimpleGeometryPrecisionReducer;

import es.ralvinor.gac.planning.general.utils.NeighborsTools;
import es.ralvinor.gac.planning.utils.ArrayUtils;
import es.ralvinor.gac.planning.utils.UsefulMethods;
import es.unex.sextante.additionalInfo.AdditionalInfoNumericalValue;
import es.unex.sextante.additionalInfo.AdditionalInfoVectorLayer;
import es.unex.sextante.core.GeoAlgorithm;
import es.unex.sextante.core.Sextante;
import es.unex.sextante.dataObjects.FeatureImpl;
import es.unex.sextante.dataObjects.IFeature;
import es.unex.sextante.dataObjects.IFeatureIterator;
import es.unex.sextante.dataObjects.ITable;
import es.unex.sextante.dataObjects.IVectorLayer;
import es.unex.sextante.exceptions.GeoAlgorithmExecutionException;
import es.unex.sextante.exceptions.IteratorException;
import es.unex.sextante.exceptions.NullParameterAdditionalInfoException;
import es.unex.sextante.exceptions.NullParameterValueException;
import es.unex.sextante.exceptions.OptionalParentParameterException;
import es.unex.sextante.exceptions.RepeatedParameterNameException;
import es.unex.sextante.exceptions.UndefinedParentParameterNameException;
import es.unex.sextante.exceptions.UnsupportedOutputChannelException;
import es.unex.sextante.exceptions.WrongParameterIDException;
import es.unex.sextante.exceptions.WrongParameterTypeException;
import es.unex.sextante.parameters.FixedTableModel;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

/**
 * Cálculo de datos intermedios necesarios para facilitar el análisis espacial posterior.</p>
 * 1) Cálculo de parcela operativa (aplicación de las protecciones sobre el parcelario)</p>
 * 2) Cálculo de parámetros de las categorías para cada parcela (área, perímetro, aptitud)</p>
 * 3) Cálculo de adyacencias entre parcelas</p>
 */

@SuppressWarnings({"unused"})
public class PlanningPreprocessingAlgorithm
        extends
        GeoAlgorithm {

    private static final String NAME = UsefulMethods.getText("preprocessing_algorithm.general.name.gui");

    //Names of the categories (ZEP).
    protected static final String[] NAMES_ZEP = {Sextante.getText("EspNat"), Sextante.getText("Urbana"), Sextante.getText("Agropecuaria"), Sextante.getText("Forestal"), Sextante.getText("Nucleo"),
            Sextante.getText("Expansion"), Sextante.getText("Patrimonio"), Sextante.getText("Costas"), Sextante.getText("Aguas"),
            Sextante.getText("Paisajistica"), Sextante.getText("Infraestructuras"), Sextante.getText("Ordinaria")};
    // Each ZEP_* constant is the position of its category in NAMES_ZEP, and that position is the
    // category index stored in the Pre_CatID field and in the protections layer. Indexes 0 to 3
    // are the variable categories, because initializeCatParameters sets variableCategoriesNumber
    // to 4; only those four have aptitude fields, area limits and rates.
    protected static final int ZEP_ESPNAT = 0;
    protected static final int ZEP_URBANA = 1;
    protected static final int ZEP_AGROPECUARIA = 2;
    protected static final int ZEP_FORESTAL = 3;
    protected static final int ZEP_NUCLEO = 4;
    protected static final int ZEP_EXPANSION = 5;
    protected static final int ZEP_PATRIMONIO = 6;
    protected static final int ZEP_COSTAS = 7;
    protected static final int ZEP_AGUAS = 8;
    protected static final int ZEP_PAISAJISTICA = 9;
    protected static final int ZEP_INFRAESTRUCTURAS = 10;
    protected static final int ZEP_ORDINARIA = 11;

    //Parameters.
    protected static final String PARCELARIO = "LAYER";
    // P_INITCAT and P_FIXCAT are table-field parameters of the parcel layer, so their values are
    // field indexes, not field names.
    protected static final String P_INITCAT = "P_INITCAT";
    protected static final String P_FIXCAT = "P_FIXCAT";
    protected static final String CAT_PARAMETERS = "CAT_PARAMETERS";
    protected static final String SAVE_PARAM = "SAVE_PARAM";
    // Column order matters: initializeCatParameters reads the table by position, with column 0 as
    // the category ID, 1 and 2 as minimum and maximum area, 3 as the compactness rate and 4 as the
    // aptitude rate.
    protected static final String[] sCatParam = new String[
            ]{"ID_Cat", "Min_Area", "Max_Area", "Coef_comp", "Coef_Apt"};
    // The FIELD_* parameters hold field names. setParcelarioPreprocesado turns them into positions
    // through categoryFieldName, in the order EspNat, Urbana, Agropecuaria, Forestal, matching ZEP
    // indexes 0 to 3.
    protected static final String FIELD_ESPNAT = "FIELD_ESPNAT";
    protected static final String FIELD_URBANA = "FIELD_URBANA";
    protected static final String FIELD_AGROP = "FIELD_AGROP";
    protected static final String FIELD_FORESTAL = "FIELD_FORESTAL";
    protected static final String NUCLEOS = "NUCLEOS";
    protected static final String NUCLEOS_EXPANSION = "NUCLEOS_EXPANSION";
    protected static final String PATRIMONIAL = "PATRIMONIAL";
    protected static final String COSTAS = "COSTAS";
    protected static final String BIOSFERA = "BIOSFERA";
    protected static final String HUMEDALES = "HUMEDALES";
    protected static final String ZEPAS = "ZEPAS";
    protected static final String LIC = "LIC";
    protected static final String RIOS_EJES = "RIOS_EJES";
    // RIOS_EJES_BUFFER, VIAS_BORDES_TITULAR, LINEAS_ELECTRICAS_BUFFER, MANCOMUNIDADES_TEMATICO and
    // CONCENTRACION_TIPO are numeric parameters read with getParameterValueAsInt and then used as
    // field indexes into the records of their layers.
    protected static final String RIOS_EJES_BUFFER = "RIOS_EJES_BUFFER";
    protected static final String RIOS_SUPERFICIES = "RIOS_SUPERFICIES";
    protected static final String VIAS_POLIGONO = "VIAS_POLIGONO";
    protected static final String VIAS_BORDES = "VIAS_BORDES";
    protected static final String VIAS_BORDES_TITULAR = "VIAS_BORDES_TITULAR";
    protected static final String FERROCARRIL = "FERROCARRIL";
    protected static final String LINEAS_ELECTRICAS = "LINEAS_ELECTRICAS";
    protected static final String LINEAS_ELECTRICAS_BUFFER = "LINEAS_ELECTRICAS_BUFFER";
    protected static final String ANTENAS_TELEFONICAS = "ANTENAS_TELEFONICAS";
    protected static final String GASODUCTOS = "GASODUCTOS";
    protected static final String PARQUES_EOLICOS = "PARQUES_EOLICOS";
    protected static final String MANCOMUNIDADES = "MANCOMUNIDADES";
    protected static final String MANCOMUNIDADES_TEMATICO = "MANCOMUNIDADES_TEMATICO";
    protected static final String CONCENTRACION = "CONCENTRACION";
    protected static final String CONCENTRACION_TIPO = "CONCENTRACION_TIPO";
    protected static final String INCENDIADO = "INCENDIADO";
    protected static final String CANTERAS = "CANTERAS";
    protected static final String IMPRODUCTIVO = "IMPRODUCTIVO";

    // Path of the file that savePreprocessingData writes the serialised GeneralPreprocessedData
    // to.
    protected static final String PREPROCESSING_DATA_FILE_NAME = "PREPROCESSING_DATA_FILE_NAME";
    //Outputs
    protected static final String RESULT = "RESULT";
    // RESULT receives the preprocessed plots, RESULT_PROT the protection polygons, and O_CAP_PARAM
    // the category parameter table, which is removed when SAVE_PARAM is false.
    protected static final String RESULT_PROT = "RESULT_PROT";
    protected static final String O_CAP_PARAM = "O_CAP_PARAM";

    //Other constants.
    private static final double COSTAS_BUFFER = 200;
    // Fixed buffer distances, in layer units, that computeBuffer applies around every feature of
    // the coast, railway, antenna and gas pipeline layers.
    private static final double FERROCARRIL_BUFFER = 50;
    private static final double ANTENAS_TELEFONICAS_BUFFER = 2;
    private static final double GASODUCTOS_BUFFER = 10;

    //INPUT data.
    private IVectorLayer parcelario;
    // Field indexes in the parcel layer of the initial category ID and of the fixed-plot flag.
    // ProtectedPlot and isFix read them for each original parcel.
    private int parcelario_InitCat;
    private int parcelario_Fix;
    // Preprocessed plots in the order they were added. A position in this list is the plot counter
    // used as the key of plotsIndex, and setExclusionForestal replaces entries at the same
    // position.
    private ArrayList<IFeature> alParcelarioPreprocesado = new ArrayList<IFeature>();
    private IVectorLayer parcelarioPreprocesado;
    private IVectorLayer m_OutputProtections;

    // Twelve categories in total (the length of NAMES_ZEP), of which the first
    // variableCategoriesNumber are variable.
    private byte categoriesNumber;
    private byte variableCategoriesNumber;
    private String[] categoriesName;
    // Indexed by variable category 0 to 3. The compactness and aptitude rates are normalised so
    // that each set sums to 1.
    private float[] categoryMinArea;
    // Running sum of the four minimum areas, filled while reading the parameter table.
    private float categoryMinAreaSum = 0;
    private float[] categoryMaxArea;
    private float[] categoryCompactnessRate;
    private float[] categoryAptitudRate;
    private String[] categoryFieldName;
    // categoryID holds the user ID of each of the 12 table rows, and htCategoryIndexByID maps such
    // an ID back to its row index. ProtectedPlot uses that map to turn a parcel's initial category
    // ID into a ZEP index.
    private int[] categoryID;
    private Hashtable<Integer, Byte> htCategoryIndexByID;

    // Maximum number of features gathered into one nested GeometryCollection before it is unioned.
    // The collection grows one nesting level per feature, so this also caps its depth.
    private static final int STACKLIMIT = 1024;

    //Output data (protections).
    protected int variablePlotsNumber;
    // Number of preprocessed plots whose category index is below variableCategoriesNumber, counted
    // in addParecelaPreprocesada. It sizes the grouped arrays.
    protected int computablePlotsNumber;
    // Protection polygons in insertion order. When protections overlap, the earlier one claims the
    // overlap, because the main loop subtracts each claimed part before testing the next area.
    private ArrayList<ProtectionArea> alProtecciones;

    // Positions in a preprocessed record: category index, fixed flag, and, per variable category,
    // the aptitude field. The aptitude positions are original-layer positions, which stay valid
    // because the original values are copied to the start of each record.
    private int ppCatIndex;
    private int ppFixIndex;
    private int[] ppAptsIndex;

    // Aptitude per variable plot and variable category, weighted by the normalised rate and by
    // plot area. The slot comes from ArrayUtils.getPosition. Fixed plots keep 0.
    protected float[] aptitudes;
    // Maps the position in alParcelarioPreprocesado to a grouped ID: variable plots get 0 to V-1,
    // fixed computable plots V to C-1, and non-computable plots C onwards (V is
    // variablePlotsNumber, C is computablePlotsNumber).
    protected int[] plotsIndex;
    // groupedArea, groupedPerimeter and groupedInitialCat are indexed by grouped ID and hold
    // computable plots only, the variable ones first.
    protected double[] groupedArea;
    protected double[] groupedPerimeter;
    protected byte[] groupedInitialCat;

    //Test.
    private BufferedWriter bwLog = null;
    private BufferedWriter bwNeighbors = null;
    // Neighbour lists in compressed form: neighborsIndex gets one start offset per computable
    // plot, in grouped-ID order, and the offsets point into neighbors (grouped IDs) and
    // neighborsFrontier (shared border lengths), which run in parallel.
    private ArrayList<Integer> neighborsIndex;
    private ArrayList<Integer> neighbors;
    private ArrayList<Double> neighborsFrontier;
    // Set only when the serialised data file has been written completely; processAlgorithm reports
    // failure otherwise.
    private boolean bDataSaved = false;

    // Registers the parameters and outputs. The parcel layer is mandatory, and so are the nuclei
    // and expansion layers, which processAlgorithm uses without a null check; the other protection
    // layers are optional.
    public void defineCharacteristics(){

        this.setName(NAME);
        this.setGroup(UsefulMethods.PLANNING_GROUP_NAME);

        try{
            //Parameters.
            m_Parameters.addInputVectorLayer(PARCELARIO, Sextante.getText("Parcelario"), AdditionalInfoVectorLayer.SHAPE_TYPE_POLYGON, true);
            m_Parameters.addTableField(P_INITCAT, "Categoria_inicial", PARCELARIO);
            m_Parameters.addTableField(P_FIXCAT, "Parcela_fija", PARCELARIO);
            // Twelve rows, one per entry of NAMES_ZEP, with the columns of sCatParam.
            m_Parameters.addFixedTable(CAT_PARAMETERS, "Paramatros_de_categorias", sCatParam, 12, false);
            m_Parameters.addString(FIELD_ESPNAT, "Campo_aptitud_EspNat");
            m_Parameters.addString(FIELD_URBANA, "Campo_aptitud_Urbana");
            m_Parameters.addString(FIELD_AGROP, "Campo_aptitud_Agropecuaria");
            m_Parameters.addString(FIELD_FORESTAL, "Campo_aptitud_Forestal");
            m_Parameters.addBoolean(SAVE_PARAM, "Save_catParameters", true);

            m_Parameters.addInputVectorLayer(NUCLEOS, Sextante.getText("Nucle_rural_tradicional"),AdditionalInfoVectorLayer.SHAPE_TYPE_POLYGON,true);
            m_Parameters.addInputVectorLayer(NUCLEOS_EXPANSION, Sextante.getText("Area_de_Expansion_de_Nucleo_Rural"),AdditionalInfoVectorLayer.SHAPE_TYPE_POLYGON,true);
            m_Parameters.addInputVectorLayer(PATRIMONIAL, Sextante.getText("Patrimonial"),AdditionalInfoVectorLayer.SHAPE_TYPE_POLYGON,false);
            m_Parameters.addInputVectorLayer(COSTAS, Sextante.getText("Costas"),AdditionalInfoVectorLayer.SHAPE_TYPE_LINE,false);
            m_Parameters.addInputVectorLayer(BIOSFERA, Sextante.getText("Biosfera"),AdditionalInfoVectorLayer.SHAPE_TYPE_POLYGON,false);
            m_Parameters.addInputVectorLayer(HUMEDALES, Sextante.getText("Humedales"),AdditionalInfoVectorLayer.SHAPE_TYPE_POLYGON,false);
            m_Parameters.addInputVectorLayer(ZEPAS, Sextante.getText("ZEPAS"),AdditionalInfoVectorLayer.SHAPE_TYPE_POLYGON,false);
            m_Parameters.addInputVectorLayer(LIC, Sextante.getText("LICs"),AdditionalInfoVectorLayer.SHAPE_TYPE_POLYGON,false);
            m_Parameters.addInputVectorLayer(RIOS_EJES, Sextante.getText("Rios_ejes"),AdditionalInfoVectorLayer.SHAPE_TYPE_LINE,false);
            // Declared with default 0, this value is later used as the field index holding each
            // river's buffer distance.
            m_Parameters.addNumericalValue(RIOS_EJES_BUFFER, Sextante.getText("Buffer"), 0, AdditionalInfoNumericalValue.NUMERICAL_VALUE_INTEGER);
            m_Parameters.addInputVectorLayer(RIOS_SUPERFICIES, Sextante.getText("Aguas_superficies"),AdditionalInfoVectorLayer.SHAPE_TYPE_POLYGON,false);
            m_Parameters.addInputVectorLayer(VIAS_BORDES, Sextante.getText("Vias_bordes"),AdditionalInfoVectorLayer.SHAPE_TYPE_LINE,false);
            m_Parameters.addNumericalValue(VIAS_BORDES_TITULAR, Sextante.getText("Titular"), 0, AdditionalInfoNumericalValue.NUMERICAL_VALUE_INTEGER);
            m_Parameters.addInputVectorLayer(VIAS_POLIGONO, Sextante.getText("Vias_poligono"),AdditionalInfoVectorLayer.SHAPE_TYPE_POLYGON,false);
            m_Parameters.addInputVectorLayer(FERROCARRIL, Sextante.getText("Ferrocarril"),AdditionalInfoVectorLayer.SHAPE_TYPE_LINE,false);
            m_Parameters.addInputVectorLayer(LINEAS_ELECTRICAS, Sextante.getText("Lineas_electricas"),AdditionalInfoVectorLayer.SHAPE_TYPE_LINE,false);
            m_Parameters.addNumericalValue(LINEAS_ELECTRICAS_BUFFER, Sextante.getText("Buffer"), 0, AdditionalInfoNumericalValue.NUMERICAL_VALUE_INTEGER);
            m_Parameters.addInputVectorLayer(ANTENAS_TELEFONICAS, Sextante.getText("Antenas_telefonicas"),AdditionalInfoVectorLayer.SHAPE_TYPE_POINT,false);
            m_Parameters.addInputVectorLayer(GASODUCTOS, Sextante.getText("Gasoductos"),AdditionalInfoVectorLayer.SHAPE_TYPE_LINE,false);
            m_Parameters.addInputVectorLayer(PARQUES_EOLICOS, Sextante.getText("Parques_eolicos"),AdditionalInfoVectorLayer.SHAPE_TYPE_POLYGON,false);
            m_Parameters.addInputVectorLayer(MANCOMUNIDADES, Sextante.getText("Mancomunidades"),AdditionalInfoVectorLayer.SHAPE_TYPE_POLYGON,false);
            m_Parameters.addNumericalValue(MANCOMUNIDADES_TEMATICO, Sextante.getText("Tematico"), 0, AdditionalInfoNumericalValue.NUMERICAL_VALUE_INTEGER);
            m_Parameters.addInputVectorLayer(CONCENTRACION, Sextante.getText("Concentracion"),AdditionalInfoVectorLayer.SHAPE_TYPE_POLYGON,false);
            m_Parameters.addNumericalValue(CONCENTRACION_TIPO, Sextante.getText("Tipo"), 0, AdditionalInfoNumericalValue.NUMERICAL_VALUE_INTEGER);
            m_Parameters.addInputVectorLayer(INCENDIADO, Sextante.getText("Incendiado"),AdditionalInfoVectorLayer.SHAPE_TYPE_POLYGON,false);
            m_Parameters.addInputVectorLayer(CANTERAS, Sextante.getText("Canteras"),AdditionalInfoVectorLayer.SHAPE_TYPE_POLYGON,false);
            m_Parameters.addInputVectorLayer(IMPRODUCTIVO, Sextante.getText("Improductivo"),AdditionalInfoVectorLayer.SHAPE_TYPE_POLYGON,false);

            // Output file path for the serialised preprocessed data.
            m_Parameters.addFilepath(PREPROCESSING_DATA_FILE_NAME, Sextante.getText("preprocessing_algorithm.file_name"), false, true, "");

            //Results.
            this.addOutputVectorLayer(RESULT,Sextante.getText("Parcelario_preprocesado"), AdditionalInfoVectorLayer.SHAPE_TYPE_POLYGON);
            // Protection polygons with fields ELEMENTO, indiceCat and Categoria, as laid out by
            // setLayerProtections.
            this.addOutputVectorLayer(RESULT_PROT,Sextante.getText("Zonas_de_proteccion"), AdditionalInfoVectorLayer.SHAPE_TYPE_POLYGON);
            this.addOutputTable(O_CAP_PARAM,"Parametros_de_categorias");
        }
        catch(RepeatedParameterNameException e){
            Sextante.addErrorToLog(e);
        }
        catch (UndefinedParentParameterNameException e) {
            Sextante.addErrorToLog(e);
            e.printStackTrace();
        }
        catch (OptionalParentParameterException e) {
            Sextante.addErrorToLog(e);
            e.printStackTrace();
        }
    }

    // Runs the full pipeline: category parameters, protection areas, cutting parcels by
    // protections, forest exclusion, writing plots, indexing, neighbour search and saving. It
    // returns true only if the task was not cancelled and the data file was written.
    public boolean processAlgorithm()
            throws
            GeoAlgorithmExecutionException {

        Calendar startTime = Calendar.getInstance();

        //Input layers.
        parcelario = m_Parameters.getParameterValueAsVectorLayer(PARCELARIO);
        parcelario_InitCat = m_Parameters.getParameterValueAsInt(P_INITCAT);
        parcelario_Fix = m_Parameters.getParameterValueAsInt(P_FIXCAT);
        FixedTableModel ftmCatParameters = (FixedTableModel) m_Parameters.getParameterValueAsObject(CAT_PARAMETERS);
        // Must run before setParcelarioPreprocesado, which reads categoryFieldName and
        // variableCategoriesNumber filled here.
        initializeCatParameters(ftmCatParameters);
        boolean bSaveParam = m_Parameters.getParameterValueAsBoolean(SAVE_PARAM);
        // Without SAVE_PARAM the category table output is dropped from the output set, so no table
        // is produced for it.
        if(bSaveParam)
            saveCatParameters();
        else m_OutputObjects.remove(O_CAP_PARAM);

        //Test.
        String out = m_OutputObjects.getOutput(RESULT).getOutputChannel().getAsCommandLineParameter();
        //Log abierto y colocado en la posición de escritura apropiada.
        File fLog = new File(out + ".log");
        // Auxiliary text files are named after the RESULT output path: out + ".log" receives
        // geometry pairs whose intersection failed in frontier, and out + ".neighbors.wkt" is
        // opened beside it. A failure to open is only printed.
        try {
            bwLog = new BufferedWriter(new FileWriter(fLog, false));
        } catch (IOException e) {
            e.printStackTrace();
        }
        //Log abierto.
        File fNeighbors = new File(out + ".neighbors.wkt");
        try {
            bwNeighbors = new BufferedWriter(new FileWriter(fNeighbors, false));
        } catch (IOException e) {
            e.printStackTrace();
        }

        //Protected plot layers.
        setLayerProtections(RESULT_PROT);

        // Creates the result layer and sets ppCatIndex, ppFixIndex and ppAptsIndex, which every
        // later step reads, so it must precede the first ProtectedPlot.
        setParcelarioPreprocesado();

        //////////////////////////////////////////////
        //GETTING PROTECTED PLOTS///////////////////////////
        //////////////////////////////////////////////
        setProgressText(Sextante.getText("Generando_protecciones"));
        // The order of the blocks below sets the precedence of protections: nuclei first, then
        // expansion areas, heritage, coast and so on. An area claims plot parts not already taken
        // by an earlier one.
        alProtecciones = new ArrayList<ProtectionArea> ();

        /////Nucleos rurales
        IVectorLayer layerNucleos = m_Parameters.getParameterValueAsVectorLayer(NUCLEOS);
        Geometry[] geomsNuecleos = addToOutLayerProtections(layerNucleos, "Nucleos");
        addProtectionArea(geomsNuecleos, "Nucleos");

        //////Nucleos rural - area de expansion
        IVectorLayer layerNucleosExpansion = m_Parameters.getParameterValueAsVectorLayer(NUCLEOS_EXPANSION);

        Geometry[] geomsNuecleosExpansion = addToOutLayerProtections(layerNucleosExpansion, "NucleosExpansion");
        addProtectionArea(geomsNuecleosExpansion, "NucleosExpansion");

        // The forest exclusion buffer is only computed when there are nuclei or expansion
        // features; otherwise it stays empty and setExclusionForestal changes nothing.
        Geometry[] forestalBuffer = new Geometry[0];
        if(layerNucleos.getShapesCount() > 0 || layerNucleosExpansion.getShapesCount() > 0){
            forestalBuffer = computeForestalBuffer(layerNucleos, layerNucleosExpansion);
        }

        ////////Patrimonio cultural
        IVectorLayer layerPatrimonial = m_Parameters.getParameterValueAsVectorLayer(PATRIMONIAL);
        // Optional layers are skipped when getParameterValueAsVectorLayer returns null.
        if (layerPatrimonial != null) {
            Geometry[] geoms = addToOutLayerProtections(layerPatrimonial, "Patrimonial");
            addProtectionArea(geoms, "Patrimonial");
        }

        //////Costas
        IVectorLayer layerCostas = m_Parameters.getParameterValueAsVectorLayer(COSTAS);
        if (layerCostas != null) {
            // Coast lines become 200-unit buffered polygons; computeBuffer also writes them to the
            // protections layer.
            Geometry[] buffered = computeBuffer(layerCostas, COSTAS_BUFFER, "Costas");
            addProtectionArea(buffered, "Costas");
        }

        //////Biosfera - Reserva de Biosfera
        IVectorLayer layerBiosfera = m_Parameters.getParameterValueAsVectorLayer(BIOSFERA);
        if (layerBiosfera != null) {
            Geometry[] geoms = addToOutLayerProtections(layerBiosfera, "Biosfera");
            addProtectionArea(geoms, "Biosfera");
        }

        ////////Humedales y otros ecosistemas
        IVectorLayer layerHumedales = m_Parameters.getParameterValueAsVectorLayer(HUMEDALES);
        if (layerHumedales != null) {
            Geometry[] geoms = addToOutLayerProtections(layerHumedales, "Humedales");
            addProtectionArea(geoms, "Humedales");
        }

        //////////ZEPAS
        IVectorLayer layerZEPAS = m_Parameters.getParameterValueAsVectorLayer(ZEPAS);
        if (layerZEPAS != null) {
            Geometry[] geoms = addToOutLayerProtections(layerZEPAS, "ZEPAS");
            addProtectionArea(geoms, "ZEPAS");
        }

        ///////////LICs
        IVectorLayer layerLIC = m_Parameters.getParameterValueAsVectorLayer(LIC);
        if (layerLIC != null) {
            Geometry[] geoms = addToOutLayerProtections(layerLIC, "LICs");
            addProtectionArea(geoms, "LICs");
        }

        //////////Rios y lagunas
        IVectorLayer layerRios = m_Parameters.getParameterValueAsVectorLayer(RIOS_EJES);
        if (layerRios != null) {
            // The buffer distance of each river comes from this field of its own record, not from
            // a fixed constant.
            int iFieldBuffer = m_Parameters.getParameterValueAsInt(RIOS_EJES_BUFFER);
            Geometry[] buffered = computeBufferFromField(layerRios, iFieldBuffer, "Aguas");
            addProtectionArea(buffered, "Aguas");
        }

        //////////Rios y lagunas SUPERFICIES
        IVectorLayer layerRiosSuperficie = m_Parameters.getParameterValueAsVectorLayer(RIOS_SUPERFICIES);
        if (layerRiosSuperficie != null) {
            Geometry[] geoms = addToOutLayerProtections(layerRiosSuperficie, "Aguas");
            addProtectionArea(geoms, "Aguas");
        }

        //////Viarios-vías bordes
        IVectorLayer layerViasBordes = m_Parameters.getParameterValueAsVectorLayer(VIAS_BORDES);
        if (layerViasBordes != null) {
            int fieldViasBordes = m_Parameters.getParameterValueAsInt(VIAS_BORDES_TITULAR);
            // Road edges are buffered by a distance chosen from the owner field; features with an
            // unknown owner get no buffer.
            Geometry[] bufferedViasBordes = computeViasBuffer(layerViasBordes, fieldViasBordes);
            addProtectionArea(bufferedViasBordes, "Vias");
        }

        //////Viarios-vías poligono
        IVectorLayer layerViasPoligono = m_Parameters.getParameterValueAsVectorLayer(
                VIAS_POLIGONO);
        if (layerViasPoligono != null) {
            Geometry[] geoms = addToOutLayerProtections(layerViasPoligono, "Vias");
            addProtectionArea(geoms, "Vias");
        }

        /////////Ferrocarril
        IVectorLayer layerFerrocarril = m_Parameters.getParameterValueAsVectorLayer(FERROCARRIL);
        if (layerFerrocarril != null) {
            Geometry[] bufferedFerrocarril = this.computeBuffer(layerFerrocarril, FERROCARRIL_BUFFER,
                    "Ferrocarril");
            addProtectionArea(bufferedFerrocarril, "Ferrocarril");
        }

        //////////Líneas eléctricas
        IVectorLayer layerLElectricas = m_Parameters.getParameterValueAsVectorLayer(
                LINEAS_ELECTRICAS);
        if (layerLElectricas != null) {
            int iFieldBuffer = m_Parameters.getParameterValueAsInt(LINEAS_ELECTRICAS_BUFFER);
            Geometry[] bufferedLElectricas = this.computeBufferFromField(layerLElectricas, iFieldBuffer,
                    "Electricas");
            addProtectionArea(bufferedLElectricas, "Electricas");
        }

        //////////Antenas Telefonicas
        IVectorLayer layerAntenasTelefonicas = m_Parameters.getParameterValueAsVectorLayer(
                ANTENAS_TELEFONICAS);
        if (layerAntenasTelefonicas != null) {
            Geometry[] buffered = computeBuffer(layerAntenasTelefonicas, ANTENAS_TELEFONICAS_BUFFER, "AntTelef");
            addProtectionArea(buffered, "AntTelef");
        }

        //////////Gasoductos
        IVectorLayer layerGasoductos = m_Parameters.getParameterValueAsVectorLayer(GASODUCTOS);
        if (layerGasoductos != null) {
            Geometry[] buffered = computeBuffer(layerGasoductos, GASODUCTOS_BUFFER, "Gasoductos");
            addProtectionArea(buffered, "Gasoductos");
        }

        //////////Parques eólicos
        IVectorLayer layerParquesEolicos = m_Parameters.getParameterValueAsVectorLayer(
                PARQUES_EOLICOS);
        if (layerParquesEolicos != null) {
            Geometry[] geoms = addToOutLayerProtections(layerParquesEolicos, "ParquesEolicos");
            addProtectionArea(geoms, "ParquesEolicos");
        }

        //////////Mancomunidades
        IVectorLayer layerMancomunidades = m_Parameters.getParameterValueAsVectorLayer(
                MANCOMUNIDADES);
        if (layerMancomunidades != null) {
            int iField = m_Parameters.getParameterValueAsInt(MANCOMUNIDADES_TEMATICO);
            // Mancomunidades adds its protection areas itself, split into forest and agricultural
            // ones by a thematic field.
            addMancomunidadesToOutLayerProtections(layerMancomunidades, iField);
        }

        //////////Concentracion
        IVectorLayer layerConcentracionF = m_Parameters.getParameterValueAsVectorLayer(
                CONCENTRACION);
        if (layerConcentracionF != null) {
            int iField = m_Parameters.getParameterValueAsInt(CONCENTRACION_TIPO);
            addConcentracionToOutLayerProtections(layerConcentracionF, iField);
        }

        /////////Incendiado
        IVectorLayer layerIncendiado = m_Parameters.getParameterValueAsVectorLayer(
                INCENDIADO);
        // Burnt areas appear in the protections layer under the element name Incendiado, and
        // become protection areas as Forestal; getCategoryByElement maps both names to
        // ZEP_FORESTAL.
        if (layerIncendiado != null) {
            Geometry[] geoms = addToOutLayerProtections(layerIncendiado, "Incendiado");
            addProtectionArea(geoms, "Forestal");
        }

        /////////Canteras
        IVectorLayer layerCanteras = m_Parameters.getParameterValueAsVectorLayer(
                CANTERAS);
        if (layerCanteras != null) {
            Geometry[] geoms = addToOutLayerProtections(layerCanteras, "Canteras");
            addProtectionArea(geoms, "Canteras");
        }

        /////////Improductivo
        IVectorLayer layerImproductivo = m_Parameters.getParameterValueAsVectorLayer(
                IMPRODUCTIVO);
        if (layerImproductivo != null) {
            Geometry[] geoms = addToOutLayerProtections(layerImproductivo, "Improductivo");
            addProtectionArea(geoms, "Improductivo");
        }

        UsefulMethods.time(Sextante.getText(
                "generar_protecciones.time "), startTime);

        //////////////////////////////////////////////
        //AÑADIENDO PROTECCIONES
        //////////////////////////////////////////////
        setProgressText(Sextante.getText("Aplicando_protecciones"));
        // Iterator for the cutting loop below. The two WKT dumps in between use their own
        // iterators, so this one still starts at the first parcel.
        IFeatureIterator plotIter = parcelario.iterator();
        int plotCounter = 0;
        IFeature plotFeature;
        ArrayList<ProtectedPlot> alSubparcelasProtegidas = new ArrayList<ProtectedPlot>();

        setProgressText("Guardando WKT");
        try { //Log abierto y colocado en la posición de escritura apropiada.
            // Writes each parcel's WKT, one per line, to out + ".parcelario.wkt", and then each
            // protection area's WKT to out + ".protecciones.wkt". IO errors are printed and the
            // run continues.
            File fLogParcelario = new File(out + ".parcelario.wkt");
            BufferedWriter fbw1 = new BufferedWriter(new FileWriter(fLogParcelario));
            IFeatureIterator plotIter1 = parcelario.iterator();
            while(plotIter1.hasNext()){
                plotFeature = plotIter1.next();
                Geometry g1 = plotFeature.getGeometry();
                fbw1.write(g1.toString() + "\n");
            }
            fbw1.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        try { //Log abierto y colocado en la posición de escritura apropiada.
            File fLogProtecciones = new File(out + ".protecciones.wkt");
            BufferedWriter fbw2 = new BufferedWriter(new FileWriter(fLogProtecciones));
            Iterator<ProtectionArea> protecIter2 = alProtecciones.iterator();
            ProtectionArea protecFeature;
            while(protecIter2.hasNext()){
                protecFeature = protecIter2.next();
                Geometry g2 = protecFeature.geom;
                fbw2.write(g2.toString() + "\n");
            }
            fbw2.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        setProgressText(Sextante.getText("Aplicando_protecciones"));
        // For each parcel, the remaining geometry g is cut by each protection in order. Covered
        // pieces become fixed plots of the protection's category, and whatever is left keeps the
        // parcel's own category. plotCounter is the parcel ID shared by all its pieces, and the
        // loop stops when setProgress returns false.
        while(plotIter.hasNext() && setProgress(plotCounter, parcelario.getShapesCount())){
            plotFeature = plotIter.next();
            Geometry g = plotFeature.getGeometry();

            Iterator<ProtectionArea> protecIter = alProtecciones.iterator();
            ProtectionArea protecFeature;
            boolean bCovered = false;
            int iProt = 0;
            // Testing stops once the remainder is no longer a Polygon or MultiPolygon, for example
            // when a difference returns a mixed GeometryCollection.
            while(protecIter.hasNext() && isPolygon(g)){
                protecFeature = protecIter.next();

                // The envelope is taken from the current remainder, so later protections are
                // tested against what earlier ones left. A disjoint envelope skips the costly
                // exact tests.
                Geometry env = g.getEnvelope();
                if(env == null) {
                    System.err.println("Parcelas de Envelope == null couter = " + plotCounter);
                    iProt++;
                    continue;
                }
                else if(!env.intersects(protecFeature.geom)){
                    iProt++;
                    continue;
                }

                // A zero-width buffer rebuilds the polygon, which removes self-intersections
                // before the overlay operations that follow.
                Geometry gb = EnhancedPrecisionOp.buffer(g, 0);
                gb.normalize();

                if(gb.intersects(protecFeature.geom)) {

                    // A fully covered remainder is stored whole as a fixed plot of this
                    // protection's category, and testing stops for this parcel. Pieces claimed
                    // earlier are already in alSubparcelasProtegidas.
                    if (gb.coveredBy(protecFeature.geom)) {
                        addParecelaPreprocesada(gb, plotFeature.getRecord().getValues(), plotCounter, protecFeature.category);
                        bCovered = true;
                        break;
                    }

                    Geometry inter = null;
                    Geometry interProt = null;
                    try {
                        // The protection is first clipped to the plot's envelope, so the exact
                        // intersection and the difference work on a small geometry. Only its
                        // polygon parts are kept, as a MultiPolygon.
                        interProt = multiPolygonalizate(EnhancedPrecisionOp.intersection(env, protecFeature.geom));
                    }
                    catch (Exception e){
                        if(e instanceof TopologyException){
                            System.out.println("Fallo en intersection en la protección:"+iProt+" con env de parcela: "+plotCounter);
                        }
                        else {
                            System.out.println("Fallo en intersection en la protección:" + iProt + " con env de parcela: " +
                                    plotCounter);
                            e.printStackTrace();
                        }
                        iProt++;
                        continue;
                    }
                    try {
                        // A failure in either intersection skips this protection for the parcel:
                        // the remainder is left unchanged and the next area is tested.
                        inter = EnhancedPrecisionOp.intersection(gb, interProt);
                    }
                    catch (Exception e){
                        if(e instanceof TopologyException){
                            System.out.println("Fallo T en intersection en la parcela: "+plotCounter);
                        }
                        else {
                            System.out.println("Fallo en intersection en la parcela: " + plotCounter);
                            e.printStackTrace();
                        }
                        iProt++;
                        continue;
                    }

                    // Only overlaps with positive area are claimed. A touch along a line or at a
                    // point leaves the plot intact.
                    if(inter.getArea() > 0.0){
                        alSubparcelasProtegidas.add(new ProtectedPlot(inter, plotFeature.getRecord().getValues(), plotCounter, protecFeature.category, true));
                        try {
                            // The claimed part is subtracted, so g becomes the unprotected
                            // remainder tested against the next protection. If the difference
                            // fails, the overlap stays recorded and g keeps its previous value.
                            g = EnhancedPrecisionOp.difference(gb, interProt);
                        }
                        catch(TopologyException e){
                            System.out.println("Fallo en el difference en la parcela: "+plotCounter+" menos proteccion: "+iProt);
                            iProt++;
                            continue;
                        }
                    }
                }
                iProt++;
            }

            // The remainder is split into single polygons, each stored as its own preprocessed
            // plot with the parcel's initial category and fixed flag. For example, a parcel cut in
            // two by a road buffer yields two plots with the same ID.
            if(! bCovered) { // Si la parcela no ha sido tomada por una protección.
                Polygon[] geoms = polygonalizate(g);
                for (int i = 0; i < geoms.length; i++) {
                    if (isPolygon(geoms[i])) {
                        addParecelaPreprocesada(geoms[i], plotFeature, plotCounter);
                    }
                    else System.out.println("no se guarda paracela: "+plotCounter+" de tipo: "+geoms[i].getGeometryType());
                }
            }
            plotCounter++;
        }
        plotIter.close();
        UsefulMethods.info("Plotcounter: "+plotCounter);

        // Protected pieces are appended only after all unprotected remainders, so in
        // alParcelarioPreprocesado the remainders of every parcel come first.
        Iterator<ProtectedPlot> subPlotIter = alSubparcelasProtegidas.iterator();
        while(subPlotIter.hasNext()){
            ProtectedPlot subPlot = subPlotIter.next();
            addParecelaPreprocesada(subPlot);
        }

        // Runs on the complete list and before the plots are written or indexed, so the changed
        // categories, flags and aptitudes reach both the layer and the grouped arrays.
        setExclusionForestal(forestalBuffer);

        UsefulMethods.time(Sextante.getText(
                "general_algorithm.preprocessed_data.aplicar_protecciones.time"), startTime);

        //Show preprocessed plots.
        savePreprocessingPlots();

        //////////////////////////////////////////////
        //INDEXANDO PARCELAS
        //////////////////////////////////////////////
        setProgressText(Sextante.getText("Indexando_parcelas"));
        // Sized with computablePlotsNumber, which counted every plot with a category index below 4
        // as it was added. setExclusionForestal only turns Forestal into Agropecuaria, so that
        // count still holds.
        aptitudes = new float[computablePlotsNumber * variableCategoriesNumber];
        groupedArea = new double[computablePlotsNumber];
        groupedPerimeter = new double[computablePlotsNumber];
        groupedInitialCat = new byte[computablePlotsNumber];

        int plotsNumber = alParcelarioPreprocesado.size();
        // One slot per preprocessed plot, computable or not.
        plotsIndex = new int[plotsNumber];
        UsefulMethods.info("general_algorithm.preprocessed_data.plots_number", plotsNumber);
        Hashtable<PreparedGeometry, Integer> plotsByGeometry = new Hashtable<PreparedGeometry, Integer>();

        ArrayList<Double> fixArea = new ArrayList<Double>();
        ArrayList<Double> fixPerimeter = new ArrayList<Double>();
        ArrayList<Byte> fixInitialCat = new ArrayList<Byte>();
        ArrayList<Integer> fixInvIndex = new ArrayList<Integer>();
        ArrayList<Integer> noComputableInvIndex = new ArrayList<Integer>();

        variablePlotsNumber = 0;
        plotCounter = 0;
        // Both variable and fixed computable plots go into the STR-tree, so either kind can be
        // found as a neighbour. Non-computable plots are left out and never appear in the
        // neighbour lists.
        STRtree tree = new STRtree();
        int variablePlotCounter;
        Geometry geom;
        Object[] ppValues;
        IFeature feature;
        Iterator<IFeature> featuresIterator = alParcelarioPreprocesado.iterator();

        while (featuresIterator.hasNext()) {
            setProgress(plotCounter, plotsNumber);
            feature = featuresIterator.next();
            ppValues = feature.getRecord().getValues();
            // Plots with category index 0 to 3 are computable; the others only receive an index at
            // the end of plotsIndex.
            int iCat = (Integer) ppValues[ppCatIndex];
            if(iCat < variableCategoriesNumber){
                geom = feature.getGeometry();
                boolean bPlotFix = (Boolean) ppValues[ppFixIndex];
                if(!bPlotFix) {
                    // variableCategoryIndex advances in step with c, so slot c of the plot's
                    // aptitudes receives category c.
                    byte variableCategoryIndex = -1;
                    for(byte c = 0; c<variableCategoriesNumber; c++) {
                        variableCategoryIndex++;
                        // Aptitude = field value × normalised aptitude rate × area. For example, a
                        // value of 0.5 with a rate of 0.25 on a 1000-unit plot gives 0.5 × 0.25 ×
                        // 1000 = 125.
                        float apt = new Double(ppValues[ppAptsIndex[c]].toString()).floatValue();
                        apt *= categoryAptitudRate[c];
                        apt = (float) (apt * geom.getArea());
                        aptitudes[ArrayUtils.getPosition(variablePlotsNumber, variableCategoriesNumber, variableCategoryIndex)] = apt;
                    }
                    // A variable plot takes the next free grouped ID, and its parcel-list position
                    // maps to that ID.
                    groupedArea[variablePlotsNumber] = geom.getArea();
                    groupedPerimeter[variablePlotsNumber] = geom.getLength();
                    groupedInitialCat[variablePlotsNumber] = (byte) iCat;
                    plotsIndex[plotCounter] = variablePlotsNumber;
                    variablePlotsNumber++;
                }
                else {
                    // Fixed computable plots are collected aside, so they can receive grouped IDs
                    // after all variable plots.
                    fixArea.add(geom.getArea());
                    fixPerimeter.add(geom.getLength());
                    fixInitialCat.add((byte) iCat);
                    fixInvIndex.add(plotCounter);
                }

                // plotsByGeometry maps the prepared geometry stored in the tree back to the plot's
                // position in the list, since a tree query returns those same objects.
                PreparedGeometry plotPreparedGeom = PreparedGeometryFactory.prepare(geom);
                tree.insert(plotPreparedGeom.getGeometry().getEnvelopeInternal(), plotPreparedGeom);
                plotsByGeometry.put(plotPreparedGeom, plotCounter);
            }
            else {
                // Non-computable plots only need a grouped ID at the end of plotsIndex.
                noComputableInvIndex.add(plotCounter);
            }
            plotCounter++;
        }
        UsefulMethods.info(
                "general_algorithm.preprocessed_data.plots_number.category_variable",
                variablePlotsNumber);
        UsefulMethods.info("general_algorithm.preprocessed_data.plots_number.fixed", fixInvIndex.size());
        UsefulMethods.info("general_algorithm.preprocessed_data.plots_number.ok", computablePlotsNumber);
        UsefulMethods.info(
                "general_algorithm.preprocessed_data.plots_number.category_fixed",
                noComputableInvIndex.size());

        // Fixed plots get IDs V, V+1, … in list order. For example, with categories [0, 5, 2
        // fixed, 1, 3 fixed], V = 2 and C = 4, so plotsIndex becomes [0, 4, 2, 1, 3].
        for(int i=0; i<fixInvIndex.size(); i++){
            groupedArea[variablePlotsNumber + i] = fixArea.get(i);
            groupedPerimeter[variablePlotsNumber + i] = fixPerimeter.get(i);
            groupedInitialCat[variablePlotsNumber + i] = fixInitialCat.get(i);
            plotsIndex[fixInvIndex.get(i)] = i + variablePlotsNumber;
        }
        // Non-computable plots get IDs from C upward, in list order.
        for(int i=0; i<noComputableInvIndex.size(); i++){
            plotsIndex[noComputableInvIndex.get(i)] = i + computablePlotsNumber;
        }
        UsefulMethods.time(
                Sextante.getText("general_algorithm.preprocessed_data.indexado_parcelas.time"),
                startTime);

        //////////////////////////////////////////////
        //CALCULO DE VECINOS
        //////////////////////////////////////////////
        UsefulMethods.info(Sextante.getText("preprocessing_algorithm.neighbors_calculation"));
        // Two passes, first over the variable plots and then over the fixed computable ones, in
        // the same order used for indexing. Each plot's neighbour offset is therefore appended in
        // grouped-ID order.
        plotCounter = 0;
        variablePlotCounter = 0;
        neighborsIndex = new ArrayList<Integer>();
        neighbors = new ArrayList<Integer>();
        neighborsFrontier = new ArrayList<Double>();
        Envelope env;
        List<PreparedGeometry> candidates;
        ArrayList<Integer> plotNeighbors;
        ArrayList<Double> plotNeighborsBorderLength;
        Integer candidatePlotGrupedId;
        double length;
        setProgressText(Sextante.getText("preprocessing_algorithm.neighbors_calculation"));
        featuresIterator = alParcelarioPreprocesado.iterator();
        while (featuresIterator.hasNext()) {
            setProgress(plotCounter, plotsNumber);
            feature = featuresIterator.next();
            //Vecinos de las parcelas variables con categoría computable.
            if(((Integer) feature.getRecord().getValue(ppCatIndex)) < variableCategoriesNumber && !((Boolean) feature.getRecord().getValue(ppFixIndex))) {
                // Candidates are plots whose envelopes overlap this one, including the plot
                // itself.
                geom = feature.getGeometry();
                env = geom.getEnvelopeInternal();
                candidates = tree.query(env);

                plotNeighbors = new ArrayList<Integer>();
                plotNeighborsBorderLength = new ArrayList<Double>();
                for (PreparedGeometry candidatePreparedGeom : candidates) {
                    // Candidates are compared through their grouped IDs, which is how neighbours
                    // are stored.
                    candidatePlotGrupedId = plotsIndex[plotsByGeometry.get(candidatePreparedGeom)];
                    // variablePlotCounter equals the current plot's grouped ID, so this skips the
                    // plot itself.
                    if (candidatePlotGrupedId != variablePlotCounter) {
                        if (candidatePreparedGeom.getGeometry().intersects(geom)) {
                            length = frontier(geom, candidatePreparedGeom.getGeometry());
                            // Only a positive shared length counts, so plots touching at a single
                            // point are not neighbours.
                            if (length > 0) {
                                plotNeighbors.add(candidatePlotGrupedId);
                                plotNeighborsBorderLength.add(length);
                            }
                        }
                    }
                }
                // The offset is taken before appending, so plot k's neighbours occupy
                // neighbors[neighborsIndex[k] .. next offset - 1].
                neighborsIndex.add(neighbors.size());
                neighbors.addAll(plotNeighbors);
                neighborsFrontier.addAll(plotNeighborsBorderLength);
                variablePlotCounter++;
            }
            plotCounter++;
        }
        // Second pass for the fixed computable plots. Their own neighbour lists are needed because
        // neighbour IDs may point at them.
        plotCounter = 0;
        featuresIterator = alParcelarioPreprocesado.iterator();
        while (featuresIterator.hasNext()) {
            setProgress(plotCounter, plotsNumber);
            feature = featuresIterator.next();
            //Vecinos de las parcelas fijas con categoría computable.
            if(((Integer) feature.getRecord().getValue(ppCatIndex)) < variableCategoriesNumber && ((Boolean) feature.getRecord().getValue(ppFixIndex))) {
                geom = feature.getGeometry();
                env = geom.getEnvelopeInternal();
                candidates = tree.query(env);

                plotNeighbors = new ArrayList<Integer>();
                plotNeighborsBorderLength = new ArrayList<Double>();
                for (PreparedGeometry candidatePreparedGeom : candidates) {
                    candidatePlotGrupedId = plotsIndex[plotsByGeometry.get(candidatePreparedGeom)];
                    // The counter continues from V after the first pass. Fixed plots received IDs
                    // V, V+1, … in this same iteration order, so the comparison still finds the
                    // plot itself.
                    if (candidatePlotGrupedId != variablePlotCounter) {
                        if (candidatePreparedGeom.getGeometry().intersects(geom)) {
                            length = frontier(geom, candidatePreparedGeom.getGeometry());
                            if (length > 0) {
                                plotNeighbors.add(candidatePlotGrupedId);
                                plotNeighborsBorderLength.add(length);
                            }
                        }
                    }
                }
                neighborsIndex.add(neighbors.size());
                neighbors.addAll(plotNeighbors);
                neighborsFrontier.addAll(plotNeighborsBorderLength);
                variablePlotCounter++;
            }
            plotCounter++;
        }
        UsefulMethods.time(
                Sextante.getText("general_algorithm.preprocessed_data.calculo_vecinos.time"),
                startTime);
        UsefulMethods.info(
                Sextante.getText("general_algorithm.preprocessed_data.numero_vecinos"),
                neighbors.size()
        );

        // Both auxiliary writers are closed before saving; frontier writes to bwLog only up to
        // this point.
        try {
            bwNeighbors.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            bwLog.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Saving sets bDataSaved, which the return value depends on.
        savePreprocessingData();
        return !m_Task.isCanceled() && bDataSaved;
    }

    //Buffer de 100 alrededor de los núcleos y de sus áreas de expansión.
    private Geometry[] computeForestalBuffer(IVectorLayer layerNucleos, IVectorLayer layerNucleosExpansion) {

        // Every nucleus and expansion area is buffered by 100 units. The buffers are merged in
        // batches of STACKLIMIT, and the union is split into its component geometries.
        setProgressText("ExclusionForestal.buffering");

        int iShapeCount = layerNucleos.getShapesCount();
        Geometry geom;
        Geometry geomColl;
        Geometry geomBuffered;
        Geometry geomCombined = null;
        IFeatureIterator iter = layerNucleos.iterator();
        IFeature feature;

        try {
            int i = 0;
            //Se une por lotes de STACKLIMIT geometrías.
            while(iter.hasNext()) {
                geomColl = null;
                // Each new buffer is paired with the collection built so far, so one batch becomes
                // a nested chain of two-element collections, which a single union call then
                // merges.
                while(iter.hasNext() && setProgress(i, iShapeCount)) {
                    feature = iter.next();
                    geom = feature.getGeometry();
                    geomBuffered = geom.buffer(100);
                    if(geomColl == null) geomColl = geomBuffered;
                    else {
                        Geometry[] geomsToUnion = new Geometry[2];
                        geomsToUnion[0] = geomColl;
                        geomsToUnion[1] = geomBuffered;
                        GeometryFactory fact = geomColl.getFactory();
                        geomColl = fact.createGeometryCollection(geomsToUnion);
                    }
                    i++;
                    // For example, with 2500 features the batches hold 1024, 1024 and 452 buffers,
                    // and each is unioned into geomCombined.
                    if((i%(STACKLIMIT)) == 0) {
                        break;
                    }
                }
                // If a batch gathers nothing, for example because setProgress returned false
                // before the first feature, the method returns null.
                if(geomColl == null){
                    return null;
                }

                if(geomCombined == null) geomCombined = geomColl.union();
                else{
                    Geometry g = geomColl.union();
                    geomCombined = geomCombined.union(g);
                }
            }
        }
        catch (IteratorException e) {
            System.err.println("Error buffering: " + layerNucleos.getFilename());
            e.printStackTrace();
        }

        // The expansion areas go through the same batching and are unioned into the same
        // geomCombined as the nuclei.
        IFeatureIterator iterExp = layerNucleosExpansion.iterator();
        try {
            int i = 0;
            while(iterExp.hasNext()) {
                geomColl = null;
                while(iterExp.hasNext() && setProgress(i, iShapeCount)) {
                    feature = iterExp.next();
                    geom = feature.getGeometry();
                    geomBuffered = geom.buffer(100);
                    if(geomColl == null) geomColl = geomBuffered;
                    else {
                        Geometry[] geomsToUnion = new Geometry[2];
                        geomsToUnion[0] = geomColl;
                        geomsToUnion[1] = geomBuffered;
                        GeometryFactory fact = geomColl.getFactory();
                        geomColl = fact.createGeometryCollection(geomsToUnion);
                    }
                    i++;
                    if((i%(STACKLIMIT)) == 0) {
                        break;
                    }
                }
                if(geomColl == null){
                    return null;
                }

                if(geomCombined == null) geomCombined = geomColl.union();
                else{
                    Geometry g = geomColl.union();
                    geomCombined = geomCombined.union(g);
                }
            }
        }
        catch (IteratorException e) {
            System.err.println("Error buffering: " + layerNucleos.getFilename());
            e.printStackTrace();
        }

        // The components of the union, typically the separate polygons of a MultiPolygon, are
        // returned one by one so setExclusionForestal can test them against plot envelopes.
        Geometry[] geoms = new Geometry[geomCombined.getNumGeometries()];
        for(int i=0; i<geomCombined.getNumGeometries(); i++){
            Geometry subgeom = geomCombined.getGeometryN(i);
            geoms[i] = subgeom;
        }
        return geoms;
    }

    // For variable plots, and for plots in the category named forestal, that intersect a forest
    // exclusion buffer: the Forestal aptitude is set to 0, the plot is unfixed, and a Forestal
    // category becomes Agropecuaria. Changed records replace the list entry at the same position.
    private void setExclusionForestal(Geometry[] geoms) throws IteratorException {
        Iterator<IFeature> plotIter = alParcelarioPreprocesado.iterator();
        int plotCounter = 0;
        IFeature plotFeature;
        Geometry subgeom;

        setProgressText("ExclusionForestal.setting");
        while(plotIter.hasNext() && setProgress(plotCounter, parcelario.getShapesCount())){
            plotFeature = plotIter.next();
            Geometry g = plotFeature.getGeometry();
            Geometry env = g.getEnvelope();
            if(env == null) {
                System.err.println("Parcelas de Envelope == null couter = " + plotCounter);
                plotCounter++;
                continue;
            }
            // getCategoryByName compares the text case-insensitively with the translated names in
            // categoriesName, and falls back to the last index when none matches.
            if(!((Boolean) plotFeature.getRecord().getValue(ppFixIndex))
                    || ((Integer) plotFeature.getRecord().getValue(ppCatIndex)) == getCategoryByName("forestal")) {
                for(int i=0; i<geoms.length; i++){
                    subgeom = geoms[i];
                    if(env.intersects(subgeom.getEnvelope())){
                        Geometry gb = EnhancedPrecisionOp.buffer(g, 0);
                        if(gb.intersects(subgeom)) {
                            Object[] values = plotFeature.getRecord().getValues();
                            // The record's values are edited and a new FeatureImpl is built from
                            // them. Every intersecting buffer part repeats the same edits.
                            values[ppAptsIndex[ZEP_FORESTAL]] = 0;
                            values[ppFixIndex] = false;
                            if(((Integer) values[ppCatIndex]) == ZEP_FORESTAL) {
                                values[ppCatIndex] = ZEP_AGROPECUARIA;
                            }
                            FeatureImpl impl = new FeatureImpl(plotFeature.getGeometry(), values);
                            (alParcelarioPreprocesado).set(plotCounter, impl);
                        }
                    }
                }
            }
            plotCounter++;
        }
    }

    // Buffers every feature of the layer by a fixed distance, merges the buffers in batches of
    // STACKLIMIT, writes the polygon parts of the merged result to the protections layer, and
    // returns those parts. A layer with no features gives null.
    private Geometry[] computeBuffer(IVectorLayer layer, double distance, String sElement) throws UnsupportedOutputChannelException {
        int iShapeCount = layer.getShapesCount();
        Geometry geom;
        Geometry geomColl;
        Geometry geomBuffered;
        Geometry geomCombined = null;
        IFeatureIterator iter = layer.iterator();
        IFeature feature;
        try {
            int i = 0;
            while(iter.hasNext()) {
                geomColl = null;
                setProgressText(sElement + ".buffering");
                // The inner loop gathers at most STACKLIMIT buffers into one nested collection,
                // which is then unioned into geomCombined.
                while(iter.hasNext() && setProgress(i, iShapeCount)) {
                    feature = iter.next();
                    geom = feature.getGeometry();
                    geomBuffered = geom.buffer(distance);
                    if(geomColl == null) geomColl = geomBuffered;
                    else {
                        Geometry[] geomsToUnion = new Geometry[2];
                        geomsToUnion[0] = geomColl;
                        geomsToUnion[1] = geomBuffered;
                        GeometryFactory fact = geomColl.getFactory();
                        geomColl = fact.createGeometryCollection(geomsToUnion);
                    }
                    i++;
                    if((i%(STACKLIMIT)) == 0) {
                        break;
                    }
                }
                // A batch that gathers nothing, for example after setProgress returns false, ends
                // the method with null.
                if(geomColl == null){
                    return null;
                }
                setProgressText(sElement + ".union " + i + "/" + iShapeCount);
                if(geomCombined == null) {
                    geomCombined = geomColl.union();
                } else{
                    Geometry g = geomColl.union();
                    geomCombined = geomCombined.union(g);
                }
            }
        }
        catch (IteratorException e) {
            System.err.println("Error buffering: " + layer.getFilename());
            e.printStackTrace();
        }
        // The protections layer entries take the category of sElement, as mapped by
        // getCategoryByElement.
        return addToOutLayerProtections(geomCombined, sElement, getCategoryByElement(sElement));
    }

    // Same as computeBuffer, except that the distance comes from each record: the value at index
    // iFieldBuffer is parsed from its string form as a double.
    private Geometry[] computeBufferFromField(IVectorLayer layer, int iFieldBuffer, String sElement) throws UnsupportedOutputChannelException, WrongParameterTypeException, WrongParameterIDException, NullParameterValueException {
        int iShapeCount = layer.getShapesCount();
        Geometry geom;
        Geometry geomColl;
        Geometry geomBuffered;
        Geometry geomCombined = null;
        IFeatureIterator iter = layer.iterator();
        IFeature feature;
        try {
            int i = 0;
            while(iter.hasNext()) {
                geomColl = null;
                setProgressText(sElement+".buffering");
                while(iter.hasNext() && setProgress(i, iShapeCount)) {
                    feature = iter.next();
                    geom = feature.getGeometry();
                    // A field value such as 15 or "15.0" buffers by 15 units. A value that does
                    // not parse throws NumberFormatException.
                    geomBuffered = geom.buffer(Double.parseDouble(feature.getRecord().getValues()[iFieldBuffer].toString()));
                    if(geomColl == null) geomColl = geomBuffered;
                    else {
                        Geometry[] geomsToUnion = new Geometry[2];
                        geomsToUnion[0] = geomColl;
                        geomsToUnion[1] = geomBuffered;
                        GeometryFactory fact = geomColl.getFactory();
                        geomColl = fact.createGeometryCollection(geomsToUnion);
                    }
                    i++;
                    if((i%(STACKLIMIT)) == 0) {
                        break;
                    }
                }
                if(geomColl == null){
                    return null;
                }
                setProgressText(sElement+".union "+i+"/"+iShapeCount);
                if(geomCombined == null) geomCombined = geomColl.union();
                else{
                    Geometry g = geomColl.union();
                    geomCombined = geomCombined.union(g);
                }
            }
        }
        catch (IteratorException e) {
            System.err.println("Error buffering: " + layer.getFilename());
            e.printStackTrace();
        }
        return addToOutLayerProtections(geomCombined, sElement, getCategoryByElement(sElement));
    }

    // Buffers road edges by the distance for each feature's owner, merged in batches. Only
    // buffered features count towards a batch and towards the progress counter, so zero-distance
    // roads are skipped entirely.
    private Geometry[] computeViasBuffer(IVectorLayer layerVias, int fieldViasEjes) throws UnsupportedOutputChannelException {
        int iShapeCount = layerVias.getShapesCount();
        Geometry geom;
        Geometry geomColl;
        Geometry geomBuffered;
        Geometry geomCombined = null;
        IFeatureIterator iter = layerVias.iterator();
        IFeature feature;
        double distance;
        try {
            int i = 0;
            while(iter.hasNext()) {
                geomColl = null;
                setProgressText("Proteccion.Vias.buffering");
                while(iter.hasNext() && setProgress(i, iShapeCount)) {
                    feature = iter.next();
                    geom = feature.getGeometry();
                    String sTitular = (String) feature.getRecord().getValues()[fieldViasEjes];
                    // The owner field is cast to String. For example, "Provincial" gives 9.5 and
                    // an unknown owner gives 0, which skips the feature.
                    distance = getViasBufferDist(sTitular);
                    if(distance > 0) {
                        geomBuffered = geom.buffer(distance);
                        if (geomColl == null) geomColl = geomBuffered;
                        else {
                            Geometry[] geomsToUnion = new Geometry[2];
                            geomsToUnion[0] = geomColl;
                            geomsToUnion[1] = geomBuffered;
                            GeometryFactory fact = geomColl.getFactory();
                            geomColl = fact.createGeometryCollection(geomsToUnion);
                        }
                        i++;
                        if ((i % (STACKLIMIT)) == 0) {
                            break;
                        }
                    }
                }
                if(geomColl == null){
                    // The last batch buffered nothing: keep the earlier batches, if any.
                    if(geomCombined == null) return null;
                    break;
                }
                setProgressText("Proteccion.Vias.union "+i+"/"+iShapeCount);
                if(geomCombined == null) geomCombined = geomColl.union();
                else{
                    Geometry g = geomColl.union();
                    geomCombined = geomCombined.union(g);
                }
            }
        }
        catch (IteratorException e) {
            System.err.println("Error buffering: " + layerVias.getFilename());
            e.printStackTrace();
        }

        // Road buffers are always written with category ZEP_INFRAESTRUCTURAS under the element
        // name Vias.
        return addToOutLayerProtections(geomCombined, "Vias", ZEP_INFRAESTRUCTURAS);
    }

    // Splits the features by the thematic field: "Agropecuario", compared case-insensitively, goes
    // to the agricultural group and every other value to the forest group. Each group is unioned
    // in batches and then written and added as protection areas of its category.
    private void addMancomunidadesToOutLayerProtections(IVectorLayer layerMancomunidades, int iField) throws UnsupportedOutputChannelException {
        int iShapeCount = layerMancomunidades.getShapesCount();
        Geometry geom;
        Geometry geomCollA = null;
        Geometry geomCollF = null;
        Geometry geomCombinedForestal = null;
        Geometry geomCombinedAgrpecuaria = null;
        IFeatureIterator iter = layerMancomunidades.iterator();
        IFeature feature;
        Geometry g;
        try {
            // Both tallies start at 1, so a batch ends when either kind reaches a multiple of
            // STACKLIMIT; the first break for one kind comes after 1023 of its features.
            int i = 1;
            int j = 1;
            while(iter.hasNext()) {
                geomCollF = null;
                geomCollA = null;
                setProgressText("Proteccion.Mancomunidades.seleccting");
                while(iter.hasNext() && setProgress(i+j, iShapeCount)) {
                    feature = iter.next();
                    geom = feature.getGeometry();

                    if(((String)feature.getRecord().getValue(iField)).equalsIgnoreCase(
                            "Agropecuario")){
                        if(geomCollA == null) geomCollA = geom;
                        else {
                            Geometry[] geomsToUnion = new Geometry[2];
                            geomsToUnion[0] = geomCollA;
                            geomsToUnion[1] = geom;
                            GeometryFactory fact = geomCollA.getFactory();
                            geomCollA = fact.createGeometryCollection(
                                    geomsToUnion);
                        }
                        i++;
                    }
                    else {
                        if(geomCollF == null) geomCollF = geom;
                        else {
                            Geometry[] geomsToUnion = new Geometry[2];
                            geomsToUnion[0] = geomCollF;
                            geomsToUnion[1] = geom;
                            GeometryFactory fact = geomCollF.getFactory();
                            geomCollF = fact.createGeometryCollection(
                                    geomsToUnion);
                        }
                        j++;
                    }
                    if((i%(STACKLIMIT) == 0) || j%(STACKLIMIT) == 0) {
                        break;
                    }
                }
                // On cancellation, nothing from this layer is added.
                if(m_Task.isCanceled()){
                    return;
                }
                setProgressText("Proteccion.Mancomunidades.union "+(i+j)+"/"+iShapeCount);
                if(geomCollF != null) {
                    if(geomCombinedForestal == null) geomCombinedForestal = geomCollF.union();
                    else{
                        g = geomCollF.union();
                        geomCombinedForestal = geomCombinedForestal.union(g);
                    }
                }
                if(geomCollA != null){
                    if(geomCombinedAgrpecuaria == null) geomCombinedAgrpecuaria = geomCollA.union();
                    else{
                        g = geomCollA.union();
                        geomCombinedAgrpecuaria = geomCombinedAgrpecuaria.union(g);
                    }
                }
            }
        }
        catch (IteratorException e) {
            System.err.println("Error setting: " + layerMancomunidades.getFilename());
            e.printStackTrace();
        }

        if(geomCombinedForestal!= null) {
            // The categories must stay consistent with the element names passed to
            // addProtectionArea.
            Geometry[] geomsMancomunidadesF = addToOutLayerProtections(geomCombinedForestal, "Mancomunidades", ZEP_FORESTAL);
            addProtectionArea(geomsMancomunidadesF, "Forestal");
        }
        if(geomCombinedAgrpecuaria != null) {
            Geometry[] geomsMancomunidadesA = addToOutLayerProtections(geomCombinedAgrpecuaria, "Mancomunidades", ZEP_AGROPECUARIA);
            addProtectionArea(geomsMancomunidadesA, "Agropecuaria");
        }
    }

    // Same split as for Mancomunidades, but the type field is compared case-insensitively with "A"
    // for the agricultural group, and every other value goes to the forest group.
    private void addConcentracionToOutLayerProtections(IVectorLayer layerConcentracion, int iField) throws UnsupportedOutputChannelException {
        int iShapeCount = layerConcentracion.getShapesCount();
        Geometry geom;
        Geometry geomCollA = null;
        Geometry geomCollF = null;
        Geometry geomCombinedForestal = null;
        Geometry geomCombinedAgrpecuaria = null;
        IFeatureIterator iter = layerConcentracion.iterator();
        IFeature feature;
        Geometry g;
        try {
            // Here both tallies start at zero, and the batch ends whenever either tally is a
            // multiple of STACKLIMIT.
            int i = 0;
            int j = 0;
            while(iter.hasNext()) {
                geomCollF = null;
                geomCollA = null;
                setProgressText("Proteccion.Concentracion.seleccting");
                while(iter.hasNext() && setProgress(i+j, iShapeCount)) {
                    feature = iter.next();
                    geom = feature.getGeometry();

                    if(((String)feature.getRecord().getValue(iField)).equalsIgnoreCase(
                            "A")){
                        if(geomCollA == null) geomCollA = geom;
                        else {
                            Geometry[] geomsToUnion = new Geometry[2];
                            geomsToUnion[0] = geomCollA;
                            geomsToUnion[1] = geom;
                            GeometryFactory fact = geomCollA.getFactory();
                            geomCollA = fact.createGeometryCollection(
                                    geomsToUnion);
                        }
                        i++;
                    }
                    else {
                        if(geomCollF == null) geomCollF = geom;
                        else {
                            Geometry[] geomsToUnion = new Geometry[2];
                            geomsToUnion[0] = geomCollF;
                            geomsToUnion[1] = geom;
                            GeometryFactory fact = geomCollF.getFactory();
                            geomCollF = fact.createGeometryCollection(
                                    geomsToUnion);
                        }
                        j++;
                    }
                    if((i%(STACKLIMIT) == 0) || j%(STACKLIMIT) == 0) {
                        break;
                    }
                }
                if(m_Task.isCanceled()){
                    return;
                }
                // The progress text is only updated for a batch that gathered no geometry.
                if(geomCollF == null && geomCollA == null){
                    setProgressText("Proteccion.Concentracion.union "+(i+j)+"/"+iShapeCount);
                }
                if(geomCollF != null) {
                    if(geomCombinedForestal == null) geomCombinedForestal = geomCollF.union();
                    else{
                        g = geomCollF.union();
                        geomCombinedForestal = geomCombinedForestal.union(g);
                    }
                }
                if(geomCollA != null){
                    if(geomCombinedAgrpecuaria == null) geomCombinedAgrpecuaria = geomCollA.union();
                    else{
                        g = geomCollA.union();
                        geomCombinedAgrpecuaria = geomCombinedAgrpecuaria.union(g);
                    }
                }
            }
        }
        catch (IteratorException e) {
            System.err.println("Error setting: " + layerConcentracion.getFilename());
            e.printStackTrace();
        }

        if(geomCombinedForestal!= null) {
            Geometry[] geomsMancomunidadesF = addToOutLayerProtections(geomCombinedForestal, "Concentracion", ZEP_FORESTAL);
            addProtectionArea(geomsMancomunidadesF, "Forestal");
        }
        if(geomCombinedAgrpecuaria != null) {
            Geometry[] geomsMancomunidadesA = addToOutLayerProtections(geomCombinedAgrpecuaria, "Concentracion", ZEP_AGROPECUARIA);
            addProtectionArea(geomsMancomunidadesA, "Agropecuaria");
        }
    }

    // Creates the protections output layer. Its three fields match the values array written by
    // addToOutLayerProtections: element name, category index and category name.
    private void setLayerProtections(String sParameterName) throws UnsupportedOutputChannelException{
        Class[] fieldTypes = {java.lang.String.class,
                       java.lang.Integer.class,
                       java.lang.String.class};
        String[] sFieldNames = {"ELEMENTO", "indiceCat","Categoria" };
        m_OutputProtections = getNewVectorLayer(sParameterName, parcelario.getName() + "_"+ Sextante.getText("proteccion"), AdditionalInfoVectorLayer.SHAPE_TYPE_POLYGON, fieldTypes, sFieldNames);
    }

    // Writes each feature of a protection layer to the protections layer, using the category
    // mapped from sElement, and returns all their polygon parts in feature order. It returns null
    // for a null layer, a layer with no features, or an iterator failure.
    private Geometry[] addToOutLayerProtections(IVectorLayer layerProtection, String sElement) throws UnsupportedOutputChannelException {
        IFeatureIterator iter;
        IFeature feature;
        Geometry geom;
        Geometry[] gms;
        Geometry[] geoms = null;
        List<Geometry> list = null;
        if(layerProtection == null) {
            UsefulMethods.info("La capa '" + sElement + "' es null");
            return null;
        }
        else iter = layerProtection.iterator();
        try {
            while(iter.hasNext()) {
                feature = iter.next();
                geom = feature.getGeometry();
                // Each feature is handled separately, without union, so overlapping features stay
                // separate parts here; addProtectionArea merges them later.
                gms = addToOutLayerProtections(geom, sElement, getCategoryByElement(sElement));
                if(list == null) list = new ArrayList<Geometry>(Arrays.asList(gms));
                else list.addAll(Arrays.asList(gms));
            }
            if(list != null) {
                geoms = new Geometry[list.size()];
                for (int i = 0; i < list.size(); i++) {
                    geoms[i] = list.get(i);
                }
                return geoms;
            }
        }
        catch (IteratorException e) {
            System.err.println("Error saving: " + sElement);
            e.printStackTrace();
        }
        return  null;
    }

    // Writes each polygon part of the geometry to the protections layer with its element name,
    // category index and category name. It returns those parts, or null when there is no
    // geometry (a layer with no features). zep must be a valid index into NAMES_ZEP.
    private Geometry[] addToOutLayerProtections(Geometry geomCollection, String sElement, int zep) throws UnsupportedOutputChannelException {
        if(geomCollection == null) return null;
        // The protections layer is created on first use if setLayerProtections has not run yet.
        if(m_OutputProtections == null) setLayerProtections(RESULT_PROT);
        Object[] values = new Object[3];
        values[0] = sElement;
        values[1] = zep;
        values[2] = NAMES_ZEP[zep];
        // Only polygon parts are written. Lines or points left in a union result are dropped, and
        // an empty array comes back if there are no polygons.
        Geometry[] geoms = polygonalizate(geomCollection);
        for (int i = 0; i < geoms.length; i++) {
            m_OutputProtections.addFeature(geoms[i], values);
        }
        return geoms;
    }

    // Buffer distance by road owner, compared case-insensitively. Unknown or missing owners yield
    // 0, which callers treat as "no protection".
    private double getViasBufferDist(String titular){
        double dist;
        if("Estatal".equalsIgnoreCase(titular)){
            dist = 30;
        }
        else if("Autonómica".equalsIgnoreCase(titular)){
            dist = 12;
        }
        else if("Provincial".equalsIgnoreCase(
                titular)){
            // For example, "PROVINCIAL" also matches here, because the comparison ignores case.
            dist = 9.5D;
        }
        else if("Municipal".equalsIgnoreCase(titular)){
            dist = 7;
        }
        else {
            dist = 0;
        }
        return dist;
    }

    // Reads the category parameter table into the category arrays, using
    // catParam[column].get(row): IDs for all 12 rows, and area limits and rates for the first four
    // rows. It then normalises the rates and reads the aptitude field names.
    private void initializeCatParameters(FixedTableModel ftmCatParameters)
            throws
            WrongParameterTypeException,
            WrongParameterIDException,
            NullParameterValueException,
            NullParameterAdditionalInfoException {

        // Each cell is cast to Double, so the table must hold Double values.
        ArrayList[] catParam = ftmCatParameters.getData();
        categoriesNumber = (byte) NAMES_ZEP.length;
        categoriesName = NAMES_ZEP;

        categoryID = new int[categoriesNumber];
        variableCategoriesNumber = 4;
        categoryMinArea = new float[variableCategoriesNumber];
        categoryMaxArea = new float[variableCategoriesNumber];
        categoryCompactnessRate = new float[variableCategoriesNumber];
        categoryAptitudRate = new float[variableCategoriesNumber];
        categoryFieldName = new String[variableCategoriesNumber];
        htCategoryIndexByID = new Hashtable<Integer, Byte>();
        byte c;
        for (c = 0; c < categoriesNumber; c++) {
            // The ID is truncated to int. For example, 3.0 gives 3. Duplicate IDs overwrite one
            // another in htCategoryIndexByID, so the later row wins.
            categoryID[c] = (int) ((Double) (catParam[0].get(c))).doubleValue();
            htCategoryIndexByID.put(categoryID[c], c);
        }
        float coefCompSum = 0;
        float coefSuitSum = 0;
        for (c = 0; c < variableCategoriesNumber; c++) {
            categoryMinArea[c] = new Float(((Double) (catParam[1].get(c))).doubleValue());
            categoryMinAreaSum += categoryMinArea[c];
            categoryMaxArea[c] = new Float(((Double) (catParam[2].get(c))).doubleValue());
            categoryCompactnessRate[c] = new Float(((Double) (catParam[3].get(c))).doubleValue());
            coefCompSum += categoryCompactnessRate[c];
            categoryAptitudRate[c] = new Float(((Double) (catParam[4].get(c))).doubleValue());
            coefSuitSum += categoryAptitudRate[c];
        }
        // Each rate is divided by its column's sum. For example, aptitude rates 1, 1, 2, 4 sum to
        // 8 and become 0.125, 0.125, 0.25, 0.5. A zero sum gives NaN or infinity under float
        // division.
        for (c = 0; c < variableCategoriesNumber; c++) {
            categoryCompactnessRate[c] = categoryCompactnessRate[c]/coefCompSum;
            categoryAptitudRate[c] = categoryAptitudRate[c]/coefSuitSum;
        }
        //TODO se se van usar máis de catro categorías inicializar estes atributos.
        categoryFieldName[0] = m_Parameters.getParameterValueAsString(FIELD_ESPNAT);
        // Slots 0 to 3 follow the ZEP order EspNat, Urbana, Agropecuaria, Forestal, which is also
        // the order of ppAptsIndex.
        categoryFieldName[1] = m_Parameters.getParameterValueAsString(FIELD_URBANA);
        categoryFieldName[2] = m_Parameters.getParameterValueAsString(FIELD_AGROP);
        categoryFieldName[3] = m_Parameters.getParameterValueAsString(FIELD_FORESTAL);
    }

    // Writes one row per category to the O_CAP_PARAM table. The four variable categories carry
    // their field name, area limits and normalised rates; the other eight carry only name and ID,
    // with an empty field name and zeros.
    private void saveCatParameters(){
        Class[] iTypes = new Class[]{java.lang.String.class,
                       java.lang.Integer.class,
                       java.lang.String.class,
                       java.lang.Double.class,
                       java.lang.Double.class,
                       java.lang.Double.class,
                       java.lang.Double.class};

        String[] sFields = new String[]{"Categoria", "ID_Cat", "FieldName", "Min_Area", "Max_Area", "Coef_comp", "Coef_Apt"};

        try {
            ITable table = this.getNewTable(O_CAP_PARAM, "catParameters", iTypes, sFields);

            byte c;
            for (c = 0; c < variableCategoriesNumber; c++) {
                Object values[] = new Object[7];
                values[0] = NAMES_ZEP[c];
                values[1] = categoryID[c];
                values[2] = categoryFieldName[c];
                values[3] = categoryMinArea[c];
                values[4] = categoryMaxArea[c];
                values[5] = categoryCompactnessRate[c];
                values[6] = categoryAptitudRate[c];
                table.addRecord(values);
            }
            // Starts at variableCategoriesNumber so that each of the 12 categories appears exactly
            // once.
            for(c = variableCategoriesNumber; c<NAMES_ZEP.length; c++){
                Object values[] = new Object[7];
                values[0] = NAMES_ZEP[c];
                values[1] = categoryID[c];
                values[2] = "";
                values[3] = 0;
                values[4] = 0;
                values[5] = 0;
                values[6] = 0;
                table.addRecord(values);
            }
        }
        catch(UnsupportedOutputChannelException e){
            e.printStackTrace();
        }
    }

    // Builds the result layer's schema: all parcel fields in their original positions, then
    // Pre_PlotID, Pre_CatID and Pre_Fix. It also records their positions and the positions of the
    // aptitude fields, looked up by name.
    private void setParcelarioPreprocesado(){
        Class[] fieldTypes;
        String[] sFieldNames;

        sFieldNames = new String[parcelario.getFieldCount() + 3];
        fieldTypes = new Class[parcelario.getFieldCount() + 3];
        // The last three slots match the values appended by ProtectedPlot.initialize: plot ID,
        // category index, fixed flag.
        ppCatIndex = sFieldNames.length - 2;
        ppFixIndex = sFieldNames.length - 1;
        ppAptsIndex = new int[variableCategoriesNumber];             //Cuatro categorías
        for(int c=0; c<variableCategoriesNumber; c++)
            ppAptsIndex[c] = parcelario.getFieldIndexByName(categoryFieldName[c]);

        sFieldNames[sFieldNames.length - 3] = (Sextante.getText("Pre_PlotID"));       fieldTypes[sFieldNames.length - 3] = java.lang.Integer.class;
        sFieldNames[sFieldNames.length - 2] = (Sextante.getText("Pre_CatID"));    fieldTypes[sFieldNames.length - 2] = java.lang.Integer.class;
        sFieldNames[sFieldNames.length - 1] = (Sextante.getText("Pre_Fix"));  fieldTypes[sFieldNames.length - 1] = java.lang.Boolean.class;
        // Original field names and types keep their positions, so record values copied from the
        // parcel layer line up with this schema.
        for(int i = 0; i < parcelario.getFieldCount(); i++){
            sFieldNames[i] = parcelario.getFieldName(i);
            fieldTypes[i] = parcelario.getFieldType(i);
        }

        try {
            parcelarioPreprocesado = getNewVectorLayer(RESULT,
                    parcelario.getName() + "_" + Sextante.getText("preprocesado"),
                    AdditionalInfoVectorLayer.SHAPE_TYPE_POLYGON,
                    fieldTypes,
                    sFieldNames);
        }
        catch (UnsupportedOutputChannelException e) {
            Sextante.addErrorToLog(e);
            e.printStackTrace();
        }
    }

    // Stores a plot with a given category and the fixed flag set, as used for parts claimed by a
    // protection.
    private void addParecelaPreprocesada(Geometry g, Object[] values, int plotID, int iCat){
        ProtectedPlot pPlot = new ProtectedPlot(g, values, plotID, iCat, true);
        addParecelaPreprocesada(pPlot);
    }

    // Stores a plot whose category and fixed flag come from the parcel's own fields.
    private void addParecelaPreprocesada(Geometry g, IFeature feature, int plotID){
        ProtectedPlot pPlot = new ProtectedPlot(g, feature, plotID);
        addParecelaPreprocesada(pPlot);
    }

    // Appends the plot and counts it as computable when its category index is below 4. The count
    // is taken at insertion and later sizes the grouped arrays.
    private void addParecelaPreprocesada(ProtectedPlot pPlot){
        if((Integer) pPlot.feature.getRecord().getValue(ppCatIndex) < variableCategoriesNumber) computablePlotsNumber++;
        alParcelarioPreprocesado.add(pPlot.feature);
    }

    // Copies every preprocessed plot, with its geometry and values, into the result layer, after
    // the forest exclusion has been applied.
    private void savePreprocessingPlots(){
        setProgressText(Sextante.getText("Saving_plots"));

        if(parcelarioPreprocesado == null) setParcelarioPreprocesado();

        Iterator<IFeature> iter = (alParcelarioPreprocesado).iterator();
        IFeature feature;
        for(int i = 0; iter.hasNext() && setProgress(i, (alParcelarioPreprocesado).size()); i++){
            feature = iter.next();
            parcelarioPreprocesado.addFeature(feature.getGeometry(), feature.getRecord().getValues());
        }
    }

    // Finishes the neighbour arrays, sums the area of the fixed plots per category, and serialises
    // everything as a GeneralPreprocessedData object to the chosen file.
    private void savePreprocessingData(){
        setProgressText("Guardando_datos");
        bDataSaved = false;

        // A final offset equal to the total count closes the last plot's range. For example,
        // offsets [0, 2, 5] with 6 neighbours become [0, 2, 5, 6], so plot 2's neighbours are
        // entries 5 to 5.
        neighborsIndex.add(neighbors.size());
        int[] neighborsIndexArray = new int[neighborsIndex.size()];
        System.out.println("Tamaño de neighborsIndex: "+neighborsIndex.size());
        System.out.println("Número de vecinos: "+neighbors.size());
        for(int i = 0; i<neighborsIndex.size(); i++)
            neighborsIndexArray[i] = neighborsIndex.get(i);
        // The plain arrays are sized after this call, so they copy neighbors and neighborsFrontier
        // as the call leaves them.
        NeighborsTools.fixNeighbors(neighborsIndexArray, neighbors, neighborsFrontier);

        int[] neighborsArray = new int[neighbors.size()];
        double[] neighborsFrontierArray = new double[neighborsFrontier.size()];
        for(int i = 0; i<neighbors.size(); i++) {
            neighborsArray[i] = neighbors.get(i);
            neighborsFrontierArray[i] = neighborsFrontier.get(i);
        }

        // Only grouped IDs V to C-1, the fixed computable plots, are summed by their initial
        // category. For example, fixed plots of 300 and 200 units in category 2 give
        // categoriesArea[2] = 500.
        double[] categoriesArea = new double[variableCategoriesNumber];
        for(int plotIndex = variablePlotsNumber; plotIndex<computablePlotsNumber; plotIndex++){
            categoriesArea[groupedInitialCat[plotIndex]] += groupedArea[plotIndex];
        }

        GeneralPreprocessedData data = new GeneralPreprocessedData(
                computablePlotsNumber,
                variablePlotsNumber,
                variableCategoriesNumber,
                categoriesName,
                categoryID,
                categoryMinArea,
                categoryMaxArea,
                categoryCompactnessRate,
                categoryAptitudRate,
                categoryMinAreaSum,
                plotsIndex,
                aptitudes,
                groupedArea,
                categoriesArea,
                groupedPerimeter,
                groupedInitialCat,
                neighborsArray,
                neighborsFrontierArray,
                neighborsIndexArray);

        // Standard Java serialisation of the whole object. Any failure is logged and leaves
        // bDataSaved false.
        try{
            String fileName = m_Parameters.getParameterValueAsString(PREPROCESSING_DATA_FILE_NAME);
            FileOutputStream fileOut = new FileOutputStream(fileName);
            ObjectOutputStream out = new ObjectOutputStream(fileOut);
            out.writeObject(data);
            out.close();
            fileOut.close();
            bDataSaved = true;
        } catch(IOException e){
            Sextante.addErrorToLog(e);
            e.printStackTrace();
        } catch (WrongParameterTypeException e) {
            Sextante.addErrorToLog(e);
            e.printStackTrace();
        } catch (WrongParameterIDException e) {
            Sextante.addErrorToLog(e);
            e.printStackTrace();
        } catch (NullParameterValueException e) {
            Sextante.addErrorToLog(e);
            e.printStackTrace();
        } catch (NullParameterAdditionalInfoException e) {
            Sextante.addErrorToLog(e);
            e.printStackTrace();
        }

    }

    // Adds polygon protection geometries to alProtecciones under the category of sElement,
    // skipping null arrays and non-polygon parts. A part whose category equals that of the last
    // area is unioned into it when the union is valid, which keeps fewer areas to test per plot.
    private void addProtectionArea(Geometry[] aGeoms, String sElement){
        Geometry g;
        ProtectionArea pa;
        int cat = getCategoryByElement(sElement);

        if(aGeoms != null) {
            for(int i = 0; i<aGeoms.length; i++){
                // A clone is stored, so later unions and edits of an area do not touch the
                // geometry that was also written to the protections layer.
                g = (Geometry) aGeoms[i].clone();

                if(isPolygon(g)) {
                    int s = alProtecciones.size();
                    if (s > 0 && alProtecciones.get(s - 1).category == cat) { //dos protecciones consecutivas de la misma categoría se unen
                        try {
                            Geometry gNew = EnhancedPrecisionOp.union(alProtecciones.get(s - 1).geom, g);
                            // If the union is invalid or throws a TopologyException, the part is
                            // kept as a separate area with the same category.
                            if (gNew.isValid()) {
                                alProtecciones.get(s - 1).geom = gNew;
                            } else {
                                pa = new ProtectionArea(g, cat);
                                alProtecciones.add(pa);
                            }
                        } catch (TopologyException e) {
                            pa = new ProtectionArea(g, cat);
                            alProtecciones.add(pa);
                        }
                    } else {
                        pa = new ProtectionArea(g, cat);
                        alProtecciones.add(pa);
                    }
                }
            }
        }
    }

    // Maps an element name to its ZEP index. Names not listed, such as Mancomunidades, fall back
    // to categoriesNumber - 1, which is ZEP_ORDINARIA.
    private int getCategoryByElement(String sElement){
        int cat;
        if(sElement.equals("Nucleos")) cat = ZEP_NUCLEO;
        else if(sElement.equals("NucleosExpansion")) cat = ZEP_EXPANSION;
        else if(sElement.equals("Urbanizado")) cat = ZEP_URBANA;
        else if(sElement.equals("Patrimonial")) cat = ZEP_PATRIMONIO;
        else if(sElement.equals("Costas")) cat = ZEP_COSTAS;
        else if(sElement.equals("Biosfera")) cat = ZEP_ESPNAT;
        else if(sElement.equals("Humedales")) cat = ZEP_ESPNAT;
        else if(sElement.equals("ZEPAS")) cat = ZEP_ESPNAT;
        else if(sElement.equals("LICs")) cat = ZEP_ESPNAT;
        else if(sElement.equals("Aguas")) cat = ZEP_AGUAS;
        else if(sElement.equals("Vias")) cat = ZEP_INFRAESTRUCTURAS;
        else if(sElement.equals("Ferrocarril")) cat = ZEP_INFRAESTRUCTURAS;
        else if(sElement.equals("Electricas")) cat = ZEP_INFRAESTRUCTURAS;
        else if(sElement.equals("AntTelef")) cat = ZEP_INFRAESTRUCTURAS;
        else if(sElement.equals("Gasoductos")) cat = ZEP_INFRAESTRUCTURAS;
        else if(sElement.equals("ParquesEolicos")) cat = ZEP_INFRAESTRUCTURAS;
        else if(sElement.equalsIgnoreCase("Forestal")) cat = ZEP_FORESTAL;
        else if(sElement.equalsIgnoreCase("Agropecuaria")) cat = ZEP_AGROPECUARIA;
        else if(sElement.equalsIgnoreCase("Incendiado")) cat = ZEP_FORESTAL;
        else if(sElement.equals("Canteras")) cat = ZEP_ORDINARIA;
        else if(sElement.equals("Improductivo")) cat = ZEP_ORDINARIA;
        else cat = categoriesNumber - 1;
        return cat;
    }

    // Returns the first category whose translated name matches case-insensitively, or the last
    // index when none matches.
    private int getCategoryByName(String name){
        for(int i = 0; i < categoriesName.length; i++){
            if(categoriesName[i].equalsIgnoreCase(name))
                return i;
        }
        return categoriesNumber - 1;
    }

    // One protection polygon with its ZEP category index; addProtectionArea may replace geom with
    // a union.
    private class ProtectionArea{
        private Geometry geom;
        private int category;

        private ProtectionArea(Geometry polygon, int cat){
            geom = polygon;
            category = cat;
        }
    }

    // Wraps a plot geometry and its record as a FeatureImpl whose values end with the plot ID,
    // category index and fixed flag, in the layout set by setParcelarioPreprocesado.
    private class ProtectedPlot{
        private FeatureImpl feature;

        ProtectedPlot(Geometry plot, Object[] values, int plotID, int iCat, boolean bFix){
            initialize(plot, values, plotID, iCat, bFix);
        }

        private ProtectedPlot(IFeature feature, int plotID, int iCat, boolean bFix){
            Geometry plot = feature.getGeometry();
            Object[] values = feature.getRecord().getValues();
            initialize(plot, values, plotID, iCat, bFix);
        }

        /**
         * Reads the initial category ID, as an Integer or else as a Double, converts it to a ZEP
         * index through htCategoryIndexByID, and reads the fixed flag with isFix. An ID not in the
         * parameter table makes the lookup return null, and unboxing it throws
         * NullPointerException.
         */
        private ProtectedPlot(Geometry plot, IFeature feature, int plotID){
            Object[] values = feature.getRecord().getValues();
            int catID = 0;
            try {
                catID = ((Integer) feature.getRecord().getValue(parcelario_InitCat)).intValue();
            }
            catch (ClassCastException e) {
                catID = ((Double) feature.getRecord().getValue(parcelario_InitCat)).intValue();
            }
            byte iCat = htCategoryIndexByID.get(catID);
            boolean bFix = isFix(feature);
            initialize(plot, values, plotID, iCat, bFix);
        }

        /**
         * The geometry is stored as a MultiPolygon of its polygon parts, so every plot has the
         * same geometry type. The new values array holds the original values followed by the three
         * extra fields.
         */
        private void initialize(Geometry plot, Object[] values, int plotID, int iCat, boolean bFix){
            MultiPolygon parcela = multiPolygonalizate(plot);

            Object[] newValues = new Object[values.length + 3];
            System.arraycopy(values, 0, newValues, 0, values.length);
            newValues[newValues.length - 3] = plotID;
            newValues[newValues.length - 2] = iCat;
            newValues[newValues.length - 1] = bFix;
            feature = new FeatureImpl(parcela, newValues);
        }
    }

    // Only Polygon and MultiPolygon instances count. For example, a GeometryCollection holding one
    // polygon returns false.
    private boolean isPolygon(Geometry g){
        if(g instanceof Polygon || g instanceof MultiPolygon) return true;
        else if(g.getGeometryType().equals("MultiPolygon") || g.getGeometryType().equals("Polygon")){
            System.err.println("Error en isPolygon");
            return false;
        }
        return false;
    }

    // A Boolean field is used directly. Otherwise the value is read as an Integer, or as a Double
    // when that cast fails, and any non-zero number means fixed: 0 gives false, 2 or 1.5 gives
    // true.
    private boolean isFix(IFeature feature){
        boolean bFix;
        Object value = feature.getRecord().getValue(parcelario_Fix);
        if(parcelario.getFieldTypes()[parcelario_Fix] == java.lang.Boolean.class)
            bFix = (Boolean) value;
        else{
            try {
                if(((Integer) value).intValue() == 0) bFix = false;
                else bFix = true;
            }
            catch (ClassCastException e) {
                if(((Double) value).doubleValue() == 0) bFix = false;
                else bFix = true;
            }
        }
        return bFix;
    }

    // Shared border length of two plots, computed at the finer of their two precision models. A
    // line or point intersection gives its length, which is 0 for a point. A mixed result counts
    // its line parts plus half the perimeter of its polygon parts: a 10 × 0.1 sliver adds 20.2 / 2
    // = 10.1.
    private double frontier(final Geometry g1, final Geometry g2){
        double length = 0;
        PrecisionModel pm1 = g1.getPrecisionModel();
        PrecisionModel pm2 = g2.getPrecisionModel();

        PrecisionModel pm = PrecisionModel.mostPrecise(pm1, pm2);
        Geometry intersection = frontier(g1, g2, pm);
        if(intersection != null){
            if(intersection instanceof LineString || intersection instanceof MultiLineString || intersection instanceof
                    Point)
                length = intersection.getLength();
            else{
                length = multiLienalizate(intersection).getLength();
                length += multiPolygonalizate(intersection).getLength() / 2.0;
            }
        }
        return length;
    }

    // Intersects the two plots after snapping both to the precision model and cleaning them with a
    // zero-width buffer. An areal result at floating precision is retried once at a fixed scale of
    // 1000; a line result is returned as it is; null means the intersection failed.
    private Geometry frontier(final Geometry g1, final Geometry g2, final PrecisionModel pm){
        SimpleGeometryPrecisionReducer reducer = new SimpleGeometryPrecisionReducer(pm);
        GeometryFactory fact = new GeometryFactory(pm);
        Geometry gs1 = null;
        Geometry gs2 = null;
        try{
            // Precision reduction can create self-intersections, which the zero-width buffer
            // removes before the overlay.
            gs1 = fact.createGeometry(reducer.reduce(g1)).buffer(0);
            gs2 = fact.createGeometry(reducer.reduce(g2)).buffer(0);
        }
        catch (Exception e) {
            System.err.println("[ERROR[buffer" + e.toString());
        }
        Geometry inter = null;
        try {
            inter = gs1.intersection(gs2);
        }
        catch (TopologyException etopo){
            System.err.println(etopo.toString());
            try {
                // The failing pair is written as WKT to the .log file, and null is returned, which
                // frontier treats as length 0.
                bwLog.write(g1.toString() + ";" + g2.toString() + "\n");
            } catch (IOException e1) {
                System.err.println(e1.toString());
            }
        }
        if(inter != null){
            // Points and lines are the usual result for plots that only share an edge.
            if(inter instanceof LineString || inter instanceof MultiLineString || inter instanceof Point) {
                return inter;
            }
            else if(inter instanceof Polygon || inter instanceof MultiPolygon){
                //Intersección con área: se repite con una precisión fija.
                if (pm.equals(new PrecisionModel(PrecisionModel.FLOATING)))
                    return frontier(g1, g2, new PrecisionModel(1000d));
                else return inter;
            }
            else if(inter.isEmpty()) {
                System.err.println("Intersection NULL");
                return inter;
            }
            else {
                // For a mixed collection, any polygon part triggers the same fixed-precision
                // retry; without polygons, only its line parts are returned.
                Polygon[] ps = polygonalizate(inter);
                if(ps.length != 0) {
                    if (pm.equals(new PrecisionModel(PrecisionModel.FLOATING)))
                        return frontier(g1, g2, new PrecisionModel(1000d));
                    else return inter;
                }
                return multiLienalizate(inter);
            }
        }
        return null;
    }

    // Extracts the polygons of a geometry by walking every component, including nested
    // collections, with GeometryCollectionIterator. A lone Polygon is returned directly; otherwise
    // each component is normalised in place, and points and lines are dropped.
    private Polygon[] polygonalizate(Geometry g){
        if(g instanceof Polygon) return new Polygon[]{(Polygon) g};
        final ArrayList<Polygon> r = new ArrayList<Polygon>();
        // The input is wrapped in a collection so that even a single MultiPolygon is walked down
        // to its polygons.
        GeometryCollectionIterator gci = new GeometryCollectionIterator(new GeometryFactory().createGeometryCollection(new Geometry[]{g}));
        while(gci.hasNext()) {
            Geometry g0 = (Geometry) gci.next();
            g0.normalize();
            if(g0 instanceof Polygon)
                r.add((Polygon)g0);
        }
        return r.toArray(new Polygon[]{});
    }

    // Builds a MultiPolygon from the polygon parts with a new default GeometryFactory. A geometry
    // without polygons gives an empty MultiPolygon.
    private MultiPolygon multiPolygonalizate(Geometry g){
        Polygon[] polygons = polygonalizate(g);
        return new GeometryFactory().createMultiPolygon(polygons);
    }

    // Same walk as polygonalizate, but keeps LineString components; LinearRing is a LineString
    // subclass, so rings are kept too.
    private LineString[] lienalizate(Geometry g){
        if(g instanceof LineString) return new LineString[]{(LineString) g};
        final ArrayList<LineString> r = new ArrayList<LineString>();
        GeometryCollectionIterator gci = new GeometryCollectionIterator(new GeometryFactory().createGeometryCollection(new Geometry[]{g}));
        while(gci.hasNext()) {
            Geometry g0 = (Geometry) gci.next();
            g0.normalize();
            if(g0 instanceof LineString)
                r.add((LineString)g0);
        }
        return r.toArray(new LineString[]{});
    }

    // Builds a MultiLineString from the line parts with a new default GeometryFactory. Its length
    // is the total length of those lines.
    private MultiLineString multiLienalizate(Geometry g){
        LineString[] lines = lienalizate(g);
        return new GeometryFactory().createMultiLineString(lines);
    }
}
