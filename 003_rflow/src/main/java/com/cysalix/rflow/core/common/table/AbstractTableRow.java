/*
 * Default TableRow behavior: the internal column count equals getColumnCount, rows are removable,
 * nothing auto-numbers, null displays as an empty string, and load writes values[i] into column i.
 */
package com.cysalix.rflow.core.common.table;

public abstract class AbstractTableRow implements TableRow {

	@Override
	public int getInternalColumnCount() {
		return getColumnCount();
	}

	@Override
	public boolean isRemovable() {
		return true;
	}

	@Override
	public String valueToString(Object value, int column) {
		return (value == null) ? "" : value.toString();
	}

	@Override
	public boolean isAutoNumber(int column) {
		return false;
	}

	@Override
	public void load(Object[] values) {
		for (int column = 0; column < values.length; ++column) {
			setValue(values[column], column);
		}
	}

}
