/*
 * Couples a node's function and title data with the builder that creates its option panel, so both
 * can be registered together.
 */
package com.cysalix.rflow.node.pack;

public class UIModelPack {

	private UINodeModelData data;

	private UINodeOptionPanelBuilder builder;

	public UIModelPack(UINodeModelData data, UINodeOptionPanelBuilder builder) {
		this.data = data;
		this.builder = builder;
	}

	public UINodeModelData getData() {
		return data;
	}

	public UINodeOptionPanelBuilder getBuilder() {
		return builder;
	}

}
