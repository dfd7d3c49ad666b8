/*
 * Stores an IfNodeModel's conditions in Properties under the keys "condition", "condition1",
 * "condition2" and so on, in branch order, and rebuilds the model from those keys.
 */
package com.cysalix.rflow.node.base;

import com.cysalix.rflow.exception.ModelCreationFailedException;
import com.cysalix.rflow.flow.ViewLayout;
import com.cysalix.rflow.node.NodeModel;

import java.util.ArrayList;
import java.util.Properties;

public class IfNodeModelController extends SubflowNodeModelController {

	@Override
	public Class<? extends NodeModel> getModelClass() {
		return IfNodeModel.class;
	}

	@Override
	public Properties getOptionProperties(NodeModel model) {
		// TODO OptionProperties関連全体的に粗い
		IfNodeModel ifModel = (IfNodeModel)model;
		Properties p = new Properties();
		for (int i = 0; i < ifModel.conditions.size(); i++) {
			String c = ifModel.conditions.get(i);
			String key = "condition";
			// The first key has no suffix. For example, ["x>0","y>0"] becomes condition=x>0 and
			// condition1=y>0.
			if(i != 0)
				key += i;
			p.setProperty(key, c);
		}
		return p;
	}

	@Override
	public NodeModel createModel(Properties properties, String command, ViewLayout[] subflows)
			throws ModelCreationFailedException {
		// Needs at least two subflow layouts and the unsuffixed "condition" key.
		if(subflows.length < 2)
			throw new ModelCreationFailedException();
		String key = "condition";
		String condition = properties.getProperty(key);
		if(condition == null)
			throw new ModelCreationFailedException();
		ArrayList<String> conditions = new ArrayList<>();
		conditions.add(condition);
		int i = 1;
		// Reads condition1, condition2 and so on until the first missing key, so a gap in the
		// numbering drops every condition after it.
		while(true) {
			String c = properties.getProperty(key + i);
			if(c == null)
				break;
			conditions.add(c);
			i++;
		}
		IfNodeModel model = new IfNodeModel(conditions, subflows);
		return model;
	}

}
