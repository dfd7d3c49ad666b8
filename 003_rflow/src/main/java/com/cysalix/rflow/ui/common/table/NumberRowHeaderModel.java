/*
 * A one-column Integer model that numbers rows consecutively from start, for length rows. setRange
 * moves this window and fires a full data change so views rebuild. Example: start 101 and length 3
 * show 101, 102 and 103.
 */
package com.cysalix.rflow.ui.common.table;

import javax.swing.table.AbstractTableModel;

public class NumberRowHeaderModel extends AbstractTableModel {
	private String name;
	private int start = 1;
	private int length = 0;

	public NumberRowHeaderModel(String name) {
		this.name = name;
	}

	public void setRange(int start, int length) {
		this.start = start;
		this.length = length;
		fireTableDataChanged();
	}

	@Override public Class<?> getColumnClass(int index) { return Integer.class; }

	@Override public String getColumnName(int index) { return name; }

	@Override public int getColumnCount() { return 1; }

	@Override public int getRowCount() { return length; }

	@Override public Object getValueAt(int row, int column) { return start + row; }
}
