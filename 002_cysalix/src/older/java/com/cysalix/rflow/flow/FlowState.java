/*
 * Extends the JUNG picked-vertex state with more view state for a flow graph: a flag node, a
 * highlight node, the executing node, cache nodes, per-node errors, an insert-target edge and the
 * chain of nodes and edges through a single picked node. It listens for pick changes, node model
 * changes and graph events and updates this state from them. Pick changes rebuild the selection
 * chain. Model and edge changes recheck syntax errors and may clear the flag node. Flag changes
 * are pushed to registered FlagNodeChangeListeners.
 */
package com.cysalix.rflow.flow;

import com.cysalix.rflow.RCommand;
import com.cysalix.rflow.flow.model.FlowEdge;
import com.cysalix.rflow.flow.model.FlowGraph;
import com.cysalix.rflow.flow.model.FlowNode;
import com.cysalix.rflow.node.NodeModel;
import com.cysalix.rflow.node.NodeModelChangeListener;
import com.cysalix.rflow.node.base.SubflowNodeModel;

import edu.uci.ics.jung.graph.event.GraphEvent;
import edu.uci.ics.jung.graph.event.GraphEventListener;
import edu.uci.ics.jung.visualization.MultiPickedState;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FlowState extends MultiPickedState
		implements NodeModelChangeListener, ItemListener, GraphEventListener {
	
	/**
	 * Called with the new flag node, or with null when the flag is cleared.
	 */
	public static interface FlagNodeChangeListener {
		public void flagNodeChanged(FlowNode node);
	}
	
	private FlowNode flagNode;
	/**
	 * The subflow nodes that enclose the flag node, walked up to the root graph; empty when the
	 * flag node is in the root graph or unset.
	 */
	private Set<FlowNode> flagBoxSet = new HashSet<FlowNode>();
	private FlowNode highlightNode;
	/**
	 * Holds the executing node together with every subflow node that encloses it, so enclosing
	 * boxes can be tested with isExecutingNode too.
	 */
	private Set<FlowNode> executingNode = new HashSet<FlowNode>();
	/**
	 * Filled by itemStateChanged with the nodes of the picked node's stream, in reverse stream
	 * order; selectionEdgeFlow holds the edges found between neighbours in that order.
	 */
	private List<FlowNode> selectionFlow = new ArrayList<FlowNode>();
	private List<FlowEdge> selectionEdgeFlow = new ArrayList<FlowEdge>();
	private Set<FlowNode> cacheSet = new HashSet<FlowNode>();
	/**
	 * A node has a key here only while its set is non-empty, because removeError drops empty sets.
	 */
	private Map<FlowNode, Set<FlowError>> errorMap = new HashMap<FlowNode, Set<FlowError>>();
	private FlowEdge insertTargetEdge;
	
	private List<FlagNodeChangeListener> flagNodeChangeListeners = new ArrayList<FlagNodeChangeListener>();
	
	/**
	 * The flag fields are reset directly here, so flag listeners are not notified, unlike with
	 * clearFlagNode.
	 */
	public void clearAllState() {
		clearPickedVertices();
		clearPickedEdges();
		
		clearInsertTargetEdge();
		
		flagNode = null;
		this.flagBoxSet.clear();
		
		highlightNode = null;
		executingNode.clear();
		
		cacheSet.clear();
		errorMap.clear();
	}
	
	/**
	 * Picked nodes that are not in the viewer's graph are gathered first and unpicked afterwards,
	 * so the picked set is not changed while it is being iterated.
	 */
	public void clearOutsidePickedVertices(FlowViewer viewer) {
		Set<FlowNode> nodes = viewer.getGraph().getVertices();
		Set<FlowNode> unpick = new HashSet<FlowNode>();
		for (Object o : getPickedVertices()) {
			if (!nodes.contains((FlowNode)o)) {
				unpick.add((FlowNode)o);
			}
		}
		for (FlowNode node : unpick) {
			pick(node, false);
		}
	}
	
	/**
	 * Returns null when nothing is picked or when more than one node is picked.
	 */
	public FlowNode getSelectedNode() {
		if (getPickedVertices().size() != 1) return null;
		
		return getPickedVertices().iterator().next();
	}
	
	public Set<FlowNode> getPickedVertices(){
		return super.getPickedVertices();
	}
	
	public Set<FlowEdge> getPickedEdges(){
		return super.getPickedEdges();
	}
	
	public boolean isFlowSelected() {
		if (this.selectionFlow.size() > 0) return true;
		return false;
	}
	
	public List<FlowNode> getSelectionNodeFlow(){
		return this.selectionFlow;
	}
	
	public List<FlowEdge> getSelectionEdgeFlow(){
		return this.selectionEdgeFlow;
	}
	
	/**
	 * Only the cache nodes of the other state are merged; picks, flags and errors are not.
	 */
	public void add(FlowState state) {
		cacheSet.addAll(state.cacheSet);
	}

	/**
	 * Both lists are cleared on every pick change, so they stay empty unless exactly one node is
	 * picked. For a stream [A, B, C] the loop visits C, B, A, giving selectionFlow [C, B, A] and
	 * the edges C-B and B-A where they exist.
	 */
	public void itemStateChanged(ItemEvent e) {
		selectionFlow.clear();
		selectionEdgeFlow.clear();
		
		if (getPickedVertices().size()==1) {
			FlowNode picked = getPickedVertices().iterator().next();
			List<FlowNode> stream = FlowUtil.getStream(picked, true, true);
			FlowNode parent = null;
			Set<FlowNode> boxes = new HashSet<FlowNode>();
			for (int i = stream.size()-1; i >= 0; i--) {
				FlowNode node = stream.get(i);
				this.selectionFlow.add(node);
				if (node.getModel().isSubflow()) boxes.add(node);
				if (parent != null) {
					FlowEdge edge = (FlowEdge)node.findEdge(parent);
					// With no direct edge to the previous node, the edge may run to a subflow box
					// already seen in the chain, so each box collected so far is tried.
					if (edge == null) {
						for (FlowNode box : boxes) {
							edge = (FlowEdge)node.findEdge(box);
							if (edge != null) break;
						}
					}
					if (edge != null) this.selectionEdgeFlow.add(edge);
				}
				parent = node;
			}
		}
	}

	public void addFlagNodeChageListener(FlagNodeChangeListener changeListener) {
		flagNodeChangeListeners.add(changeListener);
	}

	public FlowNode getFlagNode() {
		return this.flagNode;
	}
	
	/**
	 * Passing null delegates to clearFlagNode. Passing the current flag node returns early, so
	 * listeners are not notified again.
	 */
	public void setFlagNode(FlowNode flagNode) {
		if (flagNode == null) {
			clearFlagNode();
			return;
		} 
		if (this.flagNode != null && flagNode != null && this.flagNode.equals(flagNode)) {
			return;
		}
		
		this.flagNode = flagNode;
		this.flagBoxSet.clear();
		FlowGraph g = flagNode.getGraph();
		// Climbs from the flag node's graph through each parent node's graph until the root graph,
		// recording each enclosing subflow node.
		while (!g.isRootGraph()) {
			this.flagBoxSet.add(g.getParentNode());
			g = g.getParentNode().getGraph();
		}
		
		for (FlagNodeChangeListener l : flagNodeChangeListeners) {
			l.flagNodeChanged(flagNode);
		}
	}
	
	/**
	 * Returns early when no flag is set, so listeners are notified only on a real change.
	 * Listeners receive null because the field is cleared first.
	 */
	public void clearFlagNode() {
		if (this.flagNode == null) return;
		
		this.flagNode = null;
		this.flagBoxSet.clear();

		for (FlagNodeChangeListener l : flagNodeChangeListeners) {
			l.flagNodeChanged(flagNode);
		}
	}
	
	public boolean isFlagNode(FlowNode node) {
		if (this.flagNode == null) return false;
		return this.flagNode.equals(node);
	}
	
	public Set<FlowNode> getFlagBoxSet(){
		return this.flagBoxSet;
	}
	
	public FlowNode getHighlightNode() {
		return this.highlightNode;
	}

	public void setHighlightNode(FlowNode highlightNode) {
		this.highlightNode = highlightNode;
	}
	
	public boolean isHighlightNode(FlowNode node) {
		if (this.highlightNode == null) return false;
		return this.highlightNode.equals(node);
	}
	
	/**
	 * For a node N inside subflow S, which lies in the root graph, the set becomes {N, S}. Passing
	 * null just empties the set.
	 */
	public void setExecutingNode(FlowNode node) {
		if (node != null) {
			this.executingNode.clear();
			this.executingNode.add(node);
			FlowNode fn = node;
			while (!fn.getGraph().isRootGraph()) {
				fn = fn.getGraph().getParentNode();
				this.executingNode.add(fn);
			}
		} else {
			this.executingNode.clear();
		}
	}
	
	public Set<FlowNode> getExecutingNode() {
		return this.executingNode;
	}
	
	public boolean isExecutingNode(FlowNode node) {
		if (this.executingNode.isEmpty()) return false;
		return this.executingNode.contains(node);
	}
	
	public Set<FlowNode> getCacheNodes() {
		return this.cacheSet;
	}
	
	/**
	 * Matches on the cache file's name only. Every node in the cache set is expected to carry
	 * cache data with a file, which setCache provides.
	 */
	public boolean isCacheFile(String file) {
		for (FlowNode node : getCacheNodes()) {
			if (file.equals(node.getCacheData().getFile().getName())) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Null cache data is rejected before anything is changed.
	 */
	public void setCache(FlowNode node, CacheData cacheData) {
		if (cacheData == null) throw new IllegalArgumentException("cacheData must not null");
		this.cacheSet.add(node);
		cacheData.setFlagExists(true);
		node.setCacheData(cacheData);
	}
	
	/**
	 * The cache data stays attached to the node and is only marked as not existing. The node must
	 * already carry cache data.
	 */
	public void removeCacheNode(FlowNode node) {
		this.cacheSet.remove(node);
		node.getCacheData().setFlagExists(false);
	}

	/**
	 * With clear set, errors of the same type are removed first, so such a node keeps at most one
	 * error of that type. Without it, errors accumulate, and the HashSet drops only those equal
	 * under FlowError's equals.
	 */
	public void addError(FlowNode node, FlowError error, boolean clear) {
		if (clear) removeError(node, error.getType());
		Set<FlowError> errorSet = errorMap.get(node);
		if (errorSet == null) {
			errorSet = new HashSet<FlowError>();
			errorMap.put(node, errorSet);
		}
		errorSet.add(error);
	}

	public void removeError(FlowNode node, FlowError.ErrorType type) {
		Set<FlowError> errorSet = errorMap.get(node);
		if (errorSet == null) return;
		// Iterates over a copy, because removing from errorSet while iterating it directly would
		// throw ConcurrentModificationException.
		for (FlowError error : new LinkedHashSet<FlowError>(errorSet)) { //concurrent
			if (error.getType() == type) {
				errorSet.remove(error);
			}
		}
		if (errorSet.isEmpty()) {
			errorMap.remove(node);
		}
	}
	
	/**
	 * Returns null, not an empty set, when the node has no errors.
	 */
	public Set<FlowError> getError (FlowNode node) {
		return errorMap.get(node);
	}

	/**
	 * With exactly one node picked, if either node lies in the other's simple stream, picks the
	 * part of that stream from the earlier node to the end. For example, if the start node's
	 * stream is [X, node, Y, start], then [node, Y, start] is picked. In every other case only the
	 * given node ends up picked.
	 */
	public void selectInterval(FlowNode node) {
		Set<FlowNode> nodes = getPickedVertices();
		if (nodes.size() == 1) {
			FlowNode start = nodes.iterator().next();
			List<FlowNode> firstStream = FlowUtil.getStreamSimple(start);
			List<FlowNode> lastStream = FlowUtil.getStreamSimple(node);
			boolean rev = firstStream.contains(node);
			if (rev || lastStream.contains(start)) {
				FlowNode first = !rev ? start : node;
				List<FlowNode> stream = !rev ? lastStream : firstStream;
				stream = stream.subList(stream.indexOf(first), stream.size());
				
				clearPickedVertices();
				for (FlowNode select : stream) {
					pick(select, true);
				} 
			} else {
				clearPickedVertices();
				pick(node, true);
			}
		} else {
			clearPickedVertices();
			pick(node, true);
		}
	}

	public void clearInsertTargetEdge() {
		insertTargetEdge = null;
	}

	public void setInsertTargetEdge(FlowEdge insertTargetEdge) {
		this.insertTargetEdge = insertTargetEdge;
	}

	public FlowEdge getInsertTargetEdge() {
		return insertTargetEdge;
	}

	/**
	 * Moves cache data and errors from a replaced node to its replacement. The old node loses its
	 * cache data and its error entry.
	 */
	public void passState(FlowNode oldNode, FlowNode newNode) {
		if (oldNode.isCacheData()) {
			cacheSet.add(newNode);
			cacheSet.remove(oldNode);
			newNode.setCacheData(oldNode.getCacheData());
			oldNode.setCacheData(null);
		}
		Set<FlowError> errSet = getError(oldNode);
		if (errSet != null) {
			// Errors are added with clear off, so errors the new node already has are kept.
			for (FlowError err: errSet) {
				addError(newNode, err, false);
			}
			errorMap.remove(oldNode);
		}
	}
	
	/**
	 * Listeners are called from last to first registered, because getListeners returns them in the
	 * order they were added.
	 */
	protected void fireItemStateChanged(ItemEvent e) {
		Object[] listeners = listenerList.getListeners(ItemListener.class);

		for (int i = listeners.length-1; i >= 0; i--) {
			((ItemListener)listeners[i]).itemStateChanged(e);
		}
	}

	/**
	 * Clears the flag when the changed node lies in the flag node's stream, then rechecks the
	 * node's syntax.
	 */
	public void nodeModelChanged(FlowNode node, NodeModel old, NodeModel model) {
		if (this.isFlagNodeValid()) {
			checkFlag(node);
		}
		checkSyntax(node);
	}
	
	public void subflowNodeModelChanged(FlowNode node) {
		if (this.isFlagNodeValid()) {
			checkFlag(node);
		}
		checkSyntax(node);
		
		// After the shared checks, the box-connection error is set or removed depending on whether
		// the subflow's input and output are connected.
		SubflowNodeModel model = (SubflowNodeModel) node.getModel();
		if (model.isInOutConnected()) {
			removeError(node, FlowError.ErrorType.BOX_CONNECTION);
		} else {
			addError(node, new BoxConnectionError(), true);
		}
	}

	/**
	 * A null message from RCommand.checkSyntax means the command is valid and any syntax error is
	 * removed.
	 */
	public void checkSyntax(FlowNode node) {
		String msg = RCommand.checkSyntax(node.getModel().getCommand());
		if (msg == null) {
			removeError(node, FlowError.ErrorType.SYNTAX);
		} else {
			addError(node, new SyntaxError(msg), true);
		}
	}

	/**
	 * Edge changes inside a closed subflow are checked against its topmost closed subflow node.
	 * Otherwise the flag is cleared only when the edge's source is the first node of the flag
	 * node's stream.
	 */
	public void edgeAdded(GraphEvent event) {
		if (!this.isFlagNodeValid()) return;
		FlowEdge edge = (FlowEdge)event.getGraphElement();
		FlowNode closed = FlowNode.getTopClosedSubflowNode(edge);
		if (closed != null) {
			checkFlag(closed);
		} else {
			FlowNode src = (FlowNode)edge.getSource();
			checkFlagFirst(src);
		}
	}
	
	/**
	 * Mirrors edgeAdded, but outside closed subflows it tests the removed edge's destination
	 * against the first node of the flag's stream.
	 */
	public void edgeRemoved(GraphEvent event) {
		if (!this.isFlagNodeValid()) return;

		FlowEdge edge = (FlowEdge)event.getGraphElement();
		FlowNode closed = FlowNode.getTopClosedSubflowNode(edge);
		if (closed != null) {
			checkFlag(closed);
		} else {
			FlowNode dest = (FlowNode)((FlowEdge)event.getGraphElement()).getDest();
			checkFlagFirst(dest);
		}
	}

	/**
	 * Only adds a syntax error; a new vertex has no earlier errors to remove.
	 */
	public void vertexAdded(GraphEvent event) {
		FlowNode node = (FlowNode)event.getGraphElement();

		String msg = RCommand.checkSyntax(node.getModel().getCommand());
		if (msg != null) {
			addError(node, new SyntaxError(msg), true);
		}
	}
	
	/**
	 * The node is unpicked and its syntax errors dropped before the flag checks below, which run
	 * only while the flag node is set and attached to a graph.
	 */
	public void vertexRemoved(GraphEvent event) {
		FlowNode node = (FlowNode)event.getGraphElement();
		pick(node, false);
		
		if (errorMap.containsKey(node)) {
			removeError(node, FlowError.ErrorType.SYNTAX);
		}
		if (node.getModel().isSubflow()) {
			Set<FlowNode> set = FlowUtil.getAllDescendants((SubflowNodeModel) node.getModel());
			for (FlowNode fn : set) {
				if (errorMap.containsKey(fn)) {
					removeError(fn, FlowError.ErrorType.SYNTAX);
					break;
				}
			}
		}
		
		if (!this.isFlagNodeValid()) return;
		if (this.isFlagNode(node)) {	//nodeがflag nodeの場合
			this.clearFlagNode();
			return;
		}

		if (node.getModel().isSubflow()) {	//nodeがSubflowNode且つ、flag nodeが配下のノードの場合
			SubflowNodeModel model = (SubflowNodeModel) node.getModel();
			Set<FlowNode> set = FlowUtil.getAllDescendants(model);
			for (FlowNode fn : set) {
				if (this.isFlagNode(fn)) {
					this.clearFlagNode();
					break;
				}
			}
		}
	}
	
	/**
	 * Nodes are compared by identity. The flag is cleared if the node appears anywhere in the flag
	 * node's stream.
	 */
	private void checkFlag(FlowNode node) {
		List<FlowNode> stream = FlowUtil.getStream(flagNode);
		for (FlowNode nod : stream) {
			if (nod == node) {
				clearFlagNode();
				break;
			}
		}
	}
	
	/**
	 * Compares only against the first element of the flag node's stream, so that stream must not
	 * be empty.
	 */
	private void checkFlagFirst(FlowNode dest) {
		List<FlowNode> stream = FlowUtil.getStream(flagNode);
		FlowNode first = stream.get(0);
		if (dest == first) {
			clearFlagNode();
		}
	}
	
	/**
	 * A flag node whose graph is null no longer counts as valid, so the flag checks are skipped
	 * for it.
	 */
	private boolean isFlagNodeValid() {
		if (flagNode != null && flagNode.getGraph() != null) {
			return true;
		} else {
			return false;
		}
	}
}
