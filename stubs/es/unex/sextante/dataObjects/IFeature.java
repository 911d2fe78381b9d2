/* Stand-in for SEXTANTE (not served by any registry here): see README, "Stand-ins". */
package es.unex.sextante.dataObjects;

import com.vividsolutions.jts.geom.Geometry;

public interface IFeature {

	Geometry getGeometry();

	IRecord getRecord();
}
