/*
 * Runs one worker's share of a hill-climbing step over a population of candidate plans. Each
 * Individual from startIndex to startIndex+iterations is cloned, and the clone gets random add or
 * remove plot moves in its traditional or common area. The clone replaces the original only when
 * it ends consolidated, within restrictions and with strictly higher fitness, so the population
 * array is written only at indices in this slice. With DEBUG on, the worker at index 0 also
 * records each attempt's solution bytes as a new column of the solutions matrix, using
 * globalIndex[0] as the column counter.
 */
package es.ralvinor.gac.planning.ruralarea.genetic;

import es.ralvinor.gac.planning.ruralarea.genetic.objects.Area;
import es.ralvinor.gac.planning.ruralarea.genetic.objects.CategoryPlot;
import es.ralvinor.gac.planning.ruralarea.genetic.objects.Individual;
import es.ralvinor.gac.planning.utils.GeometriesUtils;
import es.ralvinor.gac.planning.utils.Random;
import es.ralvinor.gac.planning.utils.UsefulMethods;

public class RuralAreaParallelGeneticOuterLoop implements Runnable{

    private static final boolean DEBUG = true;

    private final int startIndex;
    /**
     * Current population position; mutation reads it to decide whether to record debug snapshots,
     * so run must set it before calling mutation.
     */
    private int index;
    private final int iterations;

    private final Individual[] population;

    /**
     * solutions[row][column] holds byte row of the solution captured at debug snapshot column; it
     * needs at least as many rows as a solution has bytes and MAX_INDEX columns.
     */
    private byte [][] solutions;
    /**
     * One-element array holding the next free column of solutions, so increments made here are
     * seen through the reference passed in.
     */
    private int [] globalIndex;

    /**
     * Caps both the number of mutation attempts per individual and the number of debug columns
     * written to solutions.
     */
    private final int MAX_INDEX = 100;


    public RuralAreaParallelGeneticOuterLoop(int startIndex, int iterations, Individual[] population, int[] globalIndex, byte[][] solutions) {
        this.startIndex = startIndex;
        this.iterations = iterations;
        this.population = population;
        this.globalIndex = globalIndex;
        this.solutions = solutions;
    }

    public void run() {

        index = startIndex;
        int endIndex = startIndex + iterations;
        // Main loop exec by thread code
        while( index < endIndex) {

            // Only logs when the stored individual already breaks consolidation or restrictions;
            // processing of that index continues regardless.
            if (!population[index].isConsolidated() || !population[index].checkRestrictions()) {UsefulMethods.info("------> FALLO " + index);}
            // Clone father
            Individual father = GeometriesUtils.createIndividualClone(population[index]);
            // The father is a separate clone that is never mutated, so this fitness stays a fixed
            // baseline while the working copy changes.
            double fatherFitness = father.getFitness();
            // The working copy is a second clone, so if mutation returns false population[index]
            // keeps the untouched original.
            Individual individual = GeometriesUtils.createIndividualClone(father);

            // MUTATION only once
            boolean valid = mutation(individual, fatherFitness);
            UsefulMethods.info("Fin mutation: " + index + " -> " + valid);
            // Replace the individual only if the mutation improved it
            if (valid) {
                population[index] = individual;
            }

            index++;
        }
        UsefulMethods.info("Start index: " + startIndex + " " + index + " " + iterations);
    }

    /**
     * Do mutation.
     *
     * @param individual Individual.
     * @param fatherFitness FatherFitness
     * @return
     *
     */
    public boolean mutation( Individual individual, double fatherFitness) {
        // Edits accumulate: each attempt mutates the same individual further rather than
        // restarting from the father, and the loop stops at the first attempt whose result is
        // consolidated, within restrictions and fitter than fatherFitness. With attempts starting
        // at 100 the post-decrement test allows 100 passes, and the logged counts run from 99 down
        // to 0.
        int attempts = MAX_INDEX;
        boolean isValid = false;
        // While is not good and we have attempts
        while ( !isValid && attempts-- > 0) {
            // Get a traditional or residential mutation
            if (flip()) {
                UsefulMethods.info("Intento para tradicional " + attempts);
                getMutationInArea(individual.getTraditionalArea());
                isValid = individual.isConsolidated() && individual.checkRestrictions();
                if(isValid){
                    UsefulMethods.info("Fitness menor que el padre");
                    // Fitness is compared only after the structural checks pass; a valid but not
                    // strictly fitter individual keeps the loop going.
                    isValid = individual.getFitness() > fatherFitness;
                }
                else{
                    // The failure branch only logs which checks failed; it does not change the
                    // individual.
                    if (!individual.isConsolidated()) {
                        UsefulMethods.info("Individuo NO consolidado");
                    }
                    if (!individual.checkAreaRestriction()){
                        UsefulMethods.info("Individuo FALLA restricciones área");
                    }
                    if(!individual.getTraditionalArea().checkRestrictions()){
                        UsefulMethods.info("Individuo FALLA restricciones TRAD");
                    }
                    if(!individual.getCommonArea().checkRestrictions()){
                        UsefulMethods.info("Individuo FALLA restricciones COMM");
                    }
                }
            } else {
                    UsefulMethods.info("Intento para común " + attempts);
                    getMutationInArea(individual.getCommonArea());
                isValid = individual.isConsolidated() && individual.checkRestrictions();
                if(isValid){
                    UsefulMethods.info("Fitness menor que el padre");
                    isValid = individual.getFitness() > fatherFitness;
                }
                else{
                    if (!individual.isConsolidated()) {
                        UsefulMethods.info("Individuo NO consolidado");
                    }
                    if (!individual.checkAreaRestriction()){
                        UsefulMethods.info("Individuo FALLA restricciones área");
                    }
                    if(!individual.getTraditionalArea().checkRestrictions()){
                        UsefulMethods.info("Individuo FALLA restricciones TRAD");
                    }
                    if(!individual.getCommonArea().checkRestrictions()){
                        UsefulMethods.info("Individuo FALLA restricciones COMM");
                    }
                }
            }


            if(DEBUG){
                // Snapshots are taken only while the current index is 0, once per attempt, until
                // MAX_INDEX columns have been filled.
                if (index == 0) {
                    if (globalIndex[0] < MAX_INDEX) {
                        UsefulMethods.info("Dentro de IF: " + index + ":" + globalIndex[0]);
                        int row = 0;
                        // Each byte of the solution goes to the next row of the current column.
                        for (byte a : individual.getSolution()) {
                            solutions[row++][globalIndex[0]] = a;
                        }
                        globalIndex[0]++;
                        UsefulMethods.info("OUT: " + index + ":" + globalIndex[0]);
                    }
                }
            }
            UsefulMethods.info("===FIN ITER===");
        }
        UsefulMethods.info("===FIN WHILE===");
        // If the attempts ran out on an invalid individual, the repair pass strips plots until it
        // complies, or returns null when it cannot.
        if ( !individual.checkRestrictions() || !individual.isConsolidated()) {
            individual = Utils.correctIndividual( individual);
            if (individual == null) {UsefulMethods.info("Individuo NULL"); return false;}
        }
        // Even a repaired individual counts as a success only when its fitness is strictly above
        // the father's; a tie returns false.
        if (individual != null && individual.checkRestrictions() && individual.isConsolidated() && individual.getFitness() > fatherFitness) {
            return true;
        } else {
            return false;
        }
    } //mutation

    /**
     * Do genetics in an area.
     *
     * @param area Area.
     */
    private void getMutationInArea(Area area) {
        // Does nothing when the area is empty or has no plots on either border. Otherwise an empty
        // external border forces a removal, an empty internal border forces an addition, and with
        // both non-empty a flip picks between adding and removing followed by an add.
        UsefulMethods.info("Viendo si la frontera externa tiene parcelas para añadir (" + area.getExternalBorder().size() + ")");
        if (!area.isEmpty() && (!area.getExternalBorder().isEmpty() || !area.getInternalBorder().isEmpty())) {
            if (area.getExternalBorder().isEmpty()) {
                UsefulMethods.info("Borrando porque external border es vacía: " + area.getClass());
                area = removePlot(area);
            } else {
                if (area.getInternalBorder().isEmpty()) {
                    UsefulMethods.info("Añadiendo porque internal border es vacía: " + area.getClass());
                    area = addPlot(area);
                } else {
                    if (flip()) {// Add with 50% of probability
                        UsefulMethods.info("Añadiendo: " + area.getClass());
                        area = addPlot(area);
                    } else { //Remove with 50% of probability
                        UsefulMethods.info("Borrando: " + area.getClass());
                        area = removePlot(area);
                        // Removing a plot can change the external border, so it is checked again
                        // before the follow-up add.
                        if (!area.getExternalBorder().isEmpty()) { //Add after remove
                            UsefulMethods.info("Porque anteriormente borramos: " + area.getClass());
                            area = addPlot(area);
                        }
                    }
                }
            }
        }
    } //getMutationInArea

    /**
     * Remove a plot
     *
     * @param area Area.
     * @return
     *
     */
    private final Area removePlot(Area area) {
        //Randomly choose a plot to remove from internal border
        int plotIndexToRemove = Random.nextInt(area.getInternalBorder().size());
        // Callers reach this only with a non-empty internal border. The chosen plot's getIndex
        // value looks up the same plot in the individual's plot list, so its category can be
        // logged before and after removal.
        UsefulMethods.info("Parcelas en COMM: " + area.getIndividual().getCommonArea().getPlotsNumber());
        UsefulMethods.info("Parcelas en borde Interno: " + area.getInternalBorder().size());
        int categoryIndex  = (area.getInternalBorder().get(plotIndexToRemove)).getIndex();
        UsefulMethods.info("Parcela (categoría) escogida del borde interno " + (area.getIndividual().getPlots().get(categoryIndex)).getIndex() + " (" + (area.getIndividual().getPlots().get(categoryIndex)).getCategory() + ")");
        area.removePlot(area.getInternalBorder().get(plotIndexToRemove)); //Remove from the area
        UsefulMethods.info("Nueva categoría: " + (area.getIndividual().getPlots().get(categoryIndex)).getCategory());
        UsefulMethods.info("Parcelas en COMM: " + area.getIndividual().getCommonArea().getPlotsNumber());
        return area;
    } //removePlot

    /**
     * Add a plot
     *
     * @param area Area.
     * @return
     *
     */
    private final Area addPlot(Area area) {
        //Randomly choose a plot to add from external border
        int plotIndexToAdd = Random.nextInt(area.getExternalBorder().size());
        // Callers reach this only with a non-empty external border; as in removePlot, the category
        // logged before and after shows how addPlot reclassifies the chosen plot.
        UsefulMethods.info("Parcelas en TRAD: " + area.getIndividual().getTraditionalArea().getPlotsNumber());
        UsefulMethods.info("Parcelas en COMM: " + area.getIndividual().getCommonArea().getPlotsNumber());
        UsefulMethods.info("Parcelas en borde Externo: " + area.getExternalBorder().size());
        int categoryIndex  = (area.getExternalBorder().get(plotIndexToAdd)).getIndex();
        UsefulMethods.info("Parcela (categoría) escogida del borde externo " + (area.getIndividual().getPlots().get(categoryIndex)).getIndex() + " (" + (area.getIndividual().getPlots().get(categoryIndex)).getCategory() + ")");
        area.addPlot(area.getExternalBorder().get(plotIndexToAdd));
        UsefulMethods.info("Nueva categoría: " + (area.getIndividual().getPlots().get(categoryIndex)).getCategory());
        UsefulMethods.info("Parcelas en TRAD: " + area.getIndividual().getTraditionalArea().getPlotsNumber());
        UsefulMethods.info("Parcelas en COMM: " + area.getIndividual().getCommonArea().getPlotsNumber());
        return area;
    } //addPlot

    /**
     * Return true or false in a 50% or 50% chances.
     *
     * @return
     *
     */
    private final boolean flip() {
        // Returns true only when the draw is strictly above 0.5, so a draw of exactly 0.5 yields
        // false.
        if (Random.nextDouble() > 0.5)
            return true;
        return false;
    } //flip

    /**
     * Builds one column of a 2D array as space-prefixed values: for rows {1,2} and {3,4} with
     * index 1 it returns " 2 4".
     */
    private String getString(byte[][] array, int index){
        String msg="";
        for (int i = 0; i<array.length; i++){
            msg += " " + array[i][index];
        }
        return msg;
    }

} //RuralAreaParallelGeneticOuterLoop
