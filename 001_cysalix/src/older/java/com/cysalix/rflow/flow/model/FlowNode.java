/*
 * Graph vertex that carries a node model. setModel tells a class-wide listener list whenever it
 * swaps in a model not equal to the current one. Because that list is static, each registered
 * listener hears changes from every FlowNode. newInstance builds a new vertex around a copy of the
 * model.
 */
package com.cysalix.rflow.flow.model;

import com.cysalix.rflow.node.NodeModel;
import com.cysalix.rflow.node.NodeModelChangeListener;

import edu.uci.ics.jung.graph.impl.DirectedSparseVertex;

import java.util.ArrayList;
import java.util.List;

/**
 * ノード（フローの構成要素1つ）に相当するクラス.
 * 
 */
public class FlowNode extends DirectedSparseVertex {
	NodeModel model;

	/**
	 * コンストラクタ.
	 * 
	 * @param model
	 */
	public FlowNode(NodeModel model) {
		this.model = model;
	}

	public NodeModel getModel() {
		return model;
	}

	/**
	 * モデルをセットする。変更があった場合は通知する。
	 * 
	 * @param model
	 */
	public void setModel(NodeModel model) {
		// equals is called on the current model, so a null current model throws
		// NullPointerException. A model equal to the current one is ignored and no notice is sent.
		if (getModel().equals(model)) {
			return;
		}

		NodeModel old = this.model;
		this.model = model;

		// 通知
		fireNodeModelChanged(this, old, model);
	}

	/**
	 * ノードのインスタンスを新規作成する。
	 * 
	 * @return
	 */
	public FlowNode newInstance() {
		// The new node gets the model's copy, so it does not share this node's model object.
		return new FlowNode(model.copy());
	}

	/*
	 * ノードの状態が変化したときにその変更を通知する。
	 */
	private static List<NodeModelChangeListener> listeners = new ArrayList<NodeModelChangeListener>();

	public static void addNodeModelChangeListener(NodeModelChangeListener listener) {
		listeners.add(listener);
	}

	public static void fireNodeModelChanged(FlowNode node, NodeModel old,
			NodeModel model) {
		for (NodeModelChangeListener l : listeners) {
			l.nodeModelChanged(node, old, model);
		}
	}
}
