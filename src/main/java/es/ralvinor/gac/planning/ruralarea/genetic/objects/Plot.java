package es.ralvinor.gac.planning.ruralarea.genetic.objects;

import java.util.List;

/**
 * Property plot .
 */
public class Plot {

	/**
	 * Plot index
	 */
	private int index;
	
	/**
	 * Buildings inside the plot 
	 */
	private List<Building> buildings;
	
	private double traditionalAptitude,commonAptitude;
	
	/**
	 * Plot surface.
	 */
	private float area;
	
	/**
	 * Plot frontier.
	 */
	private float frontier;
	
	/**
	 * Plot neighbors. Neighbors are plots that share a border.
	 */
	private List<Neighbor> neighbors;
	
	/**
	 * Read as-is by callers; the array is stored by reference, not copied.
	 */
	private double[] traditionalPlotAreaInDistanceToBuildings;
	
	private double[] commonPlotAreaInDistanceToBuildings;
	
	/*
	 * plot has a direct access from a road 
	 */
	private boolean directAccessToRoad;
	
	/**
	 * Property constructor.
	 * 
	 * @param index
	 * @param buildings
	 * @param traditionalAptitude
	 * @param commonAptitude
	 * @param area
	 * @param frontier
	 * @param traditionalPlotAreaInDistanceToBuildings
	 * @param commonPlotAreaInDistanceToBuildings
	 * @param directAccessToRoad
	 */
	public Plot(int index, List<Building> buildings, double traditionalAptitude, double commonAptitude,
			float area, float frontier, double[] traditionalPlotAreaInDistanceToBuildings,
			double[] commonPlotAreaInDistanceToBuildings, boolean directAccessToRoad) {
		super();
		this.index = index;
		this.buildings = buildings;
		this.traditionalAptitude = traditionalAptitude;
		this.commonAptitude = commonAptitude;
		this.area = area;
		this.frontier = frontier;
		this.traditionalPlotAreaInDistanceToBuildings = traditionalPlotAreaInDistanceToBuildings;
		this.commonPlotAreaInDistanceToBuildings = commonPlotAreaInDistanceToBuildings;
		this.directAccessToRoad = directAccessToRoad;
	}

	/**
	 * Get plot index.
	 * @return index
	 */
	public int getIndex(){
		return this.index;
	}
	
	/**
	 * Get buildings inside plot.
	 * @return buildings
	 */
	public List<Building> getBuildings (){
		return this.buildings;
	}
	
	/**
	 * 
	 * @return neighbors
	 */
	public List<Neighbor> getNeighbors(){
		// Null until setNeighbors() is called; Polygon.getBorder iterates this list, so it must be
		// set before a border is computed.
		return this.neighbors;
	}

	/**
	 * Set neighbors of a plot.
	 * 
	 * @param neighbors
	 */
	public void setNeighbors(List<Neighbor> neighbors) {
		this.neighbors = neighbors;
	}

	/**
	 * Get aptitude for traditional area.
	 * 
	 * @return traditionalAptitude
	 */
	public double getTraditionalAptitude() {
		return this.traditionalAptitude;
	}
	
	/**
	 * Get aptitude for common area.
	 * 
	 * @return commonAptitude
	 */
	public double getCommonAptitude() {
		return commonAptitude;
	}
	
	/**
	 * 
	 * @return area
	 */
	public float getArea(){
		return this.area;
	}
	
	/**
	 * 
	 * @return frontier
	 */
	public float getFrontier(){
		return this.frontier;
	}
	
	public double[] getTraditionalPlotAreaInDistanceToBuildings() {
		return this.traditionalPlotAreaInDistanceToBuildings;
	}

	public double[] getCommonPlotAreaInDistanceToBuildings() {
		return this.commonPlotAreaInDistanceToBuildings;
	}
	
	/**
	 * Get if plot has a direct access from a road.
	 * 
	 * @return directAccessToRoad
	 */
	public boolean isDirectAccessToRoad(){		
		return this.directAccessToRoad;
	}
	
}
