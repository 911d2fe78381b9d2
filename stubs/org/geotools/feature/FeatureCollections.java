/* Stand-in for GeoTools (not served by any registry here): see README, "Stand-ins". */
package org.geotools.feature;

import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;

public class FeatureCollections {

	public static FeatureCollection<SimpleFeatureType, SimpleFeature> newCollection() {
		return new FeatureCollection<SimpleFeatureType, SimpleFeature>();
	}
}
