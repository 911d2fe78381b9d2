/* Stand-in for SEXTANTE (not served by any registry here): see README, "Stand-ins". */
package es.unex.sextante.exceptions;

public class WrongOutputIDException extends GeoAlgorithmExecutionException {

	public WrongOutputIDException(String message) {
		super(message);
	}
}
