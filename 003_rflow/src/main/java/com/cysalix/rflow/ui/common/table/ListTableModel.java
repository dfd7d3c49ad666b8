/*
 * A table model over a caller-owned list of Object arrays that edits the list in place and fires
 * the matching row events. It adds list operations for adding, removing and moving rows, and for
 * reading a column. With autoCreateLastRow set, a blank row is shown after the list, and a write
 * into it first appends a row of empty strings.
 */
package com.cysalix.rflow.ui.common.table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public class ListTableModel extends AbstractTableModel {
	private String[] columnNames;
	private List<Object[]> model;
	private boolean autoCreateLastRow;

	public ListTableModel(String[] columnNames, List<Object[]> model, boolean autoCreateLastRow) {
		this.columnNames = columnNames;
		this.model = model;
		this.autoCreateLastRow = autoCreateLastRow;
	}

	/**
	 * Returns the live list, not a copy, so callers that change it bypass the table events.
	 */
	public List<Object[]> getData() {
		return model;
	}

	/**
	 * Collects one value per real row; the blank entry row is not included.
	 */
	public List<Object> getColumn(int index) {
		List<Object> values = new ArrayList<Object>();
		for (Object[] row : model) {
			values.add(row[index]);
		}
		return values;
	}

	private Object[] newRow() {
		Object[] row = new Object[getColumnCount()];
		Arrays.fill(row, "");
		return row;
	}

	@Override public String getColumnName(int column) { return columnNames[column]; }

	@Override public int getColumnCount() { return columnNames.length; }

	@Override public int getRowCount() { return autoCreateLastRow ? model.size() + 1 : model.size(); }

	@Override public boolean isCellEditable(int rowIndex, int columnIndex) { return true; }

	@Override public Object getValueAt(int rowIndex, int columnIndex) {
		if (rowIndex >= model.size()) return "";
		return model.get(rowIndex)[columnIndex];
	}

	@Override public void setValueAt(Object value, int rowIndex, int columnIndex) {
		if (autoCreateLastRow && model.size() == rowIndex) {
			model.add(newRow());
			fireTableRowsInserted(rowIndex, rowIndex);
		}
		model.get(rowIndex)[columnIndex] = value;
		fireTableCellUpdated(rowIndex, columnIndex);
	}

	public void addRow(Object[] row) {
		addRow(model.size(), row);
	}

	public void addRow(int index, Object[] row) {
		model.add(index, row);
		fireTableRowsInserted(index, index);
	}

	public void removeRow(int index) {
		// Indexes past the end, such as the blank entry row, are ignored.
		if (index >= model.size()) return;
		model.remove(index);
		fireTableRowsDeleted(index, index);
	}

	public void moveRow(int from, int to) {
		if (from == to) return;

		Object[] value = model.remove(from);
		if (from < to) {
			// Removing the row first shifts later rows up, so the row lands just before the one
			// that was at to. Example: A B C D E with from 1 and to 4 gives A C D B E.
			model.add(to - 1, value);
			fireTableRowsUpdated(from, to);
		} else {
			// Example: A B C D E with from 3 and to 0 gives D A B C E, and rows 0 through 3 are
			// reported as updated.
			model.add(to, value);
			fireTableRowsUpdated(to, from);
		}
	}
}
