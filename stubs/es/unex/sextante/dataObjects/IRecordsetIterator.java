/* Stand-in for SEXTANTE (not served by any registry here): see README, "Stand-ins". */
package es.unex.sextante.dataObjects;

import es.unex.sextante.exceptions.IteratorException;

public interface IRecordsetIterator {

	boolean hasNext();

	IRecord next() throws IteratorException;

	void close();
}
