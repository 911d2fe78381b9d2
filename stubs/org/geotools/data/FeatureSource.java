/* Stand-in for GeoTools (not served by any registry here): see README, "Stand-ins". */
package org.geotools.data;

import java.io.IOException;

import org.geotools.feature.FeatureCollection;

public interface FeatureSource<T, F> {

	FeatureCollection<T, F> getFeatures() throws IOException;
}
