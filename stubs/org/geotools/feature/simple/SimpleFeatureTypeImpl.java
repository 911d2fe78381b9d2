/* Stand-in for GeoTools (not served by any registry here): see README, "Stand-ins". */
package org.geotools.feature.simple;

import com.vividsolutions.jts.geom.Geometry;

import org.opengis.feature.simple.SimpleFeatureType;

/** A feature type's attributes (names and classes, in order); the first geometry attribute is the default one. */
public class SimpleFeatureTypeImpl implements SimpleFeatureType {

	private final String[] names;
	private final Class[] bindings;

	public SimpleFeatureTypeImpl(String[] names, Class[] bindings) {
		this.names = names.clone();
		this.bindings = bindings.clone();
	}

	public int getAttributeCount() {
		return names.length;
	}

	public String getName(int index) {
		return names[index];
	}

	public Class getBinding(int index) {
		return bindings[index];
	}

	/** The index of the named attribute, or -1. */
	public int indexOf(String name) {
		for (int i = 0; i < names.length; i++) {
			if (names[i].equals(name)) {
				return i;
			}
		}
		return -1;
	}

	/** The index of the default geometry attribute, or -1 when the type has none. */
	public int getGeometryIndex() {
		for (int i = 0; i < bindings.length; i++) {
			if (Geometry.class.isAssignableFrom(bindings[i])) {
				return i;
			}
		}
		return -1;
	}
}
