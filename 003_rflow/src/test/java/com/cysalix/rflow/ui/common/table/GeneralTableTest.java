/*
 * Checks that GeneralTable.getModelSelectedRows turns selected view rows into model rows under a
 * sorter. A subclass makes the sorter sort column 0 ascending, three rows are inserted, and the
 * first two rows on screen are selected.
 */
package com.cysalix.rflow.ui.common.table;

import static org.junit.Assert.assertArrayEquals;

import com.cysalix.rflow.core.common.keyvalue.Key;
import com.cysalix.rflow.core.common.keyvalue.StrKey;
import com.cysalix.rflow.core.common.keyvalue.TableKey;
import com.cysalix.rflow.core.common.keyvalue.ValueMap;
import com.cysalix.rflow.core.common.table.GeneralTableModel;
import com.cysalix.rflow.core.common.table.KeysTableModel;

import java.util.List;

import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingUtilities;
import javax.swing.table.TableRowSorter;

import org.junit.Test;

public class GeneralTableTest {

	@Test
	public void selectedRowsAreModelRowsUnderTheSorter() throws Exception {
		StrKey name = StrKey.builder("name", "Name").build();
		TableKey key = TableKey.builder("packages", "Packages", name).build();
		KeysTableModel model = new KeysTableModel(new Key<?>[] { name }, GeneralTableModel.UI_DEFAULT);
		// In model order the rows are b (0), c (1) and a (2).
		model.insertNewRow(0, "b");
		model.insertNewRow(1, "c");
		model.insertNewRow(2, "a");
		int[][] selected = new int[1][];
		SwingUtilities.invokeAndWait(() -> {
			// Sorted ascending, the view shows a (model 2), b (model 0), c (model 1); so view rows
			// 0 and 1 map to model rows 2 and 0, in view order.
			GeneralTable table = new GeneralTable(key) {
				@Override
				protected RowSorter<UIGeneralTableModel> createSorter(UIGeneralTableModel m) {
					TableRowSorter<UIGeneralTableModel> sorter = new TableRowSorter<>(m);
					sorter.setSortKeys(List.of(new RowSorter.SortKey(0, SortOrder.ASCENDING)));
					return sorter;
				}
			};
			table.setModel(model, new ValueMap());
			// the first two rows on screen are "a" and "b"
			table.table.setRowSelectionInterval(0, 1);
			selected[0] = table.getModelSelectedRows();
		});
		assertArrayEquals(new int[] { 2, 0 }, selected[0]);
	}
}
