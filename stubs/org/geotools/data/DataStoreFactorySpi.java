/* Stand-in for GeoTools (not served by any registry here): see README, "Stand-ins". */
package org.geotools.data;

import java.io.IOException;
import java.io.Serializable;
import java.util.Map;

public interface DataStoreFactorySpi {

	DataStore createNewDataStore(Map<String, Serializable> params) throws IOException;
}
