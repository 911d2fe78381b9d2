package es.ralvinor.gac.planning.general.fitness;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import es.ralvinor.gac.planning.general.GlobalVars;

/**
 * The fitness methods 1 to 7 on three unit squares in a row (plots 0, 1, 2; borders of length 1
 * between 0-1 and 1-2), where compactness and aptitude are known by hand.
 */
public class IndividualFitnessCalculationTest {

	/** Aptitude of plot p for category c, stored as the preprocessing does: [p * 2 + c]. */
	static final float[] APTITUDES = { 0.2f, 0.6f, 0.4f, 0.8f, 0.5f, 0.1f };

	/** Three unit squares in a row, the first variable ones, two categories, limits 0 to 3. */
	static void row(int variablePlots, byte[] initialCat, double[] fixedArea) {
		GlobalVars.plotsNumber = 3;
		GlobalVars.variablePlotsNumber = variablePlots;
		GlobalVars.categoriesNumber = 2;
		GlobalVars.categoryMinArea = new float[] { 0, 0 };
		GlobalVars.categoryMaxArea = new float[] { 3, 3 };
		GlobalVars.categoryCompactnessRate = new float[] { 1, 1 };
		GlobalVars.categoryAptitudRate = new float[] { 1, 1 };
		GlobalVars.categoryMinAreaSum = 0;
		// A copy, so that zeroing the fixed plots does not change APTITUDES for later tests.
		GlobalVars.aptitudes = APTITUDES.clone();
		for (int p = variablePlots; p < 3; p++) {
			// Fixed plots, from variablePlots on, get aptitude 0 in both categories.
			GlobalVars.aptitudes[p * 2] = GlobalVars.aptitudes[p * 2 + 1] = 0;
		}
		GlobalVars.area = new double[] { 1, 1, 1 };
		GlobalVars.perimeter = new double[] { 4, 4, 4 };
		GlobalVars.categoriesArea = fixedArea;
		GlobalVars.initialCat = initialCat;
		GlobalVars.compactnessRate = 0.5;
		GlobalVars.aptitudRate = 0.5;
	}

	static double fitness(int method, byte... individual) {
		IndividualFitnessCalculation.setIndividualFitnessCalculationMethod(method);
		return IndividualFitnessCalculation.getInstance().getIndividualFitness(individual);
	}

	@Test
	public void eachMethodGivesItsValueWhenEveryPlotIsASpotOfItsOwn() {
		// Row 0-1-2 with the middle plot 1 between 0 and 2, all variable: plot order 0, 1, 2.
		row(3, new byte[3], new double[] { 0, 0 });
		// The neighbours of plot p are neighbors[neighborsIndex[p]] up to
		// neighbors[neighborsIndex[p + 1]]: plot 0 has {1}, plot 1 has {0, 2}, plot 2 has {1}.
		GlobalVars.neighbors = new int[] { 1, 0, 2, 1 };
		GlobalVars.neighborsFrontier = new double[] { 1, 1, 1, 1 };
		GlobalVars.neighborsIndex = new int[] { 0, 1, 3, 4 };
		byte[] individual = { 0, 1, 0 };
		// Category 0: plots 0 and 2 (area 2, perimeter 8, two spots of area 1 and perimeter 4);
		// category 1: plot 1 (area 1, perimeter 4). Aptitude: mean per category, summed.
		double aptitude = (0.2 + 0.5) / 2 + 0.8;
		// Index 0 is left unused, so compactness[method] matches the method number.
		double[] compactness = {
				0, Math.PI / 4 + Math.PI / 4, // 1 circle by spot
				2.0 / 8 + 1.0 / 4, // 2 area / perimeter by category
				4 * Math.PI * 2 / 64 + 4 * Math.PI / 16, // 3 circle by category
				2 / (4 / Math.sqrt(Math.PI)) + 1 / (2 / Math.sqrt(Math.PI)), // 4 shape index by spot
				24 * 2 / (Math.sqrt(3) * 64) + 24 / (Math.sqrt(3) * 16), // 5 hexagon by category
				24 * (2.0 / 16) / (Math.sqrt(3) * 2) + 24 * (1.0 / 16) / Math.sqrt(3) }; // 6 hexagon by spot
		for (int method = 1; method <= 6; method++) {
			assertEquals("method " + method, 0.5 * compactness[method] + 0.5 * aptitude, fitness(method, individual), 1e-5);
		}
		double bySpot = 0.5 * compactness[1] + 0.5 * aptitude, byCategory = 0.5 * compactness[3] + 0.5 * aptitude;
		// Method 7 takes 1% of method 1 and 99% of method 3.
		assertEquals("method 7", 0.01 * bySpot + 0.99 * byCategory, fitness(7, individual), 1e-5);
		// Outside a category's limits the individual is marked with NaN.
		GlobalVars.categoryMinArea = new float[] { 0, 2 };
		for (int method = 1; method <= 7; method++) {
			// JUnit's assertEquals treats two NaN values as equal, so this passes only when the
			// fitness is NaN.
			assertEquals("method " + method, Double.NaN, fitness(method, individual), 0);
		}
	}

	@Test
	public void bySpotMethodsFollowASpotThroughFixedPlots() {
		// Plot 0 is the only variable one, in the middle between the fixed plots 1 and 2, both of
		// category 0: with plot 0 in category 0 the row is one spot of area 3 and perimeter 8.
		row(1, new byte[] { 0, 0, 0 }, new double[] { 2, 0 });
		// Plot 0 borders plots 1 and 2. Each of those borders only plot 0.
		GlobalVars.neighbors = new int[] { 1, 2, 0, 0 };
		GlobalVars.neighborsFrontier = new double[] { 1, 1, 1, 1 };
		GlobalVars.neighborsIndex = new int[] { 0, 2, 3, 4 };
		// Aptitude of the variable plot over the variable area of its category.
		assertEquals(0.5 * 4 * Math.PI * 3 / 64 + 0.5 * 0.2, fitness(1, (byte) 0), 1e-5);
		assertEquals(0.5 * 24 * (3.0 / 64) / Math.sqrt(3) + 0.5 * 0.2 / 3, fitness(6, (byte) 0), 1e-5);
	}

	@Test
	public void bySpotMethodsLeaveOutTheAptitudeOfACategoryHoldingOnlyFixedPlots() {
		// Plots 0 and 1 variable, both in category 1; plot 2 fixed in category 0, which holds no
		// variable area: only the aptitude of category 1 counts, 0.6 + 0.8 over an area of 2.
		row(2, new byte[] { 0, 0, 0 }, new double[] { 1, 0 });
		GlobalVars.neighbors = new int[] { 1, 0, 2, 1 };
		GlobalVars.neighborsFrontier = new double[] { 1, 1, 1, 1 };
		GlobalVars.neighborsIndex = new int[] { 0, 1, 3, 4 };
		// Category 1 is one spot of area 2 and perimeter 6, giving 4π·2/36. Category 0 is the
		// fixed plot, area 1 and perimeter 4, giving 4π/16. The aptitude is (0.6 + 0.8) / 2 = 0.7.
		double bySpot = 0.5 * (4 * Math.PI / 16 + 4 * Math.PI * 2 / 36) + 0.5 * 0.7;
		assertEquals(bySpot, fitness(1, (byte) 1, (byte) 1), 1e-5);
	}

	@Test
	public void byCategoryIncrementalFitnessEqualsTheFullOneWhenAMoveEmptiesACategory() {
		// Fractional areas and borders: taking plots 0 and 1 out of category 1 one by one leaves
		// rounding residue in its running totals.
		row(3, new byte[3], new double[] { 0, 0 });
		// Fractional areas and borders make the subtractions leave floating point residue.
		GlobalVars.area = new double[] { 0.1, 0.2, 0.7 };
		GlobalVars.perimeter = new double[] { 1.3, 1.9, 3.1 };
		GlobalVars.neighbors = new int[] { 1, 0, 2, 1 };
		GlobalVars.neighborsFrontier = new double[] { 0.3, 0.3, 0.7, 0.7 };
		GlobalVars.neighborsIndex = new int[] { 0, 1, 3, 4 };
		// Only the by-category methods 2, 3 and 5 are checked here.
		for (int method : new int[] { 2, 3, 5 }) {
			IndividualFitnessCalculation.setIndividualFitnessCalculationMethod(method);
			AbstractIndividualFitnessCalculation calculation = IndividualFitnessCalculation.getInstance();
			byte[] individual = { 1, 1, 0 };
			FitnessState state = new FitnessState();
			calculation.getIndividualFitness(individual, state);
			for (int plot = 0; plot < 2; plot++) {
				FitnessState stateNew = new FitnessState();
				// The move is passed separately, so individual must still hold the old category at
				// this point.
				double incremental = calculation.getNewIndividualFitness(plot, (byte) 0, individual, state, stateNew, new int[6]);
				// Applies the move only after the incremental value has been taken.
				individual[plot] = 0;
				assertEquals("method " + method + " plot " + plot, fitness(method, individual), incremental, 1e-9);
				// Carries the running totals on, so the next move starts from the state after this
				// one.
				state.copy(stateNew);
			}
		}
	}
}
