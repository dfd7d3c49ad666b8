/*
 * Contract for a column-and-row table that UI code can display and edit. It joins an observer of
 * GeneralTableModelEvents with XML and mutable-value roles. Columns are identified by index or by
 * Key, and cells are read and written by row and column. Rows can be inserted, removed, moved and
 * copied. The UI_ codes 0 to 9 and the preset arrays built from them are the values getUIControls
 * hands back, and the width, header and empty-message getters carry display hints.
 */
package com.cysalix.rflow.core.common.table;

import com.cysalix.rflow.core.common.keyvalue.Key;
import com.cysalix.rflow.core.common.keyvalue.MutableValue;
import com.cysalix.rflow.core.common.xml.XmlElement;
import com.cysalix.rflow.ui.common.event.Observer;

import java.util.List;

public interface GeneralTableModel extends Observer<GeneralTableModelEvent,GeneralTableModelEventHandler>,XmlElement,MutableValue {

	public static final int UI_ADD = 0;
	public static final int UI_REMOVE = UI_ADD + 1;
	public static final int UI_UP = UI_REMOVE + 1;
	public static final int UI_DOWN = UI_UP + 1;
	public static final int UI_TOP = UI_DOWN + 1;
	public static final int UI_BOTTOM = UI_TOP + 1;
	public static final int UI_OBJECT = UI_BOTTOM + 1;
	public static final int UI_SELECT_ALL = UI_OBJECT + 1;
	public static final int UI_DESELECT_ALL = UI_SELECT_ALL + 1;
	public static final int UI_INVERT_SELECTION = UI_DESELECT_ALL + 1;
	/**
	 * UI_DEFAULT and UI_DEFAULT_AND_OBJECT list TOP before UP, while UI_DEFAULT2 leaves out TOP
	 * and BOTTOM.
	 */
	public static final int[] UI_DEFAULT = { UI_ADD, UI_REMOVE, UI_TOP, UI_UP, UI_DOWN, UI_BOTTOM };
	public static final int[] UI_DEFAULT2 = { UI_ADD, UI_REMOVE, UI_UP, UI_DOWN };
	public static final int[] UI_DEFAULT_AND_OBJECT = { UI_ADD, UI_REMOVE, UI_TOP, UI_UP, UI_DOWN, UI_BOTTOM, UI_OBJECT };
	public static final int[] UI_REMOVE_AND_MOVE = { UI_REMOVE, UI_TOP, UI_UP, UI_DOWN, UI_BOTTOM };
	public static final int[] UI_SELECTION = { UI_SELECT_ALL, UI_DESELECT_ALL, UI_INVERT_SELECTION };

	public int getRowCount();

	public int getColumnCount();

	public String getColumnName(int column);

	public Class<?> getColumnClass(int column);

	public Key<?> getColumnKey(int column);

	public int getColumnIndex(Key<?> key);

	public Key<?>[] getColumnKeys();

	public boolean isCellEditable(int row, int column);

	public Object getValueAt(int row, int column);

	public void setValueAt(Object value, int row, int column);

	public Object getDefaultValueAt(int column);

	public List<Object> getValues(int column);

	public void addNewRow();

	public void addNewRow(Object... values);

	/**
	 * row is the index the new row takes; AbstractGeneralTableModel appends by passing
	 * getRowCount.
	 */
	public void insertNewRow(int row);

	public void insertNewRow(int row, Object... values);

	public void insertNewRows(int row, int number);

	public void removeRows(int[] rows);

	public void removeAllRows();

	public void moveRow(int fromRow, int toRow);

	public void makeCopies(int[] rows);

	public int[] getUIControls();

	public boolean isUnboundTableArea();

	public boolean useLastColumnAsDetail();

	public String valueToString(Object value, int row, int column);

	/**
	 * In AbstractGeneralTableModel, -1 means no width is set, and the same holds for
	 * getFixedColumnWidth.
	 */
	public int getColumnWidth(int column);

	public int getFixedColumnWidth(int column);

	public boolean hideHeader();

	public String getEmptyMessage();

	public void fireChangeEvent();

	/**
	 * KeysTableModel answers with a new model built by its copy constructor.
	 */
	public GeneralTableModel copy();

}
