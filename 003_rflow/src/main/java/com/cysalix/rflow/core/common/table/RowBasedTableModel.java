/*
 * Table model that keeps an ordered list of typed rows, all shaped like a prototype row that
 * supplies column metadata and is copied whenever a new row is made. Each row or cell change fires
 * a general table event, then a row-based event carrying old values or removed rows, then a change
 * event. Auto-number columns found on the prototype are rewritten with one-based positions after
 * most inserts, removals and moves. An inner handler listens to the model's own events to link
 * each MutableValue cell to the model and a per-column listener, so in-place edits surface as cell
 * updates. Rows can also be stored to and loaded from XML elements and YAML lists.
 */
package com.cysalix.rflow.core.common.table;

import com.cysalix.rflow.core.common.keyvalue.Key;
import com.cysalix.rflow.core.common.keyvalue.MutableValue;
import com.cysalix.rflow.core.common.util.Utility;
import com.cysalix.rflow.core.common.xml.XmlContext;
import com.cysalix.rflow.core.common.xml.XmlUtility;
import com.cysalix.rflow.core.util.YamlEx;
import com.cysalix.rflow.core.util.Yamlable;
import com.cysalix.rflow.ui.common.event.ChangeEvent;
import com.cysalix.rflow.ui.common.event.ChangeEventHandler;
import com.cysalix.rflow.ui.common.event.EventSupport;
import com.google.common.collect.Iterators;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class RowBasedTableModel<T extends TableRow> extends
		AbstractGeneralTableModel implements Iterable<T>, Yamlable {
	private static final Logger LOGGER = Logger
			.getLogger(RowBasedTableModel.class.getName());

	/**
	 * Selection mode codes; the model only stores the chosen one and does not act on it.
	 */
	public static final int SELECTION_CELL = 0;
	public static final int SELECTION_SINGLE_ROW = 1;
	public static final int SELECTION_MULTIPLE_ROW = 2;

	/**
	 * Prototype row that supplies column count, names, classes and keys; it is taken with copyRow
	 * at construction and copied again for every new row.
	 */
	private TableRow defaultRow;

	protected List<T> rows;
	/**
	 * Columns whose prototype reports isAutoNumber, captured once at construction.
	 */
	private int[] autoNumberColumns;

	/**
	 * -1 means no on/off column; like selectedRows, it is only stored here.
	 */
	private int onOffColumn = -1;
	private int selectionMode;
	private int[] selectedRows;

	private EventSupport<RowBasedTableModelEvent, RowBasedTableModelEventHandler> eventSupport = new EventSupport<>();
	private MutableValueHandler mutableValueHandler = new MutableValueHandler();
	/**
	 * One change listener per column index, created lazily and shared by every MutableValue in
	 * that column, so it can be found again and detached.
	 */
	private Map<Integer, ColumnChangeEventHandler> columnChangeEventHandlers = new HashMap<>();

	public RowBasedTableModel(T generalTableRow) {
		this(generalTableRow, null);
	}

	public RowBasedTableModel(T generalTableRow, List<T> list) {
		if (generalTableRow == null)
			throw new IllegalArgumentException();

		this.defaultRow = generalTableRow.copyRow();
		// The given list becomes the backing list as is, so changes made to it directly bypass
		// events and renumbering.
		this.rows = list;
		if (this.rows == null) {
			this.rows = new ArrayList<>();
		}

		List<Integer> autoNumberColumns = new ArrayList<>();
		for (int i = 0; i < generalTableRow.getColumnCount(); i++) {
			if (generalTableRow.isAutoNumber(i)) {
				autoNumberColumns.add(i);
			}
		}
		this.autoNumberColumns = ArrayUtils.toPrimitive(autoNumberColumns
				.toArray(new Integer[autoNumberColumns.size()]));

		// Rows already present are scanned now; rows added later are covered by the handler
		// reacting to insert and update events.
		initMutableValueHandler();
	}

	protected RowBasedTableModel(RowBasedTableModel<T> other) {
		super(other);

		// Rows are deep-copied via copyRow; handlers and selectedRows are not carried over, and
		// the mutable-value wiring is rebuilt for this instance.
		defaultRow = other.defaultRow.copyRow();
		rows = new ArrayList<>();
		for (int i = 0; i < other.rows.size(); i++) {
			T row = other.rows.get(i);
			// noinspection unchecked
			rows.add((T) row.copyRow());
		}
		autoNumberColumns = other.autoNumberColumns.clone();

		onOffColumn = other.onOffColumn;
		selectionMode = other.selectionMode;

		initMutableValueHandler();
	}

	private void initMutableValueHandler() {
		mutableValueHandler.checkAll();
		addEventHandler(mutableValueHandler);
		addRowBasedTableModelEventHandler(mutableValueHandler);
	}

	public Iterator<T> iterator() {
		// The iterator cannot remove rows, so removal always goes through removeRows and its
		// events.
		return Iterators.unmodifiableIterator(rows.iterator());
	}

	public T getRow(int index) {
		return rows.get(index);
	}

	public List<T> getRows() {
		// Returns a snapshot list; adding to or removing from it leaves the model unchanged,
		// though the row objects are shared.
		return new ArrayList<>(rows);
	}

	public T getDefaultRow() {
		// A fresh copy each time, so callers cannot alter the prototype.
		return Utility.cast(defaultRow.copyRow());
	}

	public Object getDefaultValueAt(int column) {
		return getDefaultRow().getValue(column);
	}

	public boolean isAutoNumberColumn() {
		return !ArrayUtils.isEmpty(autoNumberColumns);
	}

	public int getRowCount() {
		return rows.size();
	}

	public int getColumnCount() {
		return defaultRow.getColumnCount();
	}

	public int getInternalColumnCount() {
		return defaultRow.getInternalColumnCount();
	}

	public String getColumnName(int column) {
		return defaultRow.getColumnName(column);
	}

	public Class<?> getColumnClass(int column) {
		return defaultRow.getColumnClass(column);
	}

	public boolean isCellEditable(int row, int column) {
		return rows.get(row).isCellEditable(column);
	}

	public Object getValueAt(int row, int column) {
		return rows.get(row).getValue(column);
	}

	public void setValueAt(Object newValue, int row, int column) {
		Object oldValue = getValueAt(row, column);
		// Null-safe equal values are ignored entirely: nothing is set and no event fires.
		if (ObjectUtils.equals(newValue, oldValue)) {
			return;
		}
		boolean updated = rows.get(row).setValue(newValue, column);

		if (updated) {
			if (oldValue != newValue) {
				// The replaced value loses this column's listener and its parent; the new value is
				// wired up when the handler sees the cell-update event below.
				mutableValueHandler.valueRemoved(oldValue, column);
			}

			GeneralTableModelEvent generalEvent = GeneralTableModelEvent
					.cellUpdated(this, row, column);
			RowBasedTableModelEvent event = RowBasedTableModelEvent.updated(
					this, row, column, oldValue, newValue);

			dispatchEvent(generalEvent, event);
		}
	}

	public void insertNewRow(int i) {
		// The insert event goes out before renumbering, so listeners first see default auto-number
		// values, then an update for each cell that changes.
		rows.add(i, (T) defaultRow.copyRow());
		dispatchRowInserted(new int[] { i });
		autoNumberRow(i);
	}

	public void insertNewRow(int row, Object... values) {
		T newRow = (T) defaultRow.copyRow();
		// Only the first min(values.length, column count) columns are filled; extra values are
		// ignored and the rest keep defaults. This overload does not renumber auto-number columns.
		for (int i = 0, l = Math.min(values.length, getColumnCount()); i < l; i++) {
			newRow.setValue(values[i], i);
		}

		rows.add(row, newRow);
		dispatchRowInserted(new int[] { row });
	}

	public void insertNewRows(int row1, int row2) {
		// Inclusive range: row1=2, row2=4 inserts three default rows at 2, 3 and 4, then renumbers
		// from row 2 down.
		int[] added = new int[row2 - row1 + 1];
		for (int i = 0; i < added.length; i++) {
			added[i] = row1 + i;
			rows.add(row1 + i, (T) defaultRow.copyRow());
		}

		dispatchRowInserted(added);
		autoNumberRow(row1);
	}

	public void insertRow(int i, TableRow row) {
		// The row object itself is stored, not a copy, and is cast unchecked to T.
		rows.add(i, (T) row);
		dispatchRowInserted(new int[] { i });
		autoNumberRow(i);
	}

	public void setOnOffColumn(int onOffColumn) {
		this.onOffColumn = onOffColumn;
	}

	public int getOnOffColumn() {
		return onOffColumn;
	}

	public void setSelectionMode(int selectionMode) {
		this.selectionMode = selectionMode;
	}

	public int getSelectionMode() {
		return selectionMode;
	}

	public void setSelectedRows(int[] selectedRows) {
		this.selectedRows = selectedRows;
	}

	public int[] getSelectedRows() {
		return selectedRows;
	}

	private void autoNumberRow(int topRow) {
		if (!isAutoNumberColumn()) {
			return;
		}

		// Every row from topRow to the end gets its position + 1 in each auto-number column, and
		// setValueAt skips cells already holding that number. After removing row 1 of four, rows 1
		// and 2 become 2 and 3.
		for (int i = topRow; i < getRowCount(); i++) {
			for (int j = 0; j < autoNumberColumns.length; j++) {
				setValueAt(i + 1, i, autoNumberColumns[j]);
			}
		}
	}

	public void addRow(TableRow row) {
		insertRow(getRowCount(), row);
	}

	@Override
	public void removeRows(int[] rows) {
		if (rows.length == 0) {
			return;
		}

		// A sorted copy lets removal run from the highest index down, so lower indices stay valid
		// while rows shift.
		int[] sorted = rows.clone();
		Arrays.sort(sorted);

		Deque<TableRow> removed = new ArrayDeque<>();
		for (int i = sorted.length - 1; i >= 0; i--) {
			int row = sorted[i];
			// Out-of-range indices are skipped without error.
			if (row < 0 || row >= this.rows.size()) {
				continue;
			}
			// addFirst while walking backwards leaves removed rows in ascending order: for input
			// {3, 1}, row 3 is taken first, then row 1, giving [row1, row3].
			removed.addFirst(this.rows.remove(row));
		}
		if (!removed.isEmpty()) {
			GeneralTableModelEvent general = GeneralTableModelEvent.rowDeleted(
					this, sorted);
			RowBasedTableModelEvent event = RowBasedTableModelEvent.deleted(
					this, sorted, removed.toArray(new TableRow[0]));

			dispatchEvent(general, event);
			// Renumbering starts at the lowest requested index, the first position whose rows may
			// have shifted.
			autoNumberRow(sorted[0]);
		}
	}

	@Override
	public void removeAllRows() {
		if (getRowCount() > 0) {
			removeRows(indices(0, getRowCount() - 1));
		}
	}

	@Override
	public void moveRow(int rowIndex, int newRowIndex) {
		if (rowIndex == newRowIndex) {
			return;
		}

		// Removing first and then inserting at newRowIndex shifts the rows between. Moving 1 to 3
		// puts that row at 3 and moves rows 2 and 3 up to 1 and 2, so indices 1 to 3 are reported
		// as updated.
		TableRow removed = rows.remove(rowIndex);
		if (removed == null) {
			return;
		}

		int[] update;
		if (rowIndex < newRowIndex) {
			rows.add(newRowIndex, (T) removed);
			update = indices(rowIndex, newRowIndex);
		} else {
			rows.add(newRowIndex, (T) removed);
			update = indices(newRowIndex, rowIndex);
		}

		dispatchEvent(GeneralTableModelEvent.rowUpdated(this, update),
				RowBasedTableModelEvent.moved(this, rowIndex, newRowIndex));

		autoNumberRow(Math.min(rowIndex, newRowIndex));
	}

	@Override
	public void makeCopies(int[] rows) {
		// Copies are appended at the end in the order given, and result holds their new indices;
		// no renumbering happens here.
		int[] result = new int[rows.length];
		for (int i = 0; i < result.length; i++) {
			@SuppressWarnings("unchecked")
			T row = this.rows.get(rows[i]);
			result[i] = this.rows.size();
			this.rows.add((T) row.copyRow());
		}

		dispatchRowInserted(result);
	}

	@Override
	public int[] getUIControls() {
		return new int[0];
	}

	@Override
	public String valueToString(Object value, int row, int column) {
		return rows.get(row).valueToString(value, column);
	}

	public void addRowBasedTableModelEventHandler(
			RowBasedTableModelEventHandler handler) {
		eventSupport.addEventHandler(handler);
	}

	public void removeRowBasedTableModelEventHandler(
			RowBasedTableModelEventHandler handler) {
		eventSupport.removeEventHandler(handler);
	}

	public void dispatchEvent(RowBasedTableModelEvent event) {
		eventSupport.dispatchEvent(event);
	}

	private void dispatchRowInserted(int[] rows) {
		GeneralTableModelEvent generalEvent = GeneralTableModelEvent
				.rowInserted(this, rows);
		RowBasedTableModelEvent event = RowBasedTableModelEvent.inserted(this,
				rows);

		dispatchEvent(generalEvent, event);
	}

	private void dispatchEvent(GeneralTableModelEvent generalEvent,
			RowBasedTableModelEvent event) {
		// The general event goes first, then the row-based event, then the change event.
		dispatchEvent(generalEvent);
		dispatchEvent(event);

		fireChangeEvent();
	}

	@Override
	public Key<?> getColumnKey(int column) {
		return defaultRow.getColumnKey(column);
	}

	@Override
	public Key<?>[] getColumnKeys() {
		return defaultRow.getColumnKeys();
	}

	@Override
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void storeToElement(XmlContext context, Document document,
			Element elem) {
		// Each row becomes a row element with one v child per internal column, in column order;
		// each column's key decides how its value is written.
		for (int i = 0; i < getRowCount(); i++) {
			Element row = document.createElement(TableRow.ROW);
			for (int j = 0; j < getInternalColumnCount(); j++) {
				Object value = getValueAt(i, j);

				Key columnKey = getColumnKey(j);
				Element column = document.createElement("v");
				columnKey.valueToElement(document, column, value);
				row.appendChild(column);
			}
			elem.appendChild(row);
		}
	}

	@Override
	public void loadElement(Element elem, XmlContext context) {
		int prev = rows.size();

		// Loaded rows are appended after existing ones, and one insert event covers only the new
		// indices.
		for (Element row : XmlUtility.elements(elem)) {
			Object[] values = new Object[getInternalColumnCount()];

			List<Element> columns = XmlUtility.elements(row);
			// j counts only v elements, so other child tags do not shift columns; columns missing
			// at the end stay null in values.
			for (int i = 0, j = 0; i < columns.size(); i++) {
				Element column = columns.get(i);
				if (!column.getTagName().equals("v")) {
					continue;
				}

				try {
					values[j] = getColumnKey(j).elementToValue(column);
				} catch (Exception e) {
					// A cell that cannot be read falls back to an empty string rather than failing
					// the row.
					values[j] = "";
				}

				j++;
			}

			T newRow = (T) defaultRow.copyRow();
			// Values enter through load on a fresh prototype copy before the row joins the list;
			// the insert event below then wires any mutable values.
			newRow.load(values);
			rows.add(newRow);
		}

		int[] result = new int[rows.size() - prev];
		for (int i = 0; i < result.length; i++) {
			result[i] = prev + i;
		}
		dispatchRowInserted(result);
	}

	@Override
	public Object toYamlValue(YamlEx yamlEx) {
		// Produces a list of rows, each a list of internal column values converted by their keys.
		List<List<?>> value = new ArrayList<>();
		for (int i = 0; i < getRowCount(); i++) {
			List<Object> row = new ArrayList<>();
			for (int j = 0; j < getInternalColumnCount(); j++) {
				Object cell = getValueAt(i, j);
				row.add(getColumnKey(j)
						.valueToYamlValue(yamlEx, cell, false));
			}
			value.add(row);
		}
		return value;
	}

	@Override
	public void loadYamlValue(YamlEx yamlEx, Object value) {
		List<?> rows = YamlEx.typeCheck(List.class, value);
		
		int prev = this.rows.size();
		for (Object r : rows) {
			List<?> row = YamlEx.typeCheck(List.class, r);
			Object[] values = new Object[getInternalColumnCount()];

			// Any failure in a row, including a row shorter than the column count, logs and drops
			// that whole row while the other rows still load.
			try {
				for (int j = 0; j < values.length; j++) {
					Object el = row.get(j);
					values[j] = getColumnKey(j).yamlValueToValue(yamlEx, el);
				}
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Failed to read a table cell entry.", e);
				continue;
			}

			T newRow = (T) defaultRow.copyRow();
			newRow.load(values);
			this.rows.add(newRow);
		}

		int[] result = new int[this.rows.size() - prev];
		for (int i = 0; i < result.length; i++) {
			result[i] = prev + i;
		}
		dispatchRowInserted(result);
	}

	@Override
	public GeneralTableModel copy() {
		// Unsupported here; the protected constructor taking another model performs the deep copy.
		throw new UnsupportedOperationException();
	}

	/**
	 * Registered on both the general and row-based event streams of this model, it keeps
	 * MutableValue cells linked to the model and their column listener.
	 */
	private class MutableValueHandler implements GeneralTableModelEventHandler,
			RowBasedTableModelEventHandler {
		public void valueRemoved(Object oldValue, int column) {
			// Only MutableValue cells carry links, so other values need no cleanup.
			if (!(oldValue instanceof MutableValue)) {
				return;
			}

			MutableValue oldMutable = (MutableValue) oldValue;

			ColumnChangeEventHandler handler = columnChangeEventHandlers
					.get(column);
			if (handler != null) {
				oldMutable.removeChangeEventHandler(handler);
			}
			// Clearing the parent unlinks the value from this model even when no listener was ever
			// created for the column.
			oldMutable.setValueParent(null);
		}

		public void tableChanged(GeneralTableModelEvent event) {
			switch (event.getType()) {
			// rows inserted
			case 0: {
				int[] rows = event.getRows();
				for (int row : rows) {
					check(row);
				}
				break;
			}
			// cells updated
			case 1:
				// rowIsAll rescans every row; columnIsAll rescans whole listed rows; otherwise
				// rows and columns are parallel arrays naming single cells.
				if (event.rowIsAll()) {
					for (int row = 0; row < getRowCount(); row++) {
						check(row);
					}
				} else if (event.columnIsAll()) {
					for (int row : event.getRows()) {
						check(row);
					}
				} else {
					for (int i = 0; i < event.getRows().length; i++) {
						int row = event.getRows()[i];
						int column = event.getColumns()[i];

						check(row, column);
					}
				}
				break;
			}
		}

		private void checkAll() {
			for (int row = 0; row < getRowCount(); row++) {
				check(row);
			}
		}

		private void check(int row) {
			for (int column = 0; column < getColumnCount(); column++) {
				check(row, column);
			}
		}

		private void check(int row, int column) {
			Object value = getValueAt(row, column);

			if (value instanceof MutableValue) {
				MutableValue mutable = (MutableValue) value;

				ColumnChangeEventHandler changeHandler = columnChangeEventHandlers
						.get(column);
				// The first MutableValue seen in a column creates that column's listener; later
				// ones reuse it.
				if (changeHandler == null) {
					changeHandler = new ColumnChangeEventHandler(column);
					columnChangeEventHandlers.put(column, changeHandler);
				}

				// The containment test keeps repeated checks from registering the same listener
				// twice.
				if (!mutable.containsChangeEventHandler(changeHandler)) {
					mutable.addChangeEventHandler(changeHandler);
				}

				mutable.setValueParent(RowBasedTableModel.this);
			}
		}

		@Override
		public void rowBasedTableChanged(RowBasedTableModelEvent event) {
			switch (event.getType()) {
			// Only deletions are handled here: each value of every removed row is unlinked by its
			// column index.
			case RowBasedTableModelEvent.DELETE:
				for (TableRow row : event.getDeleted()) {
					for (int i = 0; i < row.getColumnCount(); i++) {
						valueRemoved(row.getValue(i), i);
					}
				}
			}
		}
	}

	private class ColumnChangeEventHandler implements ChangeEventHandler {
		private int column;

		public ColumnChangeEventHandler(int column) {
			this.column = column;
		}

		/**
		 * Finds the first row whose cell in this column is the very object that changed, by
		 * identity, and reports it as an update with that object as both old and new value.
		 */
		public void handleChanged(ChangeEvent event) {
			Object source = event.getSource();
			loop: for (int row = 0; row < getRowCount(); row++) {
				if (getValueAt(row, column) == source) {
					GeneralTableModelEvent generalEvent = GeneralTableModelEvent
							.cellUpdated(RowBasedTableModel.this, row, column);
					RowBasedTableModelEvent event2 = RowBasedTableModelEvent
							.updated(RowBasedTableModel.this, row, column,
									source, source);

					dispatchEvent(generalEvent, event2);
					break loop;
				}
			}
		}
	}
}
