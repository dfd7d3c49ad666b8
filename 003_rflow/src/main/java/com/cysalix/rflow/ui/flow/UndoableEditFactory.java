/*
 * Builds Swing undoable edits that replay changes to a flow view: adding, deleting and moving
 * nodes and edges, toggling whether a node is enabled, swapping a node's comment, locking cache,
 * task and breakpoint state, marking graph adjustment, and creating or unfolding boxes. Each edit
 * is an anonymous AbstractUndoableEdit, and its undo and redo call super first so that the base
 * class checks the edit is in a state that allows the step before anything is touched. Most edits
 * act on the graph of the ViewLayout given at construction, while box and adjusting edits act on
 * the graph passed in. The anonymous edits change nothing when they are built; only their undo and
 * redo act.
 */
package com.cysalix.rflow.ui.flow;

import com.cysalix.rflow.core.flow.FlowEdge;
import com.cysalix.rflow.core.flow.FlowGraph;
import com.cysalix.rflow.core.flow.FlowNode;
import com.cysalix.rflow.core.flow.SubflowState;
import com.cysalix.rflow.core.flow.ViewLayout;
import com.cysalix.rflow.node.NodeComment;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.flow.task.NodeTaskExplorer;
import com.cysalix.rflow.ui.view.BreakpointExplorer;

import edu.uci.ics.jung.graph.Vertex;

import java.awt.geom.Point2D;
import java.util.HashSet;
import java.util.Map;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEdit;

public class UndoableEditFactory {

	private ViewLayout viewLayout;
	/**
	 * This is never null after construction, because a fresh SubflowState replaces a null
	 * argument, so comment edits can always clear and set the pick.
	 */
	private SubflowState state;

	public UndoableEditFactory(ViewLayout viewLayout, SubflowState state) {
		this.viewLayout = viewLayout;
		this.state = state;
		if (this.state == null) {
			this.state = new SubflowState();
		}
	}

	public UndoableEdit createAddNodeEdit(FlowNode node) {
		return new DefaultUndoableEdits.AddNodeEdit(viewLayout, state, node);
	}

	public UndoableEdit createDeleteEdit(FlowNode[] deletedNodes,
			FlowEdge[] deletedEdges) {
		// Null arrays are skipped in both directions. Undo re-adds nodes before edges so that
		// every edge's endpoints are back in the graph when the edge is added.
		return new AbstractUndoableEdit() {
			@Override
			public void undo() throws CannotUndoException {
				super.undo();
				if (deletedNodes != null) {
					for (FlowNode node : deletedNodes) {
						viewLayout.getGraph().addVertex(node);
					}
				}
				if (deletedEdges != null) {
					for (FlowEdge edge : deletedEdges) {
						viewLayout.getGraph().addEdge(edge);
					}
				}
			}

			@Override
			public void redo() throws CannotRedoException {
				super.redo();
				if (deletedNodes != null) {
					for (FlowNode node : deletedNodes) {
						viewLayout.getGraph().removeVertex(node);
					}
				}
				// When nodes were deleted, redo removes only the vertices. The deleted edges are
				// removed one by one only when the node array is null or empty.
				if ((deletedNodes == null || deletedNodes.length == 0) && deletedEdges != null) {
					for (FlowEdge edge : deletedEdges) {
						viewLayout.getGraph().removeEdge(edge);
					}
				}
			}

			@Override
			public String getPresentationName() {
				// The label depends only on whether at least one node was deleted, so a mixed
				// deletion is shown as a node removal.
				if (deletedNodes != null && deletedNodes.length > 0) {
					return Messages.getString("Action.remove_node");
				}
				return Messages.getString("Action.remove_edge");
			}
		};
	}

	/**
	 * The edges array must not be null, because both undo and redo iterate over it directly.
	 */
	public UndoableEdit createAddEdgeEdit(final FlowEdge[] edges) {
		return new AbstractUndoableEdit() {
			@Override
			public void undo() throws CannotUndoException {
				super.undo();
				for (FlowEdge edge : edges) {
					viewLayout.getGraph().removeEdge(edge);
				}
			}

			@Override
			public void redo() throws CannotRedoException {
				super.redo();
				for (FlowEdge edge : edges) {
					viewLayout.getGraph().addEdge(edge);
				}
			}

			@Override
			public String getPresentationName() {
				return Messages.getString("Action.new_edge"); //$NON-NLS-1$
			}
		};
	}

	/**
	 * Undo removes only the vertices. Redo adds nodes before edges so that each edge finds its
	 * endpoints in the graph.
	 */
	public UndoableEdit createAddSublayoutEdit(final FlowNode[] nodes,
			final FlowEdge[] edges) {
		return new AbstractUndoableEdit() {

			@Override
			public void undo() throws CannotUndoException {
				super.undo();
				for (FlowNode node : nodes) {
					viewLayout.getGraph().removeVertex(node);
				}
			}

			@Override
			public void redo() throws CannotRedoException {
				super.redo();
				for (FlowNode node : nodes) {
					viewLayout.getGraph().addVertex(node);
				}
				for (FlowEdge edge : edges) {
					viewLayout.getGraph().addEdge(edge);
				}
			}

			@Override
			public String getPresentationName() {
				return Messages.getString("Action.add_subflow"); //$NON-NLS-1$
			}
		};
	}

	/**
	 * The map holds, for each vertex, the position that the next undo or redo moves it to. It is
	 * rewritten on every step.
	 */
	public UndoableEdit createMoveNodeEdit(
			final Map<Vertex, Point2D> nodeLocations) {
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

			// Swaps the stored and current positions, so one method serves both undo and redo. For
			// example, if the map holds A→(0,0) while A sits at (50,20), undo moves A to (0,0) and
			// stores (50,20), and redo then moves it back. The current point is cloned so that
			// later layout moves cannot alter the saved value.
			private void setLocation() {
				for (Map.Entry<Vertex, Point2D> entry : nodeLocations.entrySet()) {
					Vertex vertex = entry.getKey();
					Point2D location = entry.getValue();
					nodeLocations.put(vertex,
							(Point2D) viewLayout.getLayout().getLocation(vertex)
									.clone());
					viewLayout.getLayout().forceMove(vertex, location.getX(),
							location.getY());
				}
			}

			@Override
			public String getPresentationName() {
				return Messages.getString("Action.move_node"); //$NON-NLS-1$
			}
		};
	}

	/**
	 * The enabled argument is the state that redo applies; undo applies its opposite.
	 */
	UndoableEdit createNodeModelEnabledEdit(final FlowNode node, final boolean enabled) {
		return new AbstractUndoableEdit() {
	
			@Override
			public void undo() throws CannotUndoException {
				super.undo();
				setEnabled(!enabled);
			}

			@Override
			public void redo() throws CannotRedoException {
				super.redo();
				setEnabled(enabled);
			}
			
			private void setEnabled(boolean enable) {
				// A model that cannot be disabled is left as it is in both directions.
				if (!node.getModel().canBeDisabled()) {
					return;
				}
				// The model is only written, and the change event only fired, when the disabled
				// flag actually differs from the target.
				if (node.getModel().isDisabled() != !enable) {
					node.getModel().setDisabled(!enable);
					FlowNode.fireNodeModelChanged(node);
				}
			}
	
			@Override
			public String getPresentationName() {
				if (enabled) {
					return Messages.getString("Action.enable"); //$NON-NLS-1$
				}
				return Messages.getString("Action.disable"); //$NON-NLS-1$
			}
		};
	}
	
	UndoableEdit createNodeCommentChangeEdit(final FlowNode node, final NodeComment oldComment) {
		return new AbstractUndoableEdit() {
	
			// This starts as the comment from before the change and afterwards always holds the
			// comment that the next undo or redo installs.
			private NodeComment comment = oldComment;

			@Override
			public void undo() throws CannotUndoException {
				super.undo();
				switchComment();
			}

			@Override
			public void redo() throws CannotRedoException {
				super.redo();
				switchComment();
			}
			
			private void switchComment() {
				// Swaps the node's comment with the held one and then makes the node the only
				// picked vertex, so the edited node is selected after every step.
				NodeComment tmp = node.getComment();
				node.setComment(comment);
				this.comment = tmp;

				state.clearPickedVertices();
				state.pick(node, true);
			}
	
			@Override
			public String getPresentationName() {
				return Messages.getString("Action.edit_node_comment"); //$NON-NLS-1$
			}
		};
	}
	
	public UndoableEdit createLockStateEdit(boolean lock, final CacheHandler cacheHandler,
			final NodeTaskExplorer taskExplorer, final BreakpointExplorer breakpointExplorer) {
		// Redo applies the lock value to the cache handler, the task explorer and the breakpoint
		// explorer, and undo applies the opposite to all three.
		final boolean lock2 = lock;
		return new AbstractUndoableEdit(){
			public void undo() throws javax.swing.undo.CannotUndoException {
				super.undo();
				cacheHandler.setCacheStateLock(!lock2);
				taskExplorer.setLockTaskState(!lock2);
				breakpointExplorer.setLockState(!lock2);
			};
			public void redo() throws javax.swing.undo.CannotRedoException {
				super.redo();
				cacheHandler.setCacheStateLock(lock2);
				taskExplorer.setLockTaskState(lock2);
				breakpointExplorer.setLockState(lock2);
			};
		};
	}

	public UndoableEdit createAndSetClearCache(FlowNode node, CacheHandler cacheHandler, boolean recursive, boolean clearCacheInSublayout) {
		// The node keeps a reference to the edit it is given here.
		DefaultUndoableEdits.ClearCacheEdit edit = new DefaultUndoableEdits.ClearCacheEdit(cacheHandler, node, recursive, clearCacheInSublayout);
		node.setClearCacheEdit(edit);
		return edit;
	}

	/**
	 * Marks where the graph was switched into (adjusting true) or out of adjusting around a
	 * structural change: redo sets the same value again, undo (which runs in reverse order) sets
	 * the opposite, so the replayed changes happen while the graph is adjusting.
	 */
	public UndoableEdit createGraphAdjustingEdit(final boolean adjusting, final FlowGraph graph) {
		return new AbstractUndoableEdit() {
			public void undo() throws CannotUndoException {
				super.undo();
				graph.setAdjusting(!adjusting);
			};

			public void redo() throws CannotRedoException {
				super.redo();
				graph.setAdjusting(adjusting);
			};
		};
	}

	public UndoableEdit createBoxCreationEdit(final FlowGraph boxGraph) {
		return new AbstractUndoableEdit() {
			// Vertices and edges are copied when the edit is built, so later changes to boxGraph
			// do not alter what redo restores.
			HashSet<FlowNode> nodes = new HashSet<FlowNode>(boxGraph.getVertices());
			HashSet<FlowEdge> edges = new HashSet<FlowEdge>(boxGraph.getEdges());
		
			public void undo() throws CannotUndoException {
				super.undo();
				// Undo removes only the vertices. Redo re-adds nodes before edges.
				boxGraph.removeVertices(nodes);
			};
			
			public void redo() throws CannotRedoException {
				super.redo();
				for (FlowNode node : nodes) {
					boxGraph.addVertex(node);
				}
				for (FlowEdge edge : edges) {
					boxGraph.addEdge(edge);
				}
			};
		};
	}

	public UndoableEdit createBoxUnfoldEdit(final FlowGraph boxGraph, 
			final HashSet<FlowNode> nodes, final HashSet<FlowEdge> edges) {
		// This is the reverse of a box creation: undo re-adds the given nodes and then the edges,
		// and redo removes the nodes.
		return new AbstractUndoableEdit() {
			public void undo() throws CannotUndoException {
				super.undo();
				for (FlowNode node : nodes) {
					boxGraph.addVertex(node);
				}
				for (FlowEdge edge : edges) {
					boxGraph.addEdge(edge);
				}
			};
			
			public void redo() throws CannotRedoException {
				super.redo();
				boxGraph.removeVertices(nodes);
			};
		};
	}

}
