/*
 * Specializes Area for the traditional category. A plot may join only when it is flagged as
 * potentially traditional and is within traditional distance of one of its own buildings or of one
 * of the area's buildings. A removed plot goes to the individual's common area when it is
 * potentially common, and otherwise loses its category.
 */
package es.ralvinor.gac.planning.ruralarea.genetic.objects;

import es.ralvinor.gac.planning.ruralarea.genetic.GlobalVars;

/**
 * <p>The <code>TraditionalArea</code> class contains the implementation details of the traditional area class.</p>
 * 
 * @see es.ralvinor.gac.planning.ruralarea.genetic.objects.Area
 *
 */
public class TraditionalArea extends Area {

	/**
	 * Class constructor.
	 *
	 * @param individual the individual.
	 */
	public TraditionalArea(final Individual individual) {
		super(individual);
	}

	@Override
	public boolean isConsolidated() {
		for(Polygon polygon : getPolygons()){
			if(!polygon.isTraditionalConsolidated()){
				return false;
			}
		}
		return true;
	}	

	@Override
	protected boolean canInsertPlotInArea(Plot plot) {
		if(!GlobalVars.potencialTraditionalPlotInDistance[plot.getIndex()]){
			return false;
		}
		
		for(Building building : plot.getBuildings()){
			// A positive area value for a building index means the plot lies within reach of that
			// building.
			if(plot.getTraditionalPlotAreaInDistanceToBuildings()[building.getIndex()] > 0){
				return true;
			}			
		}
		
		for(Building building : buildings){
			if(plot.getTraditionalPlotAreaInDistanceToBuildings()[building.getIndex()] > 0){
				return true;
			}			
		}
		
		return false;
	}

	@Override
	public int getHousingBuildingsNumber(Polygon polygon) {
		return polygon.getTraditionalHousingBuildingsNumber();
	}

	@Override
	protected void setCategoryToAdd(CategoryPlot categoryPlot) {
		/* Traditional category. */
		categoryPlot.setCategory((byte) 1);
	}

	@Override
	protected void setCategoryToRemove(CategoryPlot categoryPlot) {
		if(!GlobalVars.potencialCommonPlotInDistance[categoryPlot.getIndex()]){
			/* No category. */
			categoryPlot.setCategory((byte) 0);	
		}
		else{
			// The plot is moved to the common area instead of being cleared.
			getIndividual().getCommonArea().addPlot(categoryPlot);
		}
	}

	@Override
	public boolean checkRestrictions() {
		if(isEmpty()){
			// An empty area always meets the restrictions.
			return true;
		}
		else{
			boolean oneGreater = false;
			
			for(Polygon polygon : getPolygons()){
				final int housings = getHousingBuildingsNumber(polygon);
				
				if(housings < 2){
					return false;
				}
				if(housings > 2){
					oneGreater = true;
				}
			}
			
			// With polygons holding 2 and 3 housings this returns true; if every polygon holds
			// exactly 2, it returns false.
			return oneGreater;
		}
	}

	@Override
	protected String getName() {
		return "TRADICIONAL";
	}
}
