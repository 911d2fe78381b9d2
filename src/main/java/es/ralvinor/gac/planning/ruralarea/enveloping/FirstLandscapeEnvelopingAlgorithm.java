/*
 * Builds a landscape ring around a rural settlement out of cadastral plots, then reports
 * statistics about the ring. processAlgorithm first calls the subclass's
 * initializePrivateParameters. It then calls readPreprocessingData, which fills fields that every
 * later helper reads: plot geometries, neighbour arrays, counts, areas and dmc. Next it merges the
 * delimitation polygons, bridges separate parts with the plots crossed by lines between their
 * nearest points, clips to the land-use coverage and fills holes, giving a base area. Buffering
 * that base by bufferSize times dmc and subtracting it gives the ring, whose plots, uses,
 * aptitudes and buildings are weighted from configuration files, written as shapefiles and
 * appended as semicolon-separated rows to the log file.
 */
package es.ralvinor.gac.planning.ruralarea.enveloping;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryCollection;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.LinearRing;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.geom.TopologyException;
import com.vividsolutions.jts.operation.distance.DistanceOp;
import com.vividsolutions.jts.precision.EnhancedPrecisionOp;

import es.ralvinor.gac.planning.PlanningAlgorithmException;
import es.ralvinor.gac.planning.ruralarea.preprocessing.RuralAreaPreprocessedData;
import es.ralvinor.gac.planning.utils.ConfigurationParametersManager;
import es.ralvinor.gac.planning.utils.GeometriesUtils;
import es.ralvinor.gac.planning.utils.UsefulMethods;
import es.unex.sextante.core.GeoAlgorithm;
import es.unex.sextante.core.Sextante;
import es.unex.sextante.dataObjects.IFeature;
import es.unex.sextante.dataObjects.IFeatureIterator;
import es.unex.sextante.dataObjects.IVectorLayer;
import es.unex.sextante.exceptions.GeoAlgorithmExecutionException;
import es.unex.sextante.exceptions.IteratorException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * <b> Entre los "defineCharacteristics" y "processAlgorithm" genera una envolvente
 * hecha con las parcelas del núcleo rural. En primer lugar define una
 * superficie base tomando las parcelas que estén completamente o superen un
 * porcentaje respecto a su área dentro de los poligonos de la delimitación del
 * núcleo rural. A esa primera superficie base, se le aplica un buffer que
 * envuelve al área inicial. La diferencia entre esa capa buffer y la superficie
 * inicial es el primer entorno. (Papel del paisaje) </b>
 */
public abstract class FirstLandscapeEnvelopingAlgorithm extends GeoAlgorithm {

    //Entradas:
    protected static final String RURAL_AREA = "RURAL_AREA",
    //  Edificaciones
    BUILDINGS = "BUILDINGS",
    //  Usos de suelo
    LAND_USES = "LAND_USES",
    //  Aptitud de las parcelas
    APTITUDES = "APTITUDES",
    //  Categoría del NR
    CATEGORY = "CATEGORY",
    //  Tamaño del buffer
    BUFFER_SIZE_RATIO = "BUFFER_SIZE_RATIO",
    //  Número de parcelas agrupadas
    NUMBER_OF_PLOTS_IN_GROUPS = "NUMBER_OF_PLOTS_IN_GROUPS",
    //  Umbral de aptitud para descartar parcelas
    DISCARD_APTITUDE = "DISCARD_APTITUDE",
    //  Usos de suelo a descartar
    DISCARD_LAND_USE_FY = "DISCARD_LAND_USE_FY",
    DISCARD_LAND_USE_TA = "DISCARD_LAND_USE_TA",
    DISCARD_LAND_USE_PR = "DISCARD_LAND_USE_PR",
    DISCARD_LAND_USE_PS = "DISCARD_LAND_USE_PS",
    DISCARD_LAND_USE_PA = "DISCARD_LAND_USE_PA",
    DISCARD_LAND_USE_VI = "DISCARD_LAND_USE_VI",
    DISCARD_LAND_USE_IV = "DISCARD_LAND_USE_IV",
    DISCARD_LAND_USE_OV = "DISCARD_LAND_USE_OV",
    DISCARD_LAND_USE_MO = "DISCARD_LAND_USE_MO",
    DISCARD_LAND_USE_FO = "DISCARD_LAND_USE_FO",
    DISCARD_LAND_USE_IM = "DISCARD_LAND_USE_IM",
    DISCARD_LAND_USE_ZU = "DISCARD_LAND_USE_ZU",
    DISCARD_LAND_USE_ZC = "DISCARD_LAND_USE_ZC",
    DISCARD_LAND_USE_AR = "DISCARD_LAND_USE_AR",
    //  Ficheros de configuración con los índices del contexto territorial
    BASE_AREA_WEIGHTS_FILE_NAME = "BASE_AREA_WEIGHTS_FILE_NAME",
    NR_WEIGHTS_FILE_NAME = "NR_WEIGHTS_FILE_NAME",
    NR_LANDSCAPE_WEIGHTS_FILE_NAME = "NR_LANDSCAPE_WEIGHTS_FILE_NAME",
    //  Archivo con datos preprocesados
    PREPROCESSED_FILE = "PREPROCESSED_FILE",
    //  Carpeta de salida
    OUTPUT_FOLDER = "OUTPUT_FOLDER";

    //Lista con los tipos de uso
    private static final List<String> ENVOLVING_USES = new ArrayList<String>(Arrays.asList("MO", "TA", "VI", "IV", "FY", "PS", "OV", "PR", "PA", "FO"));

    //Entradas:
    //  Delimitación del NR
    protected IVectorLayer ruralAreaLayer;
    //  Edificaciones del NR
    protected IVectorLayer buildingsLayer;
    //  Usos de suelo del NR
    protected IVectorLayer landUsesLayer;
    //  Aptitud del suelo del NR
    protected IVectorLayer aptitudesLayer;
    //  Indica si se trata del NR histórico-tradicional
    protected boolean isNRHT;
    //  Tamaño del buffer
    protected double bufferSize;
    //  Umbral para descartar parcelas según su aptitud
    protected double discartAptitude;
    //  Número de parcelas que se agrupan
    protected Integer numberOfPlotsInGroups;
    //  Ficheros con los índices del contexto territorial
    protected String baseAreaWeightsFileName,
    nrWeightsFileName,
    nrLandscapeWeightsFileName,
    //  Ficheros con información precalculada a partir de los shape
    recoveryFileName,
    //  Carpeta de salida
    outputFolder;

    /**
     * Plot geometries from the preprocessed file; a plot's position in this list is the plot index
     * used by landUses, area, neighborsIndex, and by aptitudesFeatures, which the code reads at
     * the same position.
     */
    private List<Geometry> plotsGeometries;
    /**
     * Every feature of landUsesLayer, loaded by readPreprocessingData; getLandUses, getUse,
     * printChartInfo and isRoad each scan the whole list, once per plot where they work on plots.
     */
    private List<IFeature> landUsesFeatures;
    /**
     * Union of all land-use feature geometries, built at the start of processAlgorithm and later
     * used to clip the base area to the land-use coverage.
     */
    private Geometry landUsesGeom;
    /**
     * Aptitude features, read by plot index; the value comes from field APT_NRTH or APT_NRC
     * depending on isNRHT.
     */
    private List<IFeature> aptitudesFeatures;
    //  Diámetro máximo de una circunferencia (sin contar los anillos que lo componen) que se podría incluir dentro del área de todo el NR.
    private double dmc;
    //  Matriz para descartar parcelas según su uso
    protected List<String> landUses, discardUses;
    //  Variables que encapsulan la conectividad de las parcelas
    private int[] neighborsIndex, neighbors;
    //  Valores totales
    private int plotsNumber, buildingsNumber, traditionalBuildingsNumber;
    /**
     * Area per plot from the preprocessed data; both sumArea overloads add these floats, either
     * all of them or a subset chosen by index.
     */
    private float[] area;

    /**
     * Created in processAlgorithm just before the joining loop; getHoles also builds polygons with
     * it, so getHoles must not run before that assignment.
     */
    private GeometryFactory geometryFactory;

    /**
     * Formats logged numbers with at most four decimals, for example 1234.567891 becomes
     * "1234.5679".
     */
    private DecimalFormat df = new DecimalFormat("#.####");

    /**
     * Left to subclasses, which declare the algorithm's inputs.
     */
    @Override
    public abstract void defineCharacteristics();

    /**
     * Subclasses must fill the protected fields (layers, isNRHT, bufferSize, discartAptitude,
     * numberOfPlotsInGroups, file names, outputFolder and discardUses) here; readPreprocessingData
     * and the rest of processAlgorithm read them.
     */
    protected abstract void initializePrivateParameters() throws GeoAlgorithmExecutionException;

    @Override
    public boolean processAlgorithm() throws GeoAlgorithmExecutionException {

        // Must run first: readPreprocessingData needs recoveryFileName, isNRHT, landUsesLayer and
        // aptitudesLayer already set.
        initializePrivateParameters();

        // Loads the plot data and dmc; the branch below needs plotsGeometries and landUsesFeatures
        // to be filled.
        readPreprocessingData();

        //NR
        if (ruralAreaLayer.getFieldCount() <= 2) {
            // The whole computation runs only when the delimitation layer has at most two fields;
            // otherwise the else branch logs and returns true without writing anything. landUses
            // is computed once here, one code per plot. Seeding landUsesGeom with get(0) requires
            // at least one land-use feature.
            landUses = getLandUses();
            landUsesGeom = landUsesFeatures.get(0).getGeometry();
            for (int i = 1; i < landUsesFeatures.size(); i++) {
                // Folds every remaining land-use feature into the running union, so landUsesGeom
                // ends as the whole land-use coverage.
                landUsesGeom = GeometriesUtils.customUnion(landUsesGeom, landUsesFeatures.get(i).getGeometry());
            }

            // Se recupera la geometría de los dos campos de la delimitación del NR (Tradicional y Nuevo)
            IFeatureIterator ruralAreaIterator = ruralAreaLayer.iterator();
            Geometry traditionalAreaGeometry = null, commonAreaGeometry = null;
            // Field NUCLEO holds 1 for the traditional area and 2 for the common area. A later
            // feature with the same code replaces the earlier one, so only the last of each kind
            // is kept; other codes are only logged.
            while (ruralAreaIterator.hasNext()) {
                IFeature ruralAreaFeature = ruralAreaIterator.next();
                // The value must be an Integer, or the cast throws.
                byte area = ((Integer) ruralAreaFeature.getRecord().getValue(ruralAreaLayer.getFieldIndexByName("NUCLEO"))).byteValue();
                if (area == 1) {
                    traditionalAreaGeometry = ruralAreaFeature.getGeometry();
                } else if (area == 2) {
                    commonAreaGeometry = ruralAreaFeature.getGeometry();
                } else {
                    UsefulMethods.info("El shape de la delimitación del NR tiene registros extraños: " + area);
                }
            }
            // Releases the layer iterator before any geometry work starts.
            ruralAreaIterator.close();

            Geometry ruralArea = null;
            if (traditionalAreaGeometry != null) {
                // Starts from the first part of the traditional geometry and unions the rest into
                // it, so a multi-part feature collapses into one running geometry.
                ruralArea = traditionalAreaGeometry.getGeometryN(0);
                for (int geomIndex = 1; geomIndex < traditionalAreaGeometry.getNumGeometries(); geomIndex++) {
                    ruralArea = GeometriesUtils.customUnion(ruralArea, traditionalAreaGeometry.getGeometryN(geomIndex));
                }
            } else {
                UsefulMethods.info("No existe el NRHT.");
            }

            if (commonAreaGeometry != null) {
                if (ruralArea != null) {
                    // With a traditional area present, the common area's first part is added to
                    // it; in both cases the loop below adds the remaining common parts.
                    ruralArea = GeometriesUtils.customUnion(ruralArea, commonAreaGeometry.getGeometryN(0));
                } else {
                    UsefulMethods.info("Empezando NRC: " + commonAreaGeometry.getNumGeometries());
                    ruralArea = commonAreaGeometry.getGeometryN(0);
                }
                for (int geomIndex = 1; geomIndex < commonAreaGeometry.getNumGeometries(); geomIndex++) {
                    UsefulMethods.info("Uniendo NRC");
                    ruralArea = GeometriesUtils.customUnion(ruralArea, commonAreaGeometry.getGeometryN(geomIndex));
                }
            } else {
                UsefulMethods.info("No existe el NRC.");
            }

            if (ruralArea == null) {
                UsefulMethods.info("No existe el NR.");
            }

            //Antes de juntar deberían separarse si es una geometría de porlígonos en
            //polígonos individuales y todo junto en un array de geometrías.

            //Se eliminan las geometrías vacías
            ruralArea = GeometriesUtils.cleanGeometryCollections(ruralArea);

            geometryFactory = new GeometryFactory();
            int totalSteps = 0, geomsNumber = -1;
            //En caso de que el número de geometrías del pueblo no sea inferior al número de geometrías del anterior bucle,
            // significará que ya se han unido todas.
            while (geomsNumber < 0 || ruralArea.getNumGeometries() < geomsNumber) {
                // geomsNumber starts at -1 so the first pass always runs. Each later pass runs
                // only if the previous one lowered the part count. For example, 5 parts joined
                // down to 3 trigger another pass; if that pass still leaves 3, the loop stops.
                geomsNumber = ruralArea.getNumGeometries();
                UsefulMethods.info("Número de geometrías: " + geomsNumber);
                UsefulMethods.info("Uniendo geometrías");
                // Primero se recorren las geometrías y se calcula el punto más cercano entre cada pareja de geometrías
                Coordinate[][] nearestPoints = new Coordinate[geomsNumber][geomsNumber];
                // nearestPoints[a][b] is the point on part a closest to part b
                // (DistanceOp.nearestPoints()[0] lies on the first geometry). The diagonal stays
                // null and is never read, because the joining loop only uses pairs with b greater
                // than a.
                for (int geomIndex1 = 0; geomIndex1 < geomsNumber; geomIndex1++) {
                    for (int geomIndex2 = 0; geomIndex2 < geomsNumber; geomIndex2++) {
                        if (geomIndex1 != geomIndex2) {
                            DistanceOp distOp = new DistanceOp(ruralArea.getGeometryN(geomIndex1),
                                    ruralArea.getGeometryN(geomIndex2));
                            nearestPoints[geomIndex1][geomIndex2] = distOp.nearestPoints()[0];
                            // totalSteps is the progress denominator. It grows by n(n-1) each pass
                            // while step restarts at zero and counts n(n-1)/2 pairs: with 4 parts,
                            // totalSteps becomes 12 and step runs from 0 to 5.
                            totalSteps++;
                        }
                    }
                }

                UsefulMethods.info("Número de geometrías: " + ruralArea.getNumGeometries());
                // Ahora se unen los puntos más cercanos de cada pareja de geometrías
                int step = 0;
                setProgressText(UsefulMethods.getText("first_landscape_enveloping_algorithm.joining_centroids"));
                // Each unordered pair is visited once; the bridge runs from a's point nearest b to
                // b's point nearest a.
                for (int nearestPointsIndex1 = 0; nearestPointsIndex1 < geomsNumber; nearestPointsIndex1++) {
                    for (int nearestPointsIndex2 = nearestPointsIndex1 + 1; nearestPointsIndex2 < geomsNumber; nearestPointsIndex2++) {
                        setProgress(step++, totalSteps);
                        // Se genera la línea entre los dos puntos más cercanos calculados antes.
                        Coordinate[] coordinates = {nearestPoints[nearestPointsIndex1][nearestPointsIndex2], nearestPoints[nearestPointsIndex2][nearestPointsIndex1]};
                        LineString line = geometryFactory.createLineString(coordinates);

                        //Se añaden al área las parcelas que corta la línea
                        for (Geometry plotGeometry : plotsGeometries) {
                            // Every plot the bridge crosses is unioned into ruralArea, which can
                            // merge the two parts and lower getNumGeometries for the next while
                            // test. nearestPoints and geomsNumber stay fixed for the whole pass
                            // even as ruralArea grows. A TopologyException only skips that plot.
                            try {
                                if (plotGeometry.intersects(line)) {
                                    //en case de que si se intersecte se une
                                    ruralArea = GeometriesUtils.customUnion(ruralArea, plotGeometry);
                                }
                            } catch (TopologyException e) {
                                e.printStackTrace();
                            }
                        }

                    }
                }

            }
            UsefulMethods.info("Limitando por shape de usos");
            // Clipping to the land-use coverage removes whatever the bridging plots added outside
            // the land-use data.
            ruralArea = GeometriesUtils.customIntersection(ruralArea, landUsesGeom);
            UsefulMethods.info("Número de geometrías nuevas: " + ruralArea.getNumGeometries());

            // Writes the base area before hole filling. The path is built by plain concatenation,
            // so outputFolder must end with a separator.
            GeometriesUtils.writeGeomInShp("envolvente_base",
                    outputFolder + "envolvente_with_holes.shp",
                    IVectorLayer.SHAPE_TYPE_POLYGON,
                    ruralArea,
                    m_OutputFactory.getDefaultCRS());

            // En el área definida con las parcelas es posible que identifiquen huecos (erosiones o áreas
            // pequeñas no contiguas al anillo.
            // Estos desaparecerán si se traza un polígono relleno.
            // Para esto, se crea un polígono con los ringInteriores y luego se une al total.
            Geometry holes = getHoles(ruralArea);

            // getHoles returns null only when ruralArea has no polygons. Otherwise the union with
            // the filled rings leaves ruralArea without interior holes.
            if (holes != null) {
                ruralArea = GeometriesUtils.customUnion(ruralArea, holes);
            }

            /** 2. Cálculos para sacar variables territoriales a nivel de todo el municipio y de la delimitación */
            int traditionalBuildings = traditionalBuildingsNumber, newBuildings = buildingsNumber - traditionalBuildingsNumber;

            UsefulMethods.info("Relación entre edificaciones tradicionales y nuevas de todo el municipio:");
            // Traditional against new buildings for the whole municipality, from preprocessed
            // counts. The division is done in double, so zero new buildings yields infinity or NaN
            // rather than an exception.
            UsefulMethods.info(traditionalBuildings + " / " + newBuildings + " = " + df.format(Integer.valueOf(traditionalBuildings).doubleValue() / Integer.valueOf(newBuildings).doubleValue()));

            UsefulMethods.info("Relación entre el número de parcelas y el área de todo el muncipio:");
            // Plots per unit area over all plots; with 500 plots and 250000 area units this logs
            // 0.002.
            float sumArea = sumArea();
            UsefulMethods.info(plotsNumber + " / " + df.format(sumArea) + " = " + df.format(plotsNumber / sumArea));

            // Indices, in ascending order, of plots that customIntersects accepts against the base
            // area with tolerance 0.01; sumArea then adds their stored areas.
            List<Integer> envolvingPlots = getPlotsInEnvolving(ruralArea);

            UsefulMethods.info("Relación entre el número de parcelas y el área de la delimitación:");
            sumArea = sumArea(envolvingPlots);
            UsefulMethods.info(envolvingPlots.size() + " / " + df.format(sumArea) + " = " + df.format(envolvingPlots.size() / sumArea));

            UsefulMethods.info("Porcentaje del área de NRHT:");
            if (traditionalAreaGeometry != null) {
                // Share of the final base area covered by the traditional delimitation, for
                // example 20000 / 80000 × 100 = 25%.
                UsefulMethods.info(df.format(traditionalAreaGeometry.getArea()) + " / "
                        + df.format(ruralArea.getArea()) + " = " + df.format(traditionalAreaGeometry.getArea() / ruralArea.getArea() * 100.0) + "%");
            } else {
                UsefulMethods.info("No existe NRHT.");
            }

            UsefulMethods.info("Porcentaje del área de NRC:");
            if (commonAreaGeometry != null) {
                // Same ratio for the common area, logged without df formatting.
                UsefulMethods.info(commonAreaGeometry.getArea() + " / "
                        + ruralArea.getArea() + " = " + commonAreaGeometry.getArea() / ruralArea.getArea() * 100.0 + "%");
            } else {
                UsefulMethods.info("No existe NRC.");
            }

            // Per-use weights keyed by land-use code such as TA or MO; readWeights returns null if
            // the file is not found.
            ConfigurationParametersManager nrWeightsManager = readWeights(nrWeightsFileName);
            double totalBase = 0.0;
            // totalBase is the sum of weight × plot area over base plots whose dominant use is
            // listed in ENVOLVING_USES. A TA plot of 1000 with weight 0.5 adds 500. Plots with any
            // other code add nothing.
            for (Integer i : envolvingPlots) {
                for (int j = 0; j < ENVOLVING_USES.size(); j++) {
                    if (landUses.get(i).equals(ENVOLVING_USES.get(j))) {
                        try {
                            double weight = nrWeightsManager.getParameterAsDouble(ENVOLVING_USES.get(j));
                            totalBase += weight * plotsGeometries.get(i).getArea();
                            // The codes in ENVOLVING_USES are distinct, so once a match is found
                            // no other entry can match.
                            break;
                        } catch (PlanningAlgorithmException e) {
                            UsefulMethods.info("¡ERROR! " + e.getMessage());
                            e.printStackTrace();
                        }
                    }
                }
            }
            UsefulMethods.info("Valor final de envolvente base: " + df.format(totalBase));

            // Writes the hole-free base area that the buffer is built from.
            GeometriesUtils.writeGeomInShp("envolvente_base",
                    outputFolder + "envolvente_1_base.shp",
                    IVectorLayer.SHAPE_TYPE_POLYGON,
                    ruralArea,
                    m_OutputFactory.getDefaultCRS());

            // The buffer distance is bufferSize × dmc; for example 0.1 × 400 gives a 40-unit
            // buffer around the base area.
            Geometry ruralAreaBuffer = calculateBuffer(ruralArea);
            UsefulMethods.info("Área delimitada base para hacer donut: " + ruralAreaBuffer.getArea());
            // The ring is the buffer minus the base area, cleaned of empty parts.
            Geometry firstEnvolving = createDonut(ruralAreaBuffer, ruralArea);
            // Buffer area minus ring area, which is the part of the buffer taken by the base area.
            UsefulMethods.info("Área final donut: " + (ruralAreaBuffer.getArea() - firstEnvolving.getArea()));
            UsefulMethods.info("Diferencia: " + (firstEnvolving.getArea()));

            // Plots reaching into the ring, tested with the same 0.01 tolerance as the base plots.
            List<Integer> firstEnvolvingPlots = getPlotsInEnvolving(firstEnvolving);
            UsefulMethods.info("Radio del buffer: " + bufferSize + " * " + df.format(dmc) + " = " + df.format(bufferSize * dmc));

            double firstEnvolvingTotal = 0.0;
            // Same weighted sum as totalBase, but over ring plots; without a break the loop checks
            // every use, though at most one can match.
            for (Integer i : firstEnvolvingPlots) {
                for (int j = 0; j < ENVOLVING_USES.size(); j++) {
                    if (landUses.get(i).equals(ENVOLVING_USES.get(j))) {
                        try {
                            double weight = nrWeightsManager.getParameterAsDouble(ENVOLVING_USES.get(j));
                            firstEnvolvingTotal += weight * plotsGeometries.get(i).getArea();
                        } catch (PlanningAlgorithmException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            UsefulMethods.info("Valor final del entorno: " + df.format(firstEnvolvingTotal));

            GeometriesUtils.writeGeomInShp("envolvente_buffer",
                    outputFolder + "envolvente_buffer.shp",
                    IVectorLayer.SHAPE_TYPE_POLYGON,
                    firstEnvolving,
                    m_OutputFactory.getDefaultCRS());

            // The aptitude column depends on whether this run is for the traditional settlement.
            int field = isNRHT ? aptitudesLayer.getFieldIndexByName("APT_NRTH") : aptitudesLayer.getFieldIndexByName("APT_NRC");
            int involvedPlots = 0;
            double totalAptitude = 0.0;
            Geometry involvedGeometry = null;
            for (int i = 0; i < firstEnvolvingPlots.size(); i++) {
                Geometry plot = plotsGeometries.get(firstEnvolvingPlots.get(i));
                // Part of the plot lying inside the ring; its area decides both the discard test
                // and the piece kept.
                Geometry intersection = GeometriesUtils.customIntersection(firstEnvolving, plot);
                // The aptitude record value must be a Double; the plot index doubles as the
                // position in aptitudesFeatures.
                double aptitude = ((Double) aptitudesFeatures.get(firstEnvolvingPlots.get(i)).getRecord().getValue(field));
                // se trata de obviar parcelas que sólo entran una línea bordeando el entorno.
                boolean aptitudeOk = true;
                // A plot lying within 0.01 area units entirely inside the ring is always kept. A
                // plot reaching outside is kept only if its aptitude meets discartAptitude or its
                // use is not in discardUses. With threshold 0.5, a plot of aptitude 0.3 and a
                // discarded use is dropped; the same plot with any other use is kept.
                if ((plot.getArea() - intersection.getArea()) > 0.01) {
                    aptitudeOk = aptitude >= discartAptitude || !discardPlotByUse(firstEnvolvingPlots.get(i));
                }
                if (aptitudeOk) {
                    // Kept plots under 600 area units go in whole, even the part outside the ring;
                    // larger ones contribute only their part inside the ring.
                    Geometry piece = null;
                    // Las parcelas menores de 600 m2 se incluyen enteras
                    if (plot.getArea() < 600) {
                        piece = plot;
                    } else {
                        piece = intersection;
                    }
                    if (involvedGeometry == null) {
                        involvedGeometry = piece;
                    } else {
                        involvedGeometry = GeometriesUtils.customUnion(involvedGeometry, piece);
                    }
                    // These counters give the mean aptitude logged below; with no kept plot the
                    // mean is 0/0, which is NaN.
                    involvedPlots++;
                    totalAptitude += aptitude;
                }
            }
            // The shapefile is written only when at least one piece was kept.
            if (involvedGeometry != null) {
                GeometriesUtils.writeGeomInShp("envolvente_buffer_parcelas",
                        outputFolder + "envolvente_buffer_parcelas.shp",
                        IVectorLayer.SHAPE_TYPE_POLYGON,
                        involvedGeometry,
                        m_OutputFactory.getDefaultCRS());
            }
            UsefulMethods.info("Área total de todas las parcelas del anillo: " + df.format(involvedGeometry != null ? involvedGeometry.getArea() : 0.0));
            UsefulMethods.info("Número de todas las parcelas del anillo: " + involvedPlots);
            UsefulMethods.info("Aptitud media de las parcelas involucradas en el entorno: " + df.format(totalAptitude / involvedPlots));

            UsefulMethods.info("Datos para las gráficas:");
            // Header row of the table appended to the log; printChartInfo and printBuildingsInfo
            // add rows whose use columns follow the same ENVOLVING_USES order.
            publish("Usos;");
            for (int i = 0; i < ENVOLVING_USES.size(); i++) {
                publish(ENVOLVING_USES.get(i) + ";");
            }
            publish("\n");
            printChartInfo(firstEnvolving);
            printBuildingsInfo(firstEnvolving);

            UsefulMethods.info("Escribiendo nueva capa de usos");
            // One use per plot, limited to ENVOLVING_USES codes, for the new uses shapefile and
            // for grouping.
            List<String> uses = getShapeOfUses();
            GeometriesUtils.writeUsesInShp("nuevos_usos",
                    outputFolder + "nuevos_usos.shp",
                    2,
                    plotsGeometries,
                    uses,
                    m_OutputFactory.getDefaultCRS());

            // Grouping is skipped unless numberOfPlotsInGroups is positive; numberOfPlotsInGroups
            // is an Integer, so it must have been set.
            if (numberOfPlotsInGroups > 0) {
                UsefulMethods.info("Uniendo parcelas del primer anillo agrupadas en grupos de " + numberOfPlotsInGroups);
                GeometriesUtils.writeGeomInShp("envolvente_buffer_unida",
                        outputFolder + "envolvente_buffer_unida.shp",
                        IVectorLayer.SHAPE_TYPE_POLYGON,
                        joinEnvolvingPlots(firstEnvolving, firstEnvolvingPlots, uses),
                        m_OutputFactory.getDefaultCRS());
            }
        } else {
            UsefulMethods.info("El shape de la delimitación del NR tiene más de 2 registros");
            return true;
        }
        // Reports failure only when the user cancelled the task.
        return !m_Task.isCanceled();
    }

    /**
     * Grows the base area by bufferSize × dmc using EnhancedPrecisionOp.
     */
    private Geometry calculateBuffer(Geometry baseArea) {
        return EnhancedPrecisionOp.buffer(baseArea, bufferSize * dmc);
    }

    /**
     * Same buffer, but the ratio comes from the caller instead of bufferSize; it is still scaled
     * by dmc.
     */
    private Geometry calculateBuffer(Geometry baseArea, double buffer) {
        return EnhancedPrecisionOp.buffer(baseArea, buffer * dmc);
    }

    /**
     * Subtracts the base area from the buffer, giving the ring, then drops the empty parts
     * cleanGeometryCollections removes.
     */
    private Geometry createDonut(Geometry envolving, Geometry baseArea) {
        envolving = EnhancedPrecisionOp.difference(envolving, baseArea);
        return GeometriesUtils.cleanGeometryCollections(envolving);
    }

    /**
     * Returns the union of all interior rings filled as polygons, plus every polygon that has no
     * holes; polygons that have holes add only their filled rings, and the caller's union with the
     * area restores them. Input must be a Polygon or a collection of Polygons, or the casts throw.
     * An empty collection returns null.
     */
    private Geometry getHoles(Geometry area) {
        List<Polygon> polygons = new ArrayList<Polygon>();
        if (!(area instanceof Polygon)) {
            GeometryCollection mp = (GeometryCollection) area;
            for (int i = 0; i < mp.getNumGeometries(); i++) {
                polygons.add((Polygon) area.getGeometryN(i));
            }
        } else {
            polygons.add((Polygon) area);
        }

        Geometry all = null;
        for (Polygon polygon : polygons) {
            int ringsNumber = polygon.getNumInteriorRing();
            if (ringsNumber > 0) {
                // The first interior ring becomes the shell of a hole-free polygon; the null holes
                // argument means no interior rings.
                Geometry newArea = new Polygon((LinearRing) polygon.getInteriorRingN(0), null, geometryFactory);
                setProgressText(UsefulMethods.getText("first_landscape_enveloping_algorithm.deleting_holes"));
                for (int ringIndex = 1; ringIndex < ringsNumber; ringIndex++) {
                    // Progress restarts for each polygon and counts its rings.
                    setProgress(ringIndex, ringsNumber);
                    LinearRing ring = (LinearRing) polygon.getInteriorRingN(ringIndex);
                    Polygon hole = new Polygon(ring, null, geometryFactory);
                    newArea = GeometriesUtils.customUnion(newArea, hole);
                }
                if (all == null) {
                    all = newArea;
                } else {
                    all = GeometriesUtils.customUnion(all, newArea);
                }
            } else {
                if (all == null) {
                    all = polygon;
                } else {
                    all = GeometriesUtils.customUnion(all, polygon);
                }
            }
        }

        return all;
    }

    /**
     * Returns the indices of plots that customIntersects accepts with tolerance 0.01, in list
     * order. The local plotsNumber hides the field and is simply the list size.
     */
    private List<Integer> getPlotsInEnvolving(Geometry area) {
        List<Integer> envolvingPlots = new ArrayList<Integer>();
        int countPlots = 0, plotsNumber = plotsGeometries.size();
        setProgressText(UsefulMethods.getText("first_landscape_enveloping_algorithm.envolving_calculation.plots"));
        for (Geometry plotGeometry : plotsGeometries) {
            setProgress(countPlots, plotsNumber);
            if (GeometriesUtils.customIntersects(area, plotGeometry, 0.01)) {
                envolvingPlots.add(Integer.valueOf(countPlots));
            }
            countPlots++;
        }
        return envolvingPlots;
    }

    /**
     * For each plot, returns the land-use code whose feature overlaps the plot with the largest
     * area. Because the comparison is strict, a tie keeps the first feature found, and a plot with
     * no positive overlap gets "". The result lines up with plotsGeometries, and the cost is plots
     * × features intersections.
     */
    private final List<String> getLandUses() {
        List<String> uses = new ArrayList<String>();
        int field = landUsesLayer.getFieldIndexByName("USO_SIGPAC");
        String maxLandUse = "";
        double maxIntersectionArea = 0;
        int step = 0;
        int maxSteps = plotsGeometries.size();
        setProgressText("Calculando usos de parcelas");
        for (Geometry plotGeom : plotsGeometries) {
            setProgress(step++, maxSteps);
            maxLandUse = "";
            maxIntersectionArea = 0;
            for (IFeature landUseFeature : landUsesFeatures) {
                String landUseName = (String) landUseFeature.getRecord().getValue(field);
                if (GeometriesUtils.customIntersects(plotGeom, landUseFeature.getGeometry())) {
                    double intersectionArea = GeometriesUtils.customIntersection(plotGeom, landUseFeature.getGeometry()).getArea();
                    if (intersectionArea > maxIntersectionArea) {
                        maxIntersectionArea = intersectionArea;
                        maxLandUse = landUseName;
                    }
                }
            }
            uses.add(maxLandUse);

        }
        return uses;
    }

    /**
     * Depends on landUses from processAlgorithm and on discardUses from the subclass; a plot with
     * "" as its use is discarded only if discardUses contains "".
     */
    private final boolean discardPlotByUse(int plotPosition) {
        return discardUses.contains(landUses.get(plotPosition));
    }

    /**
     * Builds getUse's code for every plot in plot order. The progress denominator is the
     * preprocessed plotsNumber, not the list size.
     */
    private final List<String> getShapeOfUses() {
        List<String> uses = new ArrayList<String>();
        int i = 0;
        setProgressText("Escribiendo nueva capa de usos");
        for (Geometry plotGeometry : plotsGeometries) {
            setProgress(i++, plotsNumber);
            //Recorrer el resto de usos
            uses.add(getUse(plotGeometry));
        }
        return uses;
    }

    /**
     * Greedy grouping. Ring plots are visited in order, and each plot not yet used seeds a group.
     * Up to numberOfPlotsInGroups - 1 unused neighbours that touch the ring are collected; those
     * sharing the seed's use are merged into it and marked used. For example, with groups of 3 and
     * neighbours of uses TA and MO around a TA seed, only the TA neighbour is merged. The MO plot
     * stays free to seed its own group later.
     */
    private final List<Geometry> joinEnvolvingPlots(Geometry envolvingGeometry,
            List<Integer> envolvingPlots, List<String> uses) {

        List<Integer> usedPlots = new ArrayList<Integer>(), setOfPlots;
        List<Geometry> newEnvolving = new ArrayList<Geometry>();
        int countPlots = 0, plotsNumber = envolvingPlots.size();
        setProgressText(UsefulMethods.getText("first_landscape_enveloping_algorithm.joining") + numberOfPlotsInGroups);
        for (Integer plotIndex : envolvingPlots) {
            setProgress(countPlots, plotsNumber);
            setOfPlots = new ArrayList<Integer>();
            if (!usedPlots.contains(plotIndex)) {
                Geometry plotGeometry = plotsGeometries.get(plotIndex);
                String plotUse = uses.get(plotIndex);
                setOfPlots.add(plotIndex);
                usedPlots.add(plotIndex);

                // A null use, which getUse returns only without a land-use layer, leaves the seed
                // alone in its group.
                if (plotUse != null) {
                    int countNeigbours = 0;

                    // Compressed adjacency: plot p's neighbours sit in neighbors from
                    // neighborsIndex[p] up to neighborsIndex[p + 1] - 1. With neighborsIndex {0,
                    // 2, 5}, plot 1's neighbours are at positions 2, 3 and 4, so neighborsIndex
                    // needs one more entry than there are plots.
                    for (int neighborIndex = neighborsIndex[plotIndex]; neighborIndex < neighborsIndex[plotIndex + 1]; neighborIndex++) {
                        int neighborId = neighbors[neighborIndex];
                        Geometry neighborGeometry = plotsGeometries.get(neighborId);
                        if (!usedPlots.contains(neighborId) && GeometriesUtils.customIntersects(envolvingGeometry, neighborGeometry)) {
                            countNeigbours++;
                            setOfPlots.add(neighborId);
                            // Stops once the seed plus collected neighbours reach the group size.
                            if (countNeigbours == numberOfPlotsInGroups - 1) {
                                break;
                            }
                        }
                    }
                }

                while (setOfPlots.size() > 0) {
                    // The seed's use is the reference. When plotUse was null the set holds only
                    // the seed, so the comparison loop does not run.
                    Geometry g = plotsGeometries.get(setOfPlots.get(0));
                    String use = uses.get(setOfPlots.get(0));

                    for (int i = 1; i < setOfPlots.size(); i++) {
                        if (use.equals(uses.get(setOfPlots.get(i)))) {
                            // Matching neighbours are unioned into the seed's geometry and marked
                            // used. Neighbours with a different use were never added to usedPlots
                            // and may seed their own groups.
                            plotGeometry = GeometriesUtils.customUnion(plotGeometry, plotsGeometries.get(setOfPlots.get(i)));
                            usedPlots.add(setOfPlots.get(i));
                        }
                    }
                    // One pass: the group is the first plot and its neighbours of the same use.
                    setOfPlots.clear();
                }
                // One output geometry per group, so the logged count is the number of groups.
                newEnvolving.add(plotGeometry);
            }
            countPlots++;
        }
        UsefulMethods.info("Número de parcelas: " + newEnvolving.size());
        return newEnvolving;
    }

    /**
     * Like getLandUses but only counts ENVOLVING_USES codes. It returns null when there is no
     * land-use layer and "" when no listed use overlaps the plot.
     */
    private final String getUse(Geometry plotGeom) {
        if (landUsesLayer == null) {
            return null;
        } else {
            int field = landUsesLayer.getFieldIndexByName("USO_SIGPAC");
            double maxUseArea = 0.0;
            String maxUseName = "";
            for (IFeature landUseFeature : landUsesFeatures) {
                double area;
                String landUseName = (String) landUseFeature.getRecord().getValue(field);
                if (ENVOLVING_USES.contains(landUseName) && GeometriesUtils.customIntersects(plotGeom, landUseFeature.getGeometry())) {
                    area = GeometriesUtils.customIntersection(plotGeom, landUseFeature.getGeometry()).getArea();
                    if (area > maxUseArea) {
                        maxUseArea = area;
                        maxUseName = landUseName;
                    }
                }
            }
            return maxUseName;
        }
    }

    /**
     * Adds, per listed use, the area where land-use features overlap the ring, then appends four
     * rows: absolute area, percentage of ring area, and two indices that multiply a weight by the
     * area fraction. A use covering 2000 of a 10000 ring prints 20%, and with weight 0.5 its index
     * is 0.1.
     */
    private final void printChartInfo(Geometry enveloping) {
        double[] usesRatio = new double[ENVOLVING_USES.size()];

        IFeature landUseFeature;
        int field = landUsesLayer.getFieldIndexByName("USO_SIGPAC");
        for (Iterator<IFeature> itFeatures = landUsesFeatures.iterator(); itFeatures.hasNext();) {

            landUseFeature = itFeatures.next();
            String landUseName = (String) landUseFeature.getRecord().getValue(field);
            int useIndex = ENVOLVING_USES.indexOf(landUseName);

            if (useIndex > -1 && GeometriesUtils.customIntersects(enveloping, landUseFeature.getGeometry())) {
                usesRatio[useIndex] += GeometriesUtils.customIntersection(enveloping, landUseFeature.getGeometry()).getArea();
            }
        }

        double envelopingArea = enveloping.getArea();

        //Imprimir los porcentajes de usos en el entorno
        publish("Área_anillo;");
        for (int i = 0; i < ENVOLVING_USES.size(); i++) {
            publish(df.format(usesRatio[i]) + ";");
        }
        publish("\n");

        publish("Porcentaje_anillo;");
        for (int i = 0; i < ENVOLVING_USES.size(); i++) {
            publish(df.format(usesRatio[i] / envelopingArea * 100.0) + "%;");
        }
        publish("\n");

        //Cálculo del índice de los usos según el entorno basado en el área del Núcleo
        ConfigurationParametersManager baseAreaWeightsManager = readWeights(baseAreaWeightsFileName);
        // Index row based on the base-area weights file; a use whose weight cannot be read prints
        // 0 in its column.
        publish("Índice_entorno_NR;");
        for (int i = 0; i < ENVOLVING_USES.size(); i++) {
            try {
                publish(df.format(
                        baseAreaWeightsManager.getParameterAsDouble(ENVOLVING_USES.get(i)) * (usesRatio[i] / envelopingArea)) + ";");
            } catch (PlanningAlgorithmException e) {
                publish("0;");
                e.printStackTrace();
            }
        }
        publish("\n");

        //Cálculo del índice de los usos según el entorno basado en el área del Contexto del Núcleo
        ConfigurationParametersManager nrWeightsManager = readWeights(nrWeightsFileName);
        // Same index with the settlement weights file that also weights totalBase.
        publish("Índice_entorno_contexto_NR;");
        for (int i = 0; i < ENVOLVING_USES.size(); i++) {
            try {
                publish(df.format(
                        nrWeightsManager.getParameterAsDouble(ENVOLVING_USES.get(i)) * (usesRatio[i] / envelopingArea)) + ";");
            } catch (PlanningAlgorithmException e) {
                publish("0;");
                e.printStackTrace();
            }
        }
        publish("\n");
    }

    /**
     * Each building touching the ring adds one to three counters: structure T or other (0–1),
     * habitation P, S, D or other (2–5), and building type, nine codes or other (6–15). The three
     * field values must be non-null strings. The labels array matches the counters by position.
     */
    private final void printBuildingsInfo(Geometry enveloping) {
        int tipoEstruField = buildingsLayer.getFieldIndexByName("tipo_estru");
        int tipoHabiField = buildingsLayer.getFieldIndexByName("tipo_habi");
        int tipoEdifField = buildingsLayer.getFieldIndexByName("tipo_edif");
        int[] counters = new int[16];
        ConfigurationParametersManager nrLandscapeWeightsManager = readWeights(nrLandscapeWeightsFileName);
        try {
            for (IFeature f : GeometriesUtils.getFeatureList(buildingsLayer)) {
                if (GeometriesUtils.customIntersects(enveloping, f.getGeometry())) {
                    String tipoEstru = (String) f.getRecord().getValue(tipoEstruField);
                    if (tipoEstru.equals("T")) {
                        counters[0]++;
                    } else {
                        counters[1]++;
                    }

                    String tipoHabi = (String) f.getRecord().getValue(tipoHabiField);
                    if (tipoHabi.equals("P")) {
                        counters[2]++;
                    } else if (tipoHabi.equals("S")) {
                        counters[3]++;
                    } else if (tipoHabi.equals("D")) {
                        counters[4]++;
                    } else {
                        counters[5]++;
                    }

                    String tipoEdif = (String) f.getRecord().getValue(tipoEdifField);
                    if (tipoEdif.equals("I")) {
                        counters[6]++;
                    } else if (tipoEdif.equals("CC")) {
                        counters[7]++;
                    } else if (tipoEdif.equals("PA")) {
                        counters[8]++;
                    } else if (tipoEdif.equals("M")) {
                        counters[9]++;
                    } else if (tipoEdif.equals("EI")) {
                        counters[10]++;
                    } else if (tipoEdif.equals("PR")) {
                        counters[11]++;
                    } else if (tipoEdif.equals("P")) {
                        counters[12]++;
                    } else if (tipoEdif.equals("CU")) {
                        counters[13]++;
                    } else if (tipoEdif.equals("DE")) {
                        counters[14]++;
                    } else {
                        counters[15]++;
                    }
                }
            }

            String[] buildingsTypes = new String[]{"T", "N", "P", "S", "D", "B", "I", "CC", "PA", "M", "EI", "PR", "P", "CU", "DE", "OTROS"};
            publish("Edificaciones;");
            for (String bt : buildingsTypes) {
                publish(bt + ";");
            }
            publish("\n");

            publish("Número_edificaciones;");
            for (int i = 0; i < buildingsTypes.length; i++) {
                publish(counters[i] + ";");
            }
            publish("\n");

            publish("Entorno_paisaje;");
            // Prints weight × count for every column but the last, which gets "-". The label P
            // appears twice, at positions 2 and 12, so both use the same weight key. A failed
            // weight lookup jumps to the catch, and the rest of the row, including its newline, is
            // not written.
            for (int i = 0; i < buildingsTypes.length - 1; i++) {
                String bt = buildingsTypes[i];
                publish(nrLandscapeWeightsManager.getParameterAsDouble(bt) * Double.valueOf(counters[i]) + ";");
            }
            publish("-;");
            publish("\n");

        } catch (IteratorException e) {
            e.printStackTrace();
        } catch (PlanningAlgorithmException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sums every stored plot area in float, the same precision as the area array.
     */
    private final float sumArea() {
        float sumArea = 0;
        for (int i = 0; i < area.length; i++) {
            sumArea += area[i];
        }
        return sumArea;
    }

    /**
     * Sums only the areas at the given plot indices.
     */
    private final float sumArea(List<Integer> envolvingPlots) {
        float sumArea = 0;
        for (Integer i : envolvingPlots) {
            sumArea += area[i];
        }
        return sumArea;
    }

    /**
     * Returns null when the file is not found; the error only goes to the Sextante log.
     */
    private final ConfigurationParametersManager readWeights(String fileName) {
        ConfigurationParametersManager manager = null;
        try {
            manager = new ConfigurationParametersManager(fileName);
        } catch (FileNotFoundException e) {
            Sextante.addErrorToLog(e);
        }
        return manager;
    }

    /**
     * dmc is taken from the traditional or common value depending on isNRHT, so isNRHT must be set
     * first. Iterator failures while listing features are rethrown as
     * GeoAlgorithmExecutionException.
     */
    private final void readPreprocessingData() throws GeoAlgorithmExecutionException {
        RuralAreaPreprocessedData data = GeometriesUtils.readPreprocessedData(recoveryFileName);
        plotsGeometries = data.getPlotsGeometries();
        neighbors = data.getNeighbors();
        neighborsIndex = data.getNeighborsIndex();
        plotsNumber = data.getPlotsNumber();
        buildingsNumber = data.getBuildingsNumber();
        traditionalBuildingsNumber = data.getTraditionalBuildingsNumber();
        area = data.getArea();
        dmc = isNRHT ? data.getTraditionalDMCValue() : data.getCommonDMCValue();

        // Leer los features y guardarlos en listas.
        try {
            landUsesFeatures = GeometriesUtils.getFeatureList(landUsesLayer);
            aptitudesFeatures = GeometriesUtils.getFeatureList(aptitudesLayer);
        } catch (IteratorException e) {
            throw new GeoAlgorithmExecutionException(e.getMessage());
        }
    }

    /**
     * Opens the log file in append mode, writes one fragment and closes it on every call.
     * IOExceptions are ignored, so a failed write drops that fragment without notice.
     */
    private void publish(String sMessage) {
        Writer output = null;
        try {
            output = new BufferedWriter(new FileWriter(getLogFile(), true));
            output.write(sMessage);
            output.flush();
        } catch (IOException e) {

        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {

                }
            }
        }
    }

    /**
     * Nos devuelve el fichero Log de SEXTANTE
     *
     * @return El fichero Log
     */
    private String getLogFile() {
        // The file is sextante.log inside a sextante folder under the user's home directory; the
        // folder is created when absent.
        File sextante = new File(System.getProperty("user.home"),
                "sextante");
        if (!sextante.exists()) {
            sextante.mkdir();
        }
        return new File(sextante, "sextante.log").getAbsolutePath();
    }

    /**
     * True when CA and AG land-use features together overlap more than 20% of the plot's area, for
     * example 250 of a 1000-unit plot. False without a land-use layer.
     */
    private final boolean isRoad(Geometry plotGeom)
            throws IteratorException {
        if (landUsesLayer == null) {
            return false;
        } else {
            double area, intersectionArea = 0.0;
            int field = landUsesLayer.getFieldIndexByName("USO_SIGPAC");
            for (IFeature landUseFeature : landUsesFeatures) {
                String landUseName = (String) landUseFeature.getRecord().getValue(field);
                if (landUseName.equals("CA") || landUseName.equals("AG")) {
                    if (GeometriesUtils.customIntersects(plotGeom, landUseFeature.getGeometry())) {
                        area = GeometriesUtils.customIntersection(plotGeom, landUseFeature.getGeometry()).getArea();
                        intersectionArea += area;
                    }
                }
            }
            if (intersectionArea > 0.2 * plotGeom.getArea()) {
                return true;
            }
        }
        return false;
    }
}
