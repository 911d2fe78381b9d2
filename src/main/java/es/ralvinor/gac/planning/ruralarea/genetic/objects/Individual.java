package es.ralvinor.gac.planning.ruralarea.genetic.objects;

import es.ralvinor.gac.planning.ruralarea.genetic.GlobalVars;
import es.ralvinor.gac.planning.utils.UsefulMethods;

import java.util.ArrayList;
import java.util.List;

/**
 * Traditional and common area grouped in a individual.
 * In order to know if the individual fulfills its constraints use checkRestrictions().
 */ 
public class Individual {
	
	private List<CategoryPlot> plots;
	private TraditionalArea traditionalArea;
	private CommonArea commonArea;
	private double fitness;
	
	public static enum CONSOLIDATION_METHOD
	{
		LAW_METHOD,
	    RELATIONSHIP_BETWEEN_PLOTS
    }
	
	private boolean modifiedFitness=true;
	
	//buildings
	private List<Building>buildings;
	private int buildingsNumber,traditionalBuildingsNumber,housingBuildingsNumber,traditionalHousingBuildingsNumber;
	private boolean modifiedBuildings=true;
	
	private CONSOLIDATION_METHOD consolidationMethod;
	
	/**
	 * Category 1 plots go to the traditional area, category 2 to the common area; plots of any
	 * other category join neither area but stay in the plot list.
	 */
	public Individual(List<CategoryPlot>plots, CONSOLIDATION_METHOD consolidationMethod){
		traditionalArea=new TraditionalArea(this);
		commonArea=new CommonArea(this);
		// Keeps the caller's list itself, so later category changes in those plots show up in
		// getSolution and in the border lookups that index this list.
		this.plots=plots;
		this.consolidationMethod=consolidationMethod;
		for (CategoryPlot plot:this.plots){
			if (plot.getCategory()==1){
				traditionalArea.addPlotWhitoutCheck(plot);
			}
			else if (plot.getCategory()==2){
				commonArea.addPlotWhitoutCheck(plot);
			}
		}
	}

	/**
	 * Both input lists are added without checks and concatenated into a new plot list, traditional
	 * plots first.
	 */
	public Individual(List<CategoryPlot>traditionalAreaPlots, List<CategoryPlot>commonAreaPlots, CONSOLIDATION_METHOD consolidationMethod){
		traditionalArea=new TraditionalArea(this);
		commonArea=new CommonArea(this);
		this.consolidationMethod=consolidationMethod;
		int t=0, c=0;
		for (CategoryPlot plot:traditionalAreaPlots){
			traditionalArea.addPlotWhitoutCheck(plot);
			t++;
		}
		for (CategoryPlot plot:commonAreaPlots){
			commonArea.addPlotWhitoutCheck(plot);
			c++;
		}
		this.plots=new ArrayList<CategoryPlot>();
		plots.addAll(traditionalAreaPlots);
		plots.addAll(commonAreaPlots);
		UsefulMethods.info("clonando: "+t+" vs " +c);
	}
	
	/**
	 * Get traditional area inside the whole area.
	 * @return traditionalArea
	 */
	public TraditionalArea getTraditionalArea(){
		return this.traditionalArea;
	}
	
	/**
	 * Get common area inside the whole area.
	 * @return commonArea
	 */
	public CommonArea getCommonArea(){
		return this.commonArea;
	}
	
	/**
	 * Check if traditional and common area are consolidated.
	 * @return isConsolidated
	 */
	public boolean isConsolidated(){
		if (traditionalArea.isConsolidated() && commonArea.isConsolidated()){
			return true;
		}
		else{
			return false;
		}
	}
	
	/**
	 * Get plots used in this area.
	 * @return plots
	 */
	public List<CategoryPlot>getPlots(){
		return this.plots;
	}
	
	/**
	 * Get the consolidation method.
	 * @return consolidationMethod
	 */
	public CONSOLIDATION_METHOD getConsolidationMethod(){
		return this.consolidationMethod;
	}
	
	/**
	 * Get solution, what means plots categorized.
	 * @return solution
	 */
	public byte[] getSolution(){
		// Requires plot indexes to be unique and to run from 0 to size-1; a larger index throws
		// ArrayIndexOutOfBoundsException.
		byte[] solution = new byte[this.plots.size()];
		for (CategoryPlot plot: this.plots){
			solution[plot.getIndex()]=plot.getCategory();
		}
		return solution;
	}
	
	/**
	 * Get aptitude as the average of the traditional and common area aptitudes.
	 * @return individualAptitude 
	 */
	public double getAptitude(){
		return (this.getTraditionalArea().getAptitude()+this.getCommonArea().getAptitude())/2;
	}
	
	/**
	 * Get fitness
	 * @return fitness
	 */
	public double getFitness(){
		
		
		// The weighted sum is cached until setModified() is called, so any change to the areas
		// must call it or stale fitness is returned.
		if (modifiedFitness){
			this.fitness=(GlobalVars.weightAptitude*this.getAptitude()+
					GlobalVars.weightTraditionalBuildingFitness*this.getTraditionalBuildingsFitness()+
					GlobalVars.weightTotalBuildingFitness*this.getTotalBuildingsFitness()+
					GlobalVars.weightTraditionalAreaRatio*this.getTraditionalAreaRatio()+
					GlobalVars.weightTotalAreaRatio*this.getTotalAreaRatio()+
					GlobalVars.weightCompactness*this.getCompactness());
			modifiedFitness=false;
		}
		return fitness;
	}
	
	/**
	 * Get compactness
	 */
	public double getCompactness(){
		return this.traditionalArea.getCompactness() + this.commonArea.getCompactness();
	}
	
	/**
	 * Get traditional area buildings fitness
	 */
	public double getTraditionalBuildingsFitness(){
		// A zero optimum gives 0 instead of dividing by zero.
		return GlobalVars.traditionalAreaOptimumBuildingNumber==0? 0.0: Double.valueOf(this.getTraditionalArea().getBuildingsNumber())/Double.valueOf(GlobalVars.traditionalAreaOptimumBuildingNumber);
	}
	
	/**
	 * Get total buildings fitness
	 */
	public double getTotalBuildingsFitness(){
		return GlobalVars.traditionalAreaOptimumBuildingNumber + GlobalVars.commonAreaOptimumBuildingNumber==0? 0.0
				:Double.valueOf(this.getTraditionalArea().getBuildingsNumber()+this.getCommonArea().getBuildingsNumber())
				/Double.valueOf(GlobalVars.traditionalAreaOptimumBuildingNumber+GlobalVars.commonAreaOptimumBuildingNumber);
	}

	/**
	 * Get fitness between traditional area and traditional optimum area
	 * @return areaFitness
	 */
	public double getTraditionalAreaRatio(){
		if (GlobalVars.traditionalAreaOptimum==0.0){
			return 0.0;
		}
		return this.getTraditionalArea().getArea()/GlobalVars.traditionalAreaOptimum;
	}
	
	/**
	 * Get fitness between whole area and max area
	 * @return areaFitness
	 */
	public double getTotalAreaRatio(){
		// With no new housings and no traditional buildings the max area is 0.0, and 0 is returned.
		double maxArea=this.getMaxArea();
		if (maxArea==0.0){
			return 0.0;
		}
		return this.getArea()/maxArea;
	}
	
	/**
	 * Get buildings in both areas
	 * @return buildings
	 */
	public List<Building>getBuildings (){
		// Rebuilds the union of both areas' buildings and all counters together; contains() relies
		// on Building equality, so a building seen in both areas counts once.
		if (this.modifiedBuildings){
			this.traditionalBuildingsNumber=0;
			this.housingBuildingsNumber=0;
			this.traditionalHousingBuildingsNumber=0;
			this.buildings=new ArrayList< Building>();
			for (Building building:this.getTraditionalArea().getBuildings()){

				if (!buildings.contains(building)){
					this.buildings.add(building);
					
					if (building.isTraditional()){
						this.traditionalBuildingsNumber+=1;
					}
					if (building.isHousing()){
						this.housingBuildingsNumber+=1; //doble constructions are counted only one time
					}
					if (building.isTraditional() && building.isHousing()){
						this.traditionalHousingBuildingsNumber+=1;
					}
				}
			}
			for (Building building:this.getCommonArea().getBuildings()){
				if (!buildings.contains(building)){
					this.buildings.add(building);
					
					if (building.isTraditional()){
						this.traditionalBuildingsNumber+=1;
					}
					if (building.isHousing()){
						this.housingBuildingsNumber+=1; //doble constructions are counted only one time
					}
					if (building.isTraditional() && building.isHousing()){
						this.traditionalHousingBuildingsNumber+=1;
					}
				}
			}
			// The counters above are only valid while modifiedBuildings is false, which is why
			// every count getter refreshes through this method first.
			this.buildingsNumber=this.buildings.size();
			this.modifiedBuildings=false;
		}
		return this.buildings;
	}
	
	/**
	 * Get buildings number in both areas
	 * @return buildingsNumber
	 */
	public int getBuildingsNumber (){
		if (this.modifiedBuildings){
			getBuildings();
		}
		return this.buildingsNumber;
	}
	
	/**
	 * Get traditional buildings number in both areas
	 * @return traditionalBuildingsNumber
	 */
	public int getTraditionalBuildingsNumber (){
		if (this.modifiedBuildings){
			getBuildings();
		}
		return this.traditionalBuildingsNumber;
	}
	
	/**
	 * Get housing buildings number in both areas
	 * @return housingBuildingsNumber
	 */
	public int getHousingBuildingsNumber (){
		if (this.modifiedBuildings){
			getBuildings();
		}
		return this.housingBuildingsNumber;
	}
	
	/**
	 * Get traditional housing buildings number in both areas
	 * @return traditionalHousingBuildingsNumber
	 */
	public int getTraditionalHousingBuildingsNumber (){
		if (this.modifiedBuildings){
			getBuildings();
		}
		return this.traditionalHousingBuildingsNumber;
	}
	
	/**
	 * Get new buildings number in both areas
	 * @return newBuildingsNumber
	 */
	public int getNewBuildingsNumber (){
		return this.getBuildingsNumber()-this.getTraditionalBuildingsNumber();
	}
	
	/**
	 * Get new housing buildings number in both areas
	 * @return newHousingBuildingsNumber
	 */
	public int getNewHousingBuildingsNumber (){
		return this.getHousingBuildingsNumber()-this.getTraditionalHousingBuildingsNumber();
	}
	
	/**
	 * Get the sum of traditional and common area surfaces.
	 * @return area
	 */
	public double getArea(){
		return this.getTraditionalArea().getArea()+this.getCommonArea().getArea();
	}
	
	/**
	 * Check if both areas fullfill their constraints.
	 * @return checkRestrictions
	 */
	public boolean checkRestrictions(){
		if (this.checkAreaRestriction() && this.getTraditionalArea().checkRestrictions() && this.getCommonArea().checkRestrictions()){
			return true;
		}
		return false;
	}
	
	/**
	 * Check if whole area fullfins his restriction 
	 * @return checkRestrictions
	 */
	public boolean checkAreaRestriction(){
		if(this.getArea()<=this.getMaxArea()){
			return true;
		}
		return false;
	}
	
	/**
	 * Calculate max area using number of new buildings.
	 * @return maxArea
	 */
	public double getMaxArea(){
		// This call must stay first: it refreshes the building cache, and the
		// traditionalBuildingsNumber field read below is not refreshed by itself.
		int newBuildingsNumber=this.getNewHousingBuildingsNumber();
		int oldBuildingsNumber=this.getHousingBuildingsNumber();
		
		// Example: with 10 housings, 6 of them new, 6 >= 10*0.5, so the "many new houses" branch
		// adds the larger minimum plot area for each new housing.
		double maxArea = GlobalVars.traditionalBuildableMinimunPlotArea * this.traditionalBuildingsNumber
				+ GlobalVars.commonBuildableMinimunPlotArea * newBuildingsNumber;
		double largerMinimumPlotArea=0.0;
		if (oldBuildingsNumber*0.5 <= newBuildingsNumber){ //many new houses
			largerMinimumPlotArea = (GlobalVars.traditionalBuildableMinimunPlotArea > GlobalVars.commonBuildableMinimunPlotArea)?
		            GlobalVars.traditionalBuildableMinimunPlotArea: GlobalVars.commonBuildableMinimunPlotArea;
		    maxArea += largerMinimumPlotArea * newBuildingsNumber;
		}
		else if (oldBuildingsNumber*0.25 <= newBuildingsNumber){ //some new houses
			 maxArea += newBuildingsNumber * GlobalVars.commonBuildableMinimunPlotArea +
					 newBuildingsNumber/2 * GlobalVars.traditionalBuildableMinimunPlotArea;
		}
		else{ //few new houses
			if (this.getCommonArea()==null){ //few houses but no common area
				maxArea += newBuildingsNumber/2 * GlobalVars.traditionalBuildableMinimunPlotArea;
			}
			else{
				 maxArea += newBuildingsNumber/2 * GlobalVars.commonBuildableMinimunPlotArea +
						 newBuildingsNumber/4 * GlobalVars.traditionalBuildableMinimunPlotArea;
			}
		}
		return maxArea;
	}
	
	/**
	 * Set individual has been modified
	 */
	protected void setModified(){
		// Clears both caches at once; buildings and fitness must be recalculated together after
		// any change.
		this.modifiedBuildings=true;
		this.modifiedFitness=true;
	}
	
	/**
	 * This method overrides equals in order to be used in existence check.
	 *
	 * @param obj
	 *            The object that will be compared to this individual.
	 * @return result of the comparison.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Individual other = (Individual) obj;
		// Individuals are equal when their category arrays match position by position;
		// getSolution() builds a new array on every call.
		for (int i=0;i<this.getSolution().length;i++){
			if (this.getSolution()[i]!=other.getSolution()[i]){
				return false;
			}
		}
		return true;
	}

}
