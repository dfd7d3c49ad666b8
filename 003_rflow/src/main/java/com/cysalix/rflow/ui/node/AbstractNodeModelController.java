/*
 * Default behaviour shared by node model controllers: nodes can be added and opened, cannot be
 * edited directly on the flow viewer, and are not saved as their own XML element. Subclasses
 * override only the answers that differ.
 */
package com.cysalix.rflow.ui.node;

import com.cysalix.rflow.core.flow.FlowNode;
import com.cysalix.rflow.node.NodeModel;
import com.cysalix.rflow.node.NodeModelController;
import com.cysalix.rflow.ui.flow.FlowViewer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class AbstractNodeModelController implements NodeModelController {

	@Override
	public boolean isAddable() {
		return true;
	}

	/**
	 * Does nothing; this matches canEditOnViewer returning false, so callers that check that flag
	 * first never get here.
	 */
	@Override
	public void editOnViewer(FlowViewer flowViewer, FlowNode node) {
	}

	@Override
	public boolean canEditOnViewer() {
		return false;
	}

	@Override
	public boolean canOpen() {
		return true;
	}

	@Override
	public boolean saveAsXMLElement() {
		return false;
	}

	/**
	 * Does nothing; this pairs with saveAsXMLElement returning false.
	 */
	@Override
	public void storeToXMLElement(NodeModel model, Document xml, Element element) {
		// NOP
	}

}
