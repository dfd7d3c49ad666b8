/*
 * Holds one object name together with the position and name of the search path entry it was found
 * in; RObjectNameSet creates and sorts these.
 */
package com.cysalix.rflow.core.app.r.base;

public class RObjectName {

	private String name;
	private int searchIndex;
	private String searchName;

	public RObjectName(String name, int searchIndex, String searchName) {
		this.name = name;
		this.searchIndex = searchIndex;
		this.searchName = searchName;
	}

	public String getName() {
		return name;
	}

	public int getSearchIndex() {
		return searchIndex;
	}

	public String getSearchName() {
		return searchName;
	}
}
