/*
 * Node of a search result tree: either a titled container, or a node for one flow node with an
 * optional array of search results. Hit counts include only enabled results. containsHit checks
 * the node itself and then its descendants recursively. The display text uses an explicit title if
 * set, otherwise the flow node's title with its hit count in brackets.
 */
package com.cysalix.rflow.core.feature.search;

import com.cysalix.rflow.core.flow.FlowNode;

import javax.swing.tree.DefaultMutableTreeNode;

public class SearchNode extends DefaultMutableTreeNode {
  private String title;
  private FlowNode flowNode;
  private SearchResult[] searchResults;

  public static SearchNode createContainerNode(String title) {
    return new SearchNode(title);
  }

  public static SearchNode createNoHitFlowNode(FlowNode node) {
    return new SearchNode(node, null);
  }

  public static SearchNode createHitFlowNode(FlowNode node, SearchResult[] searchResults) {
    return new SearchNode(node, searchResults);
  }

  public SearchNode(String title) {
    this.title = title;
  }

  public SearchNode(FlowNode node, SearchResult[] searchResults) {
    this.flowNode = node;
    this.searchResults = searchResults;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public FlowNode getFlowNode() {
    return flowNode;
  }

  public boolean isFlowNode() {
    return flowNode != null;
  }

  public void setSearchResults(SearchResult[] searchResults) {
    this.searchResults = searchResults;
  }

  public SearchResult[] getSearchResults() {
    return searchResults;
  }

  public SearchResult getSearchResult(int i) {
    // Valid indices run from 0 to getResultCount() - 1. On a node without results, any index
    // throws.
    return searchResults[i];
  }

  public int getResultCount() {
    return searchResults != null ? searchResults.length : 0;
  }

  /**
   * Example: three results of which two are enabled give 2 here, while getResultCount gives 3.
   */
  public int getHitCount() {
    if (searchResults != null) {
      int count = 0;
      for (SearchResult result : searchResults) {
        if (result.isEnabled()) {
          ++count;
        }
      }
      return count;
    } else {
      return 0;
    }
  }

  /**
   * Stops at the first descendant with a hit. Every child must be a SearchNode.
   */
  public boolean containsHit() {
    if (isLeaf()) {
      return getHitCount() > 0;
    }

    if (getHitCount() > 0) {
      return true;
    }

    for (int i = 0; i < getChildCount(); ++i) {
      SearchNode node = (SearchNode) getChildAt(i);
      if (node.containsHit()) {
        return true;
      }
    }

    return false;
  }

  /**
   * Only nodes that already have children report allowing them, so an empty container shows as a
   * leaf.
   */
  @Override
  public boolean getAllowsChildren() {
    return !isLeaf();
  }

  @Override
  public String toString() {
    // Example: a flow node titled Load with two enabled hits shows "Load [2]", and with none just
    // "Load". A node with neither title nor flow node shows an empty string.
    if (title != null) {
      return title;
    }
    if (isFlowNode()) {
      StringBuilder builder = new StringBuilder();
      builder.append(flowNode.getTitle());
      if (getHitCount() > 0) {
        builder.append(" [");
        builder.append(getHitCount());
        builder.append("]");
      }
      return builder.toString();
    }
    return "";
  }
}
