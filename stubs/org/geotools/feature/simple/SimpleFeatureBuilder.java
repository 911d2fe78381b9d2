/* Stand-in for GeoTools (not served by any registry here): see README, "Stand-ins". */
package org.geotools.feature.simple;

import java.util.ArrayList;
import java.util.List;

import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;

/**
 * Collects attribute values in the type's order; buildFeature makes the feature and starts a new
 * one (feature ids are not kept). Numbers are converted to the attribute's number class; an
 * attribute not given is null.
 */
public class SimpleFeatureBuilder {

	private final SimpleFeatureTypeImpl type;
	private final List<Object> values = new ArrayList<Object>();

	public SimpleFeatureBuilder(SimpleFeatureType type) {
		this.type = (SimpleFeatureTypeImpl) type;
	}

	public void add(Object value) {
		if (values.size() >= type.getAttributeCount()) {
			throw new IllegalArgumentException("Can handle " + type.getAttributeCount() + " attributes only");
		}
		values.add(convert(value, type.getBinding(values.size())));
	}

	public SimpleFeature buildFeature(String id) {
		Object[] row = new Object[type.getAttributeCount()];
		for (int i = 0; i < values.size(); i++) {
			row[i] = values.get(i);
		}
		values.clear();
		return new SimpleFeatureImpl(type, row);
	}

	private static Object convert(Object value, Class binding) {
		// Only numbers are converted here; GeoTools also converts other values, such as strings to
		// numbers.
		if (!(value instanceof Number) || binding.isInstance(value)) {
			return value;
		}
		Number n = (Number) value;
		if (binding == Integer.class) {
			return Integer.valueOf(n.intValue());
		}
		if (binding == Long.class) {
			return Long.valueOf(n.longValue());
		}
		if (binding == Double.class) {
			return Double.valueOf(n.doubleValue());
		}
		if (binding == Float.class) {
			return Float.valueOf(n.floatValue());
		}
		return value;
	}
}
