/* Stand-in for GeoTools (not served by any registry here): see README, "Stand-ins". */
package org.geotools.data;

import java.io.IOException;

import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;

public interface DataStore {

	String[] getTypeNames() throws IOException;

	FeatureSource<SimpleFeatureType, SimpleFeature> getFeatureSource(String typeName) throws IOException;
}
