/*
 * A DescriptionLink that always returns the same text, whatever key or value it is asked about.
 */
package com.cysalix.rflow.core.common.keyvalue;

public class ConstantDescriptionLink implements DescriptionLink {

	private String description;

	public ConstantDescriptionLink(String description) {
		this.description = description;
	}

	/**
	 * Always reports no match, whatever the text.
	 */
	public boolean contains(String text) {
		return false;
	}

	public boolean isConstant() {
		return true;
	}

	@Override
	public String getDescription(Key<?> referredKey, Object referredValue, ValueMap referredValues) {
		return this.description;
	}

}
