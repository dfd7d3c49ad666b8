/*
 * Panel widget node with a localizable title, an initially-opened flag and a closable flag that
 * stays false unless setClosable is called, which returns this for chaining. Scrolling is turned
 * off in the constructor.
 */
package com.cysalix.rflow.core.common.keyvalue;

import java.util.List;
import java.util.Map;

public class TitledPanelWidgetNode extends PanelWidgetNode {

	private String title;
	private boolean closable = false;
	private boolean defaultOpened;

	public TitledPanelWidgetNode(String title, boolean defaultOpened) {
		this.title = title;
		this.defaultOpened = defaultOpened;
		setNoScroll(true);
	}

	public String getTitle() {
		return title;
	}

	public boolean isClosable() {
		return closable;
	}

	public boolean isDefaultOpened() {
		return defaultOpened;
	}

	public TitledPanelWidgetNode setClosable(boolean closable) {
		this.closable = closable;
		return this;
	}

	/**
	 * Replaces the title through the resource map before the base panel localizes its own content.
	 */
	@Override
	public void localize(Map<String, String> resourceMap) {
		title = valueOrDefault(resourceMap, title);
		super.localize(resourceMap);
	}

	@Override
	public void localizationValues(List<String> list) {
		super.localizationValues(list);
		list.add(title);
	}

}
