/*
 * Abstract node controller base that supplies null for the new model, the model name and the edit
 * dialog, leaving subclasses to override what they need.
 */
package com.cysalix.rflow.node;

import com.cysalix.rflow.flow.FlowViewer;
import com.cysalix.rflow.flow.model.FlowNode;

import java.awt.Window;

public abstract class ShortNodeModelController extends
		AbstractNodeModelController {
	public NodeModel createNewModel() {
		return null;
	}

	public String getModelName() {
		return null;
	}

	public Window createEditDialog(FlowViewer viewer,
			FlowNode node, boolean selectProperty, boolean isNewNode) {
		return null;
	}
}
