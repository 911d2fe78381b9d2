/* Stand-in for GeoTools (not served by any registry here): see README, "Stand-ins". */
package org.geotools.feature;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

/** Features held in memory, in the order they were added. */
public class FeatureCollection<T, F> {

	private final List<F> features = new ArrayList<F>();

	public FeatureIterator<F> features() {
		return new FeatureIterator<F>() {
			private int next = 0;

			public boolean hasNext() {
				return next < features.size();
			}

			public F next() {
				if (next >= features.size()) {
					throw new NoSuchElementException();
				}
				return features.get(next++);
			}

			public void close() {
			}
		};
	}

	public int size() {
		return features.size();
	}

	public boolean add(F feature) {
		return features.add(feature);
	}
}
