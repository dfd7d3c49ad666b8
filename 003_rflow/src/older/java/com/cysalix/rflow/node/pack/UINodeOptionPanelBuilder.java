/*
 * Template for building option panels: build calls the three hooks on every call, so a subclass
 * has to supply only the argument components.
 */
package com.cysalix.rflow.node.pack;

import com.cysalix.rflow.node.ArgComponent;
import com.cysalix.rflow.node.NodeOptionPanel;

public abstract class UINodeOptionPanelBuilder {

	public NodeOptionPanel build(UINodeModel model) {
		return new UINodeOptionPanel(model, getSymbolArgComponent(), getArgComponents(), getSetting());
	}

	/**
	 * The default of null means the panel shows no symbol field.
	 */
	protected ArgComponent getSymbolArgComponent() {
		return null;
	}

	protected UINodeOptionPanelSetting getSetting() {
		return new UINodeOptionPanelSetting();
	}

	protected abstract ArgComponent[] getArgComponents();

}
