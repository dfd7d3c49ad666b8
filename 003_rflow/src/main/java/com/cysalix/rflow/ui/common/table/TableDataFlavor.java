/*
 * A single shared DataFlavor with MIME type flow/tabledata, reached only through getInstance.
 */
package com.cysalix.rflow.ui.common.table;

import java.awt.datatransfer.DataFlavor;

public class TableDataFlavor extends DataFlavor {
	private static final TableDataFlavor instance = new TableDataFlavor();

	private TableDataFlavor() {
		super("flow/tabledata", "Table Data");
	}

	public static TableDataFlavor getInstance() {
		return instance;
	}
}
