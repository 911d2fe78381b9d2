/* Stand-in for SEXTANTE (not served by any registry here): see README, "Stand-ins". */
package es.unex.sextante.exceptions;

public class UnsupportedOutputChannelException extends GeoAlgorithmExecutionException {

	public UnsupportedOutputChannelException(String message) {
		super(message);
	}
}
