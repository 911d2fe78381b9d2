/* Stand-in for SEXTANTE (not served by any registry here): see README, "Stand-ins". */
package es.unex.sextante.core;

public class Sextante {

	/** No translation bundle ships: a key is its own text. */
	public static String getText(String key) {
		return key;
	}

	public static void addErrorToLog(Throwable e) {
		System.err.println("[ERROR] " + e);
	}

	public static void addInfoToLog(String info) {
		System.err.print(info.endsWith("\n") ? info : info + "\n");
	}
}
