/* Stand-in for GeoTools (not served by any registry here): see README, "Stand-ins". */
package org.geotools.data;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class DefaultTransaction implements Transaction {

	private final String handle;
	private Map<Object, State> states = new LinkedHashMap<Object, State>();

	public DefaultTransaction(String handle) {
		this.handle = handle;
	}

	/**
	 * GeoTools also calls state.setTransaction(this); this stub just stores the state, replacing
	 * any under the key.
	 */
	public void putState(Object key, State state) {
		states().put(key, state);
	}

	public State getState(Object key) {
		return states().get(key);
	}

	public void commit() throws IOException {
		for (State state : new ArrayList<State>(states().values())) {
			state.commit();
		}
	}

	public void rollback() throws IOException {
		for (State state : new ArrayList<State>(states().values())) {
			state.rollback();
		}
	}

	public void close() {
		states = null;
	}

	private Map<Object, State> states() {
		if (states == null) {
			throw new IllegalStateException("Transaction '" + handle + "' has been closed");
		}
		return states;
	}
}
