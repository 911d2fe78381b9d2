/*
 * Checked exception for planning failures that keeps the message in its own field and returns it
 * from getMessage.
 */
package es.ralvinor.gac.planning;

public class PlanningAlgorithmException extends Exception {

	private static final long serialVersionUID = 7835924267319382763L;

	private String message;
	

	public PlanningAlgorithmException(String message) {
		super(message);
		this.message = message;
	}

	@Override
	public String getMessage() {
		return this.message;
	}

}
