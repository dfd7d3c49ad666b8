package com.cysalix.rflow.core.feature.search;

/**
 * Pairs a list index with the nested search result found at that element.
 */
public class ListSearchResult extends SearchResult {
  private int index;
  private SearchResult result;

  public ListSearchResult(int index, SearchResult result) {
    this.index = index;
    this.result = result;
  }

  public int getIndex() {
    return index;
  }

  public SearchResult getResult() {
    return result;
  }
}
