/*
 * Converts a FunctionNodeModel to and from a Properties set that holds its "function" and "args"
 * strings, and rebuilds the model from those two keys plus a subflow layout.
 */
package com.cysalix.rflow.node.base;

import com.cysalix.rflow.exception.ModelCreationFailedException;
import com.cysalix.rflow.flow.ViewLayout;
import com.cysalix.rflow.node.NodeModel;

import java.util.Properties;

public class FunctionNodeModelController extends SubflowNodeModelController {

	@Override
	public Class<? extends NodeModel> getModelClass() {
		return FunctionNodeModel.class;
	}

	@Override
	public Properties getOptionProperties(NodeModel model) {
		FunctionNodeModel functionModel = (FunctionNodeModel)model;
		Properties p = new Properties();
		p.setProperty("function", functionModel.function);
		p.setProperty("args", functionModel.args);
		return p;
	}

	@Override
	public NodeModel createModel(Properties properties, String command, ViewLayout[] subflows)
			throws ModelCreationFailedException {
		// At least one layout is needed because the model is built around subflows[0]. Any further
		// layouts are not read.
		if(subflows.length < 1)
			throw new ModelCreationFailedException();
		String function = properties.getProperty("function");
		String args = properties.getProperty("args");
		// Both keys must be present, or creation fails.
		if(function == null || args == null)
			throw new ModelCreationFailedException();
		FunctionNodeModel model = new FunctionNodeModel(function, args, subflows[0]);
		return model;
	}

}
