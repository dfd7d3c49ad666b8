/*
 * Builds Swing undoable edits for the flow viewer. Each method returns an AbstractUndoableEdit
 * that captures its arguments and replays the change against the viewer's current graph. The edits
 * are meant to be created after the change has already been made, so undo reverts it first. The
 * super calls make AbstractUndoableEdit throw when undo or redo is out of turn.
 */
package com.cysalix.rflow.flow;

import com.cysalix.rflow.flow.model.FlowEdge;
import com.cysalix.rflow.flow.model.FlowNode;
import com.cysalix.rflow.node.NodeModel;

import edu.uci.ics.jung.graph.Vertex;

import java.awt.geom.Point2D;
import java.util.Map;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEdit;

class UndoableEditFactory {

	private FlowViewer viewer;

	UndoableEditFactory(FlowViewer viewer) {
		this.viewer = viewer;
	}

	UndoableEdit createAddNodeEdit(final FlowNode node) {
		return new AbstractUndoableEdit() {

			@Override
			public void undo() throws CannotUndoException {
				super.undo();
				// Unpicks the node so the picked state keeps no vertex that has left the graph.
				viewer.getGraph().removeVertex(node);
				viewer.getPickedState().pick(node, false);
			}

			@Override
			public void redo() throws CannotRedoException {
				super.redo();
				viewer.getGraph().addVertex(node);
				// Redo re-runs the layout and selects only the restored node before repainting.
				viewer.getGraphLayout().update();
				viewer.getPickedState().clearPickedVertices();
				viewer.getPickedState().pick(node, true);
				viewer.repaint();
			}

			@Override
			public String getPresentationName() {
				return "ノードの作成";
			}

			

		};
	}

	/**
	 * Either array may be null. Undo adds nodes before edges so each restored edge finds its
	 * endpoints in the graph.
	 */
	UndoableEdit createDeleteEdit(final FlowNode[] deletedNodes,
			final FlowEdge[] deletedEdges) {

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

				// Redo removes edges only when no nodes were given; with nodes present, only the
				// node removals are replayed.
				if ((deletedNodes == null || deletedNodes.length == 0)
						&& deletedEdges != null) {
					for (FlowEdge edge : deletedEdges) {
						viewer.getGraph().removeEdge(edge);
					}
				}
			}

			@Override
			public String getPresentationName() {
				// A null node array counts as a node deletion; only a non-null empty array gets
				// the edge-deletion label.
				if (deletedNodes == null || deletedNodes.length > 0) {
					return "ノードの消去";
				} else {
					return "エッジの消去";
				}
			}

			

		};
	}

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

			@Override
			public String getPresentationName() {
				return "エッジの作成";
			}

			

		};
	}

	UndoableEdit createAddSublayoutEdit(final FlowNode[] nodes,
			final FlowEdge[] edges) {
		return new AbstractUndoableEdit() {

			@Override
			public void undo() throws CannotUndoException {
				// Undo removes only the nodes, while redo adds both the nodes and the edges.
				super.undo();
				for (FlowNode node : nodes) {
					viewer.getGraph().removeVertex(node);
				}
			}

			@Override
			public void redo() throws CannotRedoException {
				super.redo();
				for (FlowNode node : nodes) {
					viewer.getGraph().addVertex(node);
				}
				for (FlowEdge edge : edges) {
					viewer.getGraph().addEdge(edge);
				}
			}

			@Override
			public String getPresentationName() {
				return "部分フローの追加";
			}

			

		};
	}

	/**
	 * The map starts out holding each vertex's other position. Because the edit stores positions
	 * in place, one setLocation serves both undo and redo.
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

			private void setLocation() {
				for (Map.Entry<Vertex, Point2D> entry : map.entrySet()) {
					Vertex node = entry.getKey();
					Point2D p = entry.getValue();
					// Swaps positions: a node at (5,5) whose entry holds (0,0) moves to (0,0), and
					// its entry becomes (5,5) for the next call. put on an existing key is not a
					// structural change, so the entry-set iteration goes on.
					map.put(node, (Point2D) viewer.getGraphLayout().getLocation(
							node).clone());
					viewer.getGraphLayout().forceMove(node, p.getX(),
							p.getY());
				}
				viewer.repaint();
			}

			@Override
			public String getPresentationName() {
				return "ノードの移動";
			}

			

		};
	}

	UndoableEdit createNodeModelChangeEdit(final FlowNode node,NodeModel oldModel) {
		return new AbstractUndoableEdit() {
			private NodeModel model; 
			{
				model = oldModel;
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

			// Swaps the node's current model with the held one, so repeated undo/redo alternates
			// the two, then selects only this node.
			private void switchModel() {
				NodeModel temp = node.getModel();
				node.setModel(model);
				model = temp;
				viewer.getPickedState().clearPickedVertices();
				viewer.getPickedState().pick(node, true);
			}

			@Override
			public String getPresentationName() {
				return "ノードの編集";
			}

			

		};
	}
}
