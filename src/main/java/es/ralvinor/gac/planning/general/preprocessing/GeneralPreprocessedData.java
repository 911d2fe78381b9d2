/*
 * Bundles the preprocessed inputs of a planning run into one object. The constructor stores each
 * argument as given and every getter returns that same reference, so callers share the stored
 * arrays and can change them. Only getCategoriesArea substitutes a value, and it does so only when
 * no categoriesArea array was supplied.
 */
package es.ralvinor.gac.planning.general.preprocessing;

import es.ralvinor.gac.planning.commonrecovery.IRecoveredData;

public class GeneralPreprocessedData implements IRecoveredData{

	/**
	 * A fixed serialVersionUID keeps the serialized form of instances compatible for as long as
	 * the field layout is left unchanged.
	 */
	private static final long serialVersionUID = -1163574285450891103L;

	/** Numero total de parcelas */
	private int                 plotsNumber;
	/**
	 * This field is protected, unlike the others, so subclasses can read or overwrite it directly
	 * without going through the getter.
	 */
	protected int              variablePlotsNumber;
	/** Numero de categorias */
	private byte                categoriesNumber;
	/** Nombres de las categorias */
	private String[]            categoriesName;
	/** Superficie minima de cada categoria */
	private float[]             categoryMinArea;
	/** Superficie maxima de cada categoria */
	private float[]             categoryMaxArea;
	private float[]             categoryCompactnessRate;
	private float[]             categoryAptitudRate;
	/**
	 * This value is stored as passed in. Nothing here computes it from categoryMinArea or checks
	 * it against that array.
	 */
	private float               categoryMinAreaSum;

	private int[]               plotsIndex;
	private float[]             aptitudes;
	private double[]            area;
	private double[] categoriesArea;
	private double[] perimeter;
	/** Indica la categoria original */
	private byte[]              initialCat;
	private int[] neighbors;
	private double[]            neighborsFrontier;
	private int[] neighborsIndex;
	

	private int[] categoryID;
	
	
	/**
	 * The parameter order differs from the field order; categoryID comes fifth, right after
	 * categoriesName. No array lengths or nulls are checked here.
	 */
	public GeneralPreprocessedData(
			
			int plotsNumber,
			int variablePlotsNumber,
			byte categoriesNumber,
			String[]            categoriesName,
			int[] categoryID,
			
			float[]             categoryMinArea,
			float[]             categoryMaxArea,
			float[]             categoryCompactnessRate,
			float[]             categoryAptitudRate,
			float               categoryMinAreaSum,
			int[] plotsIndex,
			float[] aptitudes, 
			double[]            area, 
			double[] categoriesArea, 
			double[] perimeter,
			byte[]              initialCat,
			int[] neighbors,
			double[]            neighborsFrontier,
			int[] neighborsIndex

			) {					
		super();
		
		this.plotsNumber = plotsNumber;
		this.variablePlotsNumber = variablePlotsNumber;
		this.categoriesNumber = categoriesNumber;
		this.categoriesName = categoriesName;
		this.categoryMinArea = categoryMinArea;
		this.categoryMaxArea = categoryMaxArea;
		this.categoryCompactnessRate = categoryCompactnessRate;
		this.categoryAptitudRate = categoryAptitudRate;
		this.categoryMinAreaSum = categoryMinAreaSum;
		this.categoryID = categoryID;
		this.plotsIndex = plotsIndex;
		this.aptitudes = aptitudes;
		this.area = area;
		this.categoriesArea = categoriesArea;
		this.perimeter = perimeter;
		this.initialCat = initialCat;	
		this.neighbors = neighbors;
		this.neighborsFrontier = neighborsFrontier;
		this.neighborsIndex = neighborsIndex;
	}

	public int getPlotsNumber() {
		return plotsNumber;
	}
	public int getVariablePlotsNumber() {
		return variablePlotsNumber;
	}
	public byte getCategoriesNumber() {
		return categoriesNumber;
	}
	public String[] getCategoriesName() {
		return categoriesName;
	}
	public float[] getCategoryMinArea() {
		return categoryMinArea;
	}
	public float[] getCategoryMaxArea() {
		return categoryMaxArea;
	}
	public float[] getCategoryCompactnessRate() {
		return categoryCompactnessRate;
	}
	public float[] getCategoryAptitudRate() {
		return categoryAptitudRate;
	}
	public float getCategoryMinAreaSum() {
		return categoryMinAreaSum;
	}
	public int[] getCategoryID() {
		return categoryID;
	}
	public int[] getPlotsIndex() {
		return plotsIndex;
	}
	public float[] getAptitudes() {
		return aptitudes;
	}
	public double[] getArea() {
		return area;
	}
	public double[] getCategoriesArea() {
		// When categoriesArea is null, a new zero-filled array sized by categoriesNumber is built
		// on each call and is not stored. With categoriesNumber 4 the caller gets {0,0,0,0}, and
		// anything written into it is lost on the next call.
		if(categoriesArea==null)
			return new double[categoriesNumber];
		return categoriesArea;
	}
	public double[] getPerimeter() {
		return perimeter;
	}
	public byte[] getInitialCat() {
		return initialCat;
	}
	public int[] getNeighbors() {
		return neighbors;
	}
	public double[] getNeighborsFrontier() {
		return neighborsFrontier;
	}
	public int[] getNeighborsIndex() {
		return neighborsIndex;
	}

	

}
