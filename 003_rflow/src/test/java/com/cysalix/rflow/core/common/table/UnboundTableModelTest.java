/*
 * Sets a single cell at row 2, column 1 in an empty table, writes the table to a YAML file with
 * YamlEx, and loads the file into a new table.
 */
package com.cysalix.rflow.core.common.table;

import static org.junit.Assert.assertEquals;

import com.cysalix.rflow.core.util.YamlEx;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UnboundTableModelTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void valueBelowTheLastRowSurvivesYamlStoreAndLoad() throws Exception {
		UnboundTableModel table = new UnboundTableModel();
		table.setValueAt("10", 2, 1);
		File file = tmp.newFile("table.yaml");
		new YamlEx().dumpYamlable(file, table);

		UnboundTableModel loaded = new UnboundTableModel();
		new YamlEx().loadYamlable(file, loaded);
		// Row index 2 needs three rows, so loading must also recreate the empty rows 0 and 1.
		assertEquals(3, loaded.getRowCount());
		assertEquals("10", loaded.getValueAt(2, 1));
	}
}
