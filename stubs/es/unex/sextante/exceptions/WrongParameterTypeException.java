/* Stand-in for SEXTANTE (not served by any registry here): see README, "Stand-ins". */
package es.unex.sextante.exceptions;

public class WrongParameterTypeException extends GeoAlgorithmExecutionException {

	public WrongParameterTypeException(String message) {
		super(message);
	}
}
