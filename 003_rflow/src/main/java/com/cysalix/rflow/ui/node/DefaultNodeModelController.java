/*
 * Controller base that builds a new node model by reflectively instantiating the class that
 * getModelClass reports.
 */
package com.cysalix.rflow.ui.node;

import com.cysalix.rflow.node.NodeModel;

public abstract class DefaultNodeModelController extends AbstractNodeModelController {

	@Override
	public NodeModel createNewModel() {
		return createDefaultModelInstance();
	}

	/**
	 * Uses the public no-argument constructor; an abstract class, a missing constructor or a
	 * throwing constructor ends in a RuntimeException that wraps the cause.
	 */
	public NodeModel createDefaultModelInstance() {
		try {
			return getModelClass().newInstance();

		} catch (Exception e) {
			throw new RuntimeException("Failed to create default model Instance.", e);
		}
	}

	public boolean isNodeOptionPanel() {
		return true;
	}
}
