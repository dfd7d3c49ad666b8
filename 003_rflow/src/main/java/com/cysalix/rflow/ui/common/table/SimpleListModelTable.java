/*
 * A single-column JTable over a list of plain values, edited in place through an inner
 * AbstractTableModel. With autoCreateLastRow set, a blank row is shown after the list, and a write
 * into it first appends an empty string so the write has a slot.
 */
package com.cysalix.rflow.ui.common.table;

import java.util.List;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

public class SimpleListModelTable extends JTable {
	private String columnName;
	private List<Object> model;
	private boolean autoCreateLastRow;

	public SimpleListModelTable(String columnName, List<Object> model, boolean autoCreateLastRow) {
		this.autoCreateLastRow = autoCreateLastRow;
		setModel(columnName, model);
	}

	/**
	 * The inner model reads these fields directly, so they are set before it is installed.
	 */
	public void setModel(String columnName, List<Object> model) {
		this.columnName = columnName;
		this.model = model;

		setModel(new ValueTableModel());
	}

	private class ValueTableModel extends AbstractTableModel {
		@Override public String getColumnName(int column) { return columnName; }

		@Override public int getColumnCount() { return 1; }
	
		/**
		 * Example: two values with autoCreateLastRow give three rows, the last being blank.
		 */
		@Override public int getRowCount() { return autoCreateLastRow ? model.size() + 1 : model.size(); }
	
		@Override public boolean isCellEditable(int rowIndex, int columnIndex) { return true; }
	
		@Override public Object getValueAt(int rowIndex, int columnIndex) {
			if (rowIndex >= model.size()) return "";
			return model.get(rowIndex);
		}
	
		@Override public void setValueAt(Object value, int rowIndex, int columnIndex) {
			if (autoCreateLastRow && model.size() == rowIndex) {
				model.add("");
				fireTableRowsInserted(rowIndex + 1, rowIndex + 1);
			}
			// After the append above, rowIndex is a valid index, so set replaces the placeholder.
			model.set(rowIndex, value);
			fireTableCellUpdated(rowIndex, columnIndex);
		}
	}
}
