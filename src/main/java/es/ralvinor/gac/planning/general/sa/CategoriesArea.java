/*
 * Tracks the area of each category and moves a plot's area between categories only while both
 * limits hold.
 */
package es.ralvinor.gac.planning.general.sa;

import es.ralvinor.gac.planning.general.GlobalVars;

public class CategoriesArea {
	private double[] categoriesArea;
	
	public void setAreas(double[] areas){
		this.categoriesArea = areas;
	}
	
	/**
	 * The bounds are strict: with a plot area of 5 and catNew at 95 of a max of 100, 100 < 100
	 * fails and nothing changes.
	 */
	public synchronized boolean updateAreas(int catPre, int catNew, int workPlotIndex){
		if ( (categoriesArea[catNew] + GlobalVars.area[workPlotIndex] <  GlobalVars.categoryMaxArea[catNew]) &&
				(categoriesArea[catPre] - GlobalVars.area[workPlotIndex] > GlobalVars.categoryMinArea[catPre]) ) { // Actualiza categorias
			categoriesArea[catNew] +=  GlobalVars.area[workPlotIndex];
			categoriesArea[catPre] -=  GlobalVars.area[workPlotIndex];
			return true;
		}
		else
		{
			return false;
		}
	}

}
