/*
 * Paste source built from rows of table cells. Each cell is counted as one element, rows are
 * flattened with no row separator, and column selection and full object names are not supported.
 */
package com.cysalix.rflow.ui.app.r.script;

import java.util.List;

public class TableDataPasteSpecial implements PasteSpecial {

	private List<List<String>> data;
	private int count;
	
	public TableDataPasteSpecial(List<List<String>> data) {
		this.data = data;
		this.count = 0;
		for (List<String> row : data) {
			count += row.size();
		}
	}

	@Override
	public int getElementCount() {
		return count;
	}

	@Override
	public String joinWith(String delimiter, String quote, boolean fullObjectName) {

		StringBuilder sb = new StringBuilder();
		for (List<String> row : data) {
			if (row.isEmpty()) {
				continue;
			}
			for (int i = 0; i < row.size(); i++) {
				sb.append(quote + row.get(i) + quote);
				sb.append(delimiter);
			}
		}
		// This drops the delimiter left after the last cell: rows [a,b] and [c] with delimiter ","
		// and quote "'" give 'a','b','c'. The fullObjectName flag is ignored.
		if (sb.length() > delimiter.length()) {
			return sb.substring(0, sb.length() - delimiter.length());
		}

		return sb.toString();
	}

	@Override
	public String columnSelection() {
		// not supported
		return null;
	}

	@Override
	public boolean isFullObjectNameSupported() {
		return false;
	}

	@Override
	public boolean isColumnSelectionSupported() {
		return false;
	}

}
