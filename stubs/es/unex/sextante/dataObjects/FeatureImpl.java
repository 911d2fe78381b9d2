/* Stand-in for SEXTANTE (not served by any registry here): see README, "Stand-ins". */
package es.unex.sextante.dataObjects;

import com.vividsolutions.jts.geom.Geometry;

public class FeatureImpl implements IFeature {

	private final Geometry m_Geometry;
	private final IRecord m_Record;

	public FeatureImpl(Geometry geometry, Object[] values) {
		m_Geometry = geometry;
		m_Record = new RecordImpl(values);
	}

	public Geometry getGeometry() {
		return m_Geometry;
	}

	public IRecord getRecord() {
		return m_Record;
	}
}
