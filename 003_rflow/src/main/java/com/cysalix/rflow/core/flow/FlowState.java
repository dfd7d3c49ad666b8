/*
 * Holds the view and check state of one flow graph. This covers the flagged node and the boxes
 * around it, the highlighted node, the next-step task, rollover and popped comment nodes, task
 * highlight paths, the chain of executing nodes, cache nodes and their downstream scope, and the
 * error list of each node. Setters store the new value and tell listeners through the EventManager
 * singleton, either with a FlowStateEvent naming the property or with the shared
 * HighlightChangedEvent. Node-model and graph vertex/edge callbacks rerun the R syntax, value,
 * package and box-connection checks. They also drop the flag when a change touches the flagged
 * node's stream. A CacheEvent rebuilds the cache scope, and a viewer switch moves the highlight.
 */
package com.cysalix.rflow.core.flow;

import com.cysalix.rflow.core.app.r.base.R;
import com.cysalix.rflow.core.app.r.base.RPackage;
import com.cysalix.rflow.core.common.keyvalue.ValueError;
import com.cysalix.rflow.core.flow.task.NodeTask;
import com.cysalix.rflow.node.NodeModelChangeListener;
import com.cysalix.rflow.node.base.SubflowNodeModel;
import com.cysalix.rflow.node.ui.UINodeModel;
import com.cysalix.rflow.ui.base.ActiveViewerListener;
import com.cysalix.rflow.ui.common.event.EventManager;
import com.cysalix.rflow.ui.common.event.SimpleEvent;
import com.cysalix.rflow.ui.common.event.SimpleEventHandler;
import com.cysalix.rflow.ui.flow.CacheEvent;
import com.cysalix.rflow.ui.flow.FlowErrorEvent;
import com.cysalix.rflow.ui.flow.FlowViewer;
import com.cysalix.rflow.ui.flow.HighlightChangedEvent;

import edu.uci.ics.jung.graph.event.GraphEvent;
import edu.uci.ics.jung.graph.event.GraphEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Popup;

/**
 * One object serves as the listener for node model changes, selection changes, graph edits, simple
 * events and active-viewer switches, so all these sources update the same fields.
 */
public class FlowState implements NodeModelChangeListener, FlowNodeSelectionEventHandler, GraphEventListener, SimpleEventHandler, ActiveViewerListener {

	public static final String PROPERTY_FLAG_NODE = "PROPERTY_FLAG_NODE";
	public static final String PROPERTY_NEXT_STEP_TASK = "PROPERTY_NEXT_STEP_TASK";
	public static final String PROPERTY_POPED_COMMENT = "PROPERTY_POPED_COMMENT";
	public static final String PROPERTY_ROLLOVER_NODE = "PROPERTY_ROLLOVER_NODE";
	public static final String PROPERTY_ROLLOVER_COMMENT = "PROPERTY_ROLLOVER_COMMENT";
	public static final String PROPERTY_HIGHLIGHT = "PROPERTY_HILIGHT";

	private FlowNode flagNode;
	/**
	 * Box nodes that enclose the flag node, from its own graph up to but not including the root
	 * graph; rebuilt on every flag change.
	 */
	private Set<FlowNode> flagBoxSet = new HashSet<FlowNode>();
	private FlowNode highlightNode;

	private Set<FlowNode> taskHighlight = new HashSet<FlowNode>();
	/**
	 * Holds the executing node together with every parent node above it, so enclosing boxes can
	 * also be shown as executing.
	 */
	private Set<FlowNode> executingNode = new HashSet<FlowNode>();
	/**
	 * Both path lists are cleared and rebuilt from the whole taskHighlight set on each
	 * addTaskHighlightNode call.
	 */
	private List<FlowNode> taskHighlightFlow = new ArrayList<FlowNode>();
	private List<FlowEdge> taskHighlightEdgeFlow = new ArrayList<FlowEdge>();

	private NodeTask nextStepTask;
	private FlowNode nextStepNode;
	/**
	 * cacheSet holds nodes given cache data; cacheScopeSet holds the downstream nodes of valid
	 * caches and is recomputed only when a CacheEvent arrives.
	 */
	private Set<FlowNode> cacheSet = new HashSet<FlowNode>();
	private Set<FlowNode> cacheScopeSet = new HashSet<FlowNode>();
	/**
	 * Each node keeps at most one error per FlowError class, and a node's entry is removed once
	 * its list empties, so a present key always means at least one error.
	 */
	private Map<FlowNode,List<FlowError>> errorMap = new HashMap<FlowNode,List<FlowError>>();
	private FlowModel flowModel;



	public void setFlowModel(FlowModel flowModel) {
		this.flowModel = flowModel;
	}

	/**
	 * Merges only the cache nodes of the other state; flags, highlights and errors are left as
	 * they are.
	 */
	public void add(FlowState flowState) {
		this.cacheSet.addAll(flowState.cacheSet);
	}

	@Override
	public void flowSelectionChanged(FlowNodeSelectionEvent event) {
		// Any change of node selection drops the task highlight, and an event fires only if one
		// existed.
		clearTaskHighlightNode();
	}


	/**
	 * 指定ノードを選択、それまでに選択されたフローを追加します。
	 */
	private void addFlowSelection(FlowNode node, List<FlowNode> nodePath, List<FlowEdge> pathEdge) {
		// 選択ノードからのフロー取得
		List<FlowNode> flow = FlowUtil.getStream(node, true, true, false);
		// The stream is walked from its last element to its first, and lastFlow is the node
		// visited just before. So each edge looked up joins the current node to the one that came
		// after it in the list.
		FlowNode lastFlow = null;
		Set<FlowNode> addedSubflowNode = new HashSet<FlowNode>();

		// フローをノード選択
		for (int i = flow.size() - 1; i >= 0; i--) {
			FlowNode fNode = flow.get(i);
			nodePath.add(fNode);
			if (fNode.getModel().isSubflow())
				addedSubflowNode.add(fNode);

			// エッジをパスに加算
			if (lastFlow != null) {
				FlowEdge edge = (FlowEdge) fNode.findEdge(lastFlow);
				// アウトコネクタからのエッジの場合を考慮
				if (edge == null) {
					for (FlowNode n : addedSubflowNode) {
						edge = (FlowEdge) fNode.findEdge(n);
						if (edge != null)
							break;
					}
				}
				if (edge != null)
					pathEdge.add(edge);
			}
			lastFlow = fNode;
		}

	}


	public FlowNode getFlagNode() {
		return flagNode;
	}

	public void setFlagNode(FlowNode node) {
		// A null node, or one no longer attached to a graph, clears the flag instead of setting
		// it.
		if (node == null || node.getGraph() == null) {
			clearFlagNode();
			return;
		}

		// Setting the same node again returns early, so no event is sent and flagBoxSet is kept.
		if (this.flagNode != null && node != null) {
			if (this.flagNode.equals(node))
				return;
		}

		this.flagNode = node;
		this.flagBoxSet.clear();

		// 親ボックスノードを収集
		FlowGraph graph = node.getGraph();
		// Climbs graph by graph. For a node inside box B, itself inside box A at root, flagBoxSet
		// becomes {B, A}.
		while (!graph.isRootGraph()) {
			flagBoxSet.add(graph.getParentNode());
			graph = graph.getParentNode().getGraph();
		}
		EventManager.getInstance().dispatchEvent(new FlowStateEvent(PROPERTY_FLAG_NODE, this));
	}

	public void clearFlagNode() {
		// Clearing an unset flag sends no event.
		if (flagNode == null)
			return;
		flagNode = null;
		this.flagBoxSet.clear();
		EventManager.getInstance().dispatchEvent(new FlowStateEvent(PROPERTY_FLAG_NODE, this));
	}

	public boolean isFlagNode(FlowNode node) {
		if (this.flagNode == null)
			return false;
		return this.flagNode.equals(node);
	}

	public Set<FlowNode> getFlagBoxSet(){
		return flagBoxSet;
	}


	public FlowNode getHighlightNode(){
		return highlightNode;
	}

	public void setHighlightNode(FlowNode node){
		// Compares references, so passing the current node (including null twice) sends no event.
		if(highlightNode == node) return;

		this.highlightNode = node;
		EventManager.getInstance().dispatchEvent(new FlowStateEvent(PROPERTY_HIGHLIGHT, this));
	}

	public boolean isHighlightNode(FlowNode node) {
		if (this.highlightNode == null)
			return false;
		return this.highlightNode.equals(node);
	}


	public void setNextStepTask(NodeTask nextStepTask) {
		if (this.nextStepTask != nextStepTask) {
			this.nextStepTask = nextStepTask;
			// The task's node is cached so isNextStepNode can compare by reference without asking
			// the task again.
			this.nextStepNode = nextStepTask == null ? null : nextStepTask.getNode();
			EventManager.getInstance().dispatchEvent(new FlowStateEvent(PROPERTY_NEXT_STEP_TASK, this));
		}
	}

	public boolean isNextStepNode(FlowNode node) {
		return nextStepNode == node;
	}

	public boolean isNextStepTask(NodeTask task) {
		return nextStepTask == task;
	}

	public NodeTask getNextStepTask() {
		return nextStepTask;
	}



	private FlowNode poppedComment;
	public FlowNode getPoppedCommentNode() {
		return poppedComment;
	}
	public void setPoppedComment(FlowNode commentNode) {
		if(this.poppedComment != commentNode){
			this.poppedComment = commentNode;
			EventManager.getInstance().dispatchEvent(new FlowStateEvent(PROPERTY_POPED_COMMENT, this));
		}
	}
	public boolean isPoppedComment(FlowNode node) {
		return poppedComment == node;
	}

	private Popup popup;
	public void setPopup(Popup popup){
		// A null argument hides the popup held now. A non-null one is shown right away and then
		// stored.
		if(popup == null){
			if(this.popup != null){
				this.popup.hide();
			}
		}else{
			popup.show();;
		}
		this.popup = popup;
	}
	public Popup getPopup(){
		return popup;
	}

	private FlowNode rollOverNode;
	public void setRollOverNode(FlowNode node){
		if(rollOverNode != node){
			// The old node gets mouseExited before the new one gets mouseEntered, and both happen
			// before listeners hear of the change.
			if(rollOverNode != null)
				rollOverNode.getModel().mouseExited(rollOverNode);
			if(node != null)
				node.getModel().mouseEntered(node);
			rollOverNode = node;

			EventManager.getInstance().dispatchEvent(new FlowStateEvent(PROPERTY_ROLLOVER_NODE, this));
		}
	}
	public boolean isRollOverNode(FlowNode node) {
		return rollOverNode == node;
	}

	private FlowNode rollOverComment;
	public void setRollOverCommentNode(FlowNode node){
		if(rollOverComment != node){
			rollOverComment = node;
			EventManager.getInstance().dispatchEvent(new FlowStateEvent(PROPERTY_ROLLOVER_COMMENT, this));
		}
	}
	public boolean isRollOverCommentNode(FlowNode node){
		return rollOverComment == node;
	}


	/**
	 * Adds to the existing set rather than replacing it, then recomputes the paths for every
	 * highlighted node. The event fires even when nothing new was added.
	 */
	public void addTaskHighlightNode(Set<FlowNode> set) {
		taskHighlight.addAll(set);
		taskHighlightFlow.clear();
		taskHighlightEdgeFlow.clear();
		for (FlowNode node : taskHighlight) {
			addFlowSelection(node, taskHighlightFlow, taskHighlightEdgeFlow);
		}

		EventManager.getInstance().dispatchEvent(highlightChangedEvent);
	}
	public void clearTaskHighlightNode() {
		if (!taskHighlight.isEmpty()) {
			taskHighlight.clear();
			taskHighlightFlow.clear();
			taskHighlightEdgeFlow.clear();

			EventManager.getInstance().dispatchEvent(highlightChangedEvent);
		}
	}

	public boolean isTaskHighlightNode(FlowNode node){
		return taskHighlight.contains(node);
	}

	/**
	 * One event instance is reused for every highlight dispatch, since it carries only this state.
	 */
	private HighlightChangedEvent highlightChangedEvent = new HighlightChangedEvent(this);

	public boolean isTaskHighlight() {
		return !taskHighlight.isEmpty();
	}

	public List<FlowEdge> getTaskHighlightEdgeFlow() {
		return taskHighlightEdgeFlow;
	}

	public void setExecutingNode(FlowNode node) {
		if (node == null) {
			executingNode.clear();
		} else {
			// Only one node runs at a time. The set is reset, then filled from the node up through
			// parents until a root or detached graph. A node in box B in box A gives {node, B, A}.
			executingNode.clear();
			executingNode.add(node);

			FlowNode n = node;
			while (n.getGraph() != null && !n.getGraph().isRootGraph()) {
				n = n.getParentNode();
				executingNode.add(n);
			}
		}
	}

	public Set<FlowNode> getExecutingNode(){
		return executingNode;
	}

	public boolean isExecutingNode(FlowNode node) {
		if (executingNode.isEmpty())
			return false;
		return executingNode.contains(node);
	}

	public Set<FlowNode> getCacheNodes() {
		return cacheSet;
	}

	/**
	 * Linear scan that matches only the file's bare name, not its path, against each cache node's
	 * file.
	 */
	public boolean isCacheFile(String fileName) {
		boolean flag = false;
		for (FlowNode node : getCacheNodes()) {
			String cacheFileName = node.getCacheData().getFile().getName();
			if (fileName.equals(cacheFileName)) {
				flag = true;
				break;
			}
		}
		return flag;
	}


	public void setCache(FlowNode node, CacheData cacheData) {
		// A null cacheData is rejected before any state changes; otherwise the node joins cacheSet
		// and its data is marked as existing.
		if (cacheData == null)
			throw new IllegalArgumentException("cacheData must not null");
		cacheSet.add(node);
		cacheData.setFlagExists(true);
		node.setCacheData(cacheData);
	}

	public void removeCacheNode(FlowNode node) {
		// The node's cache data stays attached but is marked as no longer existing.
		cacheSet.remove(node);
		node.getCacheData().setFlagExists(false);
	}

	public boolean isinCacheScope(FlowNode node) {
		return cacheScopeSet.contains(node);
	}

	//
	// エラー
	//

	public void setError(FlowNode node, FlowError error){
		//クラスごとにエラーを１つしか存在させない
		removeError(node, error.getClass());

		// removeError runs first with the new error's class. isInstance also drops subclass
		// instances, so a node never holds two errors of that class. The list is created lazily
		// with room for two.
		List<FlowError> list = errorMap.get(node);
		if(list == null){
			list = new ArrayList<>(2);
			errorMap.put(node, list);
		}
		list.add(error);

		// Code 0 marks an error being set; removals below use code 1.
		EventManager.getInstance().dispatchEvent(new FlowErrorEvent(node, error, 0));
	}

	public void removeError(FlowNode node, Class<? extends FlowError> errorClass){
		List<FlowError> list = errorMap.get(node);
		if(list == null)
			return;

		// Iterates over a copy so list.remove does not disturb the loop; one removal event is sent
		// per error removed.
		for(FlowError error : new LinkedHashSet<FlowError>(list)){
			if(!errorClass.isInstance(error))
				continue;

			list.remove(error);
			// Dropping the empty list makes isError and getError report no error for this node.
			if(list.isEmpty())
				errorMap.remove(node);
			EventManager.getInstance().dispatchEvent(new FlowErrorEvent(node, null, 1));
		}
	}

	/**
	 * Removes every error of the node at once and sends a single removal event, only if there were
	 * any.
	 */
	private void removeError(FlowNode node){
		List<FlowError> errors = errorMap.remove(node);
		if(errors != null)
			EventManager.getInstance().dispatchEvent(new FlowErrorEvent(node, null, 1));
	}

	/**
	 * Returns the live list, or null when the node has no errors.
	 */
	public List<FlowError> getError(FlowNode node){
		return errorMap.get(node);
	}

	public boolean isError(FlowNode node){
		return getError(node) != null;
	}

	public String getErrorMessageHtml(FlowNode node){
		return FlowError.errorsToHtml(getError(node));
	}



	private FlowEdge creatingEdge;
	public void setCreatingEdge(FlowEdge edge){
		creatingEdge = edge;
	}
	public FlowEdge getCreatingEdge(){
		return creatingEdge;
	}

	/**
	 * Boxed so it stays null until setHierarchyVisible is first called; callers of
	 * isHierarchyVisible must handle null.
	 */
	private Boolean hierarchyVisible;
	private int hierarchySplit;
	public Boolean isHierarchyVisible(){
		return hierarchyVisible;
	}
	public void setHierarchyVisible(boolean visible){
		hierarchyVisible = visible;
	}
	public int getHierarchySplit(){
		return hierarchySplit;
	}
	public void setHierarchySplit(int split){
		hierarchySplit = split;
	}


	@Override
	public void nodeModelChanged(FlowNode node) {
		// Flag checks run only while the flagged node is still attached to a graph.
		if (isFlagNodeValid())
			checkFlag(node);

		checkRSyntax(node);
		checkValueError(node);
	}

	@Override
	public void subflowNodeModelChanged(FlowNode node) {
		// For box nodes the box connection is checked in place of the value error.
		if (isFlagNodeValid())
			checkFlag(node);

		checkRSyntax(node);
		checkBoxConnection(node);
	}


	private void checkBoxConnection(FlowNode node) {
		// Only subflow nodes are checked: a connected in/out pair clears BoxConnectionError,
		// otherwise one is set.
		if(!node.getModel().isSubflow()) return;

		SubflowNodeModel model = (SubflowNodeModel)node.getModel();
		if(model.isInOutConnected()){
			removeError(node, BoxConnectionError.class);
		}else{
			setError(node, new BoxConnectionError());
		}
	}

	public void checkRSyntax(FlowNode node) {
		// UIノードは構文チェックしない
		if (node.getModel() instanceof UINodeModel) return;

		// A null message counts as valid syntax and clears the syntax error; any text becomes the
		// new error message.
		String message = R.client().checkSyntax(node.getModel().getCommandNoTab());
		if (message == null)
			removeError(node, RSyntaxFlowError.class);
		else
			setError(node, new RSyntaxFlowError(message));
	}

	public void checkRPackage(FlowNode node){
		RPackage[] pkgs = RPackage.getRPackages(node.getModel());

		// pkgNames stays null when the node lists no packages or all are installed, which clears
		// RPackageError; otherwise all missing names go into one error.
		List<String> pkgNames = null;
		if(pkgs != null){
			for(RPackage pkg : pkgs){
				if (!R.client().isInstalledPackage(pkg.getName())){
					if(pkgNames == null)
						pkgNames = new ArrayList<String>();
					pkgNames.add(pkg.getName());
				}
			}
		}

		if (pkgNames != null)
			setError(node, new RPackageError(pkgNames));
		else
			removeError(node, RPackageError.class);
	}

	public void checkValueError(FlowNode node){
		ValueError valueError = node.getValueError();

		// Levels below 4 count as no error. Level 3 clears ValueFlowError, while level 4 sets it.
		if (valueError != null && valueError.getLevel() < 4) {
			// レベルが4未満のエラーは表示しない
			valueError = null;
		}

		if(valueError == null)
			removeError(node, ValueFlowError.class);
		else
			setError(node, new ValueFlowError(valueError));
	}

	@Override
	public void edgeAdded(GraphEvent evt) {
		if (!isFlagNodeValid()) return;
		FlowEdge edge = (FlowEdge)evt.getGraphElement();
		// If the edge has a top closed subflow node, the flag check runs against that box.
		// Otherwise only the edge's source is compared with the head of the flag's stream.
		FlowNode node = FlowNode.getTopClosedSubflowNode(edge);
		if (node != null)
			checkFlag(node);
		else
			checkFlagFirst(edge.getSource());
	}

	@Override
	public void edgeRemoved(GraphEvent evt) {
		if (!isFlagNodeValid()) return;
		FlowEdge edge = (FlowEdge)evt.getGraphElement();
		// Same as edgeAdded, but the edge's destination is compared with the head of the flag's
		// stream.
		FlowNode node = FlowNode.getTopClosedSubflowNode(edge);
		if (node != null)
			checkFlag(node);
		else
			checkFlagFirst(((FlowEdge)evt.getGraphElement()).getDest());
	}

	@Override
	public void vertexAdded(GraphEvent evt) {
		FlowNode node = (FlowNode)evt.getGraphElement();
		FlowGraph graph = (FlowGraph)evt.getGraph();
		// While the graph is adjusting, the syntax, value and package checks are skipped, but the
		// box connection is always checked.
		if(!graph.isAdjusting()){
			checkRSyntax(node);
			checkValueError(node);
			checkRPackage(node);
		}

		checkBoxConnection(node);
	}

	@Override
	public void vertexRemoved(GraphEvent evt) {
		FlowNode node = (FlowNode)evt.getGraphElement();
		FlowGraph graph = (FlowGraph)evt.getGraph();
		// Outside adjusting, errors of the removed node and of all its descendants are dropped,
		// since they can no longer be shown.
		if(!graph.isAdjusting()){
			removeError(node);

			// 削除ノードの子孫エラーもグラフが閉じるので削除
			for(FlowNode n : FlowUtil.getAllDescendants(node))
				removeError(n);
		}

		if (!isFlagNodeValid()) return;

		// The flag is cleared if the removed node is flagged, or if it is a box containing the
		// flagged node at any depth.
		if (isFlagNode(node)) {
			clearFlagNode();
			return;
		}

		// 子フローの削除
		if (!node.getModel().isSubflow()) return;

		SubflowNodeModel model = (SubflowNodeModel)node.getModel();
		for (FlowNode n : FlowUtil.getAllDescendants(model)) {
			if (isFlagNode(n)) {
				clearFlagNode();
				return;
			}
		}
	}


	/**
	 * 指定ノードがフラッグノードのフローに含まれる場合、フラッグノード選択を解除します。
	 */
	private void checkFlag(FlowNode node) {
		// The flag is dropped if the changed node appears anywhere in the flag node's stream.
		List<FlowNode> flow = FlowUtil.getStream(flagNode, false, false, false);
		for(FlowNode f : flow){
			if(f == node){
				clearFlagNode();
				return;
			}
		}
	}


	/**
	 * 指定ノードがフラッグノードのフローの先頭と一致する場合、フラッグノード選択を解除します。
	 */
	private void checkFlagFirst(FlowNode node) {
		List<FlowNode> flow = FlowUtil.getStream(flagNode, false, false, false);
		// Only the first node of the flag's stream is compared.
		if (node == flow.get(0))
			clearFlagNode();
	}




	/**
	 * フラッグノードが有効かチェックします。
	 */
	private boolean isFlagNodeValid() {
		return flagNode != null && flagNode.getGraph() != null;
	}

	@Override
	public void onEvent(SimpleEvent evt) {
		// Matches the exact class, so subclasses of CacheEvent do not trigger a rebuild.
		if(CacheEvent.class.equals(evt.getClass())){

			cacheScopeSet.clear();
			// Detached cache nodes and caches that are not valid are skipped; each remaining node
			// adds its downstream stream to the scope.
			for (FlowNode node : getCacheNodes()) {
				// 下流のスコープを追加
				if(node.getGraph() == null) continue;
				if (node.isCacheData() && node.getCacheData().isValid()) {
					List<FlowNode> stream = FlowUtil.getStream(node, true, false, false);
					cacheScopeSet.addAll(stream);
				}
			}
		}
	}

	//
	// ハイライトノード更新
	//
	@Override
	public void activeViewerChanged(FlowViewer activeViewer) {

		// The highlight follows the active viewer only when it shows this state's flow model, and
		// is then set to the parent node of the viewer's graph; otherwise it is cleared.
		boolean active = activeViewer != null && activeViewer.getFlowModel() == flowModel;
		if(active && activeViewer != null){
			setHighlightNode(activeViewer.getGraph().getParentNode());
		}else{
			setHighlightNode(null);
		}
	}


}
