/*
 * Row-level change notice for RowBasedTableModel listeners, carrying a type code, affected indices
 * and, by type, removed rows or old and new values. The rows array is reused by type: inserted or
 * deleted indices, {row, column} for updates and {from, to} for moves.
 */
package com.cysalix.rflow.core.common.table;

import com.cysalix.rflow.ui.common.event.Event;

public class RowBasedTableModelEvent extends Event<RowBasedTableModelEventHandler> {
	public static final int INSERT = 0;
	public static final int DELETE = 1;
	public static final int UPDATE = 2;
	public static final int MOVED = 3;

	private RowBasedTableModel<?> model;

	private int type;

	/**
	 * For UPDATE this holds {row, column} and for MOVED {from, to}, which is why getUpdatedRow and
	 * getUpdatedColumn read its first two slots.
	 */
	private int[] rows;
	/**
	 * Set only through deleted(); null for every other type.
	 */
	private TableRow[] deleted;

	/**
	 * Filled only by the update constructor; null for other types.
	 */
	private Object oldValue;
	private Object newValue;

	public static RowBasedTableModelEvent inserted(RowBasedTableModel<?> model,
			int[] rows) {
		return new RowBasedTableModelEvent(model, INSERT, rows, null);
	}

	public static RowBasedTableModelEvent deleted(RowBasedTableModel<?> model,
			int[] rows, TableRow[] deleted) {
		return new RowBasedTableModelEvent(model, DELETE, rows, deleted);
	}

	public static RowBasedTableModelEvent updated(RowBasedTableModel<?> model,
			int row, int column, Object oldValue, Object newValue) {
		return new RowBasedTableModelEvent(model, UPDATE, row, column, oldValue,
				newValue);
	}

	public static RowBasedTableModelEvent moved(RowBasedTableModel<?> model,
			int from, int to) {
		return new RowBasedTableModelEvent(model, MOVED, new int[] { from, to },
				null);
	}

	public RowBasedTableModelEvent(RowBasedTableModel<?> model, int type,
			int[] rows, TableRow[] deleted) {
		this.model = model;
		this.type = type;
		this.rows = rows;
		this.deleted = deleted;
	}

	public RowBasedTableModelEvent(RowBasedTableModel<?> model, int type,
			int row, int column, Object oldValue, Object newValue) {
		this.model = model;
		this.type = type;
		this.rows = new int[] { row, column };
		this.deleted = null;

		this.oldValue = oldValue;
		this.newValue = newValue;
	}

	public RowBasedTableModel<?> getModel() {
		return model;
	}

	public int getType() {
		return type;
	}

	public int[] getRows() {
		return rows;
	}

	public int getUpdatedRow() {
		return rows[0];
	}

	public int getUpdatedColumn() {
		return rows[1];
	}

	public TableRow[] getDeleted() {
		return deleted;
	}

	public Object getOldValue() {
		return oldValue;
	}

	public Object getNewValue() {
		return newValue;
	}

	@Override
	public void dispatch(RowBasedTableModelEventHandler handler) {
		// Each registered handler receives this event through rowBasedTableChanged.
		handler.rowBasedTableChanged(this);
	}
}
