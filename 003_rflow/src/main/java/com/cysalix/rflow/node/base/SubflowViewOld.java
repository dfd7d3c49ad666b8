/*
 * A Swing panel holding several flow viewers, one of them active, for a parent node; between
 * loadView and unloadView it listens to model changes for all nodes and calls modelChanged only
 * for subflow changes on its parent.
 */
package com.cysalix.rflow.node.base;

import com.cysalix.rflow.core.flow.FlowNode;
import com.cysalix.rflow.node.NodeModelChangeListener;
import com.cysalix.rflow.ui.flow.FlowViewer;

import javax.swing.JPanel;

/**
 * 汎用的なサブフローノードビュークラス。
 * @see TunnelNodeView
 */
@Deprecated
public class SubflowViewOld extends JPanel implements NodeModelChangeListener {

	private FlowNode parentNode;
	private FlowViewer viewers[];

	/** アクティブなビューア index */
	private int activeViewerIndex = 0;

	public SubflowViewOld(FlowNode parentNode, FlowViewer[] viewers) {
		this.parentNode = parentNode;
		this.viewers = viewers;
	}

	public FlowViewer[] getViewers() {
		return viewers;
	}

	public FlowViewer getActiveViewer() {
		// Throws if the array is empty or the index is out of range, since the setter does no
		// bounds check.
		return viewers[activeViewerIndex];
	}

	public FlowNode getParentNode() {
		return parentNode;
	}

	protected void setActiveViewerIndex(int activeViewerIndex) {
		this.activeViewerIndex = activeViewerIndex;
	}

	public void loadView() {
		// The listener list is static on FlowNode, so unloadView must pair with this call.
		FlowNode.addNodeModelChangeListener(this);
	}

	public void unloadView() {
		FlowNode.removeNodeModelChangeListener(this);
	}

	protected void modelChanged() {}

	@Override
	public void nodeModelChanged(FlowNode node) {
		// ignore
	}

	@Override
	public void subflowNodeModelChanged(FlowNode node) {
		// Changes on other nodes are dropped.
		if (parentNode.equals(node)) {
			modelChanged();
		}
	}

}
