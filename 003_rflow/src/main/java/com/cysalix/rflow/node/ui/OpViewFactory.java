/*
 * Shared singleton that turns an Operation into an OpView. It builds ViewOptions from the wizard
 * and tab flags, gets the model's UI widget node, gives it a property map carrying those options
 * under PROPERTY_VIEW_OPTIONS, and lets WidgetFactory build the content.
 */
package com.cysalix.rflow.node.ui;

import com.cysalix.rflow.core.common.keyvalue.ObjectKey;
import com.cysalix.rflow.core.common.keyvalue.ValueMap;
import com.cysalix.rflow.core.common.keyvalue.ViewOptions;
import com.cysalix.rflow.core.common.keyvalue.WidgetNode;
import com.cysalix.rflow.ui.common.keyvalue.WidgetFactory;

import java.awt.Component;

public class OpViewFactory {

	public static final ObjectKey PROPERTY_VIEW_OPTIONS = new ObjectKey("OpViewFactory.view.options", null);

	private static final OpViewFactory instance = new OpViewFactory();

	private OpViewFactory() {
	}

	public static OpViewFactory getInstance() {
		return instance;
	}

	public OpView createView(Operation model, boolean wizard, boolean tab) {
		return createView(model, wizard, tab, null);
	}

	public OpView createView(Operation model, boolean wizard, boolean tab, ValueMap properties) {
		ViewOptions viewOptions = ViewOptions.builder().setWizard(wizard).setTab(tab).build();
		WidgetNode widgetNode = model.getUIWidgetNode(viewOptions);
		// A caller-supplied map is changed in place and gains the view options entry.
		if (properties == null)
			properties = new ValueMap();
		properties.putValue(PROPERTY_VIEW_OPTIONS, viewOptions);
		widgetNode.setProperties(properties);

		Component content = WidgetFactory.getInstance().create(model, widgetNode);
		return new OpView(model, content);
	}
}
