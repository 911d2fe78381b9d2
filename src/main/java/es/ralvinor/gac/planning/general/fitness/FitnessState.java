/*
 * Holds the running evaluation of one solution: per-category area, perimeter and aptitude totals,
 * the compactness and suitability figures, the spot each plot belongs to, and each spot's figures
 * keyed by spot id. Incremental fitness code works with a state from before a change and one from
 * after it. copy refreshes one state from another, the setters load fresh results in, and the
 * static helpers merge spots or compare two states spot by spot. spotsCompare needs every id
 * stored in plotsSpot to be a key of htSpots.
 */
package es.ralvinor.gac.planning.general.fitness;

import es.ralvinor.gac.planning.general.GlobalVars;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

public class FitnessState implements Cloneable,Serializable{
	
	/**
	 * Array sizes come from GlobalVars when the object is built, so categoriesNumber and
	 * plotsNumber must be set before any state is created.
	 */
	public double categoriesArea[] = new double[GlobalVars.categoriesNumber];
	public double categoriesPerimeter[] = new double[GlobalVars.categoriesNumber];
	public double categoriesAreaAptitud[] = new double[GlobalVars.categoriesNumber];
	public double categoriesAptitud[] = new double[GlobalVars.categoriesNumber];
	public double compactness;
	public double suitability;
	/**
	 * Index is the plot number; value is the id of the spot holding that plot, used as the key
	 * into htSpots.
	 */
	public int []plotsSpot = new int[GlobalVars.plotsNumber];
	public Hashtable<Integer, SpotState> htSpots = new Hashtable<Integer, SpotState>();
	
	/**
	 * Arrays are copied element by element, so this state must already hold arrays at least as
	 * long as the source's; areaAptitud is skipped when either state has none.
	 */
	public final void copy(FitnessState stateSource){
		System.arraycopy(stateSource.categoriesArea, 0, this.categoriesArea, 0, stateSource.categoriesArea.length);
		System.arraycopy(stateSource.categoriesPerimeter, 0, this.categoriesPerimeter, 0, stateSource.categoriesPerimeter.length);
		if( this.categoriesAreaAptitud != null && stateSource.categoriesAreaAptitud != null ){
			System.arraycopy(stateSource.categoriesAreaAptitud, 0, this.categoriesAreaAptitud, 0, stateSource.categoriesAreaAptitud.length);
		}
		System.arraycopy(stateSource.categoriesAptitud, 0, this.categoriesAptitud, 0, stateSource.categoriesAptitud.length);
		this.compactness = stateSource.compactness;
		this.suitability = stateSource.suitability;
		// plotsSpot gets its own copy, but Hashtable.clone is shallow: both states then hold the
		// same SpotState objects. Changing a spot's area or perimeter through one state changes it
		// in the other, while adding or removing table entries does not.
		this.plotsSpot = stateSource.plotsSpot.clone();
		this.htSpots = (Hashtable<Integer, SpotState>)stateSource.htSpots.clone();
	}
	
	public final void setCategoriesState( double[] categoriesArea, double[] categoriesPerimeter, double[] categoriesAptitud, double compactness, double suitability ){
		
		// Copies into the arrays this state already owns, so the caller may go on reusing its own
		// arrays; areaAptitud, plotsSpot and htSpots are left as they were.
		System.arraycopy(categoriesArea, 0, this.categoriesArea, 0, categoriesArea.length);
		System.arraycopy(categoriesPerimeter, 0, this.categoriesPerimeter, 0, categoriesPerimeter.length);
		System.arraycopy(categoriesAptitud, 0, this.categoriesAptitud, 0, categoriesAptitud.length);
		this.compactness = compactness;
		this.suitability = suitability;
	}
	
	public final void setCategoriesState( double[] categoriesArea, double[] categoriesPerimeter, double[] categoriesAreaAptitud, double[] categoriesAptitud, double compactness, double suitability ){
		
		this.setCategoriesState(categoriesArea, categoriesPerimeter, categoriesAptitud, compactness, suitability );
		System.arraycopy(categoriesAreaAptitud, 0, this.categoriesAreaAptitud, 0, categoriesArea.length);
	}
	
	public final double[] getCategoriesArea(){
		return this.categoriesArea;
	}
	
	public void setSpotsState( int[] plotsSpot, SpotState[] spotsState, double[] categoriesArea, double[] categoriesAptitud, double compactness, double suitability ){
		setSpotsState(plotsSpot, spotsState, categoriesArea, null, categoriesAptitud, compactness, suitability );		
	}
			
	public void setSpotsState( int[] plotsSpot, SpotState[] spotsState, double[] categoriesArea, double[] categoriesAreaAptitud, double[] categoriesAptitud, double compactness, double suitability ){
		// Unlike setCategoriesState, these setters keep the caller's arrays rather than copying
		// them, so later writes to them by the caller show up in this state. The shorter variants
		// that pass through here set areaAptitud to null, and copy then skips it.
		this.categoriesArea = categoriesArea;
		this.categoriesAreaAptitud = categoriesAreaAptitud;
		this.categoriesAptitud = categoriesAptitud;
		this.compactness = compactness;
		this.suitability = suitability;
		this.plotsSpot = plotsSpot;
		// Spots are added to the current table without clearing it: spots already there stay, and
		// one with the same ID replaces the old entry. Hashtable refuses null, so a spot with a
		// null ID throws.
		for(int i=0; i<spotsState.length; i++){
			htSpots.put(spotsState[i].ID, spotsState[i]);
		}
	}
	
	public void setSpotsState( int[] plotsSpot, ArrayList<SpotState> spotsState, double[] categoriesArea, double[] categoriesAptitud, double compactness, double suitability ){
		setSpotsState(plotsSpot, spotsState, categoriesArea, null, categoriesAptitud, compactness, suitability );	
	}
	
	public void setSpotsState( int[] plotsSpot, ArrayList<SpotState> spotsState, double[] categoriesArea, double[] categoriesAreaAptitud, double[] categoriesAptitud, double compactness, double suitability ){
		this.categoriesArea = categoriesArea;
		this.categoriesAreaAptitud = categoriesAreaAptitud;
		this.categoriesAptitud = categoriesAptitud;
		this.compactness = compactness;
		this.suitability = suitability;
		this.plotsSpot = plotsSpot;
		Iterator<SpotState>iter = spotsState.iterator();
		while(iter.hasNext()){
			SpotState ss = iter.next();
			htSpots.put(ss.ID, ss);
		}
	}
	
	public void setSpotsState( int[] plotsSpot, Hashtable<Integer, SpotState> htSpots, double[] categoriesArea, double[] categoriesAreaAptitud, double[] categoriesAptitud, double compactness, double suitability ){
		this.categoriesArea = categoriesArea;
		this.categoriesAreaAptitud = categoriesAreaAptitud;
		this.categoriesAptitud = categoriesAptitud;
		this.compactness = compactness;
		this.suitability = suitability;
		this.plotsSpot = plotsSpot;
		// Takes the caller's table itself, replacing the old one.
		this.htSpots = htSpots;
	}
	
	/**
	 * Leaves categoriesAreaAptitud as it was, unlike the array-based short variants, which set it
	 * to null.
	 */
	public void setSpotsState( int[] plotsSpot, Hashtable<Integer, SpotState> htSpots, double[] categoriesArea, double[] categoriesAptitud, double compactness, double suitability ){
		this.categoriesArea = categoriesArea;
		this.categoriesAptitud = categoriesAptitud;
		this.compactness = compactness;
		this.suitability = suitability;
		this.plotsSpot = plotsSpot;
		this.htSpots = htSpots;
	}
	
	/**
	 * Boxes each area into the given array, which must be at least as long as categoriesArea.
	 */
	public void getCategoriesArea( Double[] categoriesArea ){
		for(int i=0; i<this.categoriesArea.length; i++){
			categoriesArea[i] = new Double(this.categoriesArea[i]);
		}
	}
	
	/**
	 * Adds the area and perimeter of every listed spot into spotID's spot and drops the listed
	 * spots from the table. Every id must be a key of the table, or the lookup gives null and the
	 * call fails. Only the table changes; plot-to-spot arrays that still name the dropped ids are
	 * left for the caller to remap.
	 */
	public static void unir( Integer spotID, ArrayList<Integer> alSpotUnir, Hashtable<Integer, SpotState> htSpotsNew ){
		SpotState spot = htSpotsNew.get(spotID);
		Iterator<Integer>iter = alSpotUnir.iterator();
		while(iter.hasNext()){
			Integer spotUnirID = iter.next();
			spot.unir(htSpotsNew.get(spotUnirID));
			htSpotsNew.remove(spotUnirID);
		}
	}
	
	public static void spotsCompare(FitnessState stateVar, FitnessState stateFull){
		// With no spots there is nothing to look up, and the plotsSpot lookups below would give
		// null spots.
		if( stateVar.htSpots.isEmpty() )
			return;
		ArrayList<Integer> alSpot = new ArrayList<Integer>();
		SpotState spotVar,spotFull;
		for(int p=0; p<stateVar.plotsSpot.length; p++){
			spotVar = stateVar.htSpots.get(stateVar.plotsSpot[p]);
			// alSpot holds the spots already reported for perimeter, so each such spot is reported
			// once however many plots it has.
			if( !alSpot.contains(spotVar.ID) ){
				spotFull = stateFull.htSpots.get(stateFull.plotsSpot[p]);
				if( spotVar.category != spotFull.category ){
					System.err.println("Non coincide la categotia de las parcelas: "+p);
				}
				// Area and perimeter are reported when the first state's value is above the
				// second's by more than 1e-9. For example, perimeters of 10.5 against 10.0 give
				// diff 0.5 and rel 0.05.
				if( spotVar.area - spotFull.area > 0.000000001 )
					System.err.println("ERROR Area en la parcela: "+p);
				double difPer = spotVar.perimeter - spotFull.perimeter;
				if( difPer > 0.000000001 ){
					alSpot.add(spotVar.ID);
					System.err.println("ERROR Perimetro en spot: "+spotVar.ID+" parcela: "+p+" diff: "+difPer+" rel: "+(difPer/spotFull.perimeter));
				}
			}
		}
	}
	
}
