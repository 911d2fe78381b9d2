/* Stand-in for the GIS binding of SEXTANTE (not served by any registry here): see README, "Stand-ins". */
package es.unex.sextante.gvsig.core;

import java.io.IOException;
import java.io.UncheckedIOException;

import com.vividsolutions.jts.geom.Geometry;

import es.unex.sextante.dataObjects.LayerFile;
import es.unex.sextante.dataObjects.MemoryVectorLayer;

/** A layer written to a file in the layer file format. */
public class gvVectorLayer {

	private MemoryVectorLayer m_Layer;

	public void create(String name, String filename, int shapeType, Class[] types, String[] names, Object crs) {
		m_Layer = new MemoryVectorLayer(name, filename, shapeType, types, names);
	}

	public void addFeature(Geometry geometry, Object[] values) {
		m_Layer.addFeature(geometry, values);
	}

	/** Writes the features added so far to the file. */
	public void postProcess() {
		try {
			LayerFile.write(m_Layer, m_Layer.getFilename());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public void close() {
	}
}
