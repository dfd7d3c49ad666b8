/*
 * Change notice for a GeneralTableModel: a type code (insert 0, update 1, delete 2, metadata 3)
 * plus the affected row and column indices, where a null array means all rows or all columns. The
 * static factories fill these in for the common cases, and dispatch delivers the event to a
 * handler's tableChanged.
 */
package com.cysalix.rflow.core.common.table;

import com.cysalix.rflow.ui.common.event.Event;

public class GeneralTableModelEvent extends Event<GeneralTableModelEventHandler> {

	public static final int INSERT = 0;
	public static final int UPDATE = INSERT + 1;
	public static final int DELETE = UPDATE + 1;
	public static final int METADATA = DELETE + 1;

	private GeneralTableModel model;
	private int type;
	private int[] rows;
	private int[] columns;

	public static GeneralTableModelEvent rowInserted(GeneralTableModel model, int[] rows) {
		return new GeneralTableModelEvent(model, INSERT, rows, null);
	}

	public static GeneralTableModelEvent rowDeleted(GeneralTableModel model, int[] rows) {
		return new GeneralTableModelEvent(model, DELETE, rows, null);
	}

	public static GeneralTableModelEvent rowUpdated(GeneralTableModel model, int[] rows) {
		return new GeneralTableModelEvent(model, UPDATE, rows, null);
	}

	/**
	 * Names exactly one cell, so neither rowIsAll nor columnIsAll holds.
	 */
	public static GeneralTableModelEvent cellUpdated(GeneralTableModel model, int row, int column) {
		return new GeneralTableModelEvent(model, UPDATE, new int[] { row }, new int[] { column });
	}

	public static GeneralTableModelEvent metaDataChanged(GeneralTableModel model) {
		return new GeneralTableModelEvent(model, METADATA, null, null);
	}

	/**
	 * With both arrays null, this reports an update of every cell.
	 */
	public static GeneralTableModelEvent dataChanged(GeneralTableModel model) {
		return new GeneralTableModelEvent(model, UPDATE, null, null);
	}

	/**
	 * The arrays are kept by reference, not copied; later changes to them show through getRows and
	 * getColumns.
	 */
	public GeneralTableModelEvent(GeneralTableModel source, int type, int[] rows, int[] columns) {
		this.model = source;
		this.type = type;
		this.rows = rows;
		this.columns = columns;
	}

	public GeneralTableModel getModel() {
		return model;
	}

	public int getType() {
		return type;
	}

	public int[] getRows() {
		return rows;
	}

	public int[] getColumns() {
		return columns;
	}

	public boolean rowIsAll() {
		return rows == null;
	}

	public boolean columnIsAll() {
		return columns == null;
	}

	@Override
	public void dispatch(GeneralTableModelEventHandler eventHandler) {
		eventHandler.tableChanged(this);
	}

}
