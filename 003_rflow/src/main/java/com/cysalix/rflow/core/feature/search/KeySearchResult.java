/*
 * Pairs a key with the nested search result found under it, so a hit is located by key first and
 * then by the inner result.
 */
package com.cysalix.rflow.core.feature.search;

import com.cysalix.rflow.core.common.keyvalue.Key;

public class KeySearchResult extends SearchResult {
  private Key<?> key;
  private SearchResult result;

  public KeySearchResult(Key<?> key, SearchResult result) {
    this.key = key;
    this.result = result;
  }

  public Key<?> getKey() {
    return key;
  }

  public SearchResult getResult() {
    return result;
  }
}
