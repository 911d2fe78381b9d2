/* Stand-in for GeoAPI / OpenGIS (not served by any registry here): see README, "Stand-ins". */
package org.opengis.feature.simple;

/** A feature type: its attribute names and classes are held by GeoTools' SimpleFeatureTypeImpl. */
public interface SimpleFeatureType {
}
