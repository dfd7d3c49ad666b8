/*
 * Wraps one NodeModel as a vertex of a JUNG directed sparse graph, together with its NodeProperty,
 * NodeComment, a creation timestamp string and an id obtained from FlowNodeUIDManager. Navigation
 * goes upward through graphs: a node's FlowGraph has a parent subflow node, whose own graph leads
 * further up until the root graph is reached. The node registers itself on its current property,
 * so value edits come back through valueChanged. It broadcasts model, breakpoint, property and
 * comment changes to static listener queues shared by every node. Breakpoint state is kept as the
 * first entry of the model's breakpoint list.
 */
package com.cysalix.rflow.core.flow;

import com.cysalix.rflow.core.base.FileEditSupplier;
import com.cysalix.rflow.core.base.FileResource;
import com.cysalix.rflow.core.common.keyvalue.ValueChangeEvent;
import com.cysalix.rflow.core.common.keyvalue.ValueChangeEventHandler;
import com.cysalix.rflow.core.common.keyvalue.ValueError;
import com.cysalix.rflow.node.NodeBreakpointChangeListener;
import com.cysalix.rflow.node.NodeComment;
import com.cysalix.rflow.node.NodeCommentListener;
import com.cysalix.rflow.node.NodeModel;
import com.cysalix.rflow.node.NodeModelChangeListener;
import com.cysalix.rflow.node.NodeProperty;
import com.cysalix.rflow.node.NodePropertyChangeListener;
import com.cysalix.rflow.node.base.SubflowNodeModel;
import com.cysalix.rflow.node.base.TunnelNodeModel;
import com.cysalix.rflow.node.group.AppearanceGroup;
import com.cysalix.rflow.node.ui.Operation;
import com.cysalix.rflow.node.ui.UINodeModel;
import com.cysalix.rflow.ui.common.component.LoggableAction;
import com.cysalix.rflow.ui.flow.DefaultUndoableEdits;

import edu.uci.ics.jung.graph.impl.DirectedSparseVertex;

import java.awt.event.ActionEvent;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.swing.Icon;

import org.apache.commons.lang3.StringUtils;

public class FlowNode extends DirectedSparseVertex implements ValueChangeEventHandler {

	/**
	 * getBreakpointState only yields NONE, DISABLED or ENABLED; DOCUMENT_CHANGED exists only as a
	 * state that callers may pass to fireNodeBreakpointChanged.
	 */
	public static final int BREAKPOINT_NONE = 0x00;
	public static final int BREAKPOINT_DISABLED = 0x01;
	public static final int BREAKPOINT_ENABLED = 0x02;
	public static final int BREAKPOINT_DOCUMENT_CHANGED = 0x03;

	/**
	 * A single shared action; each breakpoint change passes its log label to doAction before the
	 * listeners are told.
	 */
	private static final BreakpointChanged BREAKPOINT_CHANGED = new BreakpointChanged();

	private static class BreakpointChanged extends LoggableAction {

		@Override
		public void action(ActionEvent e) {
		}
		
	}
	
	/**
	 * A root node stands for the flow itself, so getTitle, getFlowModel and getSmallIcon take
	 * their answers from the parent model or a document icon instead.
	 */
	public static FlowNode createRootNode(FlowModel parentModel, NodeModel model) {
		FlowNode v = new FlowNode(model);
		v.isRoot = true;
		v.parentModel = parentModel;
		return v;
	}

	private NodeModel model;

	private NodeProperty property;

	private NodeComment comment;
	
	private boolean isRoot;
	
	private String uid;
	
	private String date;
	
	// 需要对node添加缓存数据
	private CacheData cacheData = null;

	// ルートノード.親モデルを保持
	private FlowModel parentModel;
	/**
	 * Undo edit that clears this node's cache; the setter marks any edit it replaces as
	 * insignificant.
	 */
	private DefaultUndoableEdits.ClearCacheEdit clearCacheEdit;

	/**
	 * The empty date and uid make the main constructor generate a timestamp and register a new id.
	 */
	public FlowNode(NodeModel model) {
		this(model, NodeProperty.createDefaultProperty(), NodeComment.create(), "", "");
	}

	public FlowNode(NodeModel model, NodeProperty property, NodeComment comment, String date, String uid) {
		this.model = model;
		// setProperty sees no previous property, so it registers this node as a handler and fires
		// a property-change event during construction; the property must not be null.
		setProperty(property);
		this.comment = comment;
		if (this.comment == null) {
			this.comment = com.cysalix.rflow.node.NodeComment.create();
		}
		
		// A null or empty date becomes the current epoch milliseconds as a decimal string, for
		// example "1700000000000".
		if (date == null || date.isEmpty()) {
			date = Long.toString(System.currentTimeMillis());			
		}
		
		this.date = date;
		
		// Only an empty or null uid draws a new id from the manager; a uid passed in is kept as it
		// is and is not recorded there.
		if (StringUtils.isEmpty(uid)) {	
			uid = FlowNodeUIDManager.getInstance().getUID(this);
		}
		
		this.uid = uid;		
		
		// Subflow models get a back-reference to the node that holds them.
		if (model.isSubflow()) {
			((SubflowNodeModel) model).setParentNode(this);
		}
	}

	/**
	 * Used by fullCopy to carry copied cache data; the copy still gets a new date and a new id.
	 */
	private FlowNode(NodeModel model, NodeProperty property, NodeComment comment, CacheData cacheData) {
		this(model, property, comment, "", "");
		
		this.cacheData = cacheData;
	}

	public NodeModel getModel() {
		return model;
	}
	
	public boolean isRootNode() {
		return isRoot;
	}
	
	public String getDate() {
		return this.date;
	}
	
	public String getUid() {
		return this.uid;
	}

	public NodeProperty getProperty() {
		return property;
	}
	
	public void setProperty(NodeProperty property) {
		// An equal property is ignored, so the handler isn't registered twice and no event fires.
		if (this.property != null && getProperty().equals(property)) {
			return;
		}
		if (this.property != null) {
			// Unregistering from the old property stops its later edits from reaching
			// valueChanged.
			this.property.removeEventHandler(this);
		}
		this.property = property;
		this.property.addEventHandler(this);
		fireNodePropertyChanged(this);
	}

	public NodeComment getComment() {
		return comment;
	}

	public void setComment(NodeComment comment) {
		// An equal comment fires nothing; listeners receive both the old and the new comment.
		if (this.comment.equals(comment)) {
			return;
		}
		NodeComment oldComment = this.comment;
		this.comment = comment;
		fireNodeCommentChanged(this, oldComment, comment);
	}

	// 実装上、ブレークポイントは 0 ～ 1個だけ登録できる
	private int getBreakpointState() {
		// Reads only index 0: 1 means ENABLED and -1 means DISABLED; an empty list, or any other
		// value such as 2 or 0, counts as NONE.
		if (model.getBreakpoints().isEmpty()) {
			return BREAKPOINT_NONE;
		}
		Integer num = model.getBreakpoints().get(0);
		if (Math.abs(num) != 1) {
			return BREAKPOINT_NONE;
		}
		if (num > 0) {
			return BREAKPOINT_ENABLED;
		}
		return BREAKPOINT_DISABLED;
	}

	// 実装上、ブレークポイントは 0 ～ 1個だけ登録できる
	public void setBreakpointState(int state) {
		// Same state: return with no event.
		if (getBreakpointState() == state) {
			return;
		}
		int oldState = getBreakpointState();
		// Only a recognised entry (±1) is removed; if index 0 holds some other value it stays, and
		// the new entry is inserted in front of it.
		if (oldState != BREAKPOINT_NONE) {
			model.getBreakpoints().remove(0);
		}
		// NONE, or any unknown state, inserts nothing, so the call only clears the entry.
		switch (state) {
		case BREAKPOINT_DISABLED:
			model.getBreakpoints().add(0, -1);
			break;
		case BREAKPOINT_ENABLED:
			model.getBreakpoints().add(0, 1);
			break;
		}
		fireNodeBreakpointChanged(this, oldState, state, true);
	}

	// 実装上、ブレークポイントは 0 ～ 1個だけ登録できる
	public boolean isFirstBreakpoint() {
		return getBreakpointState() != BREAKPOINT_NONE;
	}

	// 実装上、ブレークポイントは 0 ～ 1個だけ登録できる
	public boolean isFirstBreakpointEnabled() {
		return getBreakpointState() == BREAKPOINT_ENABLED;
	}

	public String getTitle() {
		// Order of lookup: root node takes the flow model's title, then a non-null property title,
		// then the model's default title.
		if (isRootNode()) {
			return parentModel.getTitle();
		}
		String title = property.getTitle();
		if (title != null) {
			return title;
		}
		return model.getDefaultTitle();
	}
	
	public CacheData getCacheData() {
		return this.cacheData;
	}
	
	public void setCacheData(CacheData cacheData) {
		this.cacheData = cacheData;
	}
	
	public boolean isCacheData() {
		// Cache data counts only if it is present and its flag exists.
		return cacheData != null && cacheData.flagExists();
	}

	public DefaultUndoableEdits.ClearCacheEdit getClearCacheEdit() {
		return clearCacheEdit;
	}

	public void setClearCacheEdit(DefaultUndoableEdits.ClearCacheEdit clearCacheEdit) {
		if (this.clearCacheEdit != null) {
			this.clearCacheEdit.setInsignificant();
		}
		this.clearCacheEdit = clearCacheEdit;
	}

	public boolean isInClosedSubflow() {
		// Climbs from this node's graph to the parent subflow's graph until the root graph; for
		// example, a node in an open subflow that sits inside a closed one returns true.
		for (FlowGraph graph = getGraph(); graph != null && !graph.isRootGraph(); graph = graph.getParentNode().getGraph()) {
			if (!graph.getParentNode().getModel().isOpenSubflow())  {
				return true;
			}
		}
		return false;
	}

	@Override
	public FlowGraph getGraph() {
		return (FlowGraph) super.getGraph();
	}

	public FlowNode getParentNode() {
		// Null when the node isn't in any graph.
		return getGraph() == null ? null : getGraph().getParentNode();
	}

	public Optional<FlowModel> getFlowModel() {
		// Root nodes answer with their stored model; other nodes ask their graph, and get empty
		// when there is no graph or it has no model.
		if (parentModel != null) {
			return Optional.of(parentModel);
		}
		return getGraph() == null ? Optional.empty() : Optional.ofNullable(getGraph().getFlowModel());
	}

	public FlowNode[] getPath(boolean includeSelf) {
		// Parents are prepended, so the array runs from the outermost ancestor down; for C inside
		// B inside A, getPath(true) gives [A, B, C] and getPath(false) gives [A, B].
		Deque<FlowNode> path = new ArrayDeque<FlowNode>();
		FlowNode n = includeSelf ? this : getParentNode();
		while (n != null) {
			path.addFirst(n);
			n = n.getParentNode();
		}
		return path.toArray(new FlowNode[path.size()]);
	}

	public boolean isExecutable() {
		// error がないか、error が全て実行可能
		if (!getModel().isExecutable()) {
			return false;
		}
		if (getGraph() == null) {
			return false;
		}
		boolean isExecutable = true;
		// The out-tunnel model skips the subflow check; for any other node, only a head-in node
		// inside a closed subflow is blocked.
		if (getModel() != TunnelNodeModel.outModel) {
			FlowNode subflowNode = getGraph().getParentNode();
			if (subflowNode != null && subflowNode.getModel().isSubflow()) {
				if (!isInClosedSubflow() || !FlowUtil.isHeadInNode(this)) {
					isExecutable = true;
				} else {
					isExecutable = false;
				}
			}
		}
		if (isExecutable) {
			// Without a flow model the error check is skipped; otherwise one error that isn't
			// executable, on any node from FlowUtil.getStream, makes the node non-executable.
			Optional<FlowModel> f = getFlowModel();
			if (f.isPresent()) {
				FlowState state = f.get().getState();
				for (FlowNode node : FlowUtil.getStream(this, true, false, true)) {
					List<?> errors = state.getError(node);
					if (errors == null) {
						continue;
					}
					for (Object o : errors) {
						if (!((FlowError) o).isExecutable()) {
							return false;
						}
					}
				}
			}
		}
		return isExecutable;
	}

	public Set<FlowNode> getNexts() {
		// Returns a fresh set, so changing it leaves the graph's adjacency untouched.
		return new HashSet<FlowNode>(getSuccsToOutEdges().keySet());
	}

	public Icon getIcon() {
		AppearanceGroup appearanceGroup = getProperty().getAppearanceGroup();
		return appearanceGroup == null ? getModel().getIcon() : appearanceGroup.getIcon();
	}

	public Icon getSmallIcon() {
		if (isRootNode()) {
			return FileResource.getIcon("img/doc_16.png");
		}
		AppearanceGroup appearanceGroup = getProperty().getAppearanceGroup();
		return appearanceGroup == null ? getModel().getSmallIcon() : appearanceGroup.getSmallIcon();
	}

	public FlowNode copy() {
		FlowNode node = new FlowNode(model.copy(), property.copy(), comment.copy(), "", "");
		node.isRoot = this.isRoot;
		node.parentModel = parentModel;
		return node;
	}

	public FlowNode fullCopy() {
		FlowNode node;
		if (cacheData != null) {
			node = new FlowNode(model.fullCopy(), property.copy(), comment.copy(), cacheData.copy());
		} else {
			node = new FlowNode(model.fullCopy(), property.copy(), comment.copy(), "", "");			
		}
		
		node.isRoot = this.isRoot;
		node.parentModel = parentModel;
		return node;
	}

	public FlowNode getNextNode() {
		// Returns the first successor in the key set's iteration order, or null; with several
		// successors, which one comes back depends on that order.
		for (Object node : getSuccsToOutEdges().keySet()) {
			return (FlowNode) node;
		}
		return null;
	}

	public FlowNode getPreviousNode() {
		for (Object node : getPredsToInEdges().keySet()) {
			return (FlowNode) node;
		}
		return null;
	}

	public FlowEdge getInEdge() {
		// First edge of the first predecessor's edge set, or null if there is no incoming edge.
		for (Object edges : getPredsToInEdges().values()) {
			for (Object edge : (Set<?>) edges) {
				return (FlowEdge) edge;
			}
		}
		return null;
	}

	public int inDegree() {
		// Counts distinct predecessors, so parallel edges from one node count once; outDegree does
		// the same for successors.
		return getPredsToInEdges().size();
	}

	public int outDegree() {
		return getSuccsToOutEdges().size();
	}

	public boolean isInGraph() {
		return getGraph() != null;
	}

	public ValueError getValueError() {
		return getModel().getValueError();
	}

	public FileEditSupplier getFileEditSupplier() {
		// Only a UI node whose operation implements FileEditSupplier yields one; all other nodes
		// return null.
		if (getModel() instanceof UINodeModel) {
			Operation model = ((UINodeModel) getModel()).getModel();
			if (model instanceof FileEditSupplier) {
				return (FileEditSupplier) model;
			}
		}
		return null;
	}

	// ValueChangeEventHandler

	@Override
	public void valueChanged(ValueChangeEvent event) {
		// Reached through the registration in setProperty, so any value edit in the current
		// property is rebroadcast as a node property change.
		fireNodePropertyChanged(this);
	}
	
	public static FlowNode getTopClosedSubflowNode(FlowEdge edge) {
		return getTopClosedSubflowNode(edge.getSource());
	}

	public static FlowNode getTopClosedSubflowNode(FlowNode node) {
		FlowNode n = node;
		FlowNode top = null;
		// Walks up to the root graph and keeps the outermost non-open subflow met; for root >
		// A(closed) > B(closed) > node the result is A, and a node in the root graph gets null.
		while (n.getGraph() != null && !n.getGraph().isRootGraph()) {
			n = n.getParentNode();
			if (!n.getModel().isOpenSubflow()) {
				top = n;
			}
		}
		return top == null ? null : top;
	}

	// NodeModelChangeListener

	private static Queue<NodeModelChangeListener> listeners = new ConcurrentLinkedQueue<NodeModelChangeListener>();

	/**
	 * The listener queues are static, so one registration hears events from every FlowNode; the
	 * concurrent queues allow add and remove while an event is being delivered.
	 */
	public static void addNodeModelChangeListener(NodeModelChangeListener l) {
		listeners.add(l);
	}

	public static void removeNodeModelChangeListener(NodeModelChangeListener l) {
		listeners.remove(l);
	}

	public static void fireNodeModelChanged(FlowNode node) {
		// A plain node sends nodeModelChanged and a subflow node sends subflowNodeModelChanged; a
		// nested node then also notifies its enclosing subflows. For example, a node in subflow S
		// of the root graph produces nodeModelChanged(node) and then subflowNodeModelChanged(S).
		if (!node.getModel().isSubflow()) {
			for (NodeModelChangeListener l : listeners) {
				l.nodeModelChanged(node);
			}
		} else {
			fireSubflowNodeModelChanged(node);
		}
		if (node.getGraph() != null && !node.getGraph().isRootGraph()) {
			fireSubflowNodeModelChanged(node.getParentNode());
		}
	}

	public static void fireSubflowNodeModelChanged(FlowNode node) {
		for (NodeModelChangeListener l : listeners) {
			l.subflowNodeModelChanged(node);
		}
		// Recurses through each enclosing subflow node, so every level up to the root graph is
		// notified once, innermost first.
		if (node.getGraph() != null && !node.getGraph().isRootGraph()) {
			fireSubflowNodeModelChanged(node.getParentNode());
		}
	}

	// NodeBreakpointChangeListener

	private static Queue<NodeBreakpointChangeListener> breakpointListeners = new ConcurrentLinkedQueue<NodeBreakpointChangeListener>();

	public static void addNodeBreakpointChangeListener(NodeBreakpointChangeListener l) {
		breakpointListeners.add(l);
	}

	public static void removeNodeBreakpointChangeListener(NodeBreakpointChangeListener l) {
		breakpointListeners.remove(l);
	}

	public static void fireNodeBreakpointChanged(FlowNode node, int oldState, int newState, boolean isLogging) {
		

		// States with no case keep the empty label.
		String log = "";
		switch (newState) {
		case BREAKPOINT_NONE:
			log = "none"; break;
		case BREAKPOINT_DISABLED:
			log = "off"; break;
		case BREAKPOINT_ENABLED:
			log = "on"; break;
		case BREAKPOINT_DOCUMENT_CHANGED:
			log = "changed"; break;
		}
		
		BREAKPOINT_CHANGED.doAction(log);
		
		
		for (NodeBreakpointChangeListener l : breakpointListeners) {
			l.nodeBreakpointChanged(node, oldState, newState);
		}
	}
	
	// NodePropertyChangeListener

	private static Queue<NodePropertyChangeListener> propertyListeners = new ConcurrentLinkedQueue<NodePropertyChangeListener>();

	public static void addNodePropertyChangeListener(NodePropertyChangeListener l) {
		propertyListeners.add(l);
	}

	public static void removeNodePropertyChangeListener(NodePropertyChangeListener l) {
		propertyListeners.remove(l);
	}

	public static void fireNodePropertyChanged(FlowNode node) {
		for (NodePropertyChangeListener l : propertyListeners) {
			l.nodePropertyChanged(node);
		}
	}

	// NodeCommentListener

	private static Queue<NodeCommentListener> commentListeners = new ConcurrentLinkedQueue<NodeCommentListener>();

	public static void addNodeCommentListener(NodeCommentListener l) {
		commentListeners.add(l);
	}

	public static void removeNodeCommentListener(NodeCommentListener l) {
		commentListeners.remove(l);
	}

	public static void fireNodeCommentChanged(FlowNode node, NodeComment oldooment, NodeComment newooment) {
		for (NodeCommentListener l : commentListeners) {
			l.nodeCommentChanged(node, oldooment, newooment);
		}
	}

}
