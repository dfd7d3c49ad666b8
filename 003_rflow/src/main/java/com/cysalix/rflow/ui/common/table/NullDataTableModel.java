/*
 * An empty DataTableModel with no columns and no rows. Its navigation calls do nothing, hasNext
 * and canGoFirst report false, and cell reads give null, so it can sit in a place where some model
 * is required.
 */
package com.cysalix.rflow.ui.common.table;

public class NullDataTableModel extends DataTableModel {
	@Override public boolean canGoFirst() { return false; }

	@Override public void dispose() { }

	@Override public void first() throws Exception { }

	@Override public boolean hasNext() { return false; }

	@Override public void next(int limit) throws Exception { }

	@Override public void setRange(final int start, final int end) throws Exception { }

	@Override public String getColumnName(final int index) { return " "; }

	@Override public int getColumnCount() { return 0; }

	@Override public int getRowCount() { return 0; }

	@Override public Object getValueAt(final int row, final int column) { return null; }
}
