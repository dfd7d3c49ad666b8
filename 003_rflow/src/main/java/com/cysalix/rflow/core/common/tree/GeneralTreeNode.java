/*
 * A tree node that is also a list model of its child nodes. The parent link, child edits, path
 * queries and display data are all reached through it. In the abstract implementations,
 * getIdentifier drives equals and hashCode, and getPathToRoot returns nodes root first.
 */
package com.cysalix.rflow.core.common.tree;

import com.cysalix.rflow.core.common.list.ListModel;

public interface GeneralTreeNode extends ListModel<GeneralTreeNode> {
  public GeneralTreeNode getRoot();

  public GeneralTreeNode getParent();

  public void setParent(GeneralTreeNode parent);

  /**
   * In the shown implementations, the array starts at the root and ends with this node.
   */
  public GeneralTreeNode[] getPathToRoot();

  public void addChild(GeneralTreeNode node);

  public void insertChild(int index, GeneralTreeNode node);

  public void removeChild(int index);

  public void removeChild(GeneralTreeNode node);

  public int indexOfChild(GeneralTreeNode node);

  public int getChildCount();

  public GeneralTreeNode getChildAt(int index);

  /**
   * GeneralTreeModel.isLeaf returns the negation of this value.
   */
  public boolean allowsChildren();

  public void setObject(Object value);

  public boolean isEditable();
  
  public String getName();

  public String getDisplayString();
  
  /**
   * The abstract implementations build equals and hashCode from this value.
   */
  public Object getIdentifier();

  public boolean isDescendantOf(GeneralTreeNode other);
  
  public String getIconName();
  
  public String getLargeIconName();

}
