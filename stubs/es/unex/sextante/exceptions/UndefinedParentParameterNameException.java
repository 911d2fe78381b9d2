/* Stand-in for SEXTANTE (not served by any registry here): see README, "Stand-ins". */
package es.unex.sextante.exceptions;

public class UndefinedParentParameterNameException extends Exception {

	public UndefinedParentParameterNameException(String message) {
		super(message);
	}
}
