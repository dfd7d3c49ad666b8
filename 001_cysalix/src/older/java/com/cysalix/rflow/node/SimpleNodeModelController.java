/*
 * Controller base that gives placeholder answers: the listener methods do nothing, checkModelClass
 * is always false, createNewModel and getModelName return null, and getNodeModel always throws
 * CanceledException. Subclasses override what they need.
 */
package com.cysalix.rflow.node;

import com.cysalix.rflow.exception.CanceledException;

/**
 * モデルが一種のみしかない場合は、
 * 一番簡単な形に抽象化することができます。  
 * 
 */
public abstract class SimpleNodeModelController
	extends AbstractNodeModelController {

	public void addNodeModelChangeListener(
		NodeModelChangeListener listener) {
		return;
	}

	public void fireNodeModelChanged(NodeModel old, NodeModel model) {
		return;
	}

	@Override
	public boolean checkModelClass(NodeModel model) {
		return false;
	}

	@Override
	public NodeModel createNewModel()
		throws CanceledException {
		return null;
	}

	@Override
	public String getModelName() {
		return null;
	}

	@Override
	public NodeModel getNodeModel(NodeModel orgModel)
		throws CanceledException {
		throw new CanceledException();
	}
}
