/*
 * Tree node for a popup menu holding an id, a title that defaults to an empty string, and children
 * created on the first add. getChildren returns null until that first add, and add returns the
 * parent so calls can chain.
 */
package com.cysalix.rflow.core.common.keyvalue;

import java.util.ArrayList;
import java.util.List;

public class MenuElement {
	private String id;
	private String title;
	private List<MenuElement> children;
	
	public MenuElement(String id) {
		this(id, "");
	}
	
	public MenuElement(String id, String title) {
		this.id = id;
		this.title = title;
	}
	
	public String getId() {
		return id;
	}
	
	public String getTitle() {
		return title;
	}
	
	public List<MenuElement> getChildren() {
		return children;
	}
	
	public boolean isLeaf() {
		return (children == null || children.isEmpty());
	}

	public MenuElement add(MenuElement child) {
		if(children == null)
			children = new ArrayList<MenuElement>();
		children.add(child);
		return this;
	}
}
