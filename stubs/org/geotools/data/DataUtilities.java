/* Stand-in for GeoTools (not served by any registry here): see README, "Stand-ins". */
package org.geotools.data;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryCollection;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.MultiLineString;
import com.vividsolutions.jts.geom.MultiPoint;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;

import org.geotools.feature.SchemaException;
import org.geotools.feature.simple.SimpleFeatureTypeImpl;
import org.opengis.feature.simple.SimpleFeatureType;

public class DataUtilities {

	private static final Class[] TYPES = { Integer.class, Long.class, Double.class, Float.class, String.class,
			Boolean.class, Geometry.class, Point.class, LineString.class, Polygon.class, MultiPoint.class,
			MultiLineString.class, MultiPolygon.class, GeometryCollection.class };

	/**
	 * A type from a spec "name:Type[:hint],...": Type is a simple class name as above (a name with no
	 * type is a String); the type name is not kept. Hints such as srid=N are accepted; no CRS is kept (layer files have none).
	 */
	public static SimpleFeatureType createType(String typeName, String spec) throws SchemaException {
		String[] attributes = spec.split(",");
		String[] names = new String[attributes.length];
		Class[] bindings = new Class[attributes.length];
		for (int i = 0; i < attributes.length; i++) {
			String[] parts = attributes[i].trim().split(":");
			names[i] = parts[0].startsWith("*") ? parts[0].substring(1) : parts[0];
			if (names[i].isEmpty()) {
				throw new SchemaException("No attribute name in '" + attributes[i] + "'");
			}
			bindings[i] = parts.length < 2 ? String.class : binding(parts[1]);
		}
		return new SimpleFeatureTypeImpl(names, bindings);
	}

	private static Class binding(String name) throws SchemaException {
		for (Class type : TYPES) {
			if (type.getSimpleName().equals(name)) {
				return type;
			}
		}
		// Only these simple names, while GeoTools also resolves full class names and more types,
		// such as Date.
		throw new SchemaException("Unknown attribute type '" + name + "'");
	}
}
