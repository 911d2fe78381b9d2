/* Stand-in for GeoTools (not served by any registry here): see README, "Stand-ins". */
package org.geotools.data;

import java.io.IOException;
import java.io.Serializable;
import java.net.URL;
import java.util.Map;

import org.geotools.data.shapefile.ShapefileDataStore;

public class DataStoreFinder {

	/** The shapefile data store of the "url" parameter (a layer file), or null when there is none. */
	public static DataStore getDataStore(Map<String, Serializable> params) throws IOException {
		Object url = params.get("url");
		// Shapefiles only, unlike GeoTools.
		return url instanceof URL ? new ShapefileDataStore((URL) url) : null;
	}
}
