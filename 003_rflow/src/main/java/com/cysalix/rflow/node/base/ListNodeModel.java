/*
 * Models a subflow whose graph is a single chain from the in node to the out node, and exposes the
 * nodes between them as a Swing ListModel. A position is found by walking next-node links from the
 * in node, and the size is the vertex count minus in and out. addNode and remove splice the chain
 * by replacing edges. Each change can be recorded into a caller-supplied CompoundEdit through a
 * lazily created UndoableEditFactory, and list listeners receive an interval event after every
 * change.
 */
package com.cysalix.rflow.node.base;

import com.cysalix.rflow.core.common.util.Utility;
import com.cysalix.rflow.core.flow.FlowEdge;
import com.cysalix.rflow.core.flow.FlowGraph;
import com.cysalix.rflow.core.flow.FlowLayout;
import com.cysalix.rflow.core.flow.FlowNode;
import com.cysalix.rflow.core.flow.ListViewLayout;
import com.cysalix.rflow.core.flow.ViewLayout;
import com.cysalix.rflow.node.NodeModel;
import com.cysalix.rflow.ui.base.Icons;
import com.cysalix.rflow.ui.flow.UndoableEditFactory;

import java.awt.Dimension;
import java.awt.Point;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.swing.Icon;
import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.UndoableEditListener;
import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoableEditSupport;

public class ListNodeModel extends SubflowNodeModel implements
    ListModel<FlowNode> {

  private UndoableEditFactory undoableEditFactory;
  private UndoableEditSupport undoableEditSupport;

  /**
   * A ConcurrentLinkedQueue lets listeners be added or removed while an event is being delivered
   * without a ConcurrentModificationException.
   */
  private Queue<ListDataListener> listDataListeners = new ConcurrentLinkedQueue<ListDataListener>();

  public ListNodeModel() {
    super(1);

    FlowGraph g = getGraph();
    // An empty list still needs an in-to-out edge, because addNode splices by removing the
    // incoming edge of the out node.
    g.addEdge(new FlowEdge(getIn(), getOut()));
  }

  ListNodeModel(ViewLayout layout) {
    // The loaded layout is wrapped in ListViewLayout; unlike the default constructor, no in-to-out
    // edge is added here.
    super(new ListViewLayout(layout));
  }

  private ListNodeModel(ListNodeModel other, boolean deep) {
    super(other, deep);
  }

  private UndoableEditFactory getUndoableEditFactory() {
    if (undoableEditFactory == null) {
      // Created on first use and bound to the view layout current at that moment; later calls
      // reuse the same factory.
      undoableEditFactory = new UndoableEditFactory(getViewLayout(), null);
    }
    return undoableEditFactory;
  }

  private UndoableEditSupport getUndoableEditSupport() {
    if (undoableEditSupport == null) {
      undoableEditSupport = new UndoableEditSupport();
    }
    return undoableEditSupport;
  }

  @Override
  protected ViewLayout createDefaultViewLayout(
      FlowLayout layout, Dimension nodeSize, Point offset) {
    return new ListViewLayout(layout, nodeSize, offset);
  }

  @Override
  public String getDefaultTitle() {
    return "List";
  }

  @Override
  public Icon getSmallIcon() {
    return Icons.getIcon("16/text_list_bullets.png");
  }

  @Override
  public Icon getIcon() {
    return Icons.getIcon("32/text_list_bullets.png");
  }

  @Override
  public NodeModel copy() {
    return new ListNodeModel(this, false);
  }

  @Override
  public NodeModel fullCopy() {
    return new ListNodeModel(this, true);
  }

  public ViewLayout getViewLayout() {
    return getSubflowSet().getLayout();
  }

  private FlowGraph getGraph() {
    return getViewLayout().getGraph();
  }

  public void addNode(FlowNode node, CompoundEdit edit) {
    addNode(getSize(), node, edit);
  }

  public void addNode(int index, FlowNode node, CompoundEdit edit) {
    // The new node goes before the node now at index, or before the out node when the list is
    // empty or index >= size. Example: with A,B and index 1, next is B and before is A, so edge
    // A->B is replaced by A->node and node->B.
    FlowNode next = ((getSize() == 0) || (index >= getSize())) ? getOut()
        : getElementAt(index);
    FlowNode before = next.getPreviousNode();
    FlowEdge oldEdge = next.getInEdge();
    getViewLayout().getLayout().initLocation(node);

    // The old edge is removed first, so next is left with only the new incoming edge from the
    // inserted node.
    getGraph().removeEdge(oldEdge);
    getGraph().addVertex(node);

    FlowEdge[] addedEdge = new FlowEdge[2];
    addedEdge[0] = (FlowEdge) getGraph().addEdge(new FlowEdge(before, node));
    addedEdge[1] = (FlowEdge) getGraph().addEdge(new FlowEdge(node, next));
    if (edit != null) {
      UndoableEditFactory f = getUndoableEditFactory();
      // Edits are added in the order the change was made (old edge deleted, node added, new edges
      // added), so undoing the compound edit reverses the steps in turn.
      edit.addEdit(f.createDeleteEdit(null, new FlowEdge[] { oldEdge }));
      edit.addEdit(f.createAddNodeEdit(node));
      edit.addEdit(f.createAddEdgeEdit(addedEdge));
    }

    fireIntervalAdded(index, index);
  }

  public void remove(int index, CompoundEdit edit) {
    FlowNode node = getElementAt(index);
    FlowNode before = node.getPreviousNode();
    FlowNode next = node.getNextNode();
    @SuppressWarnings("unchecked")
    Set<FlowEdge> s = (Set<FlowEdge>) Utility.cast(node.getIncidentEdges());
    List<FlowEdge> edges = new ArrayList<FlowEdge>(s);

    getGraph().removeVertex(node);
    // Bridges the gap: removing B from A,B,C adds the edge A->C.
    FlowEdge addedEdge = (FlowEdge) getGraph().addEdge(
        new FlowEdge(before, next));
    if (edit != null) {
      UndoableEditFactory f = getUndoableEditFactory();
      edit.addEdit(f.createDeleteEdit(new FlowNode[] { node },
          edges.toArray(new FlowEdge[0])));
      edit.addEdit(f.createAddEdgeEdit(new FlowEdge[] { addedEdge }));
    }

    fireIntervalRemoved(index, index);
  }

  @Override
  public int getSize() {
    // Subtracts the in and out nodes, which are graph vertices but not list items.
    return getGraph().getVertices().size() - 2;
  }

  @Override
  public FlowNode getElementAt(int index) {
    // Walks index+1 links from in, so index 0 is the first node after in; running off the end of
    // the chain throws IndexOutOfBoundsException. The cost grows linearly with index.
    FlowNode node = getIn();
    for (int i = 0; i < index + 1; i++) {
      node = node.getNextNode();
      if (node == null) {
        throw new IndexOutOfBoundsException();
      }
    }
    return node;
  }

  @Override
  public String getTypeID() {
    // Reports the generic subflow type id rather than the name of this class.
    return SubflowNodeModel.class.getName();
  }

  @Override
  public void addListDataListener(ListDataListener l) {
    listDataListeners.add(l);
  }

  @Override
  public void removeListDataListener(ListDataListener l) {
    listDataListeners.remove(l);
  }

  public void fireContentsChanged() {
    // On an empty list this fires the range 0 to -1.
    fireContentsChanged(0, getSize() - 1);
  }

  public void fireContentsChanged(int index0, int index1) {
    ListDataEvent e = new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED,
        index0, index1);
    for (ListDataListener l : listDataListeners) {
      l.contentsChanged(e);
    }
  }

  private void fireIntervalAdded(int index0, int index1) {
    ListDataEvent e = new ListDataEvent(this, ListDataEvent.INTERVAL_ADDED,
        index0, index1);
    for (ListDataListener l : listDataListeners) {
      l.intervalAdded(e);
    }
  }

  private void fireIntervalRemoved(int index0, int index1) {
    ListDataEvent e = new ListDataEvent(this, ListDataEvent.INTERVAL_REMOVED,
        index0, index1);
    for (ListDataListener l : listDataListeners) {
      l.intervalRemoved(e);
    }
  }

  public void addUndoableEditListener(UndoableEditListener l) {
    getUndoableEditSupport().addUndoableEditListener(l);
  }

  public void removeUndoableEditListener(UndoableEditListener l) {
    getUndoableEditSupport().removeUndoableEditListener(l);
  }

  public void beginUpdate() {
    getUndoableEditSupport().beginUpdate();
  }

  public void endUpdate() {
    getUndoableEditSupport().endUpdate();
  }

}
