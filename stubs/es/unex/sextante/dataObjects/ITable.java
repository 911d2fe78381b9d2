/* Stand-in for SEXTANTE (not served by any registry here): see README, "Stand-ins". */
package es.unex.sextante.dataObjects;

public interface ITable {

	IRecordsetIterator iterator();

	long getRecordCount();

	String[] getFieldNames();

	void addRecord(Object[] values);
}
