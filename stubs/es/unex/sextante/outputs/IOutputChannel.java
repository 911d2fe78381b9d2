/* Stand-in for SEXTANTE (not served by any registry here): see README, "Stand-ins". */
package es.unex.sextante.outputs;

public interface IOutputChannel {

	String getAsCommandLineParameter();
}
