/* Stand-in for SEXTANTE (not served by any registry here): see README, "Stand-ins". */
package es.unex.sextante.exceptions;

public class GeoAlgorithmExecutionException extends Exception {

	public GeoAlgorithmExecutionException(String message) {
		super(message);
	}
}
