/* Stand-in for GeoTools (not served by any registry here): see README, "Stand-ins". */
package org.geotools.data.shapefile;

import java.io.IOException;
import java.io.Serializable;
import java.net.URL;
import java.util.Map;

import org.geotools.data.DataStore;
import org.geotools.data.DataStoreFactorySpi;

public class ShapefileDataStoreFactory implements DataStoreFactorySpi {

	/** A store for the layer file at the "url" parameter; "create spatial index" is ignored (layer files have none). */
	public DataStore createNewDataStore(Map<String, Serializable> params) throws IOException {
		Object url = params.get("url");
		if (!(url instanceof URL)) {
			throw new IOException("No 'url' parameter");
		}
		return new ShapefileDataStore((URL) url);
	}
}
