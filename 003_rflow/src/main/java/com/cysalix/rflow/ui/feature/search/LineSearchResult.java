/*
 * Search result holding a line number, set by the constructor and read back through getLine.
 */
package com.cysalix.rflow.ui.feature.search;

import com.cysalix.rflow.core.feature.search.SearchResult;

public class LineSearchResult extends SearchResult {
	
	private int line;
	
	public LineSearchResult(int line) {
		this.line = line;
	}
	
	public int getLine() {
		return line;
	}

}
