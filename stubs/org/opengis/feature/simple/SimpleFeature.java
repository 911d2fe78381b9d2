/* Stand-in for GeoAPI / OpenGIS (not served by any registry here): see README, "Stand-ins". */
package org.opengis.feature.simple;

public interface SimpleFeature {

	/** The value of the type's geometry attribute. */
	Object getDefaultGeometry();

	/** The value of the named attribute, or null if the type has no such attribute. */
	Object getAttribute(String name);
}
