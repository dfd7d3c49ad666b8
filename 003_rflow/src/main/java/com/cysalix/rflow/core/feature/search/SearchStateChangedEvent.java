/*
 * Event carrying a map from flow nodes to their search nodes, stored and returned as given without
 * a copy.
 */
package com.cysalix.rflow.core.feature.search;

import com.cysalix.rflow.core.flow.FlowNode;
import com.cysalix.rflow.ui.common.event.SimpleEvent;

import java.util.Map;

public class SearchStateChangedEvent extends SimpleEvent {
  private Map<FlowNode, SearchNode> searchNodeMap;

  public SearchStateChangedEvent(Map<FlowNode, SearchNode> searchNodeMap) {
    this.searchNodeMap = searchNodeMap;
  }

  public Map<FlowNode, SearchNode> getSearchNodeMap() {
    return searchNodeMap;
  }
}
