/*
 * Wraps a node model and its display property as a directed graph vertex, with optional cached
 * data and at most one open edit window. Setters do nothing when the new value equals the current
 * one; otherwise they notify static listener lists that every node shares. Subflow changes travel
 * upward by following each graph's parent node until the root graph. The constructor and setModel
 * both hand a subflow model this node as its parent, so a replaced model is linked again.
 */
package com.cysalix.rflow.flow.model;

import com.cysalix.rflow.flow.CacheData;
import com.cysalix.rflow.flow.FlowViewer;
import com.cysalix.rflow.group.AppearanceGroup;
import com.cysalix.rflow.node.NodeModel;
import com.cysalix.rflow.node.NodeModelChangeListener;
import com.cysalix.rflow.node.NodeModelManager;
import com.cysalix.rflow.node.NodeProperty;
import com.cysalix.rflow.node.NodePropertyChangeListener;
import com.cysalix.rflow.node.base.SubflowNodeModel;

import edu.uci.ics.jung.graph.impl.DirectedSparseVertex;

import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

public class FlowNode extends DirectedSparseVertex {
	private NodeModel model;
	private NodeProperty property;

	/**
	 * Null means no cached data; isCacheData also checks the cache's own flag.
	 */
	private CacheData cacheData = null;

	/**
	 * Non-null only while a dialog is open, which lets editNode reuse it.
	 */
	private Window editWindow = null;

	public FlowNode(NodeModel model) {
		this(model, NodeProperty.createDefaultProperty());
	}

	public FlowNode(NodeModel model, NodeProperty property) {
		this.model = model;
		this.property = property;
		// サブフローノードのモデルの場合は親ノードをセット
		if(model.isSubflow()) {
			((SubflowNodeModel) model).setParentNode(this);
		}
	}
	
	/**
	 * Used only by fullCopy, so the copied cache data reaches the new node.
	 */
	private FlowNode(NodeModel model, NodeProperty property, CacheData cacheData) {
		this(model, property);
		this.cacheData = cacheData;
	}
	
	public NodeModel getModel() {
		return model;
	}
	/**
	 * The incoming model must be non-null because isSubflow is called on it. The field is swapped
	 * and relinked before the event, so listeners see the new model.
	 */
	public void setModel(NodeModel model) {
		if(getModel() != null && getModel().equals(model)) return;
		NodeModel old = this.model;
		this.model = model;
		// サブフローノードのモデルの場合は親ノードをセット
		if(model.isSubflow()) {
			((SubflowNodeModel) model).setParentNode(this);
		}
		fireNodeModelChanged(this, old, model);
	}

	public NodeProperty getProperty() {
		return property;
	}
	/**
	 * The current property must be non-null here, since equals is called on it.
	 */
	public void setProperty(NodeProperty property) {
		if(getProperty().equals(property)) return;
		NodeProperty old = this.property;
		this.property = property;
		fireNodePropertyChanged(this, old, property);
	}

	/**
	 * A null title in the property falls back to the model's default title.
	 */
	public String getTitle() {
		String title = property.getTitle();
		if(title != null) {
			return title;
		} else {
			return model.getDefaultTitle();
		}
	}

	public CacheData getCacheData() {
		return cacheData;
	}

	public void setCacheData(CacheData cacheData) {
		this.cacheData = cacheData;
	}

	public boolean isCacheData() {
		if(cacheData != null && cacheData.flagExists()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Climbs graph by graph and stops at the first enclosing node whose subflow is not open.
	 * Example: a node in open subflow A, where A sits inside closed subflow B, gives false for A
	 * and then true for B. A node outside any graph returns false.
	 */
	public boolean isInClosedSubflow() {
		FlowGraph g = getGraph();
		boolean isInClosedSubflow = false;
		while(g != null && !g.isRootGraph()) {
			isInClosedSubflow = !g.getParentNode().getModel().isOpenSubflow();
			if(isInClosedSubflow) {
				break;
			}
			g = g.getParentNode().getGraph();
		}
		return isInClosedSubflow;
	}

	public FlowGraph getGraph() {
		return (FlowGraph) super.getGraph();
	}

	/**
	 * The dialog comes from the controller registered for the model's class, and a null result
	 * opens nothing. The close listener clears the field so that the next call builds a new
	 * dialog; until then, repeat calls only bring the dialog to the front.
	 */
	public void editNode(FlowViewer viewer, boolean selectProperty, boolean isNewNode) {
		if(editWindow == null) {
			editWindow = NodeModelManager.getModelController(getModel().getClass()).createEditDialog(viewer, this, selectProperty, isNewNode);
			if(editWindow != null) {
				editWindow.addWindowListener(new WindowAdapter() {
					public void windowClosed(WindowEvent e) {
						editWindow = null;
					}
				});
				editWindow.setVisible(true);
			}
		} else {
			editWindow.toFront();
		}
	}

	public void clearEditWindow() {
		if(editWindow != null) {
			editWindow.dispose();
			editWindow = null;
		}
	}

	/**
	 * An appearance group, when set, overrides the model's icon; getSmallIcon follows the same
	 * rule.
	 */
	public Icon getIcon() {
		AppearanceGroup group = getProperty().getAppearanceGroup();
		return group == null ? getModel().getIcon() : group.getIcon();
	}

	public Icon getSmallIcon() {
		AppearanceGroup group = getProperty().getAppearanceGroup();
		return group == null ? getModel().getSmallIcon() : group.getSmallIcon();
	}

	/**
	 * A plain copy drops cached data and uses model.copy, whereas fullCopy uses model.fullCopy and
	 * also copies any cache.
	 */
	public FlowNode copy() {
		return new FlowNode(model.copy(), property.copy());
	}

	public FlowNode fullCopy() {
		if(cacheData != null) {
			return new FlowNode(model.fullCopy(), property.copy(), cacheData.copy());
		} else {
			return new FlowNode(model.fullCopy(), property.copy());
		}
	}

	// ------------------------------------------------------------------

	// edgeのsourceノードを含む最上位の閉サブフローノードを取得する
	public static FlowNode getTopClosedSubflowNode(FlowEdge innerEdge) {
		return getTopClosedSubflowNode((FlowNode) innerEdge.getSource());
	}

	// innerNodeを含む最上位の閉サブフローノードを取得する
	public static FlowNode getTopClosedSubflowNode(FlowNode innerNode) {
		FlowNode node = innerNode;
		FlowNode closed = null;
		while(!node.getGraph().isRootGraph()) {
			node = node.getGraph().getParentNode();
			if(!node.getModel().isOpenSubflow()) closed = node;
		}
		return closed != null ? closed : null;
	}

	// ------------------------------------------------------------------

	private static List<NodeModelChangeListener> listeners = new ArrayList<NodeModelChangeListener>();
	private static List<NodePropertyChangeListener> propertyListeners = new ArrayList<NodePropertyChangeListener>();

	public static void addNodeModelChangeListener(NodeModelChangeListener listener) {
		listeners.add(listener);
	}
	public static void removeNodeModelChangeListener(NodeModelChangeListener listener) {
		listeners.remove(listener);
	}

	/**
	 * A plain model gets nodeModelChanged, while a subflow model instead starts the subflow chain
	 * from this node. A nested node then also starts the chain from its parent, so every ancestor
	 * up to the root hears of the change. The node must already belong to a graph.
	 */
	private static void fireNodeModelChanged(FlowNode node, NodeModel old, NodeModel model) {
		if(!model.isSubflow()) { // サブフローの場合はnodeModelChangedを起こさない
			for(NodeModelChangeListener l : listeners) {
				l.nodeModelChanged(node, old, model);
			}
		} else {
			fireSubflowNodeModelChanged(node);
		}
		// 親ノードのモデルの変更も通知する
		if(!node.getGraph().isRootGraph()) {
			fireSubflowNodeModelChanged(node.getGraph().getParentNode());
		}
	}

	/**
	 * Recurses once for each nesting level and ends at the node whose graph is the root.
	 */
	public static void fireSubflowNodeModelChanged(FlowNode node) {
		for(NodeModelChangeListener l : listeners) {
			l.subflowNodeModelChanged(node);
		}
		if(!node.getGraph().isRootGraph()) {
			fireSubflowNodeModelChanged(node.getGraph().getParentNode());
		}
	}

	public static void addNodePropertyChangeListener(NodePropertyChangeListener listener) {
		propertyListeners.add(listener);
	}
	public static void removeNodePropertyChangeListener(NodePropertyChangeListener listener) {
		propertyListeners.remove(listener);
	}

	private static void fireNodePropertyChanged(FlowNode node, NodeProperty old, NodeProperty property) {
		for(NodePropertyChangeListener l : propertyListeners) {
			l.nodePropertyChanged(node, old, property);
		}
	}
}
