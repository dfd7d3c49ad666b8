package com.cysalix.rflow.ui.common.table;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.util.List;

/**
 * Copies a block of table cells: as the rows themselves under TableDataFlavor, and as text with
 * tab-separated cells and one line per row under the string flavor.
 */
public class TableDataTransferable implements Transferable {

	private List<List<String>> rows;

	public TableDataTransferable(List<List<String>> rows) {
		this.rows = rows;
	}

	@Override
	public DataFlavor[] getTransferDataFlavors() {
		return new DataFlavor[] { TableDataFlavor.getInstance(), DataFlavor.stringFlavor };
	}

	@Override
	public boolean isDataFlavorSupported(DataFlavor flavor) {
		return TableDataFlavor.getInstance().equals(flavor) || DataFlavor.stringFlavor.equals(flavor);
	}

	@Override
	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
		if (TableDataFlavor.getInstance().equals(flavor)) {
			// The list itself is handed out, not a copy.
			return rows;
		}
		if (!DataFlavor.stringFlavor.equals(flavor)) {
			throw new UnsupportedFlavorException(flavor);
		}
		StringBuilder text = new StringBuilder();
		for (List<String> row : rows) {
			// Every row ends with a newline, the last one included, and an empty list gives an
			// empty string. Cell text is written as it is.
			text.append(String.join("\t", row)).append('\n');
		}
		return text.toString();
	}
}
