/*
 * A JTable that shows a list of Object arrays, one array per row, through an inner
 * AbstractTableModel that reads and writes those arrays in place. With autoCreateLastRow set, a
 * blank row is shown after the list, and a write into it first appends a row of empty strings.
 */
package com.cysalix.rflow.ui.common.table;

import java.util.Arrays;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

public class ListModelTable extends JTable {
	private String[] columnNames;
	private List<Object[]> model;
	private boolean autoCreateLastRow;

	public ListModelTable(String[] columnNames, List<Object[]> model, boolean autoCreateLastRow) {
		this.autoCreateLastRow = autoCreateLastRow;
		setModel(columnNames, model);
	}

	/**
	 * The inner model reads these fields directly, so both must be assigned before the new model
	 * is installed; installing a fresh model makes the table pick up the new columns.
	 */
	public void setModel(String[] columnNames, List<Object[]> model) {
		this.columnNames = columnNames;
		this.model = model;

		setModel(new ValueTableModel());
	}

	private class ValueTableModel extends AbstractTableModel {
		private Object[] newRow() {
			Object[] row = new Object[getColumnCount()];
			Arrays.fill(row, "");
			return row;
		}

		@Override public String getColumnName(int column) { return columnNames[column]; }

		@Override public int getColumnCount() { return columnNames.length; }
	
		/**
		 * Example: three list rows with autoCreateLastRow give four rows, the fourth being the
		 * blank entry row.
		 */
		@Override public int getRowCount() { return autoCreateLastRow ? model.size() + 1 : model.size(); }
	
		@Override public boolean isCellEditable(int rowIndex, int columnIndex) { return true; }
	
		@Override public Object getValueAt(int rowIndex, int columnIndex) {
			// The extra row has no backing array, so it reads as an empty string.
			if (rowIndex >= model.size()) return "";
			return model.get(rowIndex)[columnIndex];
		}
	
		@Override public void setValueAt(Object value, int rowIndex, int columnIndex) {
			if (autoCreateLastRow && model.size() == rowIndex) {
				model.add(newRow());
				fireTableRowsInserted(rowIndex + 1, rowIndex + 1);
			}
			model.get(rowIndex)[columnIndex] = value;
			fireTableCellUpdated(rowIndex, columnIndex);
		}
	}
}
