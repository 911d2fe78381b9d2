package es.ralvinor.gac.planning.ruralarea.genetic.objects;

import es.ralvinor.gac.planning.ruralarea.genetic.GlobalVars;

import java.util.ArrayList;
import java.util.List;

/**
 * Class polygon
 *
 * plots = category plots inside the polygon  (read)
 * buildings = buildings inside the polygon  (read)
 * 
 * border = plots in area border
 * 
 */
public class Polygon {
	
	private Area area;
	
	/**
	 * Every addPlot/removePlot keeps buildings and the three counters in step with this list.
	 */
	private List<CategoryPlot> plots = new ArrayList<CategoryPlot>();
	private List<Building> buildings= new ArrayList<Building>();
	
	private Border border = new Border();	
	private boolean isBorderModified = true;
	
	
	private int consolidatedBuildingsNumber = 0;
	private int housingBuildingsNumber = 0;
	private int traditionalHousingBuildingsNumber = 0;
	/**
	 * Consolidation for traditional area.
	 */
	private double traditionalConsolidation = 0;
	private boolean isTraditionalConsolidationModified = true;
	/**
	 * Consolidation for common area.
	 */
	private double commonConsolidation = 0;
	private boolean isCommonConsolidationModified = true;

	//internel border
	private List<CategoryPlot> borderPlotsWithoutBuildings;
	private List<CategoryPlot> borderPlotsWithHousings;
	private List<CategoryPlot> borderPlotsWithBuildings;
	private boolean isBorderPlotsModified = true;
	
	private double perimeter;
	private double surface;
	private boolean isSurfaceModified = true;
	
	
	
	/**
	 * Area constructor. Plots and buildings are created as new empty lists.
	 * 
	 * @param area
	 */
	public Polygon(Area area){
		this.area=area;
		this.setModified();
	}
	
	/**
	 * Get buildings inside all plots of the polygon
	 * 
	 * @return buildings
	 */
	public List<Building> getBuildings (){
		return this.buildings;
	}
	
	/**
	 * Get plots.
	 * 
	 * @return plots
	 */
	public List<CategoryPlot> getPlots(){
		return this.plots;
	}
	
	/**
	 * Get housings inside the polygon plots
	 * 
	 * @return housingBuildingsNumber
	 */
	public int getHousingBuildingsNumber (){
		return this.housingBuildingsNumber;
	}
	
	/**
	 * Get traditional housings inside the polygon plots
	 * 
	 * @return traditionalHousingBuildingsNumber
	 */
	public int getTraditionalHousingBuildingsNumber (){
		return this.traditionalHousingBuildingsNumber;
	}
	
	/**
	 * Get plots in border without buildings
	 * 
	 * @return borderPlotsWithoutBuildings
	 */
	public List<CategoryPlot> getBorderPlotsWithoutBuildings (){
		if (this.isBorderPlotsModified){
			this.getBorderPlots();
		}
		return this.borderPlotsWithoutBuildings;
	}
	
	/**
	 * Get plots in border with housings.
	 * 
	 * @return borderPlotsWithHousings
	 */
	public List<CategoryPlot> getBorderPlotsWithHousings (){
		if (this.isBorderPlotsModified){
			this.getBorderPlots();
		}
		return this.borderPlotsWithHousings;
	}
	
	/**
	 * Get plots in border with buildings but no housings.
	 * 
	 * @return borderPlotsWithBuildings
	 */
	public List<CategoryPlot> getBorderPlotsWithBuildings (){
		if (this.isBorderPlotsModified){
			this.getBorderPlots();
		}
		return this.borderPlotsWithBuildings;
	}

	
	/**
	 * Add plot and the buildings inside it that have not been added before, updating building counters.
	 *  
	 * @param plot
	 */
	protected final void addPlot(CategoryPlot plot){
		this.plots.add(plot);
		
		//add buildings
		for (Building building:plot.getPlot().getBuildings()){
			// A building shared by several plots is counted once, so the counters give distinct
			// buildings.
			if (!buildings.contains(building)){
				this.buildings.add(building);
				if (building.isConsolidated()){
					this.consolidatedBuildingsNumber+=1;
				}
				if (building.isHousing()){
					this.housingBuildingsNumber+=1; //doble constructions are counted only one time
					if (building.isTraditional()){
						this.traditionalHousingBuildingsNumber+=1;
					}
				}
			}
		}
		
		//prepare model
		this.setModified();
	}
	
	/**
	 * Remove a plot if plot was added before.
	 *  
	 * @param plot
	 */
	public void removePlot(CategoryPlot plot) {
		//remove plot if plot has been added before
		if (plots.remove(plot)){ 
			//remove buildings

			for (Building building:plot.getPlot().getBuildings()){
				// A building is removed, and the counters decremented, only when no other
				// remaining plot still contains it.
				if (buildings.contains(building)){
					boolean doNotRemove=false;
					//building is not removed if is in another plot
					for (CategoryPlot otherPlot:this.plots){
						if (plot.getIndex()!=otherPlot.getIndex()){
							if (otherPlot.getPlot().getBuildings().contains(building)){	
								doNotRemove=true;
								break;
							}
						}
					}
					if (!doNotRemove){
						buildings.remove(building);
						if (building.isConsolidated()){
							this.consolidatedBuildingsNumber-=1;
						}
						if (building.isHousing()){
							this.housingBuildingsNumber-=1; //doble constructions are counted only one time
							if (building.isTraditional()){
								this.traditionalHousingBuildingsNumber-=1;
							}
						}
					}
				}
			}
			
			//prepare model
			this.setModified();
		}
	}
	
	/**
     * Returns the border composed by internal and external plots of the area.
     * Perimeter is calculated at the same time.
	 *  
	 * @return border (internal and external plots)
	 */
	protected final Border getBorder(){
		if (isBorderModified){
			this.border.removeBorders();
			perimeter=0;
			for (CategoryPlot plot:plots){
				//find border
				boolean isInInternal=false;
				perimeter += plot.getPlot().getFrontier();
				for (Neighbor aux:plot.getPlot().getNeighbors()){
					// The neighbor index is used as a position in the individual's plot list, so
					// list position must equal plot index.
					Integer neighborIndex=aux.getPlot().getIndex();
					if (plot.getCategory()==area.getIndividual().getPlots().get(neighborIndex).getCategory()){
						//border shared with a plot of the same category is not perimeter
						perimeter -= aux.getBorderLength();
					}
					// A traditional plot is internal border next to any plot of another category;
					// a common plot only next to category 0 plots.
					if (plot.getCategory()==1 && plot.getCategory()!=area.getIndividual().getPlots().get(neighborIndex).getCategory()){
						isInInternal=true;
						// The neighbor is added to the external border only when the global flag
						// for that index allows it.
						if (GlobalVars.potencialTraditionalPlotInDistance[neighborIndex]){
							border.addToExternal(area.getIndividual().getPlots().get(neighborIndex));
						}
					}
					else if (plot.getCategory()==2 && area.getIndividual().getPlots().get(neighborIndex).getCategory()==0){
						isInInternal=true;
						if (GlobalVars.potencialCommonPlotInDistance[neighborIndex]){
							border.addToExternal(area.getIndividual().getPlots().get(neighborIndex));
						}
					}
				}
				if (isInInternal){
					this.border.addToInternal(plot);
				}
			}
			// Perimeter is cached with the border, so getPerimeter() must go through getBorder().
			this.isBorderModified=false;
		}
	
		return this.border;
	}
	
	public double getPerimeter(){
		if (isBorderModified){
			this.getBorder();
		}
		return this.perimeter;
	}
	
	/**
	 * Check if  traditional area is consolidated.
	 * @return isConsolidated
	 */
	public boolean isTraditionalConsolidated(){
		// Consolidated when the value reaches the threshold; equality counts.
		if (this.getTraditionalConsolidation() >= GlobalVars.traditionalConsolidationValue){
			return true;
		}
		else{
			return false;
		}
	}
	
	/**
	 * Get consolidation value for traditional area using the individual consolidation method.
	 *  
	 * @return consolidated_buildings_rate
	 */
	public double getTraditionalConsolidation(){
		if (this.isTraditionalConsolidationModified){
			// The method is read from the owning individual on each recalculation; the result is
			// cached until setModified().
			if (this.area.getIndividual().getConsolidationMethod() == Individual.CONSOLIDATION_METHOD.LAW_METHOD){
				this.traditionalConsolidation = getConsolidationValueByLaw (true);
			}
			else{
				this.traditionalConsolidation = getConsolidationValueByPlots(true);
			}
			this.isTraditionalConsolidationModified=false;
		}
		return this.traditionalConsolidation;
	}
	
	/**
	 * Check if  common area is consolidated.
	 * @return isConsolidated
	 */
	public boolean isCommonConsolidated(){
		if (this.getCommonConsolidation() >= GlobalVars.commonConsolidationValue){
			return true;
		}
		else{
			return false;
		}
	}
	
	/**
	 * Get consolidation value for common area using the individual consolidation method.
	 *  
	 * @return consolidated_buildings_rate
	 */
	public double getCommonConsolidation(){
		if (this.isCommonConsolidationModified){
			if (this.area.getIndividual().getConsolidationMethod() == Individual.CONSOLIDATION_METHOD.LAW_METHOD){
				this.commonConsolidation = getConsolidationValueByLaw (false);
			}
			else{ 
				this.commonConsolidation = getConsolidationValueByPlots (false);
			}
			this.isCommonConsolidationModified=false;
		}
		return this.commonConsolidation;
	}
	
	/**
	 * Get consolidation value correspond to law. Only the area occupied by houses (80%) is used to calculate maximun possible houses.
	 * @param traditional True if traditonal value is required
	 * @return consolidation
	 */
	private double getConsolidationValueByLaw (boolean traditional){
		double buildableMinimunPlotArea=(traditional)? GlobalVars.traditionalBuildableMinimunPlotArea:GlobalVars.commonBuildableMinimunPlotArea;
		// Example: surface 2000 with minimum plot area 400 allows 0.8*2000/400 = 4 buildings; 2
		// buildings give 0.5. A zero surface gives Infinity or NaN.
		return buildings.size()/(0.8 * this.getArea()/buildableMinimunPlotArea); //0.8*area -> 80% of the polygon surface is intended to construction
	}
	
	/**
	 * Get consolidation value as the relation between plots with consolidated buildings and
	 * buildable plots with road access (small plots are grouped by the minimum buildable plot area).
	 *
	 * @param traditional True if traditonal value is required
	 * @return consolidation
	 */
	private double getConsolidationValueByPlots (boolean traditional){
		int consolidatedPlotsNumber = 0;
		int noConsolidatedPlotsNumber = 0;
		int smallNoConsolidatedPlotsNumber = 0;
		double smallNoConsolidatedPlotsNumberArea = 0;
		double buildableMinimunPlotArea = (traditional)? GlobalVars.traditionalBuildableMinimunPlotArea: GlobalVars.commonBuildableMinimunPlotArea;

		//number of consolidated plots
		for (CategoryPlot plot:this.plots){
			boolean isConsolidated=false;
			for (Building b:plot.getPlot().getBuildings()){
				if (b.isConsolidated()){
					isConsolidated=true;
					break;
				}
			}
			if (isConsolidated){
				consolidatedPlotsNumber++;
			}
			else if (plot.getPlot().isDirectAccessToRoad()){
				// Plots larger than the minimum count singly; smaller ones are pooled by area.
				if (plot.getPlot().getArea()>buildableMinimunPlotArea){
					noConsolidatedPlotsNumber++;
				}
				else{
					smallNoConsolidatedPlotsNumberArea+=plot.getPlot().getArea();
				}
			}
		}
		// Pooled small plots are truncated to whole buildable plots: 900 of area with a minimum of
		// 400 counts as 2.
		smallNoConsolidatedPlotsNumber= Double.valueOf(smallNoConsolidatedPlotsNumberArea/buildableMinimunPlotArea).intValue();
		
		
		// With no buildable unconsolidated plot, the raw consolidated count is returned, so one
		// consolidated plot already gives 1.0.
		if (noConsolidatedPlotsNumber==0 && smallNoConsolidatedPlotsNumber==0){
			return consolidatedPlotsNumber;		
		}
		else{
			//numbers of plots with road access
			return (double) consolidatedPlotsNumber/(noConsolidatedPlotsNumber + smallNoConsolidatedPlotsNumber );
		}
	}
	
	/**
	 * Check if area respect the constraints: at least two housings
	 * (traditional housings if traditional area is asked).
	 *  
	 * @param traditional True if traditonal area is asked
	 * @return respectRestrictions
	 */
	public boolean checkRestrictions(boolean traditional){
		// Uses the counters kept by addPlot/removePlot, so it needs no recalculation.
		int buildingsNumber = (traditional)?traditionalHousingBuildingsNumber:housingBuildingsNumber;

		//at least two housings are required
		if (buildingsNumber>=2){
			return true;
		}
		else{	
			return false;
		}
	}
	
	
	/**
	 * Classify internal border plots acording to their content
	 *   plots without buildings
	 *   plots with buildings but no housings
	 *   plots with housings
	 */
	public void getBorderPlots(){
		this.borderPlotsWithoutBuildings = new ArrayList<CategoryPlot>();
		this.borderPlotsWithHousings = new ArrayList<CategoryPlot>();
		this.borderPlotsWithBuildings = new ArrayList<CategoryPlot>();

		//find border
		for (CategoryPlot plot:this.getBorder().getInternal()){
			if (plot.getPlot().getBuildings().isEmpty()){
				//without buildings
				this.borderPlotsWithoutBuildings.add(plot);
			}
			else{
				//with building
				boolean housing=false;
				for (Building building:plot.getPlot().getBuildings()){
					// A plot with at least one housing goes only in the housing list; the break
					// stops it being added twice.
					if (building.isHousing()){
						//housings
						this.borderPlotsWithHousings.add(plot);
						housing=true;
						break;
					}
				}
				if (!housing){
					//no housings
					this.borderPlotsWithBuildings.add(plot);
				}
			}
		}
		this.isBorderPlotsModified=false;
	}

	
	/**
	 * Calculate area surface. For each plot the largest positive plot area in distance to any building of the individual is used.
	 * 
	 * @return area
	 */
	public double getArea(){
		if (isSurfaceModified){
			surface=0;
			//for each plot in polygon
			for (CategoryPlot plot:plots){
				double maxArea=0;
				// Uses the individual's cached building list, which this polygon's setModified()
				// does not refresh.
				for (Building building:area.getIndividual().getBuildings()){
					double plotArea=plot.getPlotAreaInDistanceToBuildings(building.getIndex());
					// Non-positive values are ignored, so a plot with no positive value adds 0 to
					// the surface.
					if (plotArea>0.0 && plotArea>maxArea){
						maxArea=plotArea;
					}
				}
				surface+=maxArea;
			}
			this.isSurfaceModified=false;
		}
		return this.surface;
	}

	/**
	 * Mark all properties as modifyed so they will be calculated again.
	 *  
	 */
	public void setModified(){
		this.isBorderModified = true;
		this.isTraditionalConsolidationModified = true;
		this.isCommonConsolidationModified = true;
		this.isBorderPlotsModified = true;
		this.isSurfaceModified = true;

	}

}
