/*
 * Builds the undo and redo edits for a FlowViewer's graph editing, layout moves, node changes,
 * state transfers and cache locking. Most factory methods return anonymous AbstractUndoableEdit
 * subclasses that reach the viewer only when undo or redo runs, after super.undo() or super.redo()
 * has checked that the call is allowed. Edits that change a value keep one saved value and swap it
 * with the live one each time, so undo and redo share a single method.
 */
package com.cysalix.rflow.flow;

import com.cysalix.rflow.flow.model.FlowEdge;
import com.cysalix.rflow.flow.model.FlowNode;
import com.cysalix.rflow.node.NodeModel;
import com.cysalix.rflow.node.NodeProperty;
import com.cysalix.rflow.resource.Messages;

import edu.uci.ics.jung.graph.Vertex;

import java.awt.geom.Point2D;
import java.util.Map;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEdit;

/**
 * A UndoableEdit factory class for FlowViewer.
 * This class is used internally by FlowViewer.
 */
class UndoableEditFactory {

	/**
	 * Shared by every edit built here; an edit reads the viewer's graph, layout or state when it
	 * runs, not when it is built.
	 */
	private FlowViewer viewer;
	
	UndoableEditFactory(FlowViewer viewer) {
		this.viewer = viewer;
	}
	
	UndoableEdit createAddNodeEdit(FlowNode node) {
		return new DefaultUndoableEdits.AddNodeEdit(viewer, node);
	}

	/**
	 * Either array may be null and is then skipped. Undo adds nodes before edges so that each
	 * edge's endpoints are back in the graph when the edge is added.
	 */
	UndoableEdit createDeleteEdit(final FlowNode[] deletedNodes, final FlowEdge[] deletedEdges) {
		return new AbstractUndoableEdit() {
			@Override
			public void undo() throws CannotUndoException {
				super.undo();
				if (deletedNodes != null) {
					for (FlowNode node : deletedNodes) {
						viewer.getGraph().addVertex(node);
					}
				} 
				if (deletedEdges != null) {
					for (FlowEdge edge : deletedEdges) {
						viewer.getGraph().addEdge(edge);
					}
				}
			}
			@Override
			public void redo() throws CannotRedoException {
				super.redo();
				if (deletedNodes != null) {
					for (FlowNode node : deletedNodes) {
						viewer.getGraph().removeVertex(node);
					}
				}
				// edges are only removed explicitly when no node was deleted
				if (deletedNodes == null || deletedNodes.length == 0) {
					if (deletedEdges != null) {
						for (FlowEdge edge : deletedEdges) {
							viewer.getGraph().removeEdge(edge);
						}
					}
				}
			}
			public String getPresentationName() {
				// The name depends only on whether any node was deleted: one node with three edges
				// reads as remove node, while a null or empty node array reads as remove edge.
				if (deletedNodes != null && deletedNodes.length > 0) {
					return Messages.getString("Action.remove_node");
				} else {
					return Messages.getString("Action.remove_edge");
				}
				
			}
		};
	}

	/**
	 * There is no null check on edges, so a null array makes undo or redo throw a
	 * NullPointerException.
	 */
	UndoableEdit createAddEdgeEdit(final FlowEdge[] edges) {
		return new AbstractUndoableEdit() {
			@Override
			public void undo() throws CannotUndoException {
				super.undo();
				for (FlowEdge edge : edges) {
					viewer.getGraph().removeEdge(edge);
				}
			}
			@Override
			public void redo() throws CannotRedoException {
				super.redo();
				for (FlowEdge edge : edges) {
					viewer.getGraph().addEdge(edge);
				}
			}
			public String getPresentationName() {
				return Messages.getString("Action.new_edge");
			}
		};
	}

	UndoableEdit createAddSublayoutEdit(final FlowNode[] nodes, final FlowEdge[] edges) {
		return new AbstractUndoableEdit() {
			@Override
			public void undo() throws CannotUndoException {
				super.undo();
				for (FlowNode node : nodes) {
					viewer.getGraph().removeVertex(node);
				}
			}
			@Override
			public void redo() throws CannotRedoException {
				// Nodes are added before edges so that each edge's endpoints are present when the
				// edge is added.
				super.redo();
				for (FlowNode node : nodes) {
					viewer.getGraph().addVertex(node);
				}
				for (FlowEdge edge : edges) {
					viewer.getGraph().addEdge(edge);
				}
			}
			public String getPresentationName() {
				return Messages.getString("Action.add_subflow");
			}
		};
	}

	/**
	 * At first the map holds the positions from before the move. Each undo or redo swaps the map's
	 * positions with the current ones.
	 */
	UndoableEdit createMoveNodeEdit(final Map<Vertex, Point2D> map) {
		return new AbstractUndoableEdit() {
			@Override
			public void undo() throws CannotUndoException {
				super.undo();
				setLocation();
			}
			@Override
			public void redo() throws CannotRedoException {
				super.redo();
				setLocation();
			}
			// swaps the stored positions with the current ones
			private void setLocation() {
				// Example: a node is dragged from (10,10) to (50,50), and the map holds (10,10).
				// Undo stores (50,50) and moves the node to (10,10). Redo stores (10,10) and moves
				// it back to (50,50).
				for (Map.Entry<Vertex, Point2D> entry : map.entrySet()) {
					Vertex node = entry.getKey();
					Point2D p = entry.getValue();
					
					// Changing the value of a key that already exists does not change the map's
					// structure, so this put during iteration does not throw
					// ConcurrentModificationException. The clone keeps the saved point apart from
					// the object held by the layout.
					map.put(node, (Point2D) viewer.getGraphLayout().getLocation(node).clone());
					viewer.getGraphLayout().forceMove(node, p.getX(), p.getY());
				}
				viewer.repaint();
			}
			@Override
			public String getPresentationName() {
				return Messages.getString("Action.move_node");
			}
		};
	}

	/**
	 * model starts as the model from before the change. The first undo puts it back and keeps the
	 * newer model for redo.
	 */
	UndoableEdit createNodeModelChangeEdit(final FlowNode node, final NodeModel oldModel) {
		return new AbstractUndoableEdit() {
			
			private NodeModel model;
			{
				this.model = oldModel;
			}
			
			@Override
			public void undo() throws CannotUndoException {
				super.undo();
				switchModel();
			}
			
			@Override
			public void redo() throws CannotRedoException {
				super.redo();
				switchModel();
			}
			
			private void switchModel() {
				NodeModel temp = node.getModel();
				node.setModel(model);
				model = temp;
				// After each swap, only this node is selected.
				viewer.getPickedState().clearPickedVertices();
				viewer.getPickedState().pick(node, true);
			}
			
			@Override
			public String getPresentationName() {
				return Messages.getString("Action.edit_node");
			}
			
		};
	}

	/**
	 * Works like the model edit, swapping oldProperty with the node's current property on each
	 * undo or redo.
	 */
	UndoableEdit createNodePropertyChangeEdit(final FlowNode node, final NodeProperty oldProperty) {
		return new AbstractUndoableEdit() {
			
			private NodeProperty property;
			{
				this.property = oldProperty;
			}
			
			@Override
			public void undo() throws CannotUndoException {
				super.undo();
				switchProperty();
			}
			
			@Override
			public void redo() throws CannotRedoException {
				super.redo();
				switchProperty();
			}
			
			private void switchProperty() {
				NodeProperty temp = node.getProperty();
				node.setProperty(property);
				property = temp;
				viewer.getPickedState().clearPickedVertices();
				viewer.getPickedState().pick(node, true);
			}
			
			@Override
			public String getPresentationName() {
				return Messages.getString("Action.change_property");
			}
			
		};
	}

	/**
	 * Keys are the nodes that state comes from and values the nodes that receive it. Redo passes
	 * state from key to value, and undo passes it back from value to key. Since
	 * getPresentationName is not overridden, the name is the empty default.
	 */
	UndoableEdit createInheritStateEdit(final Map<FlowNode, FlowNode> fromToMap) {
		return new AbstractUndoableEdit() {
			
			private Map<FlowNode, FlowNode> map; 
			{
				this.map = fromToMap;
			}
			
			@Override
			public void undo() throws CannotUndoException {
				super.undo();
				FlowState state = viewer.getRootFlowState();
				for (Map.Entry<FlowNode, FlowNode> entry : map.entrySet()) {
					FlowNode old = (FlowNode)entry.getKey();
					FlowNode newNode = (FlowNode)entry.getValue();
					state.passState(newNode, old);
				}
			}
			
			@Override
			public void redo() throws CannotRedoException {
				super.redo();
				FlowState state = viewer.getRootFlowState();
				for (Map.Entry<FlowNode, FlowNode> entry : map.entrySet()) {
					FlowNode old = (FlowNode)entry.getKey();
					FlowNode newNode = (FlowNode)entry.getValue();
					state.passState(old, newNode);
				}
			}
		};
	}

	/**
	 * For lock true, undo unlocks and redo locks. Undo always sets the opposite of lock, whatever
	 * the state was before.
	 */
	UndoableEdit createLockCacheStateEdit(final boolean lock) {
		
		return new AbstractUndoableEdit() {
			
			@Override
			public void undo() throws CannotUndoException {
				super.undo();
				viewer.getCacheHandler().setCacheStateLock(!lock);
			}
			
			@Override
			public void redo() throws CannotRedoException {
				super.redo();
				viewer.getCacheHandler().setCacheStateLock(lock);
			}
			
		};
	}

	UndoableEdit createClearCache(FlowNode node,
			boolean removeMark, boolean significant) {
		return new DefaultUndoableEdits.ClearCacheEdit(viewer, node, removeMark, significant);
	}
}
