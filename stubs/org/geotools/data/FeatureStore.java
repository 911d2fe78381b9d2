/* Stand-in for GeoTools (not served by any registry here): see README, "Stand-ins". */
package org.geotools.data;

import java.io.IOException;

import org.geotools.feature.FeatureCollection;

public interface FeatureStore<T, F> extends FeatureSource<T, F> {

	/** Later changes wait for the transaction's commit; with no transaction they are written at once. */
	void setTransaction(Transaction transaction);

	void addFeatures(FeatureCollection<T, F> collection) throws IOException;
}
