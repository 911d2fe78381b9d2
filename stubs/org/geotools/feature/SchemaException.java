/* Stand-in for GeoTools (not served by any registry here): see README, "Stand-ins". */
package org.geotools.feature;

public class SchemaException extends Exception {

	private static final long serialVersionUID = 1L;

	public SchemaException(String message) {
		super(message);
	}
}
