/* Stand-in for SEXTANTE (not served by any registry here): see README, "Stand-ins". */
package es.unex.sextante.core;

public class OutputFactory {

	/** Layer files keep no coordinate reference system. */
	public Object getDefaultCRS() {
		return null;
	}
}
