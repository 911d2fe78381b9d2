/*
 * Running figures for one spot of a single category, updated as plots are added, removed or merged
 * in.
 */
package es.ralvinor.gac.planning.general.fitness;

import es.ralvinor.gac.planning.general.GlobalVars;

import java.io.Serializable;

public class SpotState implements Serializable{	
	
	public Integer ID;
	public byte category;
	public int size;
	public double area;
	public double perimeter;
	public double aptitud;
	
	/**
	 * size and aptitud stay 0 with this constructor.
	 */
	public SpotState(Integer ID, byte category, double area, double perimeter){
		this.ID = ID;
		this.category = category;
		this.area = area;
		this.perimeter = perimeter;
	}	
	
	public SpotState(int ID, int size, byte category, double area, double perimeter, double aptitud){
		this.ID = new Integer(ID);
		this.size = size;
		this.category = category;
		this.area = area;
		this.perimeter = perimeter;
		this.aptitud = aptitud;
	}
	
	/**
	 * Only area and perimeter follow plot moves, using each plot's global values; size and aptitud
	 * stay unchanged here and in unir.
	 */
	public void removePlot(int plot){
		this.area -= GlobalVars.area[plot];
		this.perimeter -= GlobalVars.perimeter[plot];
	}
	
	public void removeAllPlots(){
		this.area = 0;
		this.perimeter = 0;
	}
	
	public void addPlot(int plot){
		this.area += GlobalVars.area[plot];
		this.perimeter += GlobalVars.perimeter[plot];
	}
	
	public void unir(SpotState spotState){
		this.area += spotState.area;
		this.perimeter += spotState.perimeter;
	}
	
	/**
	 * Applies the change only when both id and category match, and returns whether it did. For
	 * example, spot 3 of category 2 takes incresePerimeter(3, 2, -1.5) but ignores (3, 1, -1.5).
	 */
	public boolean incresePerimeter(int spotID, int category, double perimeterVariation){
		if( this.ID.intValue() == spotID && this.category == category ){
			this.perimeter += perimeterVariation;
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Counts one more plot and adds the given amounts when id and category match; the byte
	 * category is widened to double for the comparison.
	 */
	public boolean increseParameters(int spotID, double category, double area, double perimeter, double aptitud){
		if( this.ID.intValue() == spotID && this.category == category ){
			this.size++;
			this.area += area;
			this.perimeter += perimeter;
			this.aptitud += aptitud;
			return true;
		}else{
			return false;
		}
	}
}
