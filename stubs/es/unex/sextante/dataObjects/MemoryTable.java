/* Stand-in for SEXTANTE (not served by any registry here): see README, "Stand-ins". */
package es.unex.sextante.dataObjects;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import es.unex.sextante.exceptions.IteratorException;

/** A table held in memory; read from and written to a table file by LayerFile. */
public class MemoryTable implements ITable {

	private final String m_Name;
	private final Class[] m_Types;
	private final String[] m_Names;
	private final List<IRecord> m_Records = new ArrayList<IRecord>();

	public MemoryTable(String name, Class[] types, String[] names) {
		m_Name = name;
		m_Types = types.clone();
		m_Names = names.clone();
	}

	public synchronized void addRecord(Object[] values) {
		m_Records.add(new RecordImpl(values.clone()));
	}

	public synchronized IRecordsetIterator iterator() {
		final Iterator<IRecord> it = new ArrayList<IRecord>(m_Records).iterator();
		return new IRecordsetIterator() {
			public boolean hasNext() {
				return it.hasNext();
			}

			public IRecord next() throws IteratorException {
				if (!it.hasNext()) {
					throw new IteratorException("No more records");
				}
				return it.next();
			}

			public void close() {
			}
		};
	}

	public synchronized long getRecordCount() {
		return m_Records.size();
	}

	public String[] getFieldNames() {
		return m_Names.clone();
	}

	public Class[] getFieldTypes() {
		return m_Types.clone();
	}

	public String getName() {
		return m_Name;
	}

	@Override
	public String toString() {
		return m_Name;
	}
}
