/*
 * Table model whose columns are defined by Key objects and whose rows are KeysTableRows. It adds
 * typed value lookup, filtering by a row predicate, dynamic defaults for empty cells and a
 * per-cell error table. Errors live in a Guava Table keyed by row and then column, created on the
 * first putError. Because errors are keyed by row index, the model registers itself as its own
 * RowBasedTableModelEventHandler and re-keys the entries when rows are inserted, deleted or moved,
 * so each error stays attached to its row.
 */
package com.cysalix.rflow.core.common.table;

import com.cysalix.rflow.core.common.keyvalue.Key;
import com.cysalix.rflow.core.common.keyvalue.TableKey;
import com.cysalix.rflow.core.common.keyvalue.ValueError;
import com.cysalix.rflow.core.common.keyvalue.ValueMap;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

public class KeysTableModel extends RowBasedTableModel<KeysTableRow> implements RowBasedTableModelEventHandler {

	private int[] uiControls;

	private boolean useLastColumnAsDetail;

	/**
	 * Maps row index to column index to error; stays null until the first putError.
	 */
	private Table<Integer,Integer,ValueError> errorTable;

	public KeysTableModel(Key<?>[] keys, int[] uiControls) {
		this(keys, uiControls, false, null);
	}

	/**
	 * Wraps the keys in a Keys index and an internal KeysTableRow that the superclass holds
	 * alongside the child rows.
	 */
	public KeysTableModel(Key<?>[] keys, int[] uiControls, boolean useLastColumnAsDetail, List<KeysTableRow> childRows) {
		this(new KeysTableRow(new Keys(keys)), uiControls, useLastColumnAsDetail, childRows);
	}

	public KeysTableModel(KeysTableRow internalRow, int[] uiControls, boolean useLastColumnAsDetail, List<KeysTableRow> childRows) {
		super(internalRow, childRows);
		this.uiControls = uiControls;
		this.useLastColumnAsDetail = useLastColumnAsDetail;
		this.addRowBasedTableModelEventHandler(this);
	}

	/**
	 * Shares the uiControls array with the source and copies the error table into a new
	 * HashBasedTable; the copy registers itself so its own errors follow its own row changes.
	 */
	public KeysTableModel(KeysTableModel model) {
		super(model);
		this.uiControls = model.uiControls;
		this.useLastColumnAsDetail = model.useLastColumnAsDetail;

		if (model.errorTable != null) {
			this.errorTable = HashBasedTable.create(model.errorTable);
		}

		this.addRowBasedTableModelEventHandler(this);
	}

	/**
	 * Compares row and column counts, then every cell with Objects.equals; keys, errors and UI
	 * settings are not compared.
	 */
	public static boolean equals(KeysTableModel m1, KeysTableModel m2) {
		if (m1.getRowCount() != m2.getRowCount()) {
			return false;
		}

		if (m1.getColumnCount() != m2.getColumnCount()) {
			return false;
		}

		for (int row = 0; row < m1.getRowCount(); ++row) {
			KeysTableRow r1 = m1.getRow(row);
			KeysTableRow r2 = m2.getRow(row);
			for (int column = 0; column < m1.getColumnCount(); ++column) {
				if (!Objects.equals(r1.getValue(column), r2.getValue(column))) {
					return false;
				}
			}
		}

		return true;
	}

	@Override
	public int[] getUIControls() {
		return uiControls;
	}

	@Override
	public boolean useLastColumnAsDetail() {
		return useLastColumnAsDetail;
	}

	public <V> V getValueAt(int row, Key<V> key) {
		KeysTableRow tableRow = getRow(row);
		return tableRow.getValue(key);
	}

	@Override
	public GeneralTableModel copy() {
		return new KeysTableModel(this);
	}

	public <V> List<V> getValidValues(Key<V> key) {
		return getValidValues(key, TableKey.DEFAULT_VALID_ROW_PREDICATE);
	}

	/**
	 * Returns null when the key is not a column; otherwise returns the key's values from the rows
	 * that pass the predicate, in row order.
	 */
	public <V> List<V> getValidValues(Key<V> key, Predicate<KeysTableRow> validRowPredicate) {
		int column = getColumnIndex(key);
		if (column < 0) {
			return null;
		}

		List<V> list = new ArrayList<>(getRowCount());
		for (KeysTableRow row : validRows(validRowPredicate)) {
			@SuppressWarnings("unchecked")
			V value = (V) row.getValue(column);
			list.add(value);
		}

		return list;
	}

	/**
	 * Skips rows that fail the predicate. A cell counts as empty when valueToString renders it as
	 * an empty string, e.g. a null cell; the default then comes from parentValueMap for that model
	 * row index, not for the position in the result list.
	 */
	public <V> List<V> getValidValuesOrDefault(ValueMap parentValueMap, Key<V> key, Predicate<KeysTableRow> validRowPredicate) {
		int column = getColumnIndex(key);
		if (column < 0) {
			return null;
		}

		List<V> list = new ArrayList<>(getRowCount());
		for (int row = 0; row < getRowCount(); ++row) {
			KeysTableRow tableRow = getRow(row);
			if (!validRowPredicate.test(tableRow)) {
				continue;
			}

			@SuppressWarnings("unchecked")
			V value = (V) tableRow.getValue(column);
			String s = valueToString(value, row, column);
			if (s.isEmpty()) {
				value = (V) parentValueMap.getDynamicDefaultValue(this, row, key);
			}

			list.add(value);
		}

		return list;
	}

	public List<KeysTableRow> validRows() {
		return validRows(TableKey.DEFAULT_VALID_ROW_PREDICATE);
	}

	public List<KeysTableRow> validRows(Predicate<KeysTableRow> validRowPredicate) {
		List<KeysTableRow> list = new ArrayList<>(getRowCount());
		for (KeysTableRow row : this) {
			if (validRowPredicate.test(row)) {
				list.add(row);
			}
		}

		return list;
	}

	@Deprecated
	public List<KeysTableRow> getValidRows() {
		List<KeysTableRow> list = new ArrayList<>();
		for (KeysTableRow row : this) {
			if (row.isValid()) {
				list.add(row);
			}
		}

		return list;
	}

	/**
	 * Unlike getValidValuesOrDefault, keeps every row and judges emptiness with key.isValueEmpty.
	 */
	public <V> List<V> getValuesWithDynamicDefaults(ValueMap valueMap, Key<V> key) {
		int column = getColumnIndex(key);
		if (column < 0) {
			return null;
		}

		List<V> list = new ArrayList<>(getRowCount());
		for (int row = 0; row < getRowCount(); ++row) {
			Object rowValue = getValueAt(row, column);
			@SuppressWarnings("unchecked")
			V dfltValue = (V) rowValue;
			if (key.isValueEmpty(dfltValue)) {
				rowValue = valueMap.getDynamicDefaultValue(this, row, key);
			}
			@SuppressWarnings("unchecked")
			V value = (V) rowValue;
			list.add(value);
		}

		return list;
	}

	/**
	 * Returns the first error in the Guava table's iteration order, which is not tied to row or
	 * column order.
	 */
	public ValueError getFirstError() {
		if (!isError()) {
			return null;
		} else {
			return errorTable.values().iterator().next();
		}
	}

	/**
	 * Returns null rather than an empty list when there are no errors; the list is a snapshot.
	 */
	public List<ValueError> getErrors() {
		if (!isError()) {
			return null;
		} else {
			return Lists.newArrayList(errorTable.values());
		}
	}

	public ValueError getError(Integer row, Integer column) {
		if (errorTable == null) {
			return null;
		}

		return errorTable.get(row, column);
	}

	/**
	 * A null error removes the entry; otherwise the previous error for that cell is returned, or
	 * null.
	 */
	public ValueError putError(Integer row, Integer column, ValueError error) {
		if (error == null) {
			return removeError(row, column);
		}

		if (errorTable == null) {
			errorTable = HashBasedTable.create();
		}

		return errorTable.put(row, column, error);
	}

	/**
	 * Drops the errors in every column of the row by clearing its row view.
	 */
	public void removeError(Integer row) {
		if (errorTable == null) {
			return;
		}

		Map<Integer,ValueError> rowMap = errorTable.row(row);
		rowMap.clear();
	}

	public ValueError removeError(Integer row, Integer column) {
		if (errorTable == null) {
			return null;
		}

		return errorTable.remove(row, column);
	}

	public boolean isError() {
		return errorTable != null && !errorTable.isEmpty();
	}

	/**
	 * Skips re-keying when there are no errors. Type 0 goes to insert handling, 1 to delete and 3
	 * to move; other types leave errors alone.
	 */
	@Override
	public void rowBasedTableChanged(RowBasedTableModelEvent event) {
		if (!isError()) {
			return;
		}

		switch (event.getType()) {
			case 0:
				updateIndicesInsert(event);
				break;
			case 1:
				updateIndicesDelete(event);
				break;
			case 3:
				updateIndicesMove(event);
				break;
			default:
				break;
		}
	}

	private void updateIndicesInsert(RowBasedTableModelEvent event) {
		int[] rows = event.getRows();

		// A single row appended at the end shifts no existing index, so nothing moves.
		if (rows.length == 1 && rows[0] == event.getModel().getRowCount() - 1) {
			return;
		}

		List<Integer> rowIndices = new ArrayList<>(errorTable.rowKeySet());
		Collections.sort(rowIndices);
		// Goes from the highest row down so shifted entries do not land on rows still to be moved.
		// Assuming rows is sorted, count is how many inserted indices are at or below the row's new
		// index. For
		// example, inserts at {1, 3} move row 2 to row 3.
		for (int i = rowIndices.size() - 1; i >= 0; --i) {
			Integer row = rowIndices.get(i);
			int count = 0;
			for (int inserted : rows) {
				if (inserted <= row + count) {
					++count;
				}
			}
			// Row views write through to errorTable: the errors are copied to the shifted row,
			// then the old row is emptied.
			if (count != 0) {
				Map<Integer,ValueError> rowMap = errorTable.row(row);
				Map<Integer,ValueError> copyMap = errorTable.row(row + count);
				copyMap.putAll(rowMap);
				rowMap.clear();
			}
		}
	}

	private void updateIndicesDelete(RowBasedTableModelEvent event) {
		int[] rows = event.getRows();
		// Errors on deleted rows are dropped first, so no surviving index is found in rows.
		for (int row = 0; row < rows.length; ++row) {
			removeError(rows[row]);
		}

		List<Integer> rowIndices = new ArrayList<>(errorTable.rowKeySet());
		Collections.sort(rowIndices);
		for (int i = 0; i < rowIndices.size(); ++i) {
			Integer row = rowIndices.get(i);
			// With rows sorted ascending and row absent from it, binarySearch returns -(insertion
			// point) - 1, so this is the number of deleted rows below. E.g. rows {1, 3} and an
			// error at row 4 give |(-3) + 1| = 2, moving the error to row 2. Walking upward keeps
			// each target on a row already vacated.
			int count = Math.abs(Arrays.binarySearch(rows, row.intValue()) + 1);
			if (count != 0) {
				Map<Integer,ValueError> rowMap = errorTable.row(row);
				Map<Integer,ValueError> copyMap = errorTable.row(row - count);
				copyMap.putAll(rowMap);
				rowMap.clear();
			}
		}
	}

	/**
	 * Swaps the error entries of rows[0] and rows[1]; the HashMap copy keeps the first row's
	 * errors while its view is cleared and refilled.
	 */
	private void updateIndicesMove(RowBasedTableModelEvent event) {
		int[] rows = event.getRows();
		Map<Integer,ValueError> startRowMap = errorTable.row(rows[0]);
		Map<Integer,ValueError> endRowMap = errorTable.row(rows[1]);

		Map<Integer,ValueError> copyMap = new HashMap<>(startRowMap);
		startRowMap.clear();
		startRowMap.putAll(endRowMap);
		endRowMap.clear();
		endRowMap.putAll(copyMap);
	}

}
