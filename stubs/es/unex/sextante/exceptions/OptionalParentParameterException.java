/* Stand-in for SEXTANTE (not served by any registry here): see README, "Stand-ins". */
package es.unex.sextante.exceptions;

public class OptionalParentParameterException extends Exception {

	public OptionalParentParameterException(String message) {
		super(message);
	}
}
