/*
 * Maps a LoopNodeModel to Properties, with the loop keyword under "loop" and, for for and while
 * loops, the condition under "condition". It rebuilds the model from those keys, using only
 * subflows[0].
 */
package com.cysalix.rflow.node.base;

import com.cysalix.rflow.exception.ModelCreationFailedException;
import com.cysalix.rflow.flow.ViewLayout;
import com.cysalix.rflow.node.NodeModel;

import java.util.Properties;

public class LoopNodeModelController extends SubflowNodeModelController {

	@Override
	public Class<? extends NodeModel> getModelClass() {
		return LoopNodeModel.class;
	}

	@Override
	public Properties getOptionProperties(NodeModel model) {
		LoopNodeModel loopModel = (LoopNodeModel)model;
		Properties p = new Properties();
		p.setProperty("loop", loopModel.getLoopType().getCode());
		if(loopModel.getLoopType().isCondition())
			p.setProperty("condition", loopModel.getCondition());
		return p;
	}

	@Override
	public NodeModel createModel(Properties properties, String command, ViewLayout[] subflows)
			throws ModelCreationFailedException {
		if(subflows.length < 1)
			throw new ModelCreationFailedException();
		// toLoopType throws a RuntimeException for a missing or unrecognised "loop" value.
		LoopType type = LoopType.toLoopType(properties.getProperty("loop"));
		String condition = properties.getProperty("condition");
		// A for or while loop also needs a "condition" entry. A repeat loop ignores it.
		if(type == null || (type.isCondition() && condition == null) )
			throw new ModelCreationFailedException();
		LoopNodeModel model = new LoopNodeModel(type, condition, subflows[0]);
		return model;
	}

}
