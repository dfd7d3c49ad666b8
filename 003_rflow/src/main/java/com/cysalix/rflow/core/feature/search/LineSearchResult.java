package com.cysalix.rflow.core.feature.search;

/**
 * Search result that records only the line number of a hit.
 */
public class LineSearchResult extends SearchResult {
  private int line;

  public LineSearchResult(int line) {
    this.line = line;
  }

  public int getLine() {
    return line;
  }
}
