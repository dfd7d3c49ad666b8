package com.cysalix.rflow.ui.common.item;

import javax.swing.Icon;

/**
 * Holds the name and icon of an item; subclasses supply the data, flavors and preview view.
 */
public abstract class AbstractItem implements Item {

	/**
	 * Both stay null until set. Their setters are protected, so outside callers cannot change
	 * them.
	 */
	private String name;
	private Icon icon;

	@Override
	public String getName() {
		return name;
	}

	protected void setName(String name) {
		this.name = name;
	}

	@Override
	public Icon getIcon() {
		return icon;
	}

	protected void setIcon(Icon icon) {
		this.icon = icon;
	}
}
