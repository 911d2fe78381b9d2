/* Stand-in for SEXTANTE (not served by any registry here): see README, "Stand-ins". */
package es.unex.sextante.dataObjects;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.vividsolutions.jts.geom.Geometry;

import es.unex.sextante.exceptions.IteratorException;

/** A vector layer held in memory; read from and written to a layer file by LayerFile. */
public class MemoryVectorLayer implements IVectorLayer {

	private final String m_Name;
	private final String m_Filename;
	private int m_ShapeType;
	private final Class[] m_Types;
	private final String[] m_Names;
	private final List<IFeature> m_Features = new ArrayList<IFeature>();

	public MemoryVectorLayer(String name, String filename, int shapeType, Class[] types, String[] names) {
		m_Name = name;
		m_Filename = filename;
		m_ShapeType = shapeType;
		m_Types = types.clone();
		m_Names = names.clone();
	}

	public synchronized void addFeature(Geometry geometry, Object[] values) {
		if (m_ShapeType < 0 && geometry != null) {
			m_ShapeType = LayerFile.shapeTypeOf(geometry);
		}
		m_Features.add(new FeatureImpl(geometry, values == null ? new Object[m_Names.length] : values.clone()));
	}

	public synchronized IFeatureIterator iterator() {
		final Iterator<IFeature> it = new ArrayList<IFeature>(m_Features).iterator();
		return new IFeatureIterator() {
			public boolean hasNext() {
				return it.hasNext();
			}

			public IFeature next() throws IteratorException {
				if (!it.hasNext()) {
					throw new IteratorException("No more features");
				}
				return it.next();
			}

			public void close() {
			}
		};
	}

	public synchronized int getShapesCount() {
		return m_Features.size();
	}

	public int getShapeType() {
		return m_ShapeType;
	}

	public String getName() {
		return m_Name;
	}

	public String getFilename() {
		return m_Filename;
	}

	public int getFieldCount() {
		return m_Names.length;
	}

	public String getFieldName(int index) {
		return m_Names[index];
	}

	public String[] getFieldNames() {
		return m_Names.clone();
	}

	public Class getFieldType(int index) {
		return m_Types[index];
	}

	public Class[] getFieldTypes() {
		return m_Types.clone();
	}

	public int getFieldIndexByName(String name) {
		for (int i = 0; i < m_Names.length; i++) {
			if (m_Names[i].equalsIgnoreCase(name)) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public String toString() {
		return m_Name;
	}
}
