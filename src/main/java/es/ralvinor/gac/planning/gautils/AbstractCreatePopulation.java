/*
 * Fills one slice of a shared population array. run builds each individual with getIndividual and
 * scores it with getIndividualFitness. It stores both at the indexes from startIndex to
 * startIndex+iterations-1 and then writes the slice's fitness sum to param[0].
 */
package es.ralvinor.gac.planning.gautils;

public abstract class AbstractCreatePopulation implements Runnable{
	//First population index to fill
	protected int startIndex;
	
	protected int iterations;
	
	protected boolean allowEqualIndividuals;
	
	protected byte[][] population;

	protected double[] fitness;
	
	/**
	 * param[0] = sum of total fitness to modify
	 * other values inner use
	 */
	protected double[] param;
	
	protected abstract byte[] getIndividual();
	
	protected abstract double getIndividualFitness(byte[] ind);
	
	public AbstractCreatePopulation(int start, int iter, boolean allowEqualInd, byte[][] popu, double[] fit, double[] data) {
		this.startIndex =start;
		this.iterations = iter;
		this.allowEqualIndividuals =allowEqualInd;
		this.population = popu;
		this.fitness = fit;
		this.param = data;
	}

	@Override
	public final void run() {
		byte[] child;
		double childFitness;
		// startIndex is advanced in place, so a second call to run would fill the next slice. It
		// does not refill this one.
		int end = startIndex+iterations;
		double completeFitness = 0;

		while(startIndex < end) {
			child = getIndividual();
			childFitness = getIndividualFitness(child); 
			population[startIndex] = child;
			fitness[startIndex] = childFitness;
			completeFitness += childFitness;
			startIndex++;
		}
		
		// This overwrites param[0] instead of adding to it. With zero iterations the value is 0.
		param[0] = completeFitness;
	}
}
