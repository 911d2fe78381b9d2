/* Stand-in for SEXTANTE (not served by any registry here): see README, "Stand-ins". */
package es.unex.sextante.dataObjects;

import com.vividsolutions.jts.geom.Geometry;

public interface IVectorLayer extends ILayer {

	int SHAPE_TYPE_POINT = 0;
	int SHAPE_TYPE_LINE = 1;
	int SHAPE_TYPE_POLYGON = 2;

	IFeatureIterator iterator();

	int getShapesCount();

	int getShapeType();

	String getFilename();

	int getFieldCount();

	String getFieldName(int index);

	String[] getFieldNames();

	Class getFieldType(int index);

	Class[] getFieldTypes();

	int getFieldIndexByName(String name);

	void addFeature(Geometry geometry, Object[] values);
}
