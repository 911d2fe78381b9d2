/* Stand-in for GeoTools (not served by any registry here): see README, "Stand-ins". */
package org.geotools.feature;

public interface FeatureIterator<F> {

	boolean hasNext();

	F next();

	void close();
}
