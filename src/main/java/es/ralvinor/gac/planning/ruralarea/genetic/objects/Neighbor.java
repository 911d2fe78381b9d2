package es.ralvinor.gac.planning.ruralarea.genetic.objects;

/**
 * Property neighbor: the neighboring plot and the length of the border shared with it.
 */
public class Neighbor {

	private Plot plot;
    /**
     * Length of the border shared with the neighboring plot, as given to the constructor.
     */
    private float borderLenght;
	
	public Neighbor(Plot plot, float borderLenght) {
		this.plot=plot;
		this.borderLenght=borderLenght;
	}
	
	/**
	 * Get plot that is considered neighbor
	 * @return plot
	 */
	public Plot getPlot(){
		return this.plot;
	}

	/**
	 * Get border length between both plots.
	 * @return borderLength
	 */
	public float getBorderLength(){
		return this.borderLenght;
	}
	
}
