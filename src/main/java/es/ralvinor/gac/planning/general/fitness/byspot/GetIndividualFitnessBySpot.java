/*
 * Scores an individual that gives one category per plot, by grouping adjacent plots of equal
 * category into spots. It passes per-spot area and perimeter, plus per-category area and aptitude,
 * to the subclass's compactnessCalculationBySpot. The two terms that method produces go to
 * calculateObjectiveFunction. getIndividualFitness labels spots from scratch with breadth-first
 * waves, where computePlot adds up a plot's totals and getPerimeter assigns its spot id and queues
 * its same-category neighbors. getNewIndividualFitness instead repairs a copy of a stored
 * FitnessState after one plot changes category, touching only the spots next to that plot, and
 * writes the copy into stateNew.
 */
package es.ralvinor.gac.planning.general.fitness.byspot;

import es.ralvinor.gac.planning.general.GlobalVars;
import es.ralvinor.gac.planning.general.fitness.AbstractIndividualFitnessCalculation;
import es.ralvinor.gac.planning.general.fitness.FitnessState;
import es.ralvinor.gac.planning.general.fitness.SpotState;
import es.ralvinor.gac.planning.general.fitnessParallel.ClusterFitnessBySpot;
import es.ralvinor.gac.planning.utils.ArrayUtils;
import es.ralvinor.gac.planning.utils.Random;

import java.util.Hashtable;

public abstract class GetIndividualFitnessBySpot extends AbstractIndividualFitnessCalculation {

    /**
     * This overload is fed by incremental evaluation, with spots keyed by id in htSpots. It must
     * add aptitude into slot 0 and compactness into slot 1 of the zeroed aptitudAndCompactness.
     */
    protected abstract void compactnessCalculationBySpot(int[] plotsSpot, Hashtable<Integer, SpotState> htSpots, double[] catArea, double[] catAptitud, double[] aptitudAndCompactness);
    /**
     * This overload is fed by the full labeling, with spots as ids 1 to spotsNumber - 1 in the
     * per-spot arrays. It must also fill spotsState[id - 1].
     */
    protected abstract void compactnessCalculationBySpot(int spotsNumber, byte[] spotCategory, double[] spotArea, 
			double[] spotPerimeter, double[] categoriesAptitud, double[] categoriesArea, double[] aptitudAndCompactness, SpotState[] spotsState);

	@Override
	public final double getNewIndividualFitness(int plot, byte newCat, byte[] individual, FitnessState state, FitnessState stateNew) {
		return getNewIndividualFitness(plot, newCat, individual, state, stateNew, null);
	}
	
	@Override
	public final double getNewIndividualFitness(int plot, byte newCat, byte[] individual, FitnessState state, FitnessState stateNew, int[] changeStats) {
		// The copies leave the passed state unchanged. Hashtable.clone copies only the table, so
		// spots that change here are put as new SpotState objects.
		double[] catAreaNew = state.categoriesArea.clone();
		double[] catAptitudNew = state.categoriesAptitud.clone();

		int[] plotsSpotNew = state.plotsSpot.clone();
		Hashtable<Integer, SpotState> htSpotsNew = (Hashtable<Integer, SpotState>) state.htSpots.clone();
		
		// Objetivo 1: aptitud
		byte preCat = individual[plot];
		// Creamos el nuevo individuo, para calcular su aptitud
		byte[] individualNew = individual.clone();
		individualNew[plot] = newCat;

		// Actualizar area y aptitudes
		catAreaNew[preCat] -= GlobalVars.area[plot];
		catAreaNew[newCat] += GlobalVars.area[plot];
		// Aptitudes are stored flat per plot and category, and ArrayUtils.getPosition gives the
		// index of a pair.
		catAptitudNew[preCat] -= GlobalVars.aptitudes[ArrayUtils.getPosition(plot, GlobalVars.categoriesNumber, preCat)];
		catAptitudNew[newCat] += GlobalVars.aptitudes[ArrayUtils.getPosition(plot, GlobalVars.categoriesNumber, newCat)];
		
		// Calculo compacticidad
		Integer preSpotId = state.plotsSpot[plot];
		// newSpotId is the spot id of the first neighbor of category newCat, which the plot joins;
		// it stays null until such a neighbor is seen.
		Integer newSpotId = null;
		// Marks plots whose spot id in plotsSpotNew is already settled by this repair.
		boolean[] plotsSpotSet = new boolean[GlobalVars.plotsNumber] ;
		// disappear stays true while no neighbor has preCat, meaning the plot was its old spot
		// alone. alone stays true while no neighbor has newCat, meaning the plot must start a spot
		// of its own.
		boolean disappear = true;
		boolean alone = true;
		for (int neighborIndex = GlobalVars.neighborsIndex[plot]; neighborIndex < GlobalVars.neighborsIndex[plot + 1]; neighborIndex++) {
			int neighborId = GlobalVars.neighbors[neighborIndex];
			byte nbCat = getCategory(individual, neighborId);

			// The old spot may split. The first preCat neighbor rebuilds it under preSpotId
			// through setNeibourSpot over individualNew, which no longer counts the plot as
			// preCat. Any later preCat neighbor that the rebuild did not mark lies in a separate
			// piece and gets a fresh id.
			if (nbCat == preCat)  {
				if (disappear){
					plotsSpotSet[neighborId] = true;
					htSpotsNew.remove(preSpotId);
					
					htSpotsNew.put(preSpotId, new SpotState(preSpotId, nbCat, GlobalVars.area[neighborId], GlobalVars.perimeter[neighborId]));
					ClusterFitnessBySpot.setNeibourSpot(neighborId, preSpotId, individualNew, plotsSpotSet, plotsSpotNew, htSpotsNew);
					if (changeStats != null)
						changeStats[1]++;
				}
				else if (!plotsSpotSet[neighborId]){
					Integer newNeigbourSpotId = getNewSpotId(htSpotsNew);
					plotsSpotNew[neighborId] = newNeigbourSpotId;
					plotsSpotSet[neighborId] = true;
					SpotState ss = new SpotState(newNeigbourSpotId, nbCat, GlobalVars.area[neighborId], GlobalVars.perimeter[neighborId]);
					htSpotsNew.put(newNeigbourSpotId, ss);
					ClusterFitnessBySpot.setNeibourSpot(neighborId, newNeigbourSpotId, individualNew, plotsSpotSet, plotsSpotNew, htSpotsNew);
					if (changeStats != null)
						changeStats[2]++;
				}
				
				disappear = false;
			}else {
			
				// The plot takes the spot id of the first newCat neighbor, and that spot is
				// rebuilt starting from the plot. A later newCat neighbor with another spot id
				// means two spots fused through the plot, so that spot's entry is dropped.
				if(nbCat == newCat) {
					alone = false;
					if(newSpotId == null) {
						newSpotId = state.plotsSpot[neighborId];
						try {
							plotsSpotNew[plot] = newSpotId;
							plotsSpotSet[plot] = true;
							
							htSpotsNew.remove(newSpotId);
							
							htSpotsNew.put(newSpotId, new SpotState(newSpotId, newCat, GlobalVars.area[plot], GlobalVars.perimeter[plot]));
							ClusterFitnessBySpot.setNeibourSpot(plot, newSpotId, individualNew, plotsSpotSet, plotsSpotNew, htSpotsNew);
							if (changeStats != null)
								changeStats[4]++;
						} catch (NullPointerException e){
							System.err.println("NullPointerException newSpotId= "+newSpotId);
						}

					}else if (newSpotId != state.plotsSpot[neighborId]){
						//Unir manchas
						htSpotsNew.remove(state.plotsSpot[neighborId]);
						if (changeStats != null)
							changeStats[5]++;
						// The fused neighbor is expected to be marked and carry newSpotId from the
						// rebuild; if not, a message is printed.
						if (!plotsSpotSet[neighborId] || plotsSpotNew[neighborId] != newSpotId)
							System.err.println("Error Uniendo manchas. plot: " + plot + " neighbor: " + neighborId);
					}
				}
			}
			
		}

		if (disappear){
			htSpotsNew.remove(preSpotId);
			if (changeStats != null)
				changeStats[0]++;
		}
		if (alone){
			newSpotId = getNewSpotId(htSpotsNew);
			SpotState spotState = new SpotState(newSpotId, newCat, GlobalVars.area[plot], GlobalVars.perimeter[plot]);
			plotsSpotNew[plot] = newSpotId;
			htSpotsNew.put(newSpotId, spotState);
			if (changeStats != null)
				changeStats[3]++;
		}
		
		// Slot 0 holds aptitude and slot 1 compactness. calculateObjectiveFunction takes them in
		// the order compactness, then aptitude.
		double[] aptitudAndCompactness = new double[2];
		compactnessCalculationBySpot(plotsSpotNew, htSpotsNew, catAreaNew, catAptitudNew, aptitudAndCompactness);
		stateNew.setSpotsState(plotsSpotNew, htSpotsNew, catAreaNew, catAptitudNew, aptitudAndCompactness[1], aptitudAndCompactness[0]); 
		
		return calculateObjectiveFunction(aptitudAndCompactness[1], aptitudAndCompactness[0]);
	}
	
 
	/**
	 * Draws from Random.nextInt until a key is found that htSpotsNew does not hold, so a new id
	 * never collides with a spot in the table. Ids are not kept consecutive.
	 */
	private static Integer getNewSpotId(Hashtable<Integer, SpotState> htSpotsNew) {
		Integer key;
		do{
			key = Random.nextInt();
		}while(htSpotsNew.containsKey(key));
		return key;
	}

    @Override
    public final double getIndividualFitness(byte[] individual) {
        return getIndividualFitness(individual, null);
    }

    @Override
    public final double getIndividualFitness(byte[] individual, FitnessState state) {

	// spot holds each plot's spot id, with 0 meaning unassigned. spotId[0] is the next id to hand
	// out, and spotIdWrote[0] is the id of the spot the current plot adds to. One-element arrays
	// let computePlot and getPerimeter update these counters.
	int[] spot = new int[GlobalVars.plotsNumber] ;
		int[] spotId = new int[]{1};
		int[] spotIdWrote = new int[]{1};
	// turn marks plots already processed, and categoryPlots counts processed plots per category.
	boolean[] turn = new boolean[GlobalVars.plotsNumber] ;
	int categoryPlots[] = new int[GlobalVars.categoriesNumber] ;

	double categoriesArea[] = new double[GlobalVars.categoriesNumber] ;
	double categoriesAptitud[] = new double[GlobalVars.categoriesNumber] ;
	// Spot ids run from 1 to the number of spots, at most plotsNumber; a wave may hold fixed plots.
	byte[] spotCategory = new byte[GlobalVars.plotsNumber + 1];
	double[] spotArea = new double[GlobalVars.plotsNumber + 1];
	double[] spotPerimeter = new double[GlobalVars.plotsNumber + 1];

	// nextPlots is the current wave and newNextPlots collects the next one; each index array holds
	// its buffer's fill count.
	int[] nextPlots = new int[GlobalVars.plotsNumber];
	int[] nextPlotsIndex = new int[1];
	int[] newNextPlots = new int[GlobalVars.plotsNumber];
	int[] newNextPlotsIndex = new int[1];
	
	// Each unprocessed plot seeds a wave that spreads through same-category neighbors until a
	// round queues no new plots.
	for (int plotIndex = 0; plotIndex < GlobalVars.plotsNumber; plotIndex++) {
	    if (!turn[plotIndex]) {
			nextPlotsIndex[0] = 0;
			computePlot(plotIndex, individual, spot,
					spotId, spotIdWrote, turn, categoryPlots, categoriesArea,
					categoriesAptitud, spotCategory, spotArea,
					spotPerimeter, nextPlotsIndex, nextPlots);
			while (nextPlotsIndex[0] > 0) {
				newNextPlotsIndex[0] = 0;
				for (int i = 0; i < nextPlotsIndex[0]; i++) {
					if (!turn[nextPlots[i]])
						computePlot(nextPlots[i], individual, spot,
								spotId, spotIdWrote, turn, categoryPlots,
								categoriesArea, categoriesAptitud,
								spotCategory, spotArea, spotPerimeter,
								newNextPlotsIndex, newNextPlots);

				}
				// Only the filled part of the buffer is copied; the next round reads nextPlots up
				// to the new count.
				System.arraycopy(newNextPlots, 0, nextPlots, 0, newNextPlotsIndex[0]);
				
				nextPlotsIndex[0] = newNextPlotsIndex[0];
			}
		}
	}

		// Individuals outside the allowed category areas are penalized with NaN
		if(state == null && !isRightMaxAndMinAreas(categoriesArea))
			return Double.NaN;

		double[] aptitudAndCompactness = new double[2];
		// spotId[0] - 1 is the number of spots labeled, with ids 1 to spotId[0] - 1.
		SpotState[] spotsState = new SpotState[spotId[0] - 1];
	    compactnessCalculationBySpot(spotId[0], spotCategory, spotArea, spotPerimeter, 
				categoriesAptitud, categoriesArea, aptitudAndCompactness, spotsState);


	    // The area check that returns NaN runs only when no state is given. With a state, the
	    // labeling and totals are stored in it.
	    if(state != null)
		    state.setSpotsState(spot, spotsState, categoriesArea, categoriesAptitud, aptitudAndCompactness[1], aptitudAndCompactness[0]); 
	    return calculateObjectiveFunction(aptitudAndCompactness[1], aptitudAndCompactness[0]);
	
    }

private final void computePlot(int plotIndex, byte[] individual, int[] spot, int[] spotId,
		int[] spotIdWrote, boolean[] turn, int[] categoryPlots,
		double[] categoriesArea, double[] categoriesAptitud,
		byte[] spotCategory, double[] spotArea, double[] spotPerimeter,
		int[] nextPlotsIndex, int[] nextPlots) {

	// The plot is marked before the early return, so a plot with an out-of-range category is not
	// processed again.
	turn[plotIndex] = true;
	byte category = getCategory(individual, plotIndex);
	// A category at or above categoriesNumber adds to no spot, area or aptitude total, and queues
	// no neighbors.
	if (category >= GlobalVars.categoriesNumber)
	    return;
	categoryPlots[category]++;

	double individualPerimeter = getPerimeter(plotIndex, individual, category, spot, turn, spotId, spotIdWrote, nextPlotsIndex, nextPlots);

	// getPerimeter has just set spotIdWrote[0] to this plot's spot, so these totals go to that
	// spot.
	spotPerimeter[spotIdWrote[0]] += individualPerimeter;
	spotCategory[spotIdWrote[0]] = category;
	spotArea[spotIdWrote[0]] += GlobalVars.area[plotIndex];
	categoriesArea[category] += GlobalVars.area[plotIndex];
	categoriesAptitud[category] += GlobalVars.aptitudes[ArrayUtils.getPosition(plotIndex, GlobalVars.categoriesNumber, category)];

}


/**
 * Returns the plot's contribution to its spot's perimeter and sets the plot's spot id. Each
 * frontier shared inside a spot is deducted, at twice its length, exactly once, by whichever of
 * its two plots is processed first.
 */
private final double getPerimeter(int plotIndex, byte[] individual, byte category, int[] spot, boolean[] turn, int[] spotId, int[] spotIdWrote, int[] nextPlotsIndex, int nextPlots[]) {

	double spotPerimeter = 0;
	boolean incrementId = false;
	boolean alone = true;
	int[] infectedPlots = new int[GlobalVars.neighborsIndex[plotIndex + 1]
				  - GlobalVars.neighborsIndex[plotIndex]];
	int infectedPlotsIndex = 0;
	// A plot still at 0 is a wave seed. It brings its whole perimeter and takes a new id unless it
	// finds a labeled neighbor. A plot reached by infection already had its perimeter added by the
	// plot that queued it.
	if (spot[plotIndex] == 0) {
	    spotPerimeter = GlobalVars.perimeter[plotIndex];
	    incrementId = true;
	}


	for (int neighborIndex = GlobalVars.neighborsIndex[plotIndex]; neighborIndex < GlobalVars.neighborsIndex[plotIndex + 1]; neighborIndex++) {
	    int neighborId = GlobalVars.neighbors[neighborIndex];

	    if (getCategory(individual, neighborId) == category) {
			alone = false;
			if (spot[neighborId] == 0) {
				// Both sides of the shared frontier lie inside the spot. Example with two unit
				// squares (perimeter 4 each, frontier 1): the seed gives 4 + 4 - 2 = 6, the
				// perimeter of the rectangle. When the second square is processed, its neighbor is
				// already turned, so it adds 0.
				spotPerimeter += GlobalVars.perimeter[neighborId]
						- 2.0 * GlobalVars.neighborsFrontier[neighborIndex];

				infectedPlots[infectedPlotsIndex++] = neighborId;
	    } else {
				incrementId = false;
				if (!turn[neighborId]) {
					// The neighbor is labeled but not yet processed, so neither side has deducted
					// this frontier yet. A neighbor that was already processed deducted it itself.
					spotPerimeter -= 2.0 * GlobalVars.neighborsFrontier[neighborIndex];
					spot[plotIndex] = spot[neighborId];
		    
				}
	    }
	    }
	}

	// A plot with no same-category neighbor is a one-plot spot with a new id and its full
	// perimeter.
	if(alone) { // Si estoy solo, no transmito la infección
	    spot[plotIndex] = spotId[0]++;
	    spotIdWrote[0] = spot[plotIndex];
	    return spotPerimeter;
	}

	if (incrementId)
	    spot[plotIndex] = spotId[0]++;

	// Infected neighbors take this plot's id and join the next wave.
	for (int i = 0; i < infectedPlotsIndex; i++) {
	    spot[infectedPlots[i]] = spot[plotIndex];
	    nextPlots[nextPlotsIndex[0]++] = infectedPlots[i];
	}

	spotIdWrote[0] = spot[plotIndex];

	return spotPerimeter;

	}

}
