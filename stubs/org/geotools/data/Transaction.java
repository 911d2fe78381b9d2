/* Stand-in for GeoTools (not served by any registry here): see README, "Stand-ins". */
package org.geotools.data;

import java.io.IOException;

public interface Transaction {

	/** What a store keeps in a transaction until it is committed or rolled back. */
	interface State {

		void commit() throws IOException;

		void rollback() throws IOException;
	}

	void putState(Object key, State state);

	State getState(Object key);

	void commit() throws IOException;

	void rollback() throws IOException;

	void close() throws IOException;
}
