/*
 * Tracks which flow nodes and edges are picked in one graph view, building on the JUNG multi-pick
 * state. When exactly one node is picked, it also derives the chain of nodes and edges leading to
 * that node. Each picking override wraps its work in start/end, so nested calls only raise the
 * adjusting counter, and only the outermost end recomputes the path and fires one
 * FlowNodeSelectionEvent, to the global EventManager and then to local handlers. It also holds
 * view-only state (rectangle selection, active nodes, drag-and-drop connect and insert targets)
 * whose setters fire a ChangeEvent only on a real change. It listens to itself for item events to
 * raise newly picked vertices, and to the graph to unpick removed vertices.
 */
package com.cysalix.rflow.core.flow;

import com.cysalix.rflow.ui.common.event.ChangeEvent;
import com.cysalix.rflow.ui.common.event.ChangeEventHandler;
import com.cysalix.rflow.ui.common.event.EventManager;
import com.cysalix.rflow.ui.common.event.EventSupport;

import edu.uci.ics.jung.graph.ArchetypeEdge;
import edu.uci.ics.jung.graph.ArchetypeGraph;
import edu.uci.ics.jung.graph.ArchetypeVertex;
import edu.uci.ics.jung.graph.Vertex;
import edu.uci.ics.jung.graph.event.GraphEvent;
import edu.uci.ics.jung.graph.event.GraphEventListener;
import edu.uci.ics.jung.visualization.MultiPickedState;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EventListener;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * サブフロービュー等のグラフ表示領域ごとのノード選択状態を管理します。
 */
public class SubflowState extends MultiPickedState implements ItemListener, GraphEventListener {

	/**
	 * 選択されたノードのパスリスト
	 */
	private List<FlowNode> selectionFlow = new ArrayList<FlowNode>();

	/**
	 * 選択されたエッジのパスリスト
	 */
	private List<FlowEdge> selectionEdgeFlow = new ArrayList<FlowEdge>();

	/**
	 * 矩形選択されたノードリスト
	 */
	private Set<FlowNode> rectangleSelection = new HashSet<FlowNode>();

	/**
	 * アクティブなノードのリスト
	 */
	private Set<FlowNode> activeNodes;

	/**
	 * ドラッグ＆ドロップによる接続対象となるノード
	 */
	private FlowNode connectTargetNode;

	/**
	 * ドラッグ＆ドロップによる挿入対象となるエッジ
	 */
	private FlowEdge insertTargetEdge;

	/**
	 * ChangeEventディスパッチャ
	 */
	private EventSupport<ChangeEvent, ChangeEventHandler> eventSupport = new EventSupport<ChangeEvent, ChangeEventHandler>();

	/**
	 * FlowNodeSelectionEventディスパッチャ
	 */
	private EventSupport<FlowNodeSelectionEvent, FlowNodeSelectionEventHandler> selectionEventSupport = new EventSupport<FlowNodeSelectionEvent, FlowNodeSelectionEventHandler>();

	/**
	 * サブフロービュー上のノード選択状態が直接操作されている（＝一連の選択状態が変更される）状態にある場合1以上となるカウント。
	 * 0でない場合はイベントを通知しない。
	 */
	private int adjusting;

	/**
	 * 状態が変更されたかどうかのフラグ。FlowNodeSelectionEventの通知要否を判定する。
	 */
	private boolean adjustingDirty;

	/**
	 * 初期化します。
	 */
	public SubflowState() {
		// Registering itself routes every pick or unpick reported by the superclass into
		// itemStateChanged, which raises selected vertices and requests a selection dispatch that
		// is deferred while adjusting.
		addItemListener(this);
	}

	/**
	 * 一連のノード・エッジ選択変更処理の開始を通知します。
	 */
	public void startAdjusting() {

		// Only the outermost startAdjusting resets the dirty flag, so nested calls keep a change
		// already recorded.
		if (adjusting == 0) {
			adjustingDirty = false;
		}
		adjusting++;
	}

	/**
	 * 一連のノード・エッジ選択変更処理の終了を通知します。
	 */
	public void endAdjusting() {

		// The dispatch below returns early while the counter is still above zero, so for nested
		// pairs only the outermost endAdjusting actually fires, and only if some change marked the
		// state dirty.
		adjusting--;
		if (adjustingDirty) {
			dispatchFlowNodeSelectionEvent();
		}
	}

	/**
	 * 直接呼び出しによるノード・エッジ選択変更処理の開始を通知します。
	 */
	private void start() {

		// Marking dirty lets an enclosing startAdjusting/endAdjusting block know that a change
		// happened inside it.
		adjusting++;
		adjustingDirty = true;
	}

	/**
	 * 直接呼び出しによるノード・エッジ選択変更処理の終了を通知します。
	 */
	private void end() {

		// Example for clear(): start makes the counter 1, then each inner clear goes to 2 and back
		// to 1 without firing, and this end brings it to 0 and fires exactly once.
		adjusting--;
		dispatchFlowNodeSelectionEvent();
	}

	/**
	 * 選択されたノードのクリアを行います。
	 * 選択済みノードが存在しない場合もItemStateChangedを発行します。
	 * @see MultiPickedState#clearPickedVertices()
	 */
	@Override
	public void clearPickedVertices() {

		start();
		try {
			// With nothing picked, a DESELECTED event with a null item is fired directly so item
			// listeners are still notified.
			if (getPickedVertices().isEmpty()) {
				fireItemStateChanged(new ItemEvent(this, ItemEvent.ITEM_FIRST, null, ItemEvent.DESELECTED));
			} else {
				super.clearPickedVertices();
			}
		} finally {
			end();
		}
	}

	/**
	 * 選択されたエッジのクリアを行います。
	 * @see MultiPickedState#clearPickedEdges()
	 */
	@Override
	public void clearPickedEdges() {

		start();
		try {
			super.clearPickedEdges();
		} finally {
			end();
		}
	}

	/**
	 * 選択されたノード・エッジのクリアを行います。
	 */
	public void clear() {

		start();
		try {
			// Both clears run inside this method's own start/end, so the pair produces a single
			// selection event.
			clearPickedEdges();
			clearPickedVertices();
		} finally {
			end();
		}
	}

	/**
	 * 指定のノードのみを選択します。
	 * @param vertex ArchetypeVertex
	 */
	public void setPicked(ArchetypeVertex vertex) {

		start();
		try {
			// Clearing first leaves the given vertex as the only picked one; the pick override
			// also drops any picked edges.
			clearPickedVertices();
			pick(vertex, true);
		} finally {
			end();
		}
	}

	/**
	 * ノードを選択状態にします。
	 * @param vertex ArchetypeVertex
	 * @return 正常に選択された場合true
	 * @see MultiPickedState#pick(ArchetypeVertex, boolean)
	 */
	@Override
	public boolean pick(ArchetypeVertex vertex, boolean state) {

		start();
		try {
			// Any vertex pick through this method drops the edge selection, even with state false,
			// so vertex and edge picks made here do not coexist.
			clearPickedEdges();
			return super.pick(vertex, state);
		} finally {
			end();
		}
	}

	/**
	 * ノードを選択状態にします。
	 * @param vertex Vertexのリスト
	 * @param state boolean
	 */
	public void pick(Collection<FlowNode> vertex, boolean state) {

		start();
		try {
			// Each pick nests its own start/end, and the outer pair defers dispatch until the
			// whole loop is done.
			for (Vertex v : vertex) {
				pick(v, state);
			}
		} finally {
			end();
		}
	}

	/**
	 * ノードを選択状態にします。
	 * @param vertex Vertexの配列
	 * @param state boolean
	 */
	public void pick(FlowNode[] vertex, boolean state) {

		start();
		try {
			for (Vertex v : vertex) {
				pick(v, state);
			}
		} finally {
			end();
		}
	}

	/**
	 * エッジを選択状態にします。
	 * @param edge ArchetypeEdge
	 * @return 正常に選択された場合true
	 * @see MultiPickedState#pick(ArchetypeEdge, boolean)
	 */
	@Override
	public boolean pick(ArchetypeEdge edge, boolean state) {

		start();
		try {
			// Picking an edge drops the vertex selection, mirroring the vertex overload.
			clearPickedVertices();
			return super.pick(edge, state);
		} finally {
			end();
		}
	}

	/**
	 * 指定のエッジを選択します。
	 * @param edge ArchetypeEdge
	 */
	public void setPicked(ArchetypeEdge edge) {

		start();
		try {
			clearPickedEdges();
			pick(edge, true);
		} finally {
			end();
		}
	}

	/**
	 * 選択されたノードを返します。
	 * @return 選択されたノードのVertex
	 */
	public FlowNode getSelectedNode() {

		// Zero picks and several picks both give null; only a single picked vertex is returned.
		if (getPickedVertices().size() != 1) {
			return null;
		}
		return getPickedVertices().iterator().next();
	}

	/**
	 * 選択されたノードを返します。
	 * @see MultiPickedState#getPickedVertices()
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Set<FlowNode> getPickedVertices() {
		// The superclass set is returned under a narrowed element type through an unchecked cast,
		// so callers depend on only FlowNode instances being picked.
		return super.getPickedVertices();
	}

	/**
	 * 選択されたエッジを返します。
	 * @see MultiPickedState#getPickedEdges()
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Set<FlowEdge> getPickedEdges() {
		return super.getPickedEdges();
	}

	/**
	 * アイテムの状態変更通知
	 * @param e ItemEvent
	 */
	protected void fireItemStateChanged(ItemEvent e) {

		// Listeners are called from the last array entry to the first.
		EventListener[] listeners = listenerList.getListeners(ItemListener.class);
		for (int i = listeners.length - 1; i >= 0; --i) {
			((ItemListener) listeners[i]).itemStateChanged(e);
		}
	}

	/**
	 * 選択中の処理フローが存在するかどうかを取得します。
	 * @return 処理フローが選択状態の場合true
	 */
	public boolean isFlowSelected() {
		// True only after a dispatch found exactly one picked vertex whose stream added at least
		// one node.
		return selectionFlow.size() > 0;
	}

	/**
	 * パスのノードリストを返します。
	 * @return パスのノードリスト
	 */
	public List<FlowNode> getSelectionNodeFlow() {
		// Returns the live list that each dispatch clears and refills, so holders see it change.
		return selectionFlow;
	}

	/**
	 * パスのエッジリストを返します。
	 * @return パスのエッジリスト
	 */
	public List<FlowEdge> getSelectionEdgeFlow() {
		return selectionEdgeFlow;
	}

	/**
	 * 選択したノードから選択済みノードの間のノードを選択します。
	 * 未選択の場合は選択したノードのみを選択します。
	 * @param selectedNode 選択されたノード
	 */
	public void selectInterval(FlowNode selectedNode) {

		start();
		try {
			Set<FlowNode> pickedVertices = getPickedVertices();
			// The single picked vertex is the anchor. If the clicked node is in the anchor's
			// stream, that stream is used from the clicked node onward; otherwise, if the anchor
			// is in the clicked node's stream, that stream is used from the anchor. Example:
			// startStream [P, Q, R] with Q clicked gives index 1, so Q and R are picked.
			if (pickedVertices.size() == 1) {
				FlowNode startNode = pickedVertices.iterator().next();
				List<FlowNode> startStream = FlowUtil.getStreamSimple(startNode);
				List<FlowNode> selectedStream = FlowUtil.getStreamSimple(selectedNode);
				boolean isFirst = startStream.contains(selectedNode);
				// Neither node lies in the other's stream, so the interval collapses to the
				// clicked node alone.
				if (!isFirst && !selectedStream.contains(startNode)) {
					clearPickedVertices();
					pick(selectedNode, true);
					// The return still passes through finally, so end() fires the event.
					return;
				}
				FlowNode startFlowNode = isFirst ? selectedNode : startNode;
				List<FlowNode> stream = isFirst ? startStream : selectedStream;
				int rangeStartIndex = stream.indexOf(startFlowNode);
				List<FlowNode> selectedList = stream.subList(rangeStartIndex, stream.size());
				// Clearing first means the anchor stays picked only when it falls inside the
				// range.
				clearPickedVertices();
				for (FlowNode node : selectedList) {
					pick(node, true);
				}
			} else {
				// With zero or several nodes picked, this behaves like a plain single click.
				clearPickedVertices();
				pick(selectedNode, true);
			}
		} finally {
			end();
		}
	}

	/**
	 * 処理フローの選択状態を更新します。
	 *
	 * @param vertex 選択されたノード
	 * @param ftpath ノードリスト。追加格納されます。
	 * @param etpath エッジリスト。追加格納されます。
	 */
	private void addFlowSelection(FlowNode vertex, List<FlowNode> ftpath, List<FlowEdge> etpath) {

		// Walks the stream from its last entry back to its first, so ftpath holds the nodes in
		// reverse order. Each node is linked to the node added just before it; if there is no edge
		// between them, an edge to any subflow node seen so far is tried instead. Example: stream
		// [A, B, C] gives ftpath [C, B, A] and edges from B.findEdge(C) and A.findEdge(B).
		List<FlowNode> stream = FlowUtil.getStream(vertex, true, true, false);
		FlowNode last = null;
		// Subflow nodes seen so far in the walk, including the current one, which serve as
		// fallback endpoints for edges.
		Set<FlowNode> managerSet = new HashSet<FlowNode>();

		for (int i = stream.size() - 1; i >= 0; i--) {
			FlowNode node = stream.get(i);
			ftpath.add(node);
			if (node.getModel().isSubflow()) {
				managerSet.add(node);
			}

			if (last != null) {
				FlowEdge path = (FlowEdge) node.findEdge(last);
				if (path == null) {
					// 直前のノードと接続されていない場合はサブフローノードとの接続を探す
					Iterator<FlowNode> iterator = managerSet.iterator();
					while (iterator.hasNext()) {
						path = (FlowEdge) node.findEdge(iterator.next());
						if (path != null) {
							break;
						}
					}
				}

				// When no edge is found the pair is skipped, so etpath can be shorter than ftpath
				// minus one.
				if (path != null) {
					etpath.add(path);
				}
			}
			last = node;
		}
	}

	/**
	 * 矩形選択されたノードとして追加します。
	 * @param fnode FlowNode
	 */
	public void addRectangleSelectionNode(FlowNode fnode) {
		rectangleSelection.add(fnode);
	}

	/**
	 * 矩形選択されたノードリストをクリアします。
	 */
	public void clearRectangleSelectionNodes() {
		// Also cleared at every selection dispatch.
		rectangleSelection.clear();
	}

	/**
	 * 指定のノードが矩形選択されたノードであるかどうかを取得します。
	 * @param fnode FlowNode
	 * @return 矩形選択されたノードの場合true
	 */
	public boolean isRectangleSelectionNode(FlowNode fnode) {
		return rectangleSelection.contains(fnode);
	}

	/**
	 * アクティブなノードリストをセットします。
	 *
	 * @param nodes アクティブなノードのリストをセットします
	 */
	public void setActiveNodes(Set<FlowNode> nodes) {

		// Compared by reference, so a new set with equal contents still fires, while changing the
		// contents of the current set does not fire.
		if (activeNodes != nodes) {
			activeNodes = nodes;
			eventSupport.dispatchEvent(new ChangeEvent(this));
		}
	}

	/**
	 * 指定のノードがアクティブであるかどうかを取得します。
	 *
	 * @param node 確認対象のノード
	 * @return アクティブの場合true
	 */
	public boolean isActiveNode(FlowNode node) {
		// A null set means no node is active.
		return activeNodes != null && activeNodes.contains(node);
	}

	/**
	 * 接続対象ノードを取得します。
	 *
	 * @return 接続対象ノード
	 */
	public FlowNode getConnectTargetNode() {
		return connectTargetNode;
	}

	/**
	 * 接続対象ノードを設定します。
	 *
	 * @param node 接続対象ノード
	 */
	public void setConnectTargetNode(FlowNode node) {
		// Objects.equals makes repeated or null-to-null settings silent, so the clear methods fire
		// only if a target was set.
		if (Objects.equals(this.connectTargetNode, node)) {
			return;
		}
		connectTargetNode = node;
		eventSupport.dispatchEvent(new ChangeEvent(this));
	}

	/**
	 * 接続対象ノードをクリアします。
	 */
	public void clearConnectTargetNode() {
		setConnectTargetNode(null);
	}

	/**
	 * 挿入対象エッジをクリアします。
	 */
	public void clearInsertTargetEdge() {
		setInsertTargetEdge(null);
	}

	/**
	 * 挿入対象エッジを設定します。
	 *
	 * @param path 挿入対象エッジ
	 */
	public void setInsertTargetEdge(FlowEdge path) {
		if (Objects.equals(insertTargetEdge, path)) {
			return;
		}
		insertTargetEdge = path;
		eventSupport.dispatchEvent(new ChangeEvent(this));
	}

	/**
	 * 挿入対象エッジを取得します。
	 *
	 * @return 挿入対象エッジ
	 */
	public FlowEdge getInsertTargetEdge() {
		return insertTargetEdge;
	}

	/**
	 * ノードの選択に応じた一連の処理を実行します。
	 * 選択されたノードをグラフの最前面に移動し、選択イベントを通知します。
	 * @param e ItemEvent
	 */
	@Override
	public void itemStateChanged(ItemEvent e) {

		// Only SELECTED events for vertices raise the item in its FlowGraph; deselections and
		// edges only request a dispatch.
		if (e.getStateChange() == ItemEvent.SELECTED) {
			if (e.getItem() instanceof Vertex) {
				Vertex v = (Vertex) e.getItem();
				ArchetypeGraph g = v.getGraph();
				if (g != null && g instanceof FlowGraph) {
					((FlowGraph) g).toTop(v);
				}
			}
		}

		// Suppressed while adjusting is above zero, so events raised inside a pick are deferred to
		// the enclosing end().
		dispatchFlowNodeSelectionEvent();
	}

	/**
	 * ノードが追加された場合の処理
	 * @param e GraphEvent
	 */
	@Override
	public void vertexAdded(GraphEvent e) {
	}

	/**
	 * ノードが削除された場合の処理
	 * @param e GraphEvent
	 */
	@Override
	public void vertexRemoved(GraphEvent e) {
		// Unpicks through the overridden vertex pick, which also clears picked edges and fires one
		// selection event.
		pick((FlowNode) (Object) e.getGraphElement(), false);
	}

	/**
	 * エッジが追加された場合の処理
	 * @param e GraphEvent
	 */
	@Override
	public void edgeAdded(GraphEvent e) {
	}

	/**
	 * エッジが削除された場合の処理
	 * @param e GraphEvent
	 */
	@Override
	public void edgeRemoved(GraphEvent e) {
	}

	/**
	 * ChangeEvent handlers hear about changes to active nodes, the connect target and the insert
	 * target.
	 */
	public void addChangeEventHandler(ChangeEventHandler eventHandler) {
		eventSupport.addEventHandler(eventHandler);
	}

	public void removeChangeEventHandler(ChangeEventHandler eventHandler) {
		eventSupport.removeEventHandler(eventHandler);
	}

	/**
	 * Selection handlers receive each FlowNodeSelectionEvent after the global EventManager does.
	 */
	public void addSelectionEventHandler(FlowNodeSelectionEventHandler eventHandler) {
		selectionEventSupport.addEventHandler(eventHandler);
	}

	public void removeSelectionEventHandler(FlowNodeSelectionEventHandler eventHandler) {
		selectionEventSupport.removeEventHandler(eventHandler);
	}

	/**
	 * Resets the rectangle selection and both path lists, rebuilds the path only for a single
	 * picked vertex, then sends the same event first to the global EventManager and then to local
	 * handlers.
	 */
	private void dispatchFlowNodeSelectionEvent() {

		if (adjusting > 0) {
			return;
		}

		clearRectangleSelectionNodes();
		selectionFlow.clear();
		selectionEdgeFlow.clear();

		if (getPickedVertices().size() == 1) {
			FlowNode startnode = getPickedVertices().iterator().next();
			addFlowSelection(startnode, selectionFlow, selectionEdgeFlow);
		}

		FlowNodeSelectionEvent nodeSelectionEvent = new FlowNodeSelectionEvent(this);
		EventManager.getInstance().dispatchEvent(nodeSelectionEvent);
		selectionEventSupport.dispatchEvent(nodeSelectionEvent);
	}
}
