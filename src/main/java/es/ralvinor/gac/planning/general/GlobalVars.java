/*
 * Static state for the planning code: counts, per-category limits and rates, per-plot arrays and
 * neighbor data. GeneralAlgorithm fills these from the preprocessed file and reads them when it
 * summarizes and writes the solution.
 */
package es.ralvinor.gac.planning.general;

public class GlobalVars {
	
	public static int plotsNumber;
	
	//Plots number that are not fixed
	public static int variablePlotsNumber;

	//Categories vars
	public static byte categoriesNumber;
	public static String[] categoriesName;

	public static float[] categoryMinArea;
	public static float[] categoryMaxArea;
	public static float[] categoryCompactnessRate;
	public static float[] categoryAptitudRate;
	public static float categoryMinAreaSum;
	public static int[] categoryID;

	public static float[] aptitudes;
	public static double[] area;
	public static double[] categoriesArea;
	public static double[] perimeter;
	
	//Current plots categories
	public static byte[] initialCat;

	public static int[] neighbors;
	public static double[] neighborsFrontier;
	public static int[] neighborsIndex;
	
	/**
	 * These two rates are normalized to sum to 1. For example, 3 and 1 become 0.75 and 0.25.
	 */
	public static double compactnessRate;
	public static double aptitudRate;
}
