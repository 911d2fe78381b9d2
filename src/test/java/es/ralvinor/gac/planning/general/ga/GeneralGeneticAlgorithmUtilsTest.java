/*
 * Checks GeneralGeneticAlgorithmUtils on six unit squares in a row held in GlobalVars.
 * checkIndividual must repair an individual outside the area limits into one within them that
 * matches no listed individual. mutation must draw new categories weighted by their minimum areas.
 * Each test calls row first, because the tests and utilities rely on those globals.
 */
package es.ralvinor.gac.planning.general.ga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import es.ralvinor.gac.planning.general.GlobalVars;
import es.ralvinor.gac.planning.general.fitness.IndividualFitnessCalculation;

public class GeneralGeneticAlgorithmUtilsTest {

	/** Six unit squares in a row, all variable, two categories of at most 4 and at least 1. */
	private static void row(float minAreaSum) {
		int plots = 6;
		GlobalVars.plotsNumber = plots;
		GlobalVars.variablePlotsNumber = plots;
		GlobalVars.categoriesNumber = 2;
		GlobalVars.categoryMinArea = new float[] { 1, 1 };
		GlobalVars.categoryMaxArea = new float[] { 4, 4 };
		GlobalVars.categoryCompactnessRate = new float[] { 1, 1 };
		GlobalVars.categoryAptitudRate = new float[] { 1, 1 };
		GlobalVars.categoryMinAreaSum = minAreaSum;
		GlobalVars.aptitudes = new float[plots * 2];
		java.util.Arrays.fill(GlobalVars.aptitudes, 0.5f);
		GlobalVars.area = new double[plots];
		GlobalVars.perimeter = new double[plots];
		java.util.Arrays.fill(GlobalVars.area, 1);
		java.util.Arrays.fill(GlobalVars.perimeter, 4);
		GlobalVars.categoriesArea = new double[2];
		GlobalVars.initialCat = new byte[plots];
		// A row of six has five shared borders, each listed once from each side, giving ten
		// neighbor entries.
		GlobalVars.neighbors = new int[2 * (plots - 1)];
		GlobalVars.neighborsFrontier = new double[2 * (plots - 1)];
		// Plot p's neighbors are the entries from neighborsIndex[p] up to neighborsIndex[p + 1],
		// so the array has one extra slot, set after the loop.
		GlobalVars.neighborsIndex = new int[plots + 1];
		int n = 0;
		for (int p = 0; p < plots; p++) {
			GlobalVars.neighborsIndex[p] = n;
			// q takes p - 1 and p + 1; plot 0 has no left neighbor and plot 5 no right one.
			for (int q = p - 1; q <= p + 1; q += 2) {
				if (q >= 0 && q < plots) {
					GlobalVars.neighbors[n] = q;
					GlobalVars.neighborsFrontier[n++] = 1;
				}
			}
		}
		GlobalVars.neighborsIndex[plots] = n;
		GlobalVars.compactnessRate = 0.5;
		GlobalVars.aptitudRate = 0.5;
		// Fixes the fitness method, so the fitness returned below can be recomputed with the same
		// one.
		IndividualFitnessCalculation.setIndividualFitnessCalculationMethod(2);
	}

	private static int count(byte[] individual, int category) {
		int n = 0;
		for (byte c : individual) {
			n += c == category ? 1 : 0;
		}
		return n;
	}

	@Test
	public void checkIndividualRepairsAnIndividualOutsideTheAreaLimitsAndAvoidsRepeats() {
		row(0);
		byte[][] population = { { 0, 0, 1, 1, 0, 1 }, new byte[6] };
		for (int i = 0; i < 20; i++) {
			byte[] individual = new byte[6]; // all in category 0: area 6 over its 4, and 0 under 1
			double fitness = GeneralGeneticAlgorithmUtils.checkIndividual(individual, Double.NaN, true, population, 0, 1, 0.2, false);

			assertFalse(Double.isNaN(fitness));
			// The returned fitness is that of the array as left, so the repair is written into
			// individual itself.
			assertEquals(IndividualFitnessCalculation.getInstance().getIndividualFitness(individual), fitness, 0);
			assertTrue(count(individual, 0) >= 1 && count(individual, 0) <= 4);
			assertTrue(count(individual, 1) >= 1 && count(individual, 1) <= 4);
			assertFalse(GeneralGeneticAlgorithmUtils.equals(population, 0, 1, individual));
		}
	}

	/**
	 * The timeout fails the test instead of letting it hang if a draw keeps retrying when only one
	 * category has weight.
	 */
	@Test(timeout = 60000)
	public void mutationDrawsAnotherCategoryWeightedByMinimumArea() {
		row(0); // no minimum areas: uniform draw
		for (int i = 0; i < 20; i++) {
			byte[] child = new byte[6];
			// Rate 1/6 of six genes changes one gene; with two categories and every gene at 0, it
			// can only become 1.
			GeneralGeneticAlgorithmUtils.mutation(child, 1.0 / 6); // one gene
			assertEquals(5, count(child, 0));
			assertEquals(1, count(child, 1));
		}
		row(2); // minimum areas {1, 1}
		GlobalVars.categoriesNumber = 3; // a third category of minimum 0 is never drawn
		// Category 2 has minimum 0 out of the sum 2, so its weight is zero; categories 0 and 1
		// weigh one half each.
		GlobalVars.categoryMinArea = new float[] { 1, 1, 0 };
		for (int i = 0; i < 20; i++) {
			byte[] child = new byte[6];
			GeneralGeneticAlgorithmUtils.mutation(child, 0.5);
			assertEquals(0, count(child, 2));
			assertTrue(count(child, 1) >= 1 && count(child, 1) <= 3);
		}
		// Only category 1 can be drawn, and every gene already holds it: each gene keeps it.
		GlobalVars.categoriesNumber = 2;
		GlobalVars.categoryMinArea = new float[] { 0, 1 };
		GlobalVars.categoryMinAreaSum = 1;
		byte[] child = { 1, 1, 1, 1, 1, 1 };
		GeneralGeneticAlgorithmUtils.mutation(child, 0.5);
		assertEquals(6, count(child, 1));
	}
}
