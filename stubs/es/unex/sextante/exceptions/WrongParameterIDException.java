/* Stand-in for SEXTANTE (not served by any registry here): see README, "Stand-ins". */
package es.unex.sextante.exceptions;

public class WrongParameterIDException extends GeoAlgorithmExecutionException {

	public WrongParameterIDException(String message) {
		super(message);
	}
}
