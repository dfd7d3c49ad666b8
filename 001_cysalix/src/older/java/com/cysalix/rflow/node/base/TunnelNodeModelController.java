/*
 * Rebuilds tunnel models from their title: "in" gives the shared in-model and any other title
 * gives the shared out-model. Tunnels write no XML document and cannot be added.
 */
package com.cysalix.rflow.node.base;

import com.cysalix.rflow.node.NodeModel;
import com.cysalix.rflow.node.SimpleNodeModelController;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;

public class TunnelNodeModelController extends SimpleNodeModelController {

	@Override
	protected Document createXMLDocument(NodeModel model,
			DOMImplementation domImpl) {
		return null;
	}

	public NodeModel createModel(Document document, String title,
			String command) {
		// A null title throws NullPointerException here.
		if (title.equals("in")) {
			return TunnelNodeModel.getInTunnelModel();
		} else {
			return TunnelNodeModel.getOutTunnelModel();
		}
	}

	@Override
	public boolean isAddable() {
		return false;
	}

}
