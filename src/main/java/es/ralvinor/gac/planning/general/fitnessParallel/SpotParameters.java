package es.ralvinor.gac.planning.general.fitnessParallel;

/**
 * Clase de datos para contener los identificadores parametros de los cambios en las manchas
 */
public class SpotParameters{
	/**
	 * Identificador de manchas
	 */
	public int id;	
	/**
	 * Número de parcelas que forman la mancha
	 */
	public int size;	
	/**
	 * Categoria de la manchas
	 */
	public int category;
	/**
	 * Area de las manchas
	 */
	public double area;
	/**
	 * Perimetro de la mancha
	 */
	public double perimeter;	
	/**
	 * Aptitud total de la manchas
	 */
	public double aptitud;
	
	public SpotParameters(int id, int size, int category, double area,
			double perimeter, double aptitud) {
		this.id = id;
		this.size = size;
		this.category = category;
		this.area = area;
		this.perimeter = perimeter;
		this.aptitud = aptitud;
	}
	
	/**
	 * Changes the spot only when both id and category match. It returns false, with nothing
	 * changed, so callers can detect a mismatched spot.
	 */
	public boolean incresePerimeter(int spotID, int category, double perimeterVariation) {
		if(this.id == spotID && this.category == category){
			this.perimeter += perimeterVariation;
			return true;
		}
		return false;
	}
	
	/**
	 * Adds one plot's area, perimeter change and aptitud, and counts it in size. On an id or
	 * category mismatch nothing changes and it returns false.
	 */
	public boolean increseParameters(int id, double category, double area, double perimeter, double aptitud){
		if(this.id == id && this.category == category){
			this.size++;
			this.area += area;
			this.perimeter += perimeter;
			this.aptitud += aptitud;
			return true;
		}
		return false;
	}
}
