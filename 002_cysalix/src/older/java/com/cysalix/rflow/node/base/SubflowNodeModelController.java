/*
 * Registers SubflowNodeModel with the node framework under a Japanese display name, with no option
 * properties, no option panel and no direct adding. createModel rejects an empty layout array and
 * builds a single-graph model from the first layout, ignoring properties, command and any further
 * layouts.
 */
package com.cysalix.rflow.node.base;

import com.cysalix.rflow.exception.ModelCreationFailedException;
import com.cysalix.rflow.flow.ViewLayout;
import com.cysalix.rflow.node.DefaultNodeModelController;
import com.cysalix.rflow.node.NodeModel;

import java.util.Properties;

public class SubflowNodeModelController extends DefaultNodeModelController {

	@Override
	public Class<? extends NodeModel> getModelClass() {
		return SubflowNodeModel.class;
	}

	@Override
	public String getModelName() {
		return "サブフロー";
	}

	@Override
	public Properties getOptionProperties(NodeModel model) {
		return null;
	}

	@Override
	public NodeModel createModel(Properties properties, String command, ViewLayout[] subflows) throws ModelCreationFailedException {
		if (subflows.length < 1) throw new ModelCreationFailedException();
		return new SubflowNodeModel(subflows[0]);
	}

	@Override
	public boolean isAddable() {
		return false;
	}

	@Override
	public boolean isNodeOptionPanel() {
		return false;
	}
}
