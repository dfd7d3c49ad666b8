/*
 * Carries one tree change: its kind, its source, the parent node it concerns, the affected child
 * indices and, for removals, the removed nodes. Each static factory fixes the kind, and dispatch
 * calls the one handler method that matches it. The getters return copies of the arrays.
 */
package com.cysalix.rflow.core.common.tree;

import com.cysalix.rflow.ui.common.event.Event;

import org.apache.commons.lang3.ArrayUtils;

public class GeneralTreeModelEvent extends Event<GeneralTreeModelEventHandler> {
  /**
   * Kind codes set only by the factories and read by the dispatch switch.
   */
  private static final int CHANGED = 0;
  private static final int INSERTED = 1;
  private static final int REMOVED = 2;
  private static final int STRUCTURE_CHANGED = 3;

  private int type;
  private Object source;
  /**
   * Holds the parent node whose children changed, not a path array.
   */
  protected GeneralTreeNode path;
  protected int[] childIndices;
  protected GeneralTreeNode[] children;

  public static GeneralTreeModelEvent nodesChanged(Object source, GeneralTreeNode path, int[] childIndices) {
    // Children stay null for change and insert events. getChildren then returns null, because
    // ArrayUtils.clone passes null through.
    return new GeneralTreeModelEvent(CHANGED, source, path, childIndices, null);
  }

  public static GeneralTreeModelEvent nodesInserted(Object source, GeneralTreeNode path, int[] childIndices) {
    return new GeneralTreeModelEvent(INSERTED, source, path, childIndices, null);
  }

  /**
   * The children argument is stored, so getChildren() on a removal event returns the removed nodes.
   */
  public static GeneralTreeModelEvent nodesRemoved(Object source, GeneralTreeNode path, int[] childIndices,
      GeneralTreeNode[] children) {
    return new GeneralTreeModelEvent(REMOVED, source, path, childIndices, children);
  }

  public static GeneralTreeModelEvent structureChanged(Object source, GeneralTreeNode path) {
    return new GeneralTreeModelEvent(source, path);
  }

  private GeneralTreeModelEvent(int type, Object source, GeneralTreeNode path, int[] childIndices,
      GeneralTreeNode[] children) {
    this.type = type;
    this.source = source;
    this.path = path;
    this.childIndices = childIndices;
    this.children = children;
  }

  /**
   * A structure change carries an empty index array and null children.
   */
  private GeneralTreeModelEvent(Object source, GeneralTreeNode path) {
    this.type = STRUCTURE_CHANGED;
    this.source = source;
    this.path = path;
    this.childIndices = new int[0];
  }

  public Object getSource() {
    return source;
  }

  public GeneralTreeNode getPath() {
    return path;
  }

  public GeneralTreeNode[] getChildren() {
    // The copy is shallow: the array is new, but the nodes are shared.
    return ArrayUtils.clone(children);
  }

  public int[] getChildIndices() {
    // Returns an empty array for structure changes and a fresh copy otherwise, so callers cannot
    // alter the event's indices.
    return ArrayUtils.clone(childIndices);
  }

  @Override
  public void dispatch(GeneralTreeModelEventHandler observer) {
    switch (type) {
    case CHANGED:
      observer.treeNodesChanged(this);
      break;
    case INSERTED:
      observer.treeNodesInserted(this);
      break;
    case REMOVED:
      observer.treeNodesRemoved(this);
      break;
    case STRUCTURE_CHANGED:
      observer.treeStructureChanged(this);
      break;
    // Not reached through the factories, since they set only the four known kinds.
    default:
      break;
    }
  }

}
