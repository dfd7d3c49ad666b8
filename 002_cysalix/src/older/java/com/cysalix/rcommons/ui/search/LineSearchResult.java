/*
 * A search result that holds only a line number, set once when it is constructed.
 */
package com.cysalix.rcommons.ui.search;

public class LineSearchResult extends SearchResult {
    private int line;

    public LineSearchResult(int line) {
        this.line = line;
    }

    public int getLine() {
        return line;
    }
}
