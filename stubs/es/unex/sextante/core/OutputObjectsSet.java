/* Stand-in for SEXTANTE (not served by any registry here): see README, "Stand-ins". */
package es.unex.sextante.core;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import es.unex.sextante.exceptions.WrongOutputIDException;
import es.unex.sextante.outputs.Output;

public class OutputObjectsSet implements Iterable<Output> {

	private final List<Output> m_Outputs = new ArrayList<Output>();

	public Output getOutput(String id) throws WrongOutputIDException {
		for (Output output : m_Outputs) {
			if (output.getName().equals(id)) {
				return output;
			}
		}
		throw new WrongOutputIDException("Unknown output: " + id);
	}

	public void remove(String id) {
		for (Iterator<Output> it = m_Outputs.iterator(); it.hasNext();) {
			if (it.next().getName().equals(id)) {
				it.remove();
			}
		}
	}

	void add(Output output) {
		remove(output.getName());
		m_Outputs.add(output);
	}

	public Iterator<Output> iterator() {
		return new ArrayList<Output>(m_Outputs).iterator();
	}
}
