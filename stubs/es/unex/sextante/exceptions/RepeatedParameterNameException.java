/* Stand-in for SEXTANTE (not served by any registry here): see README, "Stand-ins". */
package es.unex.sextante.exceptions;

public class RepeatedParameterNameException extends Exception {

	public RepeatedParameterNameException(String message) {
		super(message);
	}
}
