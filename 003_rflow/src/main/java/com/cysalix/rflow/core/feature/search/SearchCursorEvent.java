/*
 * Event that carries a search cursor position: a search node, an index, and whether the position
 * lies before that index, plus the view it concerns.
 */
package com.cysalix.rflow.core.feature.search;

import com.cysalix.rflow.ui.common.event.SimpleEvent;
import com.cysalix.rflow.ui.common.view.View;

public class SearchCursorEvent extends SimpleEvent {
  private SearchNode node;
  private int index;
  private boolean beforeIndex;
  private View view;

  public SearchCursorEvent(SearchNode node, int index, boolean beforeIndex, View view) {
    this.node = node;
    this.index = index;
    this.beforeIndex = beforeIndex;
    this.view = view;
  }

  public SearchNode getNode() {
    return node;
  }

  public int getIndex() {
    return index;
  }

  public boolean isBeforeIndex() {
    return beforeIndex;
  }

  public View getView() {
    return view;
  }
}
