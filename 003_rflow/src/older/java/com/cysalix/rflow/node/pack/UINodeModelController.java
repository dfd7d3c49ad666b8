/*
 * Registers UI model packs and serves node creation for them. add stores each pack's data and
 * builder in two maps under the same key, and a later pack with an equal key replaces the earlier
 * one. getOptionProperties saves the key under "KEY", and createModel reads it back to rebuild the
 * model. For both that lookup and the panel lookup to find a match, the key must have been
 * registered with add beforehand.
 */
package com.cysalix.rflow.node.pack;

import com.cysalix.rflow.exception.ModelCreationFailedException;
import com.cysalix.rflow.node.NodeModel;
import com.cysalix.rflow.node.NodeOptionPanel;
import com.cysalix.rflow.node.SimpleNodeModelController;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class UINodeModelController extends SimpleNodeModelController {

	private Map<String, UINodeModelData> modelMap = new HashMap<String, UINodeModelData>();

	private Map<String, UINodeOptionPanelBuilder> panelMap = new HashMap<String, UINodeOptionPanelBuilder>();

	public UINodeModelController() {
	}

	public Class<? extends NodeModel> getModelClass() {
		return UINodeModel.class;
	}

	public String getModelName() {
		return "";
	}

	public void add(UIModelPack pack) {
		modelMap.put(pack.getData().getKey(), pack.getData());
		panelMap.put(pack.getData().getKey(), pack.getBuilder());
	}

	public UINodeModelData getModelData(String key) {
		return modelMap.get(key);
	}

	@Override
	public Properties getOptionProperties(NodeModel model) {
		// The cast requires a UINodeModel; any other NodeModel throws ClassCastException here.
		UINodeModel sModel = (UINodeModel) model;
		Properties p = new Properties();
		p.setProperty("KEY", sModel.getKey());
		return p;
	}

	@Override
	public NodeModel createModel(Properties properties, String title, String command)
			throws ModelCreationFailedException {
		// title and command are ignored, so the model is rebuilt from the "KEY" property alone,
		// which holds the function name.
		String function = properties.getProperty("KEY");
		return new UINodeModel(modelMap.get(function));
	}

	@Override
	protected NodeOptionPanel createNodeOptionPanel(final NodeModel model) {

		UINodeModel sModel = (UINodeModel) model;
		// The builder is found under the same key as the model data and makes a new panel on each
		// call.
		return panelMap.get(sModel.getKey()).build(sModel);

	}

}
