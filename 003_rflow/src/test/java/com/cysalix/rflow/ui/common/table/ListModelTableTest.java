package com.cysalix.rflow.ui.common.table;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * Editing the trailing blank row adds a row that the table's sorter is told of, so a new blank
 * row shows below it.
 */
public class ListModelTableTest {

	@Test
	public void editingTheBlankRowShowsANewBlankRow() throws Exception {
		List<Object[]> rows = new ArrayList<>();
		List<Object> values = new ArrayList<>();
		int[] rowCounts = new int[2];
		SwingUtilities.invokeAndWait(() -> {
			JTable table = new ListModelTable(new String[] { "name", "value" }, rows, true);
			table.setAutoCreateRowSorter(true);
			table.getRowSorter().toggleSortOrder(0);
			table.setValueAt("a", 0, 0);
			rowCounts[0] = table.getRowCount();

			JTable simple = new SimpleListModelTable("value", values, true);
			simple.setAutoCreateRowSorter(true);
			simple.getRowSorter().toggleSortOrder(0);
			simple.setValueAt("x", 0, 0);
			rowCounts[1] = simple.getRowCount();
		});
		assertEquals("a", rows.get(0)[0]);
		assertEquals(2, rowCounts[0]);
		assertEquals(List.of("x"), values);
		assertEquals(2, rowCounts[1]);
	}
}
