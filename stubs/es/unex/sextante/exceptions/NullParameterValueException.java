/* Stand-in for SEXTANTE (not served by any registry here): see README, "Stand-ins". */
package es.unex.sextante.exceptions;

public class NullParameterValueException extends GeoAlgorithmExecutionException {

	public NullParameterValueException(String message) {
		super(message);
	}
}
