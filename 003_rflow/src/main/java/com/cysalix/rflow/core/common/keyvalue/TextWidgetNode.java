/*
 * Widget node holding a text; localize replaces it through the resource map before the base node
 * localizes, and localizationValues appends it after the base node's values.
 */
package com.cysalix.rflow.core.common.keyvalue;

import java.util.List;
import java.util.Map;

public class TextWidgetNode extends WidgetNode {

	private String text;
	
	public TextWidgetNode(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}

	@Override
	public void localize(Map<String, String> resourceMap) {
		text = valueOrDefault(resourceMap, text);
		super.localize(resourceMap);
	}

	@Override
	public void localizationValues(List<String> list) {
		super.localizationValues(list);
		list.add(text);
	}

}
