/* Stand-in for SEXTANTE (not served by any registry here): see README, "Stand-ins". */
package es.unex.sextante.additionalInfo;

public class AdditionalInfoNumericalValue {

	/** The project's calls use 1 for whole numbers and 2 for decimals. */
	public static final int NUMERICAL_VALUE_INTEGER = 1;
}
