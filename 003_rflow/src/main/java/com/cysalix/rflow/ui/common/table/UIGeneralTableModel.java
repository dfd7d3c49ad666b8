/*
 * Adapts a KeysTableModel to Swing's table model interface, passing cell reads, writes and row
 * operations on to it. It adds two things: a column filter and, when the model reports an unbound
 * area and editing is allowed, extra blank rows after the real ones. The constructor registers the
 * adapter as the model's event handler, and tableChanged turns each model event into the matching
 * Swing notification, with columns translated to view order. refreshFilter rebuilds the two index
 * arrays that the column-taking methods go through via toModel or toView; while both arrays are
 * null, view and model columns are the same.
 */
package com.cysalix.rflow.ui.common.table;

import com.cysalix.rflow.core.common.keyvalue.Key;
import com.cysalix.rflow.core.common.keyvalue.KeyLink;
import com.cysalix.rflow.core.common.keyvalue.StrKey;
import com.cysalix.rflow.core.common.keyvalue.TableKey;
import com.cysalix.rflow.core.common.keyvalue.ValueError;
import com.cysalix.rflow.core.common.keyvalue.ValueMap;
import com.cysalix.rflow.core.common.table.GeneralTableModelEvent;
import com.cysalix.rflow.core.common.table.GeneralTableModelEventHandler;
import com.cysalix.rflow.core.common.table.KeysTableModel;
import com.cysalix.rflow.core.common.table.KeysTableRow;
import com.cysalix.rflow.core.common.table.RowBasedTableModel;
import com.cysalix.rflow.core.common.table.RowBasedTableModelEventHandler;
import com.cysalix.rflow.core.common.table.TableRow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.IntStream;

import javax.swing.table.AbstractTableModel;

import org.apache.commons.lang3.ArrayUtils;

public class UIGeneralTableModel extends AbstractTableModel implements GeneralTableModelEventHandler {

	private KeysTableModel model;
	/**
	 * When false, the blank unbound area stays hidden even if the model offers one.
	 */
	private boolean editable;

	/**
	 * 未定義領域として追加表示する行数
	 */
	private int visibleRowCount = 1;

	/**
	 * 行の高さを変更する可能性があるか<br>
	 * datatypeがStrKeyかつisMultiLineの列がある場合はtrue
	 * 未設定の場合はnull
	 */
	private Boolean rowHeightMayChange;

	/**
	 * 列のフィルタ
	 * ModelとViewを関連付ける
	 */
	private int[] viewToModel;
	/**
	 * Inverse of viewToModel, indexed by model column; a hidden column maps to -1. Both arrays are
	 * null together when every column is shown.
	 */
	private int[] modelToView;

	/**
	 * コンストラクタ
	 * @param model
	 * @param editable 編集可能な場合true
	 */
	public UIGeneralTableModel(KeysTableModel model, boolean editable) {
		this.model = model;
		this.editable = editable;

		loadModel();
	}

	/**
	 * モデルを読み込みリスナ設定する
	 */
	public void loadModel() {
		model.addEventHandler(this);
	}

	/**
	 * モデルの読み込みを解除する
	 */
	public void unloadModel() {
		model.removeEventHandler(this);
	}

	/**
	 * 未定義Area(未入力データ入力用の領域)であるかどうかをチェック<br>
	 * 未定義Areaは、編集可能な場合にのみ存在する
	 * @return
	 */
	private boolean isUnboundTableArea() {
		return model.isUnboundTableArea() && editable;
	}

	/**
	 * A null array means no filter, so the index passes through unchanged.
	 */
	private int toModel(int index) {
		if (viewToModel == null)
			return index;
		return viewToModel[index];
	}

	private int toView(int index) {
		if (modelToView == null)
			return index;
		return modelToView[index];
	}

	/**
	 * フィルタを実行
	 *
	 * @param valueMap
	 * @param parentKey
	 * @return フィルタが変更された場合true
	 */
	public boolean refreshFilter(ValueMap valueMap, TableKey parentKey) {
		// Keeps a model column when its key has no links, or when the first link of type
		// VISIBLE_ON or VISIBLE_OFF decides to show it; links of any other type are skipped, and a
		// column with no such link stays visible.
		int[] keyToIndex = IntStream.range(0, model.getColumnCount())
				.filter(columnIndex -> {
					Key<?> key = model.getColumnKey(columnIndex);
					if (!key.isKeyLink())
						return true;

					Boolean show = null;
					for (KeyLink keyLink: key.getKeyLinks()) {
						boolean accept = keyLink.accept(valueMap);
						switch (keyLink.getType()) {
						case "VISIBLE_OFF":
							// VISIBLE_OFF inverts the test and then falls through to the shared
							// break, so both visibility types reach the check below.
							accept = !accept;
						case "VISIBLE_ON":
							break;
						default:
							continue;
						}
						// Only the first visibility link counts; later ones cannot override it.
						if (show == null)
							show = accept;
					}
					return show == null || show;
				})
				.toArray();
		// A filter that keeps every column is stored as null, so the unfiltered case compares
		// equal to the initial state.
		if (keyToIndex.length == model.getColumnCount())
			keyToIndex = null;

		// フィルタ変更以外なら何もしない
		if (Arrays.equals(keyToIndex, viewToModel))
			return false;

		viewToModel = keyToIndex;
		if (viewToModel == null)
			modelToView = null;
		else {
			modelToView = new int[model.getColumnCount()];
			// keyToIndex is ascending, so a single pointer walks it in step with the model
			// columns. Example: four columns with column 1 hidden give keyToIndex [0, 2, 3] and
			// modelToView [0, -1, 1, 2].
			int keyMin = 0;
			for (int i = 0; i < modelToView.length; i++) {
				if (keyMin < keyToIndex.length && keyToIndex[keyMin] == i) {
					modelToView[i] = keyMin;
					keyMin++;
				} else {
					modelToView[i] = -1;
				}
			}
		}
		// The parent key is revalidated against the model before listeners hear of the new column
		// set.
		parentKey.revalidate(model);
		fireTableStructureChanged();
		fireChangedEvent();
		return true;
	}

	@Override
	public int getRowCount() {
		// 未定義領域における一行の領域を追加
		if (isUnboundTableArea()) {
			// The visibleRowCount blank rows follow the model's rows; they read as null, and
			// writing to one inserts the rows needed to reach it.
			return model.getRowCount() + visibleRowCount;
		} else {
			return model.getRowCount();
		}
	}

	@Override
	public int getColumnCount() {
		if (viewToModel == null)
			return model.getColumnCount();
		return viewToModel.length;
	}

	@Override
	public String getColumnName(int columnIndex) {
		return model.getColumnName(toModel(columnIndex));
	}

	@Override
	public Class<?> getColumnClass(int columnIndex) {
		return model.getColumnClass(toModel(columnIndex));
	}

	@Override
	public boolean isCellEditable(int row, int col) {
		// 未定義Area部分に関しては常に編集可能とする
		if (isRowOutOfModelArea(row))
			return true;

		// 未定義area部分以外に関しては、モデル側で編集可能と設定されていれば
		return model.isCellEditable(row, toModel(col));
	}

	@Override
	public Object getValueAt(int row, int col) {
		// 未定義Area
		if (isRowOutOfModelArea(row)) {
			return null;
		}

		return model.getValueAt(row, toModel(col));
	}

	@Override
	public void setValueAt(Object aValue, int row, int col) {
		// Writing into the blank area first grows the model so the target row exists, then stores
		// the value as usual.
		if (isRowOutOfModelArea(row)) {
			fillNewRow(row);
		}

		model.setValueAt(aValue, row, toModel(col));
	}

	public TableRow getRow(int iRow) {
		return model.getRow(iRow);
	}

	public int[] getUIControls() {
		return model.getUIControls();
	}

	/**
	 * 未定義領域の行を除いたRow数
	 * @return
	 */
	public int getModelRowCount() {
		return model.getRowCount();
	}

	public Key<?> getColumnKey(int col) {
		return model.getColumnKey(toModel(col));
	}

	/**
	 * Returns every model key, hidden columns included, whereas getColumnKey takes a view index.
	 */
	public Key<?>[] getColumnKeys() {
		return model.getColumnKeys();
	}

	public int getColumnIndex(Key<?> key) {
		// TODO Viewだけじゃなくてモデルも必要
		return model.getColumnIndex(key);
	}

	public int getFixedColumnWidth(int col) {
		return model.getFixedColumnWidth(toModel(col));
	}

	public int getColumnWidth(int col) {
		return model.getColumnWidth(toModel(col));
	}

	public boolean useLastColumnAsDetail() {
		return model.useLastColumnAsDetail();
	}

	public boolean hideHeader() {
		return model.hideHeader();
	}

	public String getEmptyMessage() {
		String msg = model.getEmptyMessage();
		// A default message is passed through Key.toDefault before display; a null message is
		// returned as is.
		if (model.isDefaultMessage() && msg != null) {
			return Key.toDefault(msg);
		} else {
			return msg;
		}
	}

	/**
	 * Drops rows that lie in the blank area. The passed array is sorted in place, and the search
	 * position of the model row count, or its insertion point, marks where real rows end. Example:
	 * with 5 model rows, [6, 2, 5] sorts to [2, 5, 6], 5 is found at index 1, and [2] is returned.
	 */
	public int[] getValidRows(int[] rows) {
		if (isUnboundTableArea()) {
			Arrays.sort(rows);
			int i = Arrays.binarySearch(rows, model.getRowCount());
			if (i < 0)
				i = Math.abs(i) - 1;
			if (i < rows.length)
				rows = ArrayUtils.subarray(rows, 0, i);
		}
		return rows;
	}

	/**
	 * 削除可能な行のみを削除する
	 * @param rows
	 */
	public void removeRows(int[] rows) {

		// 未定義エリアまで
		rows = getValidRows(rows);

		// 削除しない行
		Set<Integer> removeDenyRows = new HashSet<>();
		// removeDenyRows holds positions within rows, not row numbers, because
		// ArrayUtils.removeAll removes elements by index.
		for (int i = 0; i < rows.length; i++) {
			// 削除不可の行を除く
			if (!model.getRow(rows[i]).isRemovable()) {
				removeDenyRows.add(i);
			}
		}
		if (!removeDenyRows.isEmpty()) {
			Integer[] dst = new Integer[removeDenyRows.size()];
			rows = ArrayUtils.removeAll(rows, ArrayUtils.toPrimitive(removeDenyRows.toArray(dst)));
		}
		model.removeRows(rows);
	}

	public void moveRow(int row1, int row2) {
		// When one row is in the blank area, rows are inserted up to the larger index so that both
		// exist before the model moves them; a move entirely inside the blank area is ignored.
		if (isUnboundTableArea()) {
			boolean row1Out = isRowOutOfModelArea(row1);
			boolean row2Out = isRowOutOfModelArea(row2);

			// 両方とも未定義領域
			if (row1Out && row2Out) {
				return;
			}

			// どちらかが未定義領域の場合
			if (row1Out || row2Out) {
				fillNewRow(Math.max(row1, row2));
			}
		}

		model.moveRow(row1, row2);
	}

	public void makeCopies(int[] rows) {
		model.makeCopies(getValidRows(rows));
	}

	public void fillNewRow(int row) {
		// Rows already inside the model need nothing; otherwise the current row count and the
		// target row are passed to the model as the range to insert.
		if (row < model.getRowCount())
			return;

		int start = model.getRowCount();
		int end = row;
		model.insertNewRows(start, end);
	}

	public void addNewRow() {
		model.addNewRow();
	}

	public void addNewRow(Object... values) {
		// values are in view column order; with a filter they are placed by model index on a
		// default row, so hidden columns keep their default values.
		if (modelToView == null)
			model.addNewRow(values);
		else {
			KeysTableRow row = model.getDefaultRow();
			for (int i = 0; i < values.length; i++)
				row.setValue(values[i], toModel(i));
			model.addRow(row);
		}
	}

	public void insertNewRow(int index) {
		model.insertNewRow(index);
	}

	public String valueToString(Object value, int row, int col) {
		if (isRowOutOfModelArea(row))
			return "";
		return model.valueToString(value, row, toModel(col));
	}

	public void addRowBasedTableModelEventHandler(RowBasedTableModelEventHandler handler) {
		// The handler is forwarded only when the model is a RowBasedTableModel; otherwise the call
		// does nothing.
		if (model instanceof RowBasedTableModel)
			model.addRowBasedTableModelEventHandler(handler);
	}

	public void removeRowBasedTableModelEventHandler(RowBasedTableModelEventHandler handler) {
		if (model instanceof RowBasedTableModel)
			model.removeRowBasedTableModelEventHandler(handler);
	}

	public boolean isRowOutOfModelArea(int row) {
		return model.getRowCount() <= row;
	}

	public void setSelectedRows(int[] rows) {
		model.setSelectedRows(rows);
	}

	// 列単位で判定
	public boolean rowHeightMayChange() {
		// Computed on the first call from the visible columns and kept afterwards; true when any
		// visible column is a multi-line StrKey.
		if (rowHeightMayChange == null) {
			rowHeightMayChange = false;
			for (int columnIndex = 0; columnIndex < getColumnCount(); columnIndex++) {
				if (rowHeightMayChange(columnIndex)) {
					rowHeightMayChange = true;
					break;
				}
			}
		}
		return rowHeightMayChange;
	}

	public boolean rowHeightMayChange(int columnIndex) {
		Key<?> key = model.getColumnKey(toModel(columnIndex));
		return key instanceof StrKey && ((StrKey)key).isMultiLine();
	}

	public ValueError getError(Integer row, Integer col) {
		return model.getError(row, toModel(col));
	}

	public boolean isError() {
		return model.isError();
	}

	public void beginValueChange() {
		model.beginValueChange();
	}

	public void endValueChange() {
		model.endValueChange();
	}

	public void fireChangedEvent() {
		model.fireChangeEvent();
	}

	@Override
	public void tableChanged(GeneralTableModelEvent e) {
		switch (e.getType()) {
		case 0: // 挿入
			int[][] intervals = getIntervals(e.getRows());
			for (int[] interval: intervals)
				fireTableRowsInserted(interval[0], interval[1]);
			break;
		case 1: // 更新
			// row:all,column:allはメソッド呼び出し
			if (e.rowIsAll()) {
				fireTableDataChanged();
			} else if (e.columnIsAll()) {
				int[][] updateIntervals = getIntervals(e.getRows());
				for (int[] interval: updateIntervals)
					fireTableRowsUpdated(interval[0], interval[1]);
			} else {
				// Rows and columns are paired by position, one cell per entry; columns hidden by
				// the filter map to -1 and are skipped.
				for (int i = 0; i < e.getRows().length; i++) {
					int col = toView(e.getColumns()[i]);
					if (col < 0)
						continue;
					fireTableCellUpdated(e.getRows()[i], col);
				}
			}
			break;
		case 2: // 削除
			if (e.rowIsAll()) {
				// The rows are already gone from the model, so the whole table is reported as changed.
				fireTableDataChanged();
			} else {
				int[][] removeIntervals = getIntervals(e.getRows());
				for (int[] interval: removeIntervals)
					fireTableRowsDeleted(interval[0], interval[1]);
			}
			break;
		case 3: // 構造変更
			fireTableStructureChanged();
			break;
		}
	}

	/**
	 * Collapses non-negative row numbers into inclusive [start, end] runs of consecutive values,
	 * skipping negatives. Example: [2, 3, 4, 7, -1, 8] gives [2, 4] and [7, 8]. The input is
	 * expected to be ascending; [5, 4] gives two single-row runs.
	 */
	private int[][] getIntervals(int[] rows) {
		int start = -1;
		int end = -1;
		List<int[]>ints = new ArrayList<>();
		for (int i = 0; i < rows.length; i++) {
			int row = rows[i];
			if (row < 0)
				continue;

			if (start == -1) {
				start = row;
			} else if (end != row-1) {
				ints.add(new int[]{start, end});
				start = row;
			}
			end = row;
		}
		if (start != -1)
			ints.add(new int[]{start, end});
		return ints.toArray(new int[ints.size()][]);
	}
}
