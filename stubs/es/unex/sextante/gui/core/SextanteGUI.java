/* Stand-in for SEXTANTE's GUI (not served by any registry here): see README, "Stand-ins" and "Parameter panels". */
package es.unex.sextante.gui.core;

/** The GUI's entry point; panels reach the layers and tables loaded in the GIS through it. */
public class SextanteGUI {

	private static final InputFactory INPUT_FACTORY = new InputFactory();

	public static InputFactory getInputFactory() {
		return INPUT_FACTORY;
	}
}
