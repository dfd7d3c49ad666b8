/*
 * Controller base whose model creation, model name, edit dialog and view all return null, so
 * callers must accept null from each.
 */
package com.cysalix.rflow.ui.node;

import com.cysalix.rflow.core.flow.FlowNode;
import com.cysalix.rflow.node.NodeModel;
import com.cysalix.rflow.ui.flow.FlowNodeView;
import com.cysalix.rflow.ui.flow.FlowViewer;

import java.awt.Window;

public abstract class ShortNodeModelController extends AbstractNodeModelController {

	@Override
	public NodeModel createNewModel() {
		return null;
	}

	@Override
	public String getModelName() {
		return null;
	}

	/**
	 * Always null, so no edit dialog opens for these nodes.
	 */
	public Window createEditDialog(FlowViewer flowViewer, FlowNode node, boolean canEditRFlowVersion, boolean appearGrid) {
		return null;
	}

	@Override
	public FlowNodeView createView(FlowNode node, boolean canEditRFlowVersion) {
		return null;
	}

}
