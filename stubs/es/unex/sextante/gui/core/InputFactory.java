/* Stand-in for SEXTANTE's GUI input factory (not served by any registry here): see README, "Parameter panels". */
package es.unex.sextante.gui.core;

import java.util.ArrayList;
import java.util.List;

import es.unex.sextante.dataObjects.ILayer;
import es.unex.sextante.dataObjects.ITable;
import es.unex.sextante.dataObjects.IVectorLayer;

/** The layers and tables loaded in the GIS, in the order they were loaded. */
public class InputFactory {

	private final List<Object> m_Objects = new ArrayList<Object>();

	/** Loads a layer or a table (what LayerFile.read gives). */
	public synchronized void add(Object object) {
		m_Objects.add(object);
	}

	/** Unloads everything. */
	public synchronized void clear() {
		m_Objects.clear();
	}

	public synchronized ILayer[] getLayers() {
		List<ILayer> layers = new ArrayList<ILayer>();
		for (Object o : m_Objects) {
			if (o instanceof ILayer) {
				layers.add((ILayer) o);
			}
		}
		return layers.toArray(new ILayer[0]);
	}

	/** The vector layers of a shape type (0 point, 1 line, 2 polygon), or all of them for -1. */
	public synchronized IVectorLayer[] getVectorLayers(int shapeType) {
		List<IVectorLayer> layers = new ArrayList<IVectorLayer>();
		for (Object o : m_Objects) {
			if (o instanceof IVectorLayer && (shapeType < 0 || ((IVectorLayer) o).getShapeType() == shapeType)) {
				layers.add((IVectorLayer) o);
			}
		}
		return layers.toArray(new IVectorLayer[0]);
	}

	public synchronized ITable[] getTables() {
		List<ITable> tables = new ArrayList<ITable>();
		for (Object o : m_Objects) {
			if (o instanceof ITable) {
				tables.add((ITable) o);
			}
		}
		return tables.toArray(new ITable[0]);
	}
}
