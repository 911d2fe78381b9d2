/* Stand-in for SEXTANTE (not served by any registry here): see README, "Stand-ins". */
package es.unex.sextante.exceptions;

public class IteratorException extends GeoAlgorithmExecutionException {

	public IteratorException(String message) {
		super(message);
	}
}
