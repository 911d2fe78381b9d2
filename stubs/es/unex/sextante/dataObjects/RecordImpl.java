/* Stand-in for SEXTANTE (not served by any registry here): see README, "Stand-ins". */
package es.unex.sextante.dataObjects;

/** A row of values: the record of a feature or of a table. */
public class RecordImpl implements IRecord {

	private final Object[] m_Values;

	public RecordImpl(Object[] values) {
		m_Values = values;
	}

	public Object getValue(int index) {
		return m_Values[index];
	}

	public Object[] getValues() {
		return m_Values;
	}
}
