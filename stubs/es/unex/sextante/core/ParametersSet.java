/* Stand-in for SEXTANTE (not served by any registry here): see README, "Stand-ins". */
package es.unex.sextante.core;

import java.util.ArrayList;
import java.util.List;

import es.unex.sextante.dataObjects.ITable;
import es.unex.sextante.dataObjects.IVectorLayer;
import es.unex.sextante.exceptions.NullParameterAdditionalInfoException;
import es.unex.sextante.exceptions.NullParameterValueException;
import es.unex.sextante.exceptions.OptionalParentParameterException;
import es.unex.sextante.exceptions.RepeatedParameterNameException;
import es.unex.sextante.exceptions.UndefinedParentParameterNameException;
import es.unex.sextante.exceptions.WrongParameterIDException;
import es.unex.sextante.exceptions.WrongParameterTypeException;
import es.unex.sextante.parameters.FixedTableModel;
import es.unex.sextante.parameters.Parameter;

/** The parameters an algorithm declares, in order, each with its default value. */
public class ParametersSet {

	private final List<Parameter> m_Parameters = new ArrayList<Parameter>();

	private Parameter add(String id, String description, String kind, Object defaultValue)
			throws RepeatedParameterNameException {
		for (Parameter p : m_Parameters) {
			if (p.getParameterName().equals(id)) {
				throw new RepeatedParameterNameException("Repeated parameter: " + id);
			}
		}
		Parameter parameter = new Parameter(id, description, kind, defaultValue);
		m_Parameters.add(parameter);
		return parameter;
	}

	public void addBoolean(String id, String description, boolean defaultValue) throws RepeatedParameterNameException {
		add(id, description, Parameter.BOOLEAN, Boolean.valueOf(defaultValue));
	}

	/**
	 * Only the parameter's name and kind are kept here, and its value starts as null: isFolder,
	 * isOpenDialog and extension are ignored, whereas SEXTANTE keeps them with the parameter as
	 * its file-path settings.
	 */
	public void addFilepath(String id, String description, boolean isFolder, boolean isOpenDialog, String extension)
			throws RepeatedParameterNameException {
		add(id, description, Parameter.FILEPATH, null);
	}

	public void addFixedTable(String id, String description, String[] columns, int rows, boolean isNumberOfRowsFixed)
			throws RepeatedParameterNameException {
		Parameter p = add(id, description, Parameter.FIXED_TABLE, new FixedTableModel(columns, rows, isNumberOfRowsFixed));
		p.m_Columns = columns.clone();
		p.m_Rows = rows;
	}

	public void addInputTable(String id, String description, boolean mandatory) throws RepeatedParameterNameException {
		add(id, description, Parameter.TABLE, null).m_Mandatory = mandatory;
	}

	public void addInputVectorLayer(String id, String description, int shapeType, boolean mandatory)
			throws RepeatedParameterNameException {
		Parameter p = add(id, description, Parameter.VECTOR_LAYER, null);
		p.m_Mandatory = mandatory;
		p.m_ShapeType = shapeType;
	}

	/** type 1 is a whole number, 2 a decimal one. */
	public void addNumericalValue(String id, String description, double defaultValue, int type)
			throws RepeatedParameterNameException {
		// The type argument is ignored and no range is recorded, so callers can't read whether the
		// value is whole or decimal; SEXTANTE stores the type and range with the parameter.
		add(id, description, Parameter.NUMERICAL_VALUE, Double.valueOf(defaultValue));
	}

	public void addNumericalValue(String id, String description, int type, double defaultValue, double min, double max)
			throws RepeatedParameterNameException {
		// Only min and max are kept; type is ignored here as well, unlike in SEXTANTE.
		Parameter p = add(id, description, Parameter.NUMERICAL_VALUE, Double.valueOf(defaultValue));
		p.m_Min = min;
		p.m_Max = max;
	}

	public void addSelection(String id, String description, String[] options) throws RepeatedParameterNameException {
		add(id, description, Parameter.SELECTION, Integer.valueOf(0)).m_Options = options.clone();
	}

	public void addString(String id, String description) throws RepeatedParameterNameException {
		add(id, description, Parameter.STRING, "");
	}

	public void addTableField(String id, String description, String parentLayerId)
			throws RepeatedParameterNameException, UndefinedParentParameterNameException, OptionalParentParameterException {
		Parameter parent = null;
		for (Parameter p : m_Parameters) {
			if (p.getParameterName().equals(parentLayerId)) {
				parent = p;
			}
		}
		// Only a parent with this name is checked for. Nothing here checks whether that parent
		// layer is mandatory, so OptionalParentParameterException is never thrown, whereas
		// SEXTANTE throws it when the parent is optional.
		if (parent == null) {
			throw new UndefinedParentParameterNameException("Undefined parent parameter: " + parentLayerId);
		}
		add(id, description, Parameter.TABLE_FIELD, Integer.valueOf(0)).m_Parent = parentLayerId;
	}

	public Parameter getParameter(String id) throws WrongParameterIDException {
		for (Parameter p : m_Parameters) {
			if (p.getParameterName().equals(id)) {
				return p;
			}
		}
		throw new WrongParameterIDException("Unknown parameter: " + id);
	}

	public List<Parameter> getParameterList() {
		return new ArrayList<Parameter>(m_Parameters);
	}

	private Object value(String id) throws WrongParameterIDException {
		return getParameter(id).getParameterValueAsObject();
	}

	private Object notNull(String id) throws WrongParameterIDException, NullParameterValueException {
		Object value = value(id);
		if (value == null) {
			throw new NullParameterValueException("No value for parameter: " + id);
		}
		return value;
	}

	private static WrongParameterTypeException wrongType(String id, Object value) {
		return new WrongParameterTypeException("Parameter " + id + " holds " + value.getClass().getSimpleName());
	}

	public Object getParameterValueAsObject(String id) throws WrongParameterTypeException, WrongParameterIDException,
			NullParameterValueException, NullParameterAdditionalInfoException {
		return value(id);
	}

	public double getParameterValueAsDouble(String id) throws WrongParameterTypeException, WrongParameterIDException,
			NullParameterValueException, NullParameterAdditionalInfoException {
		Object value = notNull(id);
		if (value instanceof Number) {
			return ((Number) value).doubleValue();
		}
		try {
			return Double.parseDouble(value.toString());
		} catch (NumberFormatException e) {
			throw wrongType(id, value);
		}
	}

	public int getParameterValueAsInt(String id) throws WrongParameterTypeException, WrongParameterIDException,
			NullParameterValueException, NullParameterAdditionalInfoException {
		return (int) getParameterValueAsDouble(id);
	}

	public boolean getParameterValueAsBoolean(String id) throws WrongParameterTypeException, WrongParameterIDException,
			NullParameterValueException, NullParameterAdditionalInfoException {
		Object value = notNull(id);
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		if (value instanceof String) {
			return Boolean.parseBoolean((String) value);
		}
		throw wrongType(id, value);
	}

	/** A selection gives its option's text, a table field its field's name. */
	public String getParameterValueAsString(String id) throws WrongParameterTypeException, WrongParameterIDException,
			NullParameterValueException, NullParameterAdditionalInfoException {
		Parameter p = getParameter(id);
		Object value = p.getParameterValueAsObject();
		if (value == null) {
			return null;
		}
		if (p.getParameterTypeName() == Parameter.SELECTION) {
			return p.m_Options[(Integer) value];
		}
		if (p.getParameterTypeName() == Parameter.TABLE_FIELD) {
			IVectorLayer parent = getParameterValueAsVectorLayer(p.m_Parent);
			if (parent == null) {
				throw new NullParameterAdditionalInfoException("No layer for parameter: " + p.m_Parent);
			}
			return parent.getFieldName((Integer) value);
		}
		return value.toString();
	}

	public ITable getParameterValueAsTable(String id) throws WrongParameterTypeException, WrongParameterIDException,
			NullParameterValueException, NullParameterAdditionalInfoException {
		Object value = value(id);
		if (value != null && !(value instanceof ITable)) {
			throw wrongType(id, value);
		}
		return (ITable) value;
	}

	public IVectorLayer getParameterValueAsVectorLayer(String id) throws WrongParameterTypeException,
			WrongParameterIDException, NullParameterValueException, NullParameterAdditionalInfoException {
		Object value = value(id);
		if (value != null && !(value instanceof IVectorLayer)) {
			throw wrongType(id, value);
		}
		return (IVectorLayer) value;
	}
}
