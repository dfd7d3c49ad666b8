/*
 * Immutable record of an object name, the 1-based search-list position where it was found, and
 * that entry's display name.
 */
package com.cysalix.rcommons.r;

public class RObjectName {
	private String name;
	private int searchIndex;
	private String searchName;
	
	public RObjectName(String name, int searchIndex, String searchName){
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
