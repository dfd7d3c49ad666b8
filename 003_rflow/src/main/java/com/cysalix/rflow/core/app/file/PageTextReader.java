/*
 * Base for readers that return rows of string columns one page at a time. It stores the page line
 * count and header column count, and subclasses do the reading.
 */
package com.cysalix.rflow.core.app.file;

import java.io.IOException;
import java.util.List;

public abstract class PageTextReader {

	private int pageLines;
	private int headerColumnCount;

	public PageTextReader(int pageLines, int headerColumnCount) {
		this.pageLines = pageLines;
		this.headerColumnCount = headerColumnCount;
	}

	public int getPageLines() {
		return pageLines;
	}

	public int getHeaderColumnCount() {
		return headerColumnCount;
	}

	public abstract List<String[]> nextPage() throws IOException;

	public abstract int getColumnCount();
}
