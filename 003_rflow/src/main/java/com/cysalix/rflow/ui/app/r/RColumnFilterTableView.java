/*
 * Keeps an RColumnFilter's column list in step with the checkbox selection of the inherited column
 * table. Each time a table model is set, the filter's include or exclude type and its stored
 * columns are pushed into the selection view. The view registers itself as its own selection
 * observer, so each checkbox change comes back as an event that adds rows to, or removes rows
 * from, the filter's list table.
 */
package com.cysalix.rflow.ui.app.r;

import com.cysalix.rflow.core.app.r.RColumnFilter;
import com.cysalix.rflow.core.common.keyvalue.ValueMap;
import com.cysalix.rflow.core.common.keyvalue.WidgetNode;
import com.cysalix.rflow.core.common.table.GeneralTableModel;
import com.cysalix.rflow.ui.app.r.object.RDataObjectView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@Deprecated
public class RColumnFilterTableView extends RColumnSelectionTableView
		implements RColumnSelectionTableView.ColumnSelectionHandler {
	
	private RColumnFilter model;
	
	public RColumnFilterTableView(ValueMap producer, WidgetNode node) {
		// The producer must be an RColumnFilter; any other ValueMap fails this cast.
		this((RColumnFilter) producer);
	}

	public RColumnFilterTableView(RColumnFilter model) {
		this.model = model;
		addObserver(this);
	}
	
	@Override
	protected void setModel(RDataObjectView.OnDemandTableModel model) {
		super.setModel(model);
		refreshColumns();
	}
	
	private void refreshColumns() {
		// Any type value other than "Include" is treated as exclude mode.
		boolean isInclude = model.getValue(RColumnFilter.KEY_TYPE).equals(
				"Include");
		setSelection(isInclude, model.getColumns());
	}

	@Override
	public void columnSelectionChanged(ColumnSelectionEvent event) {
		List<String> columns = event.getColumns();
		GeneralTableModel list = model.getValue(RColumnFilter.KEY_LIST);
		if (event.isAdded()) {
			// Drops names already in the list so an added column is never stored twice; this
			// removes them from the event's own list.
			for (int i = 0; i < list.getRowCount(); i++)
				columns.remove((String) list.getValueAt(i, 0));
			for (String column : columns)
				list.addNewRow(column);
		} else {
			Set<String> removeList = new HashSet<String>(columns);
			List<Integer> rows = new ArrayList<Integer>();
			for (int i = 0; i < list.getRowCount(); i++) {
				if (removeList.contains((String) list.getValueAt(i, 0)))
					rows.add(i);
			}
			// Returns before removeRows when none of the deselected columns are stored in the
			// list.
			if (rows.isEmpty()) 
				return;
			int[] rowArray = new int[rows.size()];
			for (int i = 0; i < rowArray.length; i++) rowArray[i] = rows.get(i);
			list.removeRows(rowArray);
		}
	}

	
}
