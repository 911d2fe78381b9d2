/* Stand-in for SEXTANTE (not served by any registry here): see README, "Stand-ins". */
package es.unex.sextante.exceptions;

public class NullParameterAdditionalInfoException extends GeoAlgorithmExecutionException {

	public NullParameterAdditionalInfoException(String message) {
		super(message);
	}
}
