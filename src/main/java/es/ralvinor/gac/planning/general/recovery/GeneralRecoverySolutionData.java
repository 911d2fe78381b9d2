/*
 * Carries a recovered solution together with the per-plot and per-category arrays and counts that
 * go with it, and is handed over as an IRecoveredData. The constructor keeps the caller's array
 * references without copying them, so later writes to those arrays by either side show through the
 * getters.
 */
package es.ralvinor.gac.planning.general.recovery;

import es.ralvinor.gac.planning.commonrecovery.IRecoveredData;

public class GeneralRecoverySolutionData implements IRecoveredData {

	private static final long serialVersionUID = 3381577295186942791L;

	private byte[] solution;
	private int[] categoryID;
	private int[] plotsIndex;

	private float[] aptitudes;

	private int plotsNumber;
	private int variablePlotsNumber;
	private int categoriesNumber;

	public GeneralRecoverySolutionData(byte[] solution, int[] categoryID,
			int[] plotsIndex, float[] aptitudes, int plotsNumber,
			int variablePlotsNumber, int categoriesNumber) {

		super();
		// Stored as given; a null is accepted and is returned unchanged by getSolution.
		this.solution = solution;
		this.categoryID = categoryID;
		this.plotsIndex = plotsIndex;
		this.aptitudes = aptitudes;
		this.plotsNumber = plotsNumber;
		this.variablePlotsNumber = variablePlotsNumber;
		this.categoriesNumber = categoriesNumber;
	}

	public byte[] getSolution() {
		return solution;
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

	public int getPlotsNumber() {
		return plotsNumber;
	}

	public int getVariablePlotsNumber() {
		return variablePlotsNumber;
	}

	public int getCategoriesNumber() {
		return categoriesNumber;
	}
}
