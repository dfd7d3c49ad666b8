/*
 * Undoable edits for a RowBasedTableModel shown in a JTable: a cell value change, row removal, row
 * insertion, a single row move and a selection change. Each redo or undo first calls the
 * AbstractUndoableEdit method, which throws if the edit is not in a state to run, then applies the
 * change to the model and, for most edits, reselects the affected cells. Multi-row inserts are
 * wrapped in beginValueChange and endValueChange, with the end call in a finally block so it runs
 * even if an insert throws.
 */
package com.cysalix.rflow.ui.common.table;

import com.cysalix.rflow.core.common.table.RowBasedTableModel;
import com.cysalix.rflow.core.common.table.TableRow;

import javax.swing.JTable;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

public class TableEdits {
	/**
	 * Holds one cell's values from before and after a change; undo writes back the old value and
	 * redo the new one, and both then select just that cell.
	 */
	public static class CellUpdateEdit extends AbstractUndoableEdit {
		private JTable table;
		private RowBasedTableModel<?> model;
		private int row;
		private int column;
		private Object oldValue;
		private Object newValue;

		public CellUpdateEdit(JTable table, RowBasedTableModel<?> model, int row, int column, Object oldValue, Object newValue) {
			this.table = table;
			this.model = model;
			this.row = row;
			this.column = column;
			this.oldValue = oldValue;
			this.newValue = newValue;
		}

		public int getRow() {
			return row;
		}

		public int getColumn() {
			return column;
		}

		@Override public void redo() throws CannotRedoException {
			super.redo();
			model.setValueAt(newValue, row, column);
			setSelection();
		}

		@Override public void undo() throws CannotUndoException {
			super.undo();
			model.setValueAt(oldValue, row, column);
			setSelection();
		}

		private void setSelection() {
			table.setRowSelectionInterval(row, row);
			table.setColumnSelectionInterval(column, column);
		}
	}

	public static class RemoveRowsEdit extends AbstractUndoableEdit {
		private JTable table;
		private RowBasedTableModel<?> model;
		private int[] rows;
		private TableRow[] tableRows;

		/**
		 * rows and tableRows are parallel arrays, where tableRows[i] is the content that belongs
		 * at index rows[i].
		 */
		public RemoveRowsEdit(JTable table, RowBasedTableModel<?> model, int[] rows, TableRow[] tableRows) {
			this.table = table;
			this.model = model;
			this.rows = rows;

			this.tableRows = tableRows;
		}

		public int[] getRows() {
			return rows;
		}

		public TableRow[] getTableRows() {
			return tableRows;
		}

		private void setSelection() {
			table.clearSelection();
			// Selects every column together with the restored rows, so that whole rows are
			// highlighted.
			table.setColumnSelectionInterval(0, model.getColumnCount() - 1);
			for (int row : rows) table.addRowSelectionInterval(row, row);
		}

		@Override public void redo() throws CannotRedoException {
			super.redo();
			model.removeRows(rows);
		}

		@Override public void undo() throws CannotUndoException {
			super.undo();
			model.beginValueChange();
			try {
				// Rows are put back at their recorded indexes in array order, all inside one
				// value-change block.
				for (int i = 0; i < rows.length; ++i) model.insertRow(rows[i], tableRows[i]);
			} finally {
				model.endValueChange();
			}
			setSelection();
		}
	}

	/**
	 * This edit is the mirror of RemoveRowsEdit: redo inserts the recorded rows and selects them,
	 * and undo removes them by index.
	 */
	public static class InsertRowsEdit extends AbstractUndoableEdit {
		private JTable table;
		private RowBasedTableModel<?> model;
		private int[] rows;
		private TableRow[] tableRows;

		public InsertRowsEdit(JTable table, RowBasedTableModel<?> model, int[] rows, TableRow[] tableRows) {
			this.table = table;
			this.model = model;
			this.rows = rows;

			this.tableRows = tableRows;
		}

		public int[] getRows() {
			return rows;
		}

		public TableRow[] getTableRows() {
			return tableRows;
		}

		private void setSelection() {
			table.clearSelection();
			table.setColumnSelectionInterval(0, model.getColumnCount() - 1);
			for (int row : rows) table.addRowSelectionInterval(row, row);
		}

		@Override public void redo() throws CannotRedoException {
			super.redo();
			model.beginValueChange();
			try {
				for (int i = 0; i < rows.length; ++i) model.insertRow(rows[i], tableRows[i]);
			} finally {
				model.endValueChange();
			}
			setSelection();
		}

		@Override public void undo() throws CannotUndoException {
			super.undo();
			model.removeRows(rows);
		}
	}

	public static class MoveRowEdit extends AbstractUndoableEdit {
		private JTable table;
		private RowBasedTableModel<?> model;
		private int from;
		private int to;

		public MoveRowEdit(JTable table, RowBasedTableModel<?> model, int from, int to) {
			this.table = table;
			this.model = model;
			this.from = from;
			this.to = to;
		}

		public RowBasedTableModel<?> getModel() {
			return model;
		}

		public int getFrom() {
			return from;
		}

		public int getTo() {
			return to;
		}

		private void setSelection(int row) {
			table.clearSelection();
			table.setColumnSelectionInterval(0, model.getColumnCount() - 1);
			table.setRowSelectionInterval(row, row);
		}

		@Override public void redo() throws CannotRedoException {
			super.redo();
			model.moveRow(from, to);
			setSelection(to);
		}

		@Override public void undo() throws CannotUndoException {
			super.undo();
			// The undo reverses the arguments of the redo move and selects the row at from, its
			// position before the move.
			model.moveRow(to, from);
			setSelection(from);
		}
	}

	/**
	 * The clear flag chooses which direction applies the recorded selection. When clear is false,
	 * redo reselects the rows and columns and undo does nothing. When clear is true, undo restores
	 * them and redo leaves the table as it is.
	 */
	public static class SelectionEdit extends AbstractUndoableEdit {
		private JTable table;
		private int[] rows;
		private int[] columns;
		private boolean clear;

		public SelectionEdit(JTable table, int[] rows, int[] columns, boolean clear) {
			this.table = table;
			this.rows = rows;
			this.columns = columns;
			this.clear = clear;
		}

		private void setSelection() {
			table.clearSelection();
			for (int row : rows) table.addRowSelectionInterval(row, row);
			for (int column : columns) table.addColumnSelectionInterval(column, column);
		}

		@Override public void redo() throws CannotRedoException {
			super.redo();
			if (!clear) setSelection();
		}

		@Override public void undo() throws CannotUndoException {
			super.undo();
			if (clear) setSelection();
		}

		/**
		 * Being marked not significant means UndoManager undoes or redoes this edit together with
		 * a neighbouring significant edit rather than as a step of its own.
		 */
		@Override public boolean isSignificant() {
			return false;
		}
	}
}
