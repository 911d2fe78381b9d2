/* Stand-in for SEXTANTE (not served by any registry here): see README, "Stand-ins". */
package es.unex.sextante.parameters;

import es.unex.sextante.dataObjects.ITable;
import es.unex.sextante.dataObjects.IVectorLayer;

/**
 * A parameter an algorithm declares and its current value. The public fields hold what its kind
 * needs: ParametersSet sets them when the parameter is declared.
 */
public class Parameter {

	public static final String VECTOR_LAYER = "vector layer";
	public static final String TABLE = "table";
	public static final String NUMERICAL_VALUE = "number";
	public static final String BOOLEAN = "boolean";
	public static final String STRING = "string";
	public static final String FILEPATH = "file path";
	public static final String SELECTION = "selection";
	public static final String TABLE_FIELD = "table field";
	public static final String FIXED_TABLE = "fixed table";

	private final String m_Name;
	private final String m_Description;
	private final String m_Kind;
	private Object m_Value;
	public boolean m_Mandatory;
	public int m_ShapeType = -1;
	public double m_Min = Double.NEGATIVE_INFINITY;
	public double m_Max = Double.POSITIVE_INFINITY;
	public String[] m_Options;
	public String m_Parent;
	public String[] m_Columns;
	public int m_Rows;

	public Parameter(String name, String description, String kind, Object defaultValue) {
		m_Name = name;
		m_Description = description;
		m_Kind = kind;
		m_Value = defaultValue;
	}

	/** Sets the value; a number outside the declared range, or of the wrong kind, is refused. */
	public boolean setParameterValue(Object value) {
		if (value != null && !fits(value)) {
			return false;
		}
		m_Value = value;
		return true;
	}

	private boolean fits(Object value) {
		if (m_Kind == NUMERICAL_VALUE) {
			if (!(value instanceof Number)) {
				return false;
			}
			double d = ((Number) value).doubleValue();
			return d >= m_Min && d <= m_Max;
		}
		if (m_Kind == VECTOR_LAYER) {
			return value instanceof IVectorLayer;
		}
		if (m_Kind == TABLE) {
			return value instanceof ITable;
		}
		if (m_Kind == SELECTION) {
			return value instanceof Integer && (Integer) value >= 0 && (Integer) value < m_Options.length;
		}
		if (m_Kind == TABLE_FIELD) {
			return value instanceof Integer;
		}
		if (m_Kind == BOOLEAN) {
			return value instanceof Boolean;
		}
		if (m_Kind == FIXED_TABLE) {
			return value instanceof FixedTableModel;
		}
		return true;
	}

	public String getParameterName() {
		return m_Name;
	}

	public String getParameterDescription() {
		return m_Description;
	}

	public String getParameterTypeName() {
		return m_Kind;
	}

	public Object getParameterValueAsObject() {
		return m_Value;
	}
}
