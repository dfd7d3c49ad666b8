/*
 * Shows an R data object in a table where header sort clicks edit the RSort model's COLUMN table
 * instead of reordering rows. The row sorter never sorts and maps row indices one to one; it only
 * displays sort keys and turns clicks into SortEvents. sortChanged writes the clicked column and
 * its order into the model. refreshSortKeys rebuilds the displayed keys from the model, using a
 * column-name-to-index map filled in setModel.
 */
package com.cysalix.rflow.ui.app.r;

import com.cysalix.rflow.core.app.r.RSort;
import com.cysalix.rflow.core.app.r.base.R;
import com.cysalix.rflow.core.common.keyvalue.ValueMap;
import com.cysalix.rflow.core.common.keyvalue.WidgetNode;
import com.cysalix.rflow.core.common.table.KeysTableModel;
import com.cysalix.rflow.core.common.table.KeysTableRow;
import com.cysalix.rflow.ui.app.r.object.RDataObjectView;
import com.cysalix.rflow.ui.common.util.DataTable;
import com.cysalix.rflow.ui.common.table.SortEvent;
import com.cysalix.rflow.ui.common.table.SortEventHandler;
import com.cysalix.rflow.ui.common.table.ThreeClickRowSorter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.RowSorter;
import javax.swing.SortOrder;

public class RSortTableView extends RDataObjectView implements SortEventHandler {

	private RSort model;

	// ソート対象列の列名とその列番号の管理
	private Map<String, Integer> columnNameToIndexMap = new HashMap<>();

	public RSortTableView(ValueMap model, WidgetNode widgetNode) {
		this((RSort) model);
	}

	public RSortTableView(RSort model) {
		super(R.getInterface(), null);

		this.model = model;
	}

	// 上位クラスからの呼び出し
	@Override
	protected DataTable createDataTable() {
		return new RSortDataTable();
	}
		
	// 上位クラスからの呼び出し
	@Override
	protected void setModel(OnDemandTableModel tableModel) {
		super.setModel(tableModel);

		// Each time a table model is set, a new sorter is installed and the name map is rebuilt,
		// so the keys from the model refer to the current columns; refreshSortKeys needs both and
		// therefore runs last.
		RSortRowSorter rowSorter = new RSortRowSorter(tableModel);
		rowSorter.addSortEventHandler(this);
		
		getTable().setRowSorter(rowSorter);

		// 列名とその列番号に対する Map の作成
		columnNameToIndexMap.clear();
		for (int i = 0; i < tableModel.getColumnCount(); i++) {
			columnNameToIndexMap.put(tableModel.getColumnName(i), i);
		}

		refreshSortKeys();
	}


	/**
	 * Example: model rows (age, DESC) and (name, ASC), with age at column 2 and name at column 0,
	 * give the keys [2 DESCENDING, 0 ASCENDING] in model row order; names not in the table are
	 * skipped, and any order other than "DESC" counts as ascending.
	 */
	private void refreshSortKeys() {

		KeysTableModel columnTable = model.getValue(RSort.COLUMN);

		List<RowSorter.SortKey> newSortKeys = new ArrayList<>(columnTable.getRowCount());
		for (KeysTableRow row : columnTable) {

			String columnName = row.getValue(RSort.COL_COLUMN);
			Integer index = columnNameToIndexMap.get(columnName);
			if (index == null) {
				// 列カラムが存在しない場合、無視
				continue;
			}

			String order = row.getValue(RSort.COL_ORDER);

			SortOrder sortOrder = SortOrder.ASCENDING;
			if (order.equals("DESC")) {
				sortOrder = SortOrder.DESCENDING;
			}

			newSortKeys.add(new RowSorter.SortKey(index, sortOrder));
		}
		
		RowSorter<?> rowSorter = getTable().getRowSorter();
		if (rowSorter == null) return;
		
		rowSorter.setSortKeys(newSortKeys);
	}

	@Override
	public void sortChanged(SortEvent e) {

		// Clicks outside the column range are ignored; the model row is found by exact column
		// name, taking the first match.
		if (e.getColumn() < 0 || e.getColumn() >= getTable().getColumnCount()) {
			return;
		}

		String columnName = getTable().getColumnName(e.getColumn());

		KeysTableModel columnTableModel = model.getValue(RSort.COLUMN);

		int columnRowIndex = -1;
		for (int i = 0; i < columnTableModel.getRowCount(); i++) {
			KeysTableRow row = columnTableModel.getRow(i);
			if (row.getValue(RSort.COL_COLUMN).equals(columnName)) {
				columnRowIndex = i;
				break;
			}
		}

		// Types 0 and 2 add a row or update its order, with order 2 mapping to "DESC" and any
		// other value to "ASC"; type 1 removes the row if it exists; other types do nothing.
		switch (e.getType()) {
		case 0:
		case 2:
			// ソート順の追加or変更
		{

			String rcmd_order = (e.getOrder() == 2) ? "DESC" : "ASC";

			if (columnRowIndex < 0) {
				columnTableModel.addNewRow(columnName, rcmd_order);
			} else {
				columnTableModel.setValueAt(rcmd_order, columnRowIndex,
						columnTableModel.getColumnIndex(RSort.COL_ORDER));
			}
			break;
		}
		case 1:
			// モデルの削除

			if (columnRowIndex >= 0) {
				columnTableModel.removeRows(new int[] { columnRowIndex });
			}
			break;
		}
	}

	// 列選択を無効にしたデータテーブル
	private class RSortDataTable extends RObjectDataTable {

		@Override
		protected boolean columnSelectionEnabled() {
			// Sortのテーブルでは列選択させない
			return false;
		}
	}

	// テーブルモデルに合わせた行ソート
	private class RSortRowSorter extends ThreeClickRowSorter<OnDemandTableModel> {

		public RSortRowSorter(OnDemandTableModel tableModel) {
			super(tableModel);
		}

		@Override
		protected void setNewSortKeys(List<RowSorter.SortKey> newKeys) {
			// Ignores the keys computed from the click and redisplays keys from the model.
			refreshSortKeys();
		}

		// ソート戦略：変更なし
		@Override
		public void sort() {

		}
		
		/**
		 * Rows are never reordered, so view and model indices are the same.
		 */
		@Override
		public int convertRowIndexToModel(int index) {
			return index;
		}

		@Override
		public int convertRowIndexToView(int index) {
			return index;
		}
	}
}
