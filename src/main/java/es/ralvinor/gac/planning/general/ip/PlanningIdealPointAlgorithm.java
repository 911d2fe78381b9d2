/*
 * Gives each variable plot a land-use category by an ideal-point distance, then repairs the result
 * until each category's area lies between its minimum and maximum. execute first puts every plot
 * in its nearest category. It then repeats three steps: categories over their maximum keep only
 * their nearest plots and are closed; the shortfall of categories under their minimum is summed;
 * and, when nothing was freed, freeSetArea takes plots from categories that meet their minimum.
 * Unset plots are then reassigned to the nearest open category. The fields asignedArea,
 * alDistancia and compliant are built by execute and changed by freeSetArea, so freeSetArea only
 * works once execute has set them up.
 */
package es.ralvinor.gac.planning.general.ip;

import es.ralvinor.gac.planning.PlanningAlgorithmException;
import es.unex.sextante.dataObjects.IVectorLayer;
import es.ralvinor.gac.planning.general.GeneralAlgorithm;
import es.ralvinor.gac.planning.general.GlobalVars;
import es.ralvinor.gac.planning.general.fitness.FitnessState;
import es.ralvinor.gac.planning.general.fitness.IndividualFitnessCalculation;
import es.ralvinor.gac.planning.general.recovery.GeneralRecoveryCheckpointData;
import es.ralvinor.gac.planning.utils.ArrayUtils;
import es.ralvinor.gac.planning.utils.UsefulMethods;
import es.unex.sextante.core.Sextante;
import es.unex.sextante.exceptions.GeoAlgorithmExecutionException;
import es.unex.sextante.exceptions.RepeatedParameterNameException;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

public class PlanningIdealPointAlgorithm extends GeneralAlgorithm {
    /**
     * Parameter key for the exponent stored in p.
     */
    public static final String PARAMETRO = "PARAMETRO";

    /**
     * Exponent of the p-norm in distance; it is read from PARAMETRO in
     * initializePrivateParameters.
     */
    private double p;
    private Double[] dArea;
    /**
     * Running area per category, indexed like GlobalVars.categoriesArea and updated each time a
     * plot is added or removed.
     */
    private double[] asignedArea;
    // Distancia de cada parcela a una categoría
    ArrayList<Parcela>[] alDistancia;
    // guarda para cada categoría si ya alcanzo o no su mínimo area de trabajo
    boolean[] compliant;

    /**
     * Pairs a plot index with its distance to the category it was put in. compareTo orders by
     * ascending distance, so after sorting the nearest plot is first and the farthest is last.
     */
    private class Parcela implements Comparable<Parcela> {
        public int id;
        public double distance;

        public Parcela(int id, double dist) {
            this.id = id;
            this.distance = dist;
        }

        @Override
        public int compareTo(Parcela p) {
            return Double.compare(distance, p.distance);
        }
    }

    @Override
    public void defineCharacteristics() {
        setName(Sextante.getText("ideal_point.name.gui"));
        setGroup(UsefulMethods.EXPERIMENTAL_GROUP_NAME);

        try {
            m_Parameters.addInputVectorLayer("INPUT_LAYER", Sextante.getText("simulated_annealing.layer.in"), -1, true);
            // Default, minimum and maximum are all 0 for compactness and all 1.0 for aptitude, so
            // these two weights cannot be changed from the dialog.
            m_Parameters.addNumericalValue("COMPACTNESS_RATE", Sextante.getText("planning.param.compactness_rate"), 2, 0, 0, 0);
            m_Parameters.addNumericalValue("APTITUDE_RATE", Sextante.getText("planning.param.aptitude_rate"), 2, 1.0, 1.0, 1.0);

            // The empty first entry stands before the selectable methods.
            String sMethods[] = {"", Sextante.getText("planning.param.individual_fitness_calculation_method.1"),
                    Sextante.getText("planning.param.individual_fitness_calculation_method.2"),
                    Sextante.getText("planning.param.individual_fitness_calculation_method.3"), Sextante.getText("planning.param.individual_fitness_calculation_method.4"),
                    Sextante.getText("planning.param.individual_fitness_calculation_method.5")};
            m_Parameters.addSelection("INDIVIDUAL_FITNESS_CALCULATION_METHOD", Sextante.getText("planning.param.individual_fitness_calculation_method"), sMethods);
            m_Parameters.addBoolean("SAVE_OUTPUT_LAYER", Sextante.getText("general.param.save_output"), true);
            addOutputVectorLayer("OUTPUT_LAYER", Sextante.getText("simulated_annealing.layer.out"), IVectorLayer.SHAPE_TYPE_POLYGON);
            m_Parameters.addFilepath("PREPROCESSED_FILE", Sextante.getText("simulated_annealing.param.recovery_data_filename"), Boolean.FALSE, true, "");
            m_Parameters.addFilepath("SOLUTION_FILE", Sextante.getText("simulated_annealing.param.save_solution_filename"), Boolean.FALSE, true, "");
            m_Parameters.addNumericalValue(PARAMETRO, "Parametro_P", 2.0, 2);
        } catch (RepeatedParameterNameException ex) {
            Sextante.addErrorToLog(ex);
        }
    }

    @Override
    protected void initializePrivateParameters() throws GeoAlgorithmExecutionException {
        p = m_Parameters.getParameterValueAsDouble(PARAMETRO);
        bSaveOutputLayer = m_Parameters.getParameterValueAsBoolean("SAVE_OUTPUT_LAYER");
    }

    @Override
    protected void printPrivateSetUpInfo() {
    }

    @Override
    protected byte[] execute() throws PlanningAlgorithmException {
        // Holds the chosen category index for each variable plot and is returned as the solution,
        // including on the early "No enought space" returns.
        byte resultado[] = new byte[GlobalVars.variablePlotsNumber];
        // Marks the plots that currently have a category; the assignment loops only fill plots
        // marked false.
        boolean set[] = new boolean[GlobalVars.variablePlotsNumber];
        Calendar iterationTime = Calendar.getInstance();
        UsefulMethods.info("Ideal_Point");

        dArea = new Double[GlobalVars.categoriesNumber];
        int availablePlots = 0;
        alDistancia = new ArrayList[GlobalVars.categoriesNumber];
        for (int c = 0; c < GlobalVars.categoriesNumber; c++) {
            alDistancia[c] = new ArrayList<Parcela>();
        }
        // Each category starts with the area of its fixed plots, as the area limits count it.
        asignedArea = GlobalVars.categoriesArea.clone();
        // A category marked completed gets no more plots in the reassignment phase.
        boolean completed[] = new boolean[GlobalVars.categoriesNumber];
        compliant = new boolean[GlobalVars.categoriesNumber];
        /* Fase de asignación svelta*/
        for (int plotIndex = 0; plotIndex < GlobalVars.variablePlotsNumber; plotIndex++) {
            // Starts with category 0, and the strict comparison below keeps the lower index on
            // ties. With distances 3, 2, 2 to categories 0, 1 and 2, the plot goes to category 1.
            double minDist = distance(plotIndex, 0);
            byte bestCat = 0;

            for (int c = 1; c < GlobalVars.categoriesNumber; c++) {
                double distTmp = distance(plotIndex, c);
                if (minDist > distTmp) {
                    minDist = distTmp;
                    bestCat = (byte) c;
                }
            }
            resultado[plotIndex] = bestCat;
            set[plotIndex] = true;
            alDistancia[bestCat].add(new Parcela(plotIndex, minDist));
            asignedArea[bestCat] += GlobalVars.area[plotIndex];
        }

        /*Comprobación del area*/
        double areaTotal = 0;
        System.out.println("cat; categoryID; Area");
        for (int c = 0; c < GlobalVars.categoriesNumber; c++) {
            System.out.println(c + "; " + GlobalVars.categoryID[c] + "; " + asignedArea[c]);
            areaTotal += asignedArea[c];
        }

        double freeArea = 0;
        double request = 0;
        boolean finish = true;
        for (int c = 0; c < GlobalVars.categoriesNumber; c++) {
            // The over-maximum test comes first, so the later branches only see categories within
            // their maximum; the final else-if test is always true when it is reached.
            if (asignedArea[c] > GlobalVars.categoryMaxArea[c]) {
                completed[c] = true;
                finish = false;
                Collections.sort(alDistancia[c]);
                // Area is rebuilt from the fixed area, adding only the nearest plots.
                double areaTmp = GlobalVars.categoriesArea[c];
                // quito parcelas
                int i = 0;
                // With fixed area 10, maximum 30 and sorted plot areas 8, 8, 8, 8: the loop
                // reaches 18, 26 and 34 and stops at i = 3. The step back gives i = 2 and area 26,
                // so the two nearest plots are kept and the rest are removed.
                while (areaTmp <= GlobalVars.categoryMaxArea[c]) {
                    areaTmp += GlobalVars.area[alDistancia[c].get(i).id];
                    i++;
                }
                i--;
                areaTmp -= GlobalVars.area[alDistancia[c].get(i).id];
                // remove(i) shifts the later entries down, so index i stays fixed while every plot
                // from position i to the end is unset and dropped.
                while (i < alDistancia[c].size()) {
                    set[alDistancia[c].get(i).id] = false;
                    alDistancia[c].remove(i);
                }
                // The freed area is the difference between the old total and the trimmed one.
                freeArea += asignedArea[c] - areaTmp;
                asignedArea[c] = areaTmp;
            } else if (asignedArea[c] >= GlobalVars.categoryMinArea[c]) {
                compliant[c] = true;
            } else if (asignedArea[c] < GlobalVars.categoryMinArea[c]) {
                request += GlobalVars.categoryMinArea[c] - asignedArea[c];
                finish = false;
            }
        }

        System.out.println("asigned " + areaTotal + " free " + freeArea + " requested " + request);
        // When no category was over its maximum but some are short, area is taken from compliant
        // categories instead; a true result means not enough could be freed.
        if (!finish && freeArea == 0) {
            finish = freeSetArea(request, set, completed);
            if (finish) {
                System.err.println("No enought space");
                return resultado;
            }
        }

        // Repeats until one full check finds every category between its minimum and maximum.
        while (!finish) {
            /* Fase de asignación*/
            for (int plotIndex = 0; plotIndex < GlobalVars.variablePlotsNumber; plotIndex++) {
                if (!set[plotIndex]) {
                    // bestCat stays at -1 only when every category is completed, so no plot can be
                    // placed.
                    double minDist = Double.MAX_VALUE;
                    byte bestCat = -1;
                    for (int c = 0; c < GlobalVars.categoriesNumber; c++) {
                        if (!completed[c]) {
                            double distTmp = distance(plotIndex, c);
                            if (minDist > distTmp) {
                                minDist = distTmp;
                                bestCat = (byte) c;
                            }
                        }
                    }
                    if (bestCat < 0) {
                        System.err.println("No enought space");
                        return resultado;
                    }
                    resultado[plotIndex] = bestCat;
                    set[plotIndex] = true;
                    alDistancia[bestCat].add(new Parcela(plotIndex, minDist));
                    asignedArea[bestCat] += GlobalVars.area[plotIndex];
                }

            }

            /*Comprobación del area*/
            areaTotal = 0;
            System.out.println("cat; categoryID; Area");
            for (int c = 0; c < GlobalVars.categoriesNumber; c++) {
                System.out.println(c + "; " + GlobalVars.categoryID[c] + "; " + asignedArea[c]);
                areaTotal += asignedArea[c];
            }

            freeArea = 0;
            request = 0;
            finish = true;
            for (int c = 0; c < GlobalVars.categoriesNumber; c++) {
                if (asignedArea[c] > GlobalVars.categoryMaxArea[c]) {
                    completed[c] = true;
                    finish = false;
                    Collections.sort(alDistancia[c]);
                    double areaTmp = GlobalVars.categoriesArea[c];
                    // quito parcelas
                    int i = 0;
                    while (areaTmp <= GlobalVars.categoryMaxArea[c]) {
                        areaTmp += GlobalVars.area[alDistancia[c].get(i).id];
                        i++;
                    }
                    i--;
                    areaTmp -= GlobalVars.area[alDistancia[c].get(i).id];
                    while (i < alDistancia[c].size()) {
                        set[alDistancia[c].get(i).id] = false;
                        alDistancia[c].remove(i);
                    }
                    freeArea += asignedArea[c] - areaTmp;
                    asignedArea[c] = areaTmp;
                } else if (asignedArea[c] >= GlobalVars.categoryMinArea[c]) {
                    compliant[c] = true;
                } else if (asignedArea[c] < GlobalVars.categoryMinArea[c]) {
                    request += GlobalVars.categoryMinArea[c] - asignedArea[c];
                    finish = false;
                }
            }

            System.out.println("asigned " + areaTotal + " free " + freeArea + " requested " + request);
            // As before the loop, a short category with no freed area falls back to freeSetArea.
            if (!finish && freeArea == 0) {
                finish = freeSetArea(request, set, completed);
                if (finish) {
                    System.err.println("No enought space");
                    return resultado;
                }
            }
        }
        // The fitness is computed only for the log lines below; resultado is returned unchanged.
        FitnessState state = new FitnessState();
        double dOpt = IndividualFitnessCalculation.getInstance().getIndividualFitness(resultado, state);
        double dComp = state.compactness;
        double dSuit = state.suitability;
        UsefulMethods.info("calculateObjectiveFunction: " + UsefulMethods.getDiffTime(iterationTime));
        UsefulMethods.info("Comp: " + dComp + " Suit: " + dSuit + " Opt: " + dOpt);
        return resultado;
    }
    // ya que no hay area suficiente marco parcelas de cultivos existentes de cada categoria
    //hasta que todas las categorías vuelven a su mínimo.
    // The freed plots are unset, and the categories that give them are closed, so that the plots
    // go to the short categories. Returns true when there is no more area to free.

    private boolean freeSetArea(double request, boolean[] set, boolean[] completed) {
        // Counts only the area taken during this call, which stops once it reaches request.
        double freeArea = 0;
        // Position counted from the end of each sorted list: 1 is the farthest plot, 2 the next
        // one in, and so on.
        int iShift = 1;
        while (freeArea < request) {
            double minDist = Double.MAX_VALUE;
            int minCat = 0;
            int minID = 0;
            for (int c = 0; c < GlobalVars.categoriesNumber; c++) {
                // Only compliant categories give up plots, and they are closed as well, so the
                // reassignment phase cannot give the plots straight back.
                if (compliant[c]) {
                    completed[c] = true;
                    Collections.sort(alDistancia[c]);
                    try {
                        Parcela p = alDistancia[c].get(alDistancia[c].size() - iShift);
                        // A plot qualifies only if removing it keeps its category strictly above
                        // the minimum; among the qualifying plots at this position, the one with
                        // the smallest distance is taken.
                        if (asignedArea[c] - GlobalVars.area[p.id] > GlobalVars.categoryMinArea[c] && p.distance < minDist) {
                            minDist = p.distance;
                            minCat = c;
                            minID = p.id;
                        }
                    } catch (IndexOutOfBoundsException e) {
                        System.err.println("alDistancia[" + c + "].size()" + alDistancia[c].size() + "iShift" + iShift);
                    }
                }
            }
            if (minDist < Double.MAX_VALUE) {
                // Removes the chosen plot from the same end position that was read, since the list
                // is already sorted.
                alDistancia[minCat].remove(alDistancia[minCat].size() - iShift);
                // las recorro de detras adelante y quito una y resto el area asignada
                asignedArea[minCat] -= GlobalVars.area[minID];
                freeArea += GlobalVars.area[minID];
                set[minID] = false;
            } else {
                // No category could give a plot at this position, so the next plot inward is
                // tried; once any list is shorter than iShift, the method gives up and returns
                // true.
                iShift++;
                // comprueba limites
                for (int c = 0; c < GlobalVars.categoriesNumber; c++) {
                    if ((alDistancia[c].size() - iShift) < 0) {
                        return true;
                    }
                }
            }
        }
        // Enough area was freed to cover the request.
        return false;
    }

    /**
     * Returns the p-norm of a vector with one entry per category. Each other category adds its
     * aptitude for the plot to the power p, and the target category adds its aptitude minus area
     * times categoryAptitudRate. With p = 2, aptitudes 3 and 4, area 2 and rate 1.5 for category
     * 0, the result is sqrt(4^2 + (3 - 3)^2) = 4.
     */
    private double distance(int plot, int category) {
        double d = 0f;
        for (int c = 0; c < GlobalVars.categoriesNumber; c++) {
            if (c != category) {
                d = d + Math.pow(GlobalVars.aptitudes[ArrayUtils.getPosition(plot, GlobalVars.categoriesNumber, c)], p);
            }
        }
        d = d + Math.pow((GlobalVars.aptitudes[ArrayUtils.getPosition(plot, GlobalVars.categoriesNumber, category)]
                - (GlobalVars.area[plot] * GlobalVars.categoryAptitudRate[category])), p);
        // p is a double, so 1 / p is floating-point division; p = 2 gives a square root.
        d = Math.pow(d, 1 / p);
        return d;
    }

    @Override
    protected void recoveryCheckpointData(GeneralRecoveryCheckpointData chekpointData) throws PlanningAlgorithmException {
        // Checkpoint data is ignored, and only a message is printed.
        System.err.println("Este algoritmo no tiene implementado la recuperación de datos");
    }
}
