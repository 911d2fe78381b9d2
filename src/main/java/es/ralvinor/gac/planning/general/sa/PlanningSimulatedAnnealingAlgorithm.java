/*
 * Assigns a land-use category to each parcel of a polygon layer by simulated annealing, trading
 * per-category compactness against per-parcel suitability while keeping each category's total area
 * between a minimum and a maximum. processAlgorithm reads the limits table and the layer, then
 * uses a spatial index to find parcels that share a line boundary. It computes the starting score
 * with calComp and calSiut, then repeats calcMove and makeMove at falling temperatures. calcMove
 * stages each candidate in shared fields (randP, catNew, diffC, diffS, dAreaNew, dBorderNew) that
 * makeMove commits, so makeMove must follow the calcMove whose move it accepts. The outputs are
 * the parcels with their final categories and an HTML table of per-temperature statistics.
 */
package es.ralvinor.gac.planning.general.sa;

import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.TopologyException;
import com.vividsolutions.jts.geom.prep.PreparedGeometry;
import com.vividsolutions.jts.geom.prep.PreparedGeometryFactory;
import com.vividsolutions.jts.index.strtree.STRtree;

import es.ralvinor.gac.planning.utils.Random;
import es.ralvinor.gac.planning.utils.UsefulMethods;
import es.unex.sextante.core.GeoAlgorithm;
import es.unex.sextante.core.Sextante;
import es.unex.sextante.dataObjects.IFeature;
import es.unex.sextante.dataObjects.IFeatureIterator;
import es.unex.sextante.dataObjects.IRecord;
import es.unex.sextante.dataObjects.IRecordsetIterator;
import es.unex.sextante.dataObjects.ITable;
import es.unex.sextante.dataObjects.IVectorLayer;
import es.unex.sextante.docEngines.html.HTMLDoc;
import es.unex.sextante.exceptions.GeoAlgorithmExecutionException;
import es.unex.sextante.exceptions.RepeatedParameterNameException;
import es.unex.sextante.outputs.FileOutputChannel;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class PlanningSimulatedAnnealingAlgorithm extends GeoAlgorithm {

    private static final String NAME = Sextante.getText("simulated_annealing_old");//$NON-NLS-1$
    public static final String LAYER = "LAYER"; //$NON-NLS-1$
    public static final String LIMITS = "LIMITS"; //$NON-NLS-1$
    /**
     * Only ZR, index 0, is read in this class; calSiut uses it to seed each parcel's minimum and
     * maximum weighted suitability.
     */
    public static final int ZR = 0;
    public static final int SU = 1;
    public static final int ZRE = 2;
    public static final int SUNC = 3;
    public static final int DOT = 4;
    public static final int ZV = 5;
    public static final String COEFGLOVALCOMP = "COEFGLOVALCOMP"; //$NON-NLS-1$
    public static final String COEFGLOVALSUIT = "COEFGLOVALSUIT"; //$NON-NLS-1$
    public static final String RESULT = "RESULT"; //$NON-NLS-1$
    public static final String TINICIAL = "TINICIAL"; //$NON-NLS-1$
    public static final String NMOVIMIENTOS = "NMOVIMIENTOS"; //$NON-NLS-1$
    public static final String NTEMPERATURAS = "NTEMPERATURAS"; //$NON-NLS-1$
    public static final String CTEENFRIAMIENTO = "CTEENFRIAMIENTO"; //$NON-NLS-1$

    private IVectorLayer m_Layer;
    private IVectorLayer m_OutputResult;

    /**
     * Number of categories, one per row of the limits table; every per-category array is indexed
     * from 0 to nCat-1.
     */
    private int nCat;
    private double[] dAreaMax;
    private double[] dAreaMin;
    /**
     * Per-category weights, each divided by its column sum after reading, so each array adds up to
     * 1.
     */
    private double[] coefComp;
    private double[] coefSuit;
    private double coefGlovalComp;
    private double coefGlovalSuit;

    /**
     * Committed totals per category: the summed parcel area, and the summed length of the
     * boundaries a parcel of that category shares with a parcel of another category.
     */
    private double[] dArea;
    private double[] dBorder;
    /**
     * Parcels keyed by id, which is the feature's position in the layer iteration; neighbour
     * indices are resolved through this table.
     */
    private Hashtable<Integer, Parcela> htIDParecelario;

    private double dOpt;
    /**
     * Committed compactness and normalised suitability scores; makeMove adds the staged deltas to
     * them.
     */
    private double dComp;
    private double dSuit;

    private Parcela[] parcelas;

    /**
     * Candidate move staged by calcMove: the drawn parcel, its proposed category, and the
     * compactness and suitability deltas that makeMove applies.
     */
    private Parcela randP;
    private int catNew;
    private double diffC;
    private double diffS;

    /**
     * Area and border totals as they would be after the staged move; diffComp fills them and
     * makeMove copies them into dArea and dBorder.
     */
    private double[] dAreaNew;
    private double[] dBorderNew;

    /**
     * Sums over all parcels of their largest and smallest weighted suitability, set by calSiut;
     * their difference scales both calSiut and diffSuit.
     */
    private double suitMax;
    private double suitMin;

    private double dTInit;
    private int iNMov;
    private int iNTemp;
    private double dCte;

    @Override
    public void defineCharacteristics() {
        setName(NAME);
        setGroup(UsefulMethods.PLANNING_GROUP_NAME);
        try {
            m_Parameters.addInputVectorLayer(LAYER, Sextante.getText("Parcelario"), -1, true); //$NON-NLS-1$
            m_Parameters.addInputTable(LIMITS, "Limites_de_area", true); //$NON-NLS-1$

            // The two global weights default to 0.5 each; processAlgorithm rescales them to sum to
            // 1, so only their ratio matters.
            m_Parameters.addNumericalValue(COEFGLOVALCOMP, "coeficiente_compacidad", 0.5, 2); //$NON-NLS-1$
            m_Parameters.addNumericalValue(COEFGLOVALSUIT, "coeficiente_Aptitud", 0.5, 2); //$NON-NLS-1$

            m_Parameters.addNumericalValue(TINICIAL, "Temperatura_inicial", 1, 2); //$NON-NLS-1$
            // With the defaults the search runs 30 temperature stages of 1000 moves each, and the
            // temperature is multiplied by 0.95 between stages.
            m_Parameters.addNumericalValue(NMOVIMIENTOS, "Numero_de_movimientos", 1000, 1); //$NON-NLS-1$
            m_Parameters.addNumericalValue(NTEMPERATURAS, "Numero_de_temperaturas", 30, 1); //$NON-NLS-1$
            m_Parameters.addNumericalValue(CTEENFRIAMIENTO, "Constante_de_enfriamiento", 0.95, 2); //$NON-NLS-1$
            addOutputVectorLayer(RESULT, Sextante.getText("Resultado"), IVectorLayer.SHAPE_TYPE_POLYGON); //$NON-NLS-1$
        } catch (final RepeatedParameterNameException e) {
            Sextante.addErrorToLog(e);
        }
    }

    /**
     * Runs the whole pipeline in order: parameters, category table, parcel loading, neighbour
     * search, initial score, annealing, result layer and statistics. Progress and timings go to
     * standard output.
     */
    @Override
    public boolean processAlgorithm() throws GeoAlgorithmExecutionException {

        java.util.Date date = new java.util.Date();
        long timeInicio = date.getTime();
        System.out.println("ms inicio: " + timeInicio); //$NON-NLS-1$
        long timeP = timeInicio;
        long timePpre;

        m_Layer = m_Parameters.getParameterValueAsVectorLayer(LAYER);

        final ITable itCoefAndLimits = m_Parameters.getParameterValueAsTable(LIMITS);

        dTInit = m_Parameters.getParameterValueAsDouble(TINICIAL);
        iNMov = m_Parameters.getParameterValueAsInt(NMOVIMIENTOS);
        iNTemp = m_Parameters.getParameterValueAsInt(NTEMPERATURAS);
        dCte = m_Parameters.getParameterValueAsDouble(CTEENFRIAMIENTO);

        String f = ((FileOutputChannel) getOutputObjects().getOutput(PlanningSimulatedAnnealingAlgorithm.RESULT)
                .getOutputChannel()).getFilename();
        if (f != null) {
            // Keeps only the part after the last separator; it prefixes the title of the
            // statistics output.
            f = f.substring(f.lastIndexOf(File.separator) + 1);
        } else {
            f = Sextante.getText("LocSimulatedAnnealing"); //$NON-NLS-1$
        }

        // One table row per category. Columns are read in order as name, minimum area, maximum
        // area, compactness weight and suitability weight, all parsed from their text.
        this.nCat = (int) itCoefAndLimits.getRecordCount();
        String[] sCatNames = new String[nCat];

        this.dAreaMax = new double[nCat];
        this.dAreaMin = new double[nCat];
        this.coefComp = new double[nCat];
        this.coefSuit = new double[nCat];

        double dAreaMinSum = 0.;
        double dAreaMaxSum = 0.;
        double coefCompSum = 0.;
        double coefSuitSum = 0.;

        IRecordsetIterator record = itCoefAndLimits.iterator();
        int i = 0;
        while (record.hasNext()) {
            IRecord catParam = record.next();

            sCatNames[i] = (String) catParam.getValue(0);

            // Each cell is parsed from its string form, so a non-numeric cell throws
            // NumberFormatException.
            this.dAreaMin[i] = Double.valueOf(catParam.getValue(1).toString());
            dAreaMinSum += dAreaMin[i];

            this.dAreaMax[i] = Double.valueOf(catParam.getValue(2).toString());
            dAreaMaxSum += dAreaMax[i];

            this.coefComp[i] = Double.valueOf(catParam.getValue(3).toString());
            coefCompSum += coefComp[i];

            this.coefSuit[i] = Double.valueOf(catParam.getValue(4).toString());
            coefSuitSum += coefSuit[i];

            i++;
        }
        // Example: compactness weights 2, 1 and 1 sum to 4 and become 0.5, 0.25 and 0.25.
        for (i = 0; i < nCat; i++) {
            this.coefComp[i] /= coefCompSum;
            this.coefSuit[i] /= coefSuitSum;
        }
        System.out.println("-----------> nCAT: " + this.nCat); //$NON-NLS-1$

        this.coefGlovalComp = m_Parameters.getParameterValueAsDouble(COEFGLOVALCOMP);
        this.coefGlovalSuit = m_Parameters.getParameterValueAsDouble(COEFGLOVALSUIT);

        // Example: global weights 1 and 3 become 0.25 and 0.75.
        double coefGlovalSum = this.coefGlovalComp + this.coefGlovalSuit;
        this.coefGlovalComp = this.coefGlovalComp / coefGlovalSum;
        this.coefGlovalSuit = this.coefGlovalSuit / coefGlovalSum;

        this.dArea = new double[nCat];
        this.dBorder = new double[nCat];
        final STRtree tree = new STRtree(); // Indice Espacial para vecinos
        Hashtable<PreparedGeometry, Parcela> htPGParecelario = new Hashtable<PreparedGeometry, Parcela>();
        this.htIDParecelario = new Hashtable<Integer, Parcela>();

        IFeatureIterator iter = m_Layer.iterator();
        i = 0;
        while (iter.hasNext()) {
            IFeature feature = iter.next();
            final com.vividsolutions.jts.geom.Geometry geom = feature.getGeometry();
            final PreparedGeometry pg = PreparedGeometryFactory.prepare(geom);
            Object values[] = feature.getRecord().getValues();

            // Ids follow iteration order, and the neighbour pass below counts with the same i, so
            // both passes rely on the layer returning features in the same order.
            Parcela p = new Parcela(nCat);
            p.id = i;
            // Categoria is used directly as an array index, so it must lie between 0 and nCat-1,
            // in the row order of the limits table.
            p.category = ((Integer) values[m_Layer.getFieldIndexByName("Categoria")]).intValue(); //$NON-NLS-1$
            p.area = geom.getArea();

            dArea[p.category] += p.area;

            // Suitability for category j is read from the layer field named after row j of the
            // limits table, so each category name must also be a field name.
            for (int j = 0; j < p.suitability.length; j++) {
                p.suitability[j] = ((Double) values[m_Layer.getFieldIndexByName(sCatNames[j])]).doubleValue();
            }

            // The prepared geometry is both the index entry and the key that maps query hits back
            // to their parcel.
            htPGParecelario.put(pg, p);
            htIDParecelario.put(i, p);

            tree.insert(pg.getGeometry().getEnvelopeInternal(), pg);

            i++;
        }

        date = new java.util.Date();
        timePpre = timeP;
        timeP = date.getTime();
        System.out.println("Inicialización de HashTables e indice"); //$NON-NLS-1$
        System.out.println("Tiempo ejecucion: " + ((timeP - timeInicio) / 1000)); //$NON-NLS-1$
        System.out.println("Tiempo ejecucion parcial: " + //$NON-NLS-1$
                (((double) (timeP - timePpre)) / 1000) + "s."); //$NON-NLS-1$

        int countPoints = 0;
        int countLines = 0;
        int countPoLygons = 0;

        final int iShapeCount = m_Layer.getShapesCount();
        System.out.println("ShapesCount = " + iShapeCount); //$NON-NLS-1$

        iter = m_Layer.iterator();
        i = 0;
        // Second pass: each indexed parcel whose geometry intersects feature i gains i as a
        // neighbour with the shared boundary length. Each pair is met from both sides, so
        // adjacency is symmetric. The pass stops early when setProgress returns false.
        while (iter.hasNext() && setProgress(i, iShapeCount)) {
            // tomo la feature:
            IFeature feature = iter.next();
            final com.vividsolutions.jts.geom.Geometry g = feature.getGeometry();
            final Envelope env = g.getEnvelopeInternal();
            if (env == null) {
                break;
            }

            // Query index to find candidate nodes, i.e. those whose envelope intersects feature
            // geometry's
            List candidates = tree.query(env);
            try {
                Iterator it = candidates.iterator();
                while (it.hasNext()) {
                    final PreparedGeometry pg = (PreparedGeometry) it.next();
                    final Parcela p = htPGParecelario.get(pg);
                    // Only line-type intersections, meaning a shared edge, create a neighbour. A
                    // corner touch gives a Point and the feature's overlap with itself gives a
                    // Polygon, and both are only counted.
                    if (pg.intersects(g)) {

                        final com.vividsolutions.jts.geom.Geometry inter = g.intersection(pg.getGeometry());

                        //Ayuda a comprobar si se iteran los vecinos correctamente.
                        final Object[] resultValues = new Object[4];
                        double borderLength = inter.getLength();
                        Neigthbour nb = new Neigthbour(i, borderLength);
                        resultValues[0] = i;
                        resultValues[1] = p.id;
                        resultValues[2] = borderLength;
                        String geomType = inter.getGeometryType();
                        resultValues[3] = geomType;

                        if (geomType.equals("Point")) { //$NON-NLS-1$
                            countPoints++;
                        } else if (geomType.equals("LineString")) { //$NON-NLS-1$
                            p.alNB.add(nb);
                            countLines++;
                        } else if (geomType.equals("MultiLineString")) { //$NON-NLS-1$
                            p.alNB.add(nb);
                            countLines++;
                        } else if (geomType.equals("Polygon")) { //$NON-NLS-1$
                            countPoLygons++;
                        } else if (geomType.equals("MultiPolygon")) { //$NON-NLS-1$
                            countPoLygons++;
                        }

                    }
                }
            } catch (TopologyException e) {
                // A TopologyException abandons the remaining candidates for this feature; the run
                // stops only if the feature's own geometry is invalid.
                if (!g.isValid()) {
                    throw new GeoAlgorithmExecutionException("Wrong input geometry"); //$NON-NLS-1$
                }
            }

            i++;
        }
        iter.close();

        System.out.println("countPoints = " + countPoints); //$NON-NLS-1$
        System.out.println("countLines = " + countLines); //$NON-NLS-1$
        System.out.println("countPoLygons = " + countPoLygons); //$NON-NLS-1$

        date = new java.util.Date();
        timePpre = timeP;
        timeP = date.getTime();
        System.out.println("Calculos de fronteras"); //$NON-NLS-1$
        System.out.println("Tiempo ejecucion: " + ((timeP - timeInicio) / 1000)); //$NON-NLS-1$
        System.out.println("Tiempo ejecucion parcial: " + //$NON-NLS-1$
                (((double) (timeP - timePpre)) / 1000) + "s."); //$NON-NLS-1$

        Collection colParcelas = htIDParecelario.values();
        // Array copy of the parcels, used for uniform random draws in calcMove and for the scan in
        // hasValidMove.
        this.parcelas = (Parcela[]) colParcelas.toArray(new Parcela[colParcelas.size()]);

        this.dComp = calComp(htIDParecelario);
        this.dSuit = calSiut(htIDParecelario);
        // This local shadows the dOpt field, and it is the value the annealing loop updates and
        // reports.
        double dOpt = this.coefGlovalComp * this.dComp + this.coefGlovalSuit * this.dSuit;

        System.out.println("dComp: " + this.dComp); //$NON-NLS-1$
        System.out.println("dSuit: " + this.dSuit); //$NON-NLS-1$
        System.out.println("opt: " + dOpt); //$NON-NLS-1$

        date = new java.util.Date();
        timePpre = timeP;
        timeP = date.getTime();
        System.out.println("Calculos de nivel de optmización inicial"); //$NON-NLS-1$
        System.out.println("Tiempo ejecucion: " + ((timeP - timeInicio) / 1000)); //$NON-NLS-1$
        System.out.println("Tiempo ejecucion parcial: " + //$NON-NLS-1$
                (((double) (timeP - timePpre)) / 1000) + "s."); //$NON-NLS-1$

        // ////////////////////////
        // SIMULATED ANNEALING //
        // ////////////////////////

        double KB = 1e-7;
        double T = dTInit;

        boolean endAnnealing = false;
        int numTemperaturas = 0;
        boolean equilibrioTermico;

        Vector<String[]> vStats = new Vector<String[]>();

        int numMovimientos;
        int aceptDirecta, aceptBoltzmann, noAcept;
        // Each outer pass is one temperature stage. It runs a fixed number of moves, records a
        // statistics row, cools the temperature, and checks the stopping rules.
        while (!endAnnealing) {

            equilibrioTermico = false;
            numMovimientos = 0;
            aceptDirecta = aceptBoltzmann = noAcept = 0;
            int acept = 0;

            while (!equilibrioTermico) {

                double diffOpt = calcMove();
                numMovimientos++;
                // Improvements and moves that leave the score unchanged are always accepted.
                if (diffOpt >= 0) {
                    //Acept Directa
                    acept++;
                    aceptDirecta++;

                    makeMove();

                    dOpt += diffOpt;

                } else {
                    // With KB = 1e-7 and T = 1, a loss of 1e-7 is accepted with probability
                    // exp(-1), about 0.37, and a loss of 1e-6 with exp(-10), about 4.5e-5. Lower T
                    // makes the same loss less likely. A NEGATIVE_INFINITY from calcMove gives
                    // probability 0.
                    double probability = Math.exp(diffOpt / (KB * T));
                    if (Random.nextDouble() < probability) {
                        // Aceptacion Boltzmann
                        aceptBoltzmann++;
                        acept++;

                        makeMove();

                        dOpt += diffOpt;
                    } else {
                        //ninguna
                        noAcept++;
                    }
                }
                equilibrioTermico = testEquilibrioTermico(numMovimientos);
            }

            date = new java.util.Date();
            long timeIter = date.getTime();

            // One row per stage, in the same column order as the header written into sTable below.
            String[] saData = new String[9];
            saData[0] = Integer.toString(numTemperaturas + 1);
            saData[1] = Double.toString(T);
            saData[2] = Double.toString(dOpt);
            saData[3] = Double.toString(dComp);
            saData[4] = Double.toString(dSuit);
            saData[5] = Integer.toString(aceptDirecta);
            saData[6] = Integer.toString(aceptBoltzmann);
            saData[7] = Integer.toString(noAcept);
            // timeP is not updated inside the loop, so this counts milliseconds since the
            // annealing began, not the length of this stage.
            saData[8] = Long.toString(timeIter - timeP);
            vStats.add(saData);

            // Cooling happens before the end test, so testEndAnnealing sees the next stage's
            // temperature.
            T = nuevaT(T);

            numTemperaturas++;
            endAnnealing = testEndAnnealing(T, dOpt, numTemperaturas, aceptDirecta, aceptBoltzmann, numMovimientos);
        }

        date = new java.util.Date();
        timePpre = timeP;
        timeP = date.getTime();
        System.out.println("Calculos de iteracións"); //$NON-NLS-1$
        System.out.println("Tiempo ejecucion: " + ((timeP - timeInicio) / 1000)); //$NON-NLS-1$
        System.out.println("Tiempo ejecucion parcial: " + //$NON-NLS-1$
                (((double) (timeP - timePpre)) / 1000) + "s."); //$NON-NLS-1$

        // CAPA RESULTADO
        final Class[] fieldTypesResult = { Integer.class, Integer.class, Double.class, Double.class };
        final String[] sFieldNamesResult = { "ID", "CATEGORIA", "Aptitud", "Area" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        m_OutputResult = this.getNewVectorLayer(
                PlanningSimulatedAnnealingAlgorithm.RESULT,
                m_Layer.getName() + "_Result", //$NON-NLS-1$
                2, fieldTypesResult, sFieldNamesResult);

        //Recorro las parcelas y las añado a la capa resultado.
        Enumeration<PreparedGeometry> enumPG = htPGParecelario.keys();
        // Hashtable key order is unspecified, so output features need not follow input order; the
        // ID field carries each parcel's load-order id.
        while (enumPG.hasMoreElements()) {
            PreparedGeometry pg = enumPG.nextElement();
            Parcela p = htPGParecelario.get(pg);
            Object[] values = new Object[fieldTypesResult.length];
            values[0] = p.id;
            values[1] = p.category;
            // Aptitud is the parcel's suitability for its final category, without the category
            // weight.
            values[2] = p.suitability[p.category];
            values[3] = p.area;
            m_OutputResult.addFeature(pg.getGeometry(), values);
        }

        date = new java.util.Date();
        timePpre = timeP;
        timeP = date.getTime();
        System.out.println("Creacion de SHP de resultado"); //$NON-NLS-1$
        System.out.println("Tiempo ejecucion: " + ((timeP - timeInicio) / 1000)); //$NON-NLS-1$
        System.out.println("Tiempo ejecucion parcial: " + //$NON-NLS-1$
                (((double) (timeP - timePpre)) / 1000) + "s."); //$NON-NLS-1$

        HTMLDoc stats = new HTMLDoc();
        stats.open(Sextante.getText("Optimizacion_Simulated_Annealing")); //$NON-NLS-1$
        stats.addHeader(Sextante.getText("Optimizacion_Simulated_Annealing"), 2); //$NON-NLS-1$

        // Row 0 holds the headers, and each following row is the saData array of one stage.
        String[][] sTable = new String[vStats.size() + 1][9];

        sTable[0][0] = "Nº"; //$NON-NLS-1$
        sTable[0][1] = "Temperatura"; //$NON-NLS-1$
        sTable[0][2] = "Optimización"; //$NON-NLS-1$
        sTable[0][3] = "Compacidad"; //$NON-NLS-1$
        sTable[0][4] = "Aptitud"; //$NON-NLS-1$
        sTable[0][5] = "aceptDirecta"; //$NON-NLS-1$
        sTable[0][6] = "aceptBoltzmann"; //$NON-NLS-1$
        sTable[0][7] = "noAcept"; //$NON-NLS-1$
        sTable[0][8] = "time"; //$NON-NLS-1$

        for (i = 0; i < vStats.size(); i++) {
            sTable[i + 1] = vStats.get(i);
        }

        stats.addTable(sTable, Sextante.getText("Optimizacion_Simulated_Annealing"), true, false); //$NON-NLS-1$

        stats.addParagraph(" "); //$NON-NLS-1$
        stats.addParagraph(Sextante.getText("Tiempo_total__") + (((double) (timeP - timeInicio)) / 1000) + "s"); //$NON-NLS-1$ //$NON-NLS-2$

        stats.close();
        String SA_STATS = "Simulated_Annealing-STATS"; //$NON-NLS-1$
        this.addOutputText(SA_STATS, f + Sextante.getText("_datos"), stats.getHTMLCode()); //$NON-NLS-1$

        // Returns false if the task was cancelled, even though the outputs above were already
        // produced.
        return !m_Task.isCanceled();
    }

    /**
     * Ends the annealing when the temperature is exactly 0, the score is exactly 1.0, or iNTemp
     * stages have run. Otherwise it reports progress and lets another stage start.
     */
    private boolean testEndAnnealing(double t, double opt, int numTemperaturas, int aceptDirecta, int aceptBoltzmann, int numMovimientos) {

        if (t == 0 || opt == 1.0) {
            return true;
        } else if (numTemperaturas >= this.iNTemp) {
            return true;
        } else {
            setProgress(numTemperaturas, 9);
            return false;
        }
    }

    /**
     * Geometric cooling: after k stages the temperature is dTInit times dCte to the power k, for
     * example 1 × 0.95² = 0.9025.
     */
    private double nuevaT(double t) {
        return t * this.dCte;
    }

    /**
     * A stage reaches equilibrium once iNMov moves have been tried, whether accepted or not.
     */
    private boolean testEquilibrioTermico(int numMovimientos) {
        if (numMovimientos < this.iNMov) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Draws a random parcel and a random new category until the move passes three tests. The old
     * category must stay at or above its minimum area, the new one must stay at or below its
     * maximum, and the parcel's suitability for the new one must be nonzero. It then stages the
     * deltas and returns their weighted sum. It returns NEGATIVE_INFINITY, staging nothing, when
     * hasValidMove finds no allowed move anywhere.
     */
    private double calcMove() {

        boolean bValidChange = false;
        boolean bRetry = false;
        boolean bChecked = false;

        do {
            // After the first failed draw, one full scan checks that some move is possible at all.
            if (bRetry && !bChecked) {
                if (!hasValidMove()) {
                    return Double.NEGATIVE_INFINITY;
                }
                bChecked = true;
            }
            bRetry = true;

            // The index is r times the number of parcels, truncated; with 4 parcels, r = 0.6 gives
            // 2.4 and picks index 2.
            this.randP = this.parcelas[(int) (Random.nextDouble() * this.parcelas.length)];
            int catPrev = this.randP.category;

            //TODO Comprobar si podemos borrarlo o mejorarlo, me parece algo raro
            if (randP.fix || (dArea[catPrev] - randP.area) < dAreaMin[catPrev]) {
                continue;
            }

            // Categories already rejected for this parcel. The inner loop gives up once this list
            // holds nCat entries, and the outer loop then draws another parcel.
            ArrayList<Integer> nonValidCat = new ArrayList<Integer>(nCat);

            do {
                if (nonValidCat.size() >= nCat) {
                    break;
                }

                this.catNew = (int) (Random.nextDouble() * this.nCat);

                // Drawing the parcel's current category is recorded as a rejection.
                if (this.catNew == catPrev) {
                    nonValidCat.add(this.catNew);
                } else if (nonValidCat.contains(this.catNew)) {
                    //TODO Se puede usar random sin repetición
                    continue;
                } else {
                    if (randP.suitability[this.catNew] == 0) {
                        //TODO Hay que evitar que se use esto, hay que evitar que entren zonas protegidas.
                        nonValidCat.add(this.catNew);
                    } else if ((dArea[this.catNew] + randP.area) > dAreaMax[this.catNew]) {
                        nonValidCat.add(this.catNew);
                    } else {
                        bValidChange = true;
                    }
                }
            } while (!bValidChange);

            if (bValidChange) {
                break;
            }
        } while (!bValidChange);

        // Order matters here: diffComp still reads randP.category as the old category, and it
        // fills the staging arrays that makeMove later commits.
        this.diffC = diffComp(htIDParecelario, this.randP, this.catNew, this.dComp);
        this.diffS = diffSuit(htIDParecelario, this.randP, this.catNew);
        return this.coefGlovalComp * diffC + this.coefGlovalSuit * diffS;
    }

    /**
     * Exhaustive form of calcMove's tests. It returns true as soon as one non-fixed parcel can
     * leave its category without breaking that category's minimum and can enter another category
     * of nonzero suitability without breaking that category's maximum.
     */
    private boolean hasValidMove() {
        for (Parcela p : this.parcelas) {
            int catPrev = p.category;
            if (p.fix || (dArea[catPrev] - p.area) < dAreaMin[catPrev]) {
                continue;
            }
            for (int c = 0; c < nCat; c++) {
                if (c != catPrev && p.suitability[c] != 0 && (dArea[c] + p.area) <= dAreaMax[c]) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Commits the move staged by the preceding calcMove, which is the precondition for calling it.
     * The new category, area and border totals, and both running scores change together.
     */
    private void makeMove() {
        this.randP.category = this.catNew;
        this.dArea = this.dAreaNew.clone();
        this.dBorder = this.dBorderNew.clone();
        this.dComp += this.diffC;
        this.dSuit += this.diffS;
    }

    /**
     * Adds border lengths into dBorder, so it expects the array to start at zero, as it does right
     * after allocation. Each pair of neighbours in different categories adds the shared length to
     * both categories, because each parcel lists the other. The result is the coefComp-weighted
     * sum of 4π·area/border² per category. For example, area 1 with foreign border 4 gives 4π/16 ≈
     * 0.785 before weighting.
     */
    private double calComp(Hashtable<Integer, Parcela> htIDParecelario) {

        double compactness = 0.;

        Iterator<Parcela> iter = htIDParecelario.values().iterator();
        while (iter.hasNext()) {

            Parcela p = iter.next();
            int cat = p.category;
            double area = p.area;

            ArrayList<Neigthbour> alNB = p.getNeighbours();
            Iterator<Neigthbour> itNB = alNB.iterator();

            while (itNB.hasNext()) {
                Neigthbour nb = itNB.next();
                int catnb = htIDParecelario.get(nb.index).category;
                if (catnb != cat) {
                    dBorder[cat] += nb.length;
                }
            }
        }

        for (int c = 0; c < nCat; c++) {
            compactness += coefComp[c] * 4 * Math.PI * dArea[c] / Math.pow(dBorder[c], 2);
        }

        return compactness;
    }

    /**
     * Returns the weighted suitability of the current assignment, scaled between the lowest and
     * highest totals reachable by giving each parcel its worst or best weighted category. Example:
     * one parcel with weighted values 0.2 and 0.6, assigned the first, scores (0.2 − 0.2) / (0.6 −
     * 0.2) = 0.
     */
    private double calSiut(Hashtable<Integer, Parcela> htIDParecelario) {
        double suitability = 0.;

        double dSuitability[] = new double[nCat];
        suitMax = 0;
        suitMin = 0;

        Iterator<Parcela> iter = htIDParecelario.values().iterator();
        while (iter.hasNext()) {

            Parcela p = iter.next();
            int cat = p.category;
            dSuitability[cat] += p.suitability[cat];
            // Both bounds start from category 0, so the loop compares only from index 1.
            double sMax = coefSuit[ZR] * p.suitability[ZR];
            double sMin = coefSuit[ZR] * p.suitability[ZR];

            for (int c = 1; c < nCat; c++) {
                double suit = coefSuit[c] * p.suitability[c];

                if (suit > sMax) {
                    sMax = suit;
                }
                if (suit < sMin) {
                    sMin = suit;
                }
            }

            suitMax += sMax;
            suitMin += sMin;
        }

        for (int c = 0; c < nCat; c++) {
            suitability += coefSuit[c] * dSuitability[c];
        }

        suitability = (suitability - this.suitMin) / (suitMax - suitMin);

        return suitability;
    }

    /**
     * Applies the move to copies of the area and border totals and returns the new compactness
     * minus the given one. For each neighbour in the old category, a border appears on the new
     * category and on the old one. For a neighbour in a third category, the border moves from the
     * old category to the new one. For a neighbour already in the new category, the border
     * disappears from both. Example: moving A to B with a 10 m edge to a B neighbour lowers both
     * borders by 10.
     */
    private double diffComp(Hashtable<Integer, Parcela> htIDParcelario, Parcela p, int catNew, double compactness) {

        this.dAreaNew = this.dArea.clone();
        this.dBorderNew = this.dBorder.clone();

        double diff;

        int catPrev = p.category;
        this.dAreaNew[catPrev] -= p.area;
        this.dAreaNew[catNew] += p.area;

        ArrayList<Neigthbour> alNB = p.getNeighbours();
        Iterator<Neigthbour> it = alNB.iterator();

        while (it.hasNext()) {
            Neigthbour nb = it.next();
            int catnb = htIDParcelario.get(nb.index).category;

            if (catPrev == catnb) {
                if (catNew != catnb) {
                    this.dBorderNew[catNew] += nb.length;
                    this.dBorderNew[catnb] += nb.length;
                } else {
                    //error
                    System.err.println("ERROR: catPrev == catNew"); //$NON-NLS-1$
                    // Reached only if the new category equals the old one, which calcMove's draw
                    // already rejects.
                    return Double.NEGATIVE_INFINITY;
                }
            } else if (catNew != catnb) {
                this.dBorderNew[catPrev] -= nb.length;
                this.dBorderNew[catNew] += nb.length;
            } else {
                this.dBorderNew[catPrev] -= nb.length;
                this.dBorderNew[catNew] -= nb.length;
            }
        }

        double compNew = 0.;

        for (int c = 0; c < nCat; c++) {
            compNew += coefComp[c] * 4 * Math.PI * this.dAreaNew[c] / Math.pow(this.dBorderNew[c], 2);
        }

        diff = compNew - compactness;

        return diff;
    }

    /**
     * Change in the parcel's weighted suitability, divided by the same range calSiut uses, so it
     * equals the change in calSiut's result for this move. Example: going from 0.2 to 0.6 over a
     * range of 0.4 gives +1.0.
     */
    private double diffSuit(Hashtable<Integer, Parcela> htIDParecelario, Parcela p, int catNew) {
        //TODO Hacer esto correctamente para que este normalizado.
        double diff = coefSuit[catNew] * p.suitability[catNew] - coefSuit[p.category] * p.suitability[p.category];

        diff /= suitMax - suitMin;

        return diff;
    }

    /**
     * One input feature: its load-order id, area, current category index, suitability per category
     * and adjacent parcels. calcMove and hasValidMove never move a parcel with fix set.
     */
    private class Parcela {
        public boolean fix;
        public int id;
        public double area;
        public int category;
        public double suitability[];
        public ArrayList<Neigthbour> alNB;

        public Parcela(int nCat) {
            suitability = new double[nCat];
            alNB = new ArrayList<Neigthbour>();
            fix = false;
        }

        public ArrayList<Neigthbour> getNeighbours() {
            return alNB;
        }
    }

    /**
     * Adjacency entry: index is the id of the adjacent parcel, and length is the length of their
     * shared boundary.
     */
    private class Neigthbour {
        public int index;
        public double length;

        public Neigthbour() {}

        public Neigthbour(int nbIndex, double borderLength) {
            this.index = nbIndex;
            this.length = borderLength;
        }
    }

}
