/*
 * Defines a text argument in a node builder from its title, default value and required flag.
 * getKey turns the current values into an RStrKey.
 */
package com.cysalix.rflow.core.app.r;

import com.cysalix.rflow.core.app.base.StrKeyModel;
import com.cysalix.rflow.core.app.r.keyvalue.RStrKey;
import com.cysalix.rflow.core.common.keyvalue.Key;
import com.cysalix.rflow.core.common.keyvalue.PanelWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.ViewOptions;
import com.cysalix.rflow.core.common.keyvalue.WidgetNode;
import com.cysalix.rflow.resource.Messages;

public class RStrKeyModel extends StrKeyModel {

	/**
	 * Default text given to the built key.
	 */
	protected static final RStrKey DEFAULT = RStrKey.builder("default", Messages.getString("Node.builder.key.default"))
		.build();

	public RStrKeyModel() {
		registerKeys(
			ARGUMENT,
			TITLE_ARG,
			DEFAULT,
			REQUIRED
		);
	}

	@Override
	public String getDefaultTitle() {
		return Messages.getString("Node.builder.key.text.title");
	}

	@Override
	public String getSmallIconKey() {
		return "16/textfield.png";
	}

	@Override
	public Key<?> getKey() {
		// A new key is built on each call from the current ID, title, default, required flag and
		// preview function, so later edits show up in the next key.
		return RStrKey.builder(getValue(ID), getValueOrDefault(TITLE_ARG))
			.setDefaultValue(getValue(DEFAULT))
			.setRequired(getValue(REQUIRED))
			.setPreviewFunction(getPreviewFunction())
			.build();
	}

	@Override
	public WidgetNode getWidgetNode(ViewOptions options) {
		// Only title, required flag, default and preview are offered for editing.
		return new PanelWidgetNode()
			.addElements(TITLE_ARG,
				REQUIRED,
				DEFAULT,
				createPreviewWidgetNode());
	}

}
