/* Stand-in for SEXTANTE (not served by any registry here): see README, "Stand-ins". */
package es.unex.sextante.parameters;

import java.util.ArrayList;

/** A table of fixed columns; getData() gives one list a column, holding that column's rows. */
public class FixedTableModel {

	private final String[] m_Columns;
	private ArrayList[] m_Data;

	public FixedTableModel(String[] columns, int rows, boolean isNumberOfRowsFixed) {
		m_Columns = columns.clone();
		m_Data = new ArrayList[columns.length];
		for (int i = 0; i < columns.length; i++) {
			m_Data[i] = new ArrayList<Object>();
			for (int j = 0; j < rows; j++) {
				m_Data[i].add(null);
			}
		}
	}

	public ArrayList[] getData() {
		return m_Data;
	}

	public void setData(ArrayList[] data) {
		m_Data = data;
	}

	public void setValueAt(Object value, int row, int col) {
		while (m_Data[col].size() <= row) {
			m_Data[col].add(null);
		}
		m_Data[col].set(row, value);
	}

	public String[] getColumnNames() {
		return m_Columns.clone();
	}
}
