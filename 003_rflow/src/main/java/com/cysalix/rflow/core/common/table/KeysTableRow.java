/*
 * Keeps one table row whose columns are defined by the Key objects of a Keys set, with values held
 * in an array in key order. Names, classes, editability, defaults, copying and required checks all
 * come from the key of each column.
 */
package com.cysalix.rflow.core.common.table;

import com.cysalix.rflow.core.common.keyvalue.Key;

public class KeysTableRow extends AbstractTableRow {
	private Keys keys;
	private Object[] values;

	public KeysTableRow(Keys keys) {
		this.keys = keys;

		// Each cell starts at its column key's default value, so the array always has exactly one
		// slot per key.
		values = new Object[getColumnKeys().length];
		for (int i = 0; i < values.length; i++) {
			Key<?> columnKey = getColumnKey(i);
			values[i] = columnKey.getDefaultValue();
		}
	}

	public int getColumnCount() {
		return getColumnKeys().length;
	}

	public String getColumnName(int column) {
		return getColumnKeys()[column].getTitle();
	}

	public Class<?> getColumnClass(int column) {
		return getColumnKey(column).getJavaClass();
	}

	public Key<?> getColumnKey(int column) {
		return getColumnKeys()[column];
	}

	public Key<?>[] getColumnKeys() {
		return keys.getKeys();
	}

	public boolean isCellEditable(int column) {
		return getColumnKey(column).isEditable();
	}

	/**
	 * Gets the index in values of the given key.
	 */
	public int getIndex(Key<?> key) {
		// Keys reports null for a key outside this set; that becomes an IllegalArgumentException
		// naming the key's id.
		Integer index = keys.getIndex(key);
		if (index == null) {
			throw new IllegalArgumentException("invalid key: " + key.getId());
		}
		return index;
	}

	@SuppressWarnings("unchecked")
	public <V> V getValue(Key<V> key) {
		return (V) values[getIndex(key)];
	}

	public Object get(String key) {
		return values[keys.getIndex(key)];
	}

	public Object getValue(int column) {
		return values[column];
	}

	public boolean setValue(Object value, int column) {
		// A null never stays in a cell: it is replaced by the column's default, and the method
		// reports success in every case.
		if (value == null) {
			values[column] = getColumnKey(column).getDefaultValue();
		} else {
			values[column] = value;
		}
		return true;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public TableRow copyRow() {
		KeysTableRow row;

		try {
			// The copy is built through a public constructor taking Keys on the runtime class, so
			// every subclass must declare one; any reflective failure is rethrown unchecked.
			row = getClass().getConstructor(Keys.class).newInstance(keys);
		} catch (Exception e) {
			throw new RuntimeException("Failed to copy KeysGeneralTableRow", e);
		}

		// The new row's default values are replaced by per-column copies made with each key's
		// copyValue.
		row.values = new Object[values.length];
		for (int i = 0; i < row.values.length; i++) {
			Key columnKey = getColumnKey(i);
			row.values[i] = columnKey.copyValue(getValue(i));
		}

		return row;
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public boolean isValid() {
		for (int i = 0; i < keys.getKeys().length; i++) {
			Key key = keys.getKeys()[i];
			Object value = getValue(i);
			// A required column fails when its value is null or its key judges it empty; optional
			// columns are never checked.
			if (key.isRequired() && (value == null || key.isValueEmpty(value))) {
				return false;
			}
		}
		
		return true;
	}
}
