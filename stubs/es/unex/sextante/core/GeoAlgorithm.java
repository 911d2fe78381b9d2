/* Stand-in for SEXTANTE (not served by any registry here): see README, "Stand-ins". */
package es.unex.sextante.core;

import es.unex.sextante.dataObjects.ITable;
import es.unex.sextante.dataObjects.IVectorLayer;
import es.unex.sextante.dataObjects.MemoryTable;
import es.unex.sextante.dataObjects.MemoryVectorLayer;
import es.unex.sextante.exceptions.GeoAlgorithmExecutionException;
import es.unex.sextante.exceptions.UnsupportedOutputChannelException;
import es.unex.sextante.exceptions.WrongOutputIDException;
import es.unex.sextante.outputs.FileOutputChannel;
import es.unex.sextante.outputs.IOutputChannel;
import es.unex.sextante.outputs.Output;

/**
 * An algorithm: the host creates it, calls defineCharacteristics(), fills its parameters and
 * output channels, calls processAlgorithm() and then writes its outputs.
 */
public abstract class GeoAlgorithm {

	protected ParametersSet m_Parameters = new ParametersSet();
	protected OutputObjectsSet m_OutputObjects = new OutputObjectsSet();
	protected OutputFactory m_OutputFactory = new OutputFactory();
	protected ITaskMonitor m_Task = new ITaskMonitor() {
		public boolean isCanceled() {
			return false;
		}
	};
	private String m_Name;
	private String m_Group;

	public abstract void defineCharacteristics();

	public abstract boolean processAlgorithm() throws GeoAlgorithmExecutionException;

	public void setName(String name) {
		m_Name = name;
	}

	public String getName() {
		return m_Name;
	}

	public void setGroup(String group) {
		m_Group = group;
	}

	public String getGroup() {
		return m_Group;
	}

	/** Reports progress; returns false when the run is cancelled, which it never is here. */
	public boolean setProgress(int step, int total) {
		return !m_Task.isCanceled();
	}

	/** The host shows no progress bar: the text is dropped. */
	public void setProgressText(String text) {
	}

	public ParametersSet getParameters() {
		return m_Parameters;
	}

	public OutputObjectsSet getOutputObjects() {
		return m_OutputObjects;
	}

	public void addOutputVectorLayer(String id, String description, int shapeType) {
		m_OutputObjects.add(new Output(id, description, Output.VECTOR_LAYER, shapeType));
	}

	public void addOutputTable(String id, String description) {
		m_OutputObjects.add(new Output(id, description, Output.TABLE, -1));
	}

	public void addOutputText(String id, String description, String html) {
		Output output = new Output(id, description, Output.TEXT, -1);
		output.setOutputObject(html);
		m_OutputObjects.add(output);
	}

	private Output outputFor(String id) throws UnsupportedOutputChannelException {
		try {
			return m_OutputObjects.getOutput(id);
		} catch (WrongOutputIDException e) {
			throw new UnsupportedOutputChannelException(e.getMessage());
		}
	}

	private static String filename(Output output) {
		IOutputChannel channel = output.getOutputChannel();
		return channel instanceof FileOutputChannel ? ((FileOutputChannel) channel).getFilename() : null;
	}

	public IVectorLayer getNewVectorLayer(String id, String name, int shapeType, Class[] types, String[] names)
			throws UnsupportedOutputChannelException {
		Output output = outputFor(id);
		IVectorLayer layer = new MemoryVectorLayer(name, filename(output), shapeType, types, names);
		output.setOutputObject(layer);
		return layer;
	}

	public ITable getNewTable(String id, String name, Class[] types, String[] names)
			throws UnsupportedOutputChannelException {
		Output output = outputFor(id);
		ITable table = new MemoryTable(name, types, names);
		output.setOutputObject(table);
		return table;
	}
}
