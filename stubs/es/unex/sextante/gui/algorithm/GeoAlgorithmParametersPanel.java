/* Stand-in for SEXTANTE's GUI (not served by any registry here): see README, "Parameter panels". */
package es.unex.sextante.gui.algorithm;

import javax.swing.JPanel;

import es.unex.sextante.core.GeoAlgorithm;

/**
 * An algorithm's custom parameters panel: the host calls init(algorithm) once, shows the panel,
 * and on OK calls assignParameters(), running the algorithm only when it returns true.
 * setParameterValue and setOutputValue fill the panel from a value given as text.
 */
public abstract class GeoAlgorithmParametersPanel extends JPanel {

	public abstract void init(GeoAlgorithm algorithm);

	public abstract boolean assignParameters();

	public abstract void setOutputValue(String outputName, String value);

	public abstract void setParameterValue(String parameterName, String value);
}
