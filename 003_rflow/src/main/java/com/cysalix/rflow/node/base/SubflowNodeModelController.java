package com.cysalix.rflow.node.base;

import com.cysalix.rflow.core.flow.FlowNode;
import com.cysalix.rflow.core.flow.ViewLayout;
import com.cysalix.rflow.node.ModelCreationFailedException;
import com.cysalix.rflow.node.NodeModel;
import com.cysalix.rflow.ui.flow.FlowNodeView;
import com.cysalix.rflow.ui.node.DefaultNodeModelController;

import java.util.Properties;

import org.w3c.dom.Element;

/**
 * Controller for box (subflow) nodes and base of the controllers of the other subflow nodes: a
 * new model comes from the model class's no-argument constructor, the flows are saved as subflow
 * layouts and there are no option properties.
 */
public class SubflowNodeModelController extends DefaultNodeModelController {

	@Override
	public Class<? extends NodeModel> getModelClass() {
		return SubflowNodeModel.class;
	}

	/**
	 * Subflow nodes have no palette entry, so no name.
	 */
	@Override
	public String getModelName() {
		return null;
	}

	@Override
	public Properties getOptionProperties(NodeModel model) {
		return null;
	}

	/**
	 * Only the first layout is used; an empty array is rejected.
	 */
	@Override
	public NodeModel createModel(Properties properties, Element element, String command,
			ViewLayout[] layouts) throws ModelCreationFailedException {
		if (layouts.length < 1) {
			throw new ModelCreationFailedException();
		}
		return new SubflowNodeModel(layouts[0]);
	}

	@Override
	public FlowNodeView createView(FlowNode node, boolean preview) {
		return new SubflowNodeView(node, preview);
	}
}
