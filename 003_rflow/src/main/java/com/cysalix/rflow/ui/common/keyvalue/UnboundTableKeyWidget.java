/*
 * Shows the UnboundTableModel held as the key's value in a JTable. An adapter adds blank rows and
 * columns past the data and writes edits straight into the model. updateWidget swaps in a new
 * model object and rebuilds the table. The widget listens to the model only while it is
 * displayable, and each model event either repaints one cell or rebuilds the table.
 */
package com.cysalix.rflow.ui.common.keyvalue;

import com.cysalix.rflow.core.common.keyvalue.ValueMap;
import com.cysalix.rflow.core.common.keyvalue.WidgetNode;
import com.cysalix.rflow.core.common.table.UnboundTableModel;
import com.cysalix.rflow.core.common.table.UnboundTableModelEvent;
import com.cysalix.rflow.core.common.table.UnboundTableModelEventHandler;
import com.cysalix.rflow.core.feature.search.SearchResult;
import com.cysalix.rflow.core.feature.search.TableTextSearchResult;

import java.awt.BorderLayout;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

/**
 * Spreadsheet-like editor of an UnboundTableModel: the data grows as cells past its end are
 * filled, so blank rows and columns are shown beyond it.
 */
@SuppressWarnings("serial")
public class UnboundTableKeyWidget extends LabeledWidget implements UnboundTableModelEventHandler {

	/**
	 * A model of 5 rows by 3 columns shows as a table of 105 by 13.
	 */
	private static final int EXTRA_ROWS = 100;
	private static final int EXTRA_COLUMNS = 10;

	private JTable table;
	private UnboundTableModel model;
	private TableModelAdapter tableModel;

	public UnboundTableKeyWidget(ValueMap valueMap, WidgetNode widgetNode) {
		super(valueMap, widgetNode);
	}

	@Override
	protected void loadContent() {
		setLayout(new BorderLayout());
		// Built here: Widget's constructor runs loadContent before this class's field initializers.
		tableModel = new TableModelAdapter();
		table = new JTable(tableModel);
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		table.setCellSelectionEnabled(true);
		add(createLayer(new JScrollPane(table)), BorderLayout.CENTER);
	}

	/**
	 * The table edits the model in place, so the widget has no single value to read.
	 */
	@Override
	protected Object getValue() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void updateWidget() {
		UnboundTableModel current = (UnboundTableModel) getKeyValue();
		// The same model object needs no rebuild, because its own events keep the table current.
		if (current == model) {
			return;
		}
		if (model != null) {
			model.removeEventHandler(this);
		}
		model = current;
		// Registered only while displayable; otherwise viewDidBecomeDisplayable registers it.
		if (model != null && isDisplayable()) {
			model.addEventHandler(this);
		}
		tableModel.fireTableStructureChanged();
	}

	@Override
	protected void viewDidBecomeDisplayable() {
		super.viewDidBecomeDisplayable();
		// Removed first so the handler is not registered twice.
		if (model != null) {
			model.removeEventHandler(this);
			model.addEventHandler(this);
		}
		// Picks up a model that changed while the widget was not displayable.
		updateWidget();
	}

	@Override
	protected void viewDidBecomeUndisplayable() {
		super.viewDidBecomeUndisplayable();
		// Stopping the editor writes the pending cell into the model before the handler is
		// removed.
		if (table != null && table.isEditing()) {
			table.getCellEditor().stopCellEditing();
		}
		if (model != null) {
			model.removeEventHandler(this);
		}
	}

	@Override
	public void updateImmediately() {
		super.updateImmediately();
		// Stopping the open editor writes its text into the model at once.
		if (table != null && table.isEditing()) {
			table.getCellEditor().stopCellEditing();
		}
	}

	@Override
	public void unboundTableChanged(UnboundTableModelEvent e) {
		// A cell update inside the table's current size only repaints the cell; anything that
		// changes the size rebuilds the columns.
		if (e.getType() == UnboundTableModelEvent.UPDATE && table != null
				&& table.getRowCount() == tableModel.getRowCount()
				&& table.getColumnCount() == tableModel.getColumnCount()) {
			tableModel.fireTableCellUpdated(e.getRows()[0], e.getColumns()[0]);
		} else {
			tableModel.fireTableStructureChanged();
		}
	}

	@Override
	public void select(SearchResult searchResult) {
		if (table == null || !(searchResult instanceof TableTextSearchResult)) {
			return;
		}
		TableTextSearchResult result = (TableTextSearchResult) searchResult;
		// With both flags false, this cell replaces the current selection.
		table.changeSelection(result.getRow(), result.getColumn(), false, false);
	}

	@Override
	public void clearSelection() {
		if (table != null) {
			table.clearSelection();
		}
	}

	private class TableModelAdapter extends AbstractTableModel {
		@Override
		public int getRowCount() {
			// Without a model the table still shows 100 blank rows and 10 blank columns.
			return (model == null ? 0 : model.getRowCount()) + EXTRA_ROWS;
		}

		@Override
		public int getColumnCount() {
			return (model == null ? 0 : model.getColumnCount()) + EXTRA_COLUMNS;
		}

		@Override
		public String getColumnName(int column) {
			return model == null ? super.getColumnName(column) : model.getColumnName(column);
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			return model == null ? null : model.getValueAt(rowIndex, columnIndex);
		}

		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			// Blank cells past the data are editable too, and writing one lets the model grow.
			return model != null && isEnabled();
		}

		@Override
		public void setValueAt(Object value, int rowIndex, int columnIndex) {
			// There is no null check: isCellEditable returns false when there is no model, so the
			// JTable does not call this then.
			model.setValueAt(value, rowIndex, columnIndex);
		}
	}
}
