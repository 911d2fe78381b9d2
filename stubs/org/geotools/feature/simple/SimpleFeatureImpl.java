/* Stand-in for GeoTools (not served by any registry here): see README, "Stand-ins". */
package org.geotools.feature.simple;

import org.opengis.feature.simple.SimpleFeature;

/** A feature: its type and one value per attribute of the type. */
public class SimpleFeatureImpl implements SimpleFeature {

	private final SimpleFeatureTypeImpl type;
	private final Object[] values;

	public SimpleFeatureImpl(SimpleFeatureTypeImpl type, Object[] values) {
		this.type = type;
		this.values = values.clone();
	}

	public Object getDefaultGeometry() {
		int index = type.getGeometryIndex();
		return index < 0 ? null : values[index];
	}

	public Object getAttribute(String name) {
		int index = type.indexOf(name);
		return index < 0 ? null : values[index];
	}
}
