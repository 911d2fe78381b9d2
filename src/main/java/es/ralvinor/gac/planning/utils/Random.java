package es.ralvinor.gac.planning.utils;

import java.util.concurrent.ThreadLocalRandom;

/**
 * Random numbers for the algorithms, safe to call from several threads at once.
 * 
 */
public final class Random {

	private Random() {
	}

	/**
	 * Returns a random int of the whole int range (it may be 0 or negative)
	 * 
	 * @return random int
	 */
	public static final int nextInt() {
		// Each thread draws from its own ThreadLocalRandom, so concurrent callers share no
		// generator state.
		return ThreadLocalRandom.current().nextInt();
	}

	/**
	 * Returns a random int in [0, bound)
	 * 
	 * @param bound
	 *            - upper limit, excluded; it must be positive
	 * @return random int
	 */
	public static final int nextInt(final int bound) {
		// ThreadLocalRandom throws IllegalArgumentException when bound is zero or negative.
		return ThreadLocalRandom.current().nextInt(bound);
	}

	/**
	 * Returns a random double in [0, 1)
	 * 
	 * @return random double
	 */
	public static final double nextDouble() {
		// 1.0 itself is never returned.
		return ThreadLocalRandom.current().nextDouble();
	}
}
