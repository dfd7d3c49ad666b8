/*
 * Immutable pairing of an R function name with a display title; the function name also serves as
 * the lookup key.
 */
package com.cysalix.rflow.node.pack;

public class UINodeModelData {
	private String function;
	private String title;

	public UINodeModelData(String function, String title) {
		this.function = function;
		this.title = title;
	}

	public String getFunction() {
		return function;
	}

	public String getTitle() {
		return title;
	}

	public String getKey() {
		return function;
	}

}
