/*
 * Base for table models that implements the display settings, column width lookup, column value
 * extraction and event plumbing of GeneralTableModel, leaving rows, cells, keys and mutation to
 * subclasses. Column widths resolve in order: the per-index override map, then the column Key's
 * own width, else -1. Two notification channels are kept apart: structured GeneralTableModelEvents
 * go through the EventSupport, while plain change notices and begin/end bracketing go through
 * ChangeEventSupport. Both addNewRow forms append by inserting at getRowCount.
 */
package com.cysalix.rflow.core.common.table;

import com.cysalix.rflow.core.common.keyvalue.Key;
import com.cysalix.rflow.core.common.keyvalue.MutableValue;
import com.cysalix.rflow.core.common.keyvalue.ValueMap;
import com.cysalix.rflow.ui.common.event.ChangeEventHandler;
import com.cysalix.rflow.ui.common.event.ChangeEventSupport;
import com.cysalix.rflow.ui.common.event.EventSupport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractGeneralTableModel
		implements GeneralTableModel {

	private boolean unboundTableArea;

	private boolean hideHeader;

	private String emptyMessage = null;

	private boolean defaultMessage;

	/**
	 * Optional column index to width overrides, consulted before the Key width; null means no
	 * overrides.
	 */
	private Map<Integer,Integer> columnWidthMap;

	private Map<Integer,Integer> fixedColumnWidthMap;

	private EventSupport<GeneralTableModelEvent,GeneralTableModelEventHandler> observable = new EventSupport<>();

	private ChangeEventSupport changeEventSupport = new ChangeEventSupport(this);

	/**
	 * Owner set through setValueParent and read back by getValueParent.
	 */
	private Object parent;

	public AbstractGeneralTableModel() {
	}

	/**
	 * Copies the display settings and puts both width maps into new HashMaps, so later edits to
	 * one model's maps do not reach the other. Event handlers and the parent are not copied: the
	 * field initializers give the copy fresh event supports and a null parent.
	 */
	protected AbstractGeneralTableModel(AbstractGeneralTableModel model) {
		this.unboundTableArea = model.unboundTableArea;
		this.columnWidthMap = model.columnWidthMap == null ? null : new HashMap<>(model.columnWidthMap);
		this.fixedColumnWidthMap = model.fixedColumnWidthMap == null ? null : new HashMap<>(model.fixedColumnWidthMap);
		this.hideHeader = model.hideHeader;
		this.emptyMessage = model.emptyMessage;
		this.defaultMessage = model.defaultMessage;
	}

	public void setUnboundTableArea(boolean unboundTableArea) {
		this.unboundTableArea = unboundTableArea;
	}

	@Override
	public boolean isUnboundTableArea() {
		return unboundTableArea;
	}

	public void setHideHeader(boolean hideHeader) {
		this.hideHeader = hideHeader;
	}

	@Override
	public boolean hideHeader() {
		return hideHeader;
	}

	public void setEmptyMessage(String emptyMessage) {
		this.emptyMessage = emptyMessage;
	}

	public void setDefaultMessage(boolean defaultMessage) {
		this.defaultMessage = defaultMessage;
	}

	public boolean isDefaultMessage() {
		return defaultMessage;
	}

	@Override
	public String getEmptyMessage() {
		return emptyMessage;
	}

	public void setColumnWidthMap(Map<Integer,Integer> columnWidthMap) {
		this.columnWidthMap = columnWidthMap;
	}

	@SuppressWarnings("unchecked")
	@Override
	public int getColumnWidth(int column) {
		if (columnWidthMap != null) {
			Integer width = columnWidthMap.get(Integer.valueOf(column));
			if (width != null) {
				return width.intValue();
			}
		}

		// Without an override, a Key width of zero or more wins; e.g. a Key width of 120 returns
		// 120, while a Key width of -1 falls through to -1.
		Key<?> key = getColumnKey(column);
		if (key != null && key.getWidth() >= 0) {
			return key.getWidth();
		}

		return -1;
	}

	public void setFixedColumnWidthMap(Map<Integer,Integer> fixedColumnWidthMap) {
		this.fixedColumnWidthMap = fixedColumnWidthMap;
	}

	@Override
	public int getFixedColumnWidth(int column) {
		if (fixedColumnWidthMap == null) {
			return -1;
		}

		Integer w = fixedColumnWidthMap.get(Integer.valueOf(column));
		return (w == null) ? -1 : w.intValue();
	}

	@Override
	public void addNewRow() {
		// Appending is inserting at index getRowCount, one past the last row.
		insertNewRow(getRowCount());
	}

	@Override
	public void addNewRow(Object... values) {
		insertNewRow(getRowCount(), values);
	}

	@Override
	public boolean useLastColumnAsDetail() {
		return false;
	}

	@Override
	public String valueToString(Object value, int row, int column) {
		return (value == null) ? "" : value.toString();
	}

	@SuppressWarnings("rawtypes")
	@Override
	public int getColumnIndex(Key<?> key) {
		// Matches with Key.equals and returns the first match, or -1 when absent.
		Key<?>[] keys = getColumnKeys();
		for (int i = 0; i < keys.length; ++i) {
			if (keys[i].equals(key)) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Builds the inclusive range from..to; e.g. indices(2, 4) gives {2, 3, 4}, and from equal to
	 * to + 1 gives an empty array.
	 */
	protected int[] indices(int from, int to) {
		int[] indices = new int[(to - from) + 1];
		for (int i = 0; i < indices.length; ++i) {
			indices[i] = (from + i);
		}

		return indices;
	}

	@Override
	public List<Object> getValues(int column) {
		List<Object> list = new ArrayList<>(getRowCount());
		for (int row = 0; row < getRowCount(); ++row) {
			list.add(getValueAt(row, column));
		}
		return list;
	}

	/**
	 * Returns null, not an empty list, when the key is not a column. The cast is unchecked, so a
	 * cell of the wrong type surfaces only when the caller reads that element.
	 */
	public <V> List<V> getValues(Key<V> key) {
		int column = getColumnIndex(key);
		if (column < 0) {
			return null;
		}

		List<V> list = new ArrayList<>(getRowCount());
		for (int row = 0; row < getRowCount(); ++row) {
			@SuppressWarnings("unchecked")
			V value = (V) getValueAt(row, column);
			list.add(value);
		}

		return list;
	}

	/**
	 * Finds the column by Key id rather than Key.equals, taking the first key whose id equals id;
	 * returns null when none matches.
	 */
	public List<Object> get(String id) {
		Key<?>[] keys = getColumnKeys();
		int column = -1;
		for (int i = 0; i < keys.length; ++i) {
			if (keys[i].getId().equals(id)) {
				column = i;
				break;
			}
		}
		if (column < 0) {
			return null;
		}

		List<Object> list = new ArrayList<>(getRowCount());
		for (int row = 0; row < getRowCount(); ++row) {
			list.add(getValueAt(row, column));
		}

		return list;
	}

	/**
	 * Scans the column from top to bottom and returns the first row whose value equals value, or
	 * -1. value must not be null, since value.equals is called on it.
	 */
	public int rowOf(int column, Object value) {
		for (int row = 0; row < getRowCount(); ++row) {
			Object rowValue = getValueAt(row, column);
			if (value.equals(rowValue)) {
				return row;
			}
		}

		return -1;
	}

	/**
	 * Resolves through MutableValue.getParent with ValueMap.class as the wanted type.
	 */
	public ValueMap getParentValueMap() {
		return MutableValue.getParent(this, ValueMap.class);
	}

	@Override
	public void addEventHandler(GeneralTableModelEventHandler eventHandler) {
		this.observable.addEventHandler(eventHandler);
	}

	@Override
	public void removeEventHandler(GeneralTableModelEventHandler eventHandler) {
		this.observable.removeEventHandler(eventHandler);
	}

	@Override
	public void dispatchEvent(GeneralTableModelEvent event) {
		this.observable.dispatchEvent(event);
	}

	/**
	 * Sends a plain change notice to ChangeEventHandlers, separate from the
	 * GeneralTableModelEvents sent by dispatchEvent.
	 */
	@Override
	public void fireChangeEvent() {
		changeEventSupport.dispatchEvent();
	}

	@Override
	public void addChangeEventHandler(ChangeEventHandler handler) {
		changeEventSupport.addEventHandler(handler);
	}

	@Override
	public void removeChangeEventHandler(ChangeEventHandler handler) {
		changeEventSupport.removeEventHandler(handler);
	}

	@Override
	public boolean containsChangeEventHandler(ChangeEventHandler handler) {
		return changeEventSupport.containsEventHandler(handler);
	}

	@Override
	public void beginValueChange() {
		changeEventSupport.beginChange();
	}

	@Override
	public void endValueChange() {
		changeEventSupport.endChange();
	}

	@Override
	public Object getValueParent() {
		return parent;
	}

	@Override
	public void setValueParent(Object parent) {
		this.parent = parent;
	}

}
