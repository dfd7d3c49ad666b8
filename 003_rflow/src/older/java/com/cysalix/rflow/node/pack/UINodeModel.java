/*
 * A node model whose function and title come from a UINodeModelData rather than being fixed in
 * code.
 */
package com.cysalix.rflow.node.pack;

import com.cysalix.rflow.node.SimpleNodeModel;
import com.cysalix.rflow.node.base.ArgList;

public class UINodeModel extends SimpleNodeModel {

	private UINodeModelData modelData;

	public UINodeModel(UINodeModelData modelData) {
		// Must be assigned before setFunction(getDefaultFunction()), because getDefaultFunction
		// reads modelData.
		this.modelData = modelData;
		setFunction(getDefaultFunction());
		argList = new ArgList(getDefaultArgEntryList());
	}

	public UINodeModelData getModelData() {
		return modelData;
	}

	@Override
	protected String getDefaultFunction() {
		return modelData.getFunction();
	}

	@Override
	protected String getDefaultTitle() {
		return modelData.getTitle();
	}

	public String getKey() {
		return modelData.getKey();
	}
}
