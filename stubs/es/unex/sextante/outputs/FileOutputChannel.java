/* Stand-in for SEXTANTE (not served by any registry here): see README, "Stand-ins". */
package es.unex.sextante.outputs;

public class FileOutputChannel implements IOutputChannel {

	private final String m_Filename;

	public FileOutputChannel(String filename) {
		m_Filename = filename;
	}

	public String getFilename() {
		return m_Filename;
	}

	public String getAsCommandLineParameter() {
		return m_Filename;
	}
}
