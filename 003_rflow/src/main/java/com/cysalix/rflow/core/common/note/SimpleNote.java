/*
 * Note whose type and description are set once in the constructor and have no setters; toString
 * returns the description.
 */
package com.cysalix.rflow.core.common.note;

public class SimpleNote implements Note {

	private int type;
	private String description;

	public SimpleNote(int type, String description) {
		this.type = type;
		this.description = description;
	}

	@Override
	public String description() {
		return description;
	}

	@Override
	public int getType() {
		return type;
	}

	@Override
	public String toString() {
		return description();
	}

}
