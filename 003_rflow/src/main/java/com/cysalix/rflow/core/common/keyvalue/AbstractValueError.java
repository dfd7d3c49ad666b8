/*
 * Holds the parent link and the high-priority flag that all value errors share, so subclasses only
 * supply the level, message, key and children.
 */
package com.cysalix.rflow.core.common.keyvalue;

public abstract class AbstractValueError implements ValueError {

	private ValueError parent;
	private boolean highPriority;

	@Override
	public void setParent(ValueError parent) {
		this.parent = parent;
	}

	@Override
	public ValueError getParent() {
		return parent;
	}

	@Override
	public boolean isHighPriority() {
		return highPriority;
	}

	public void setHighPriority(boolean highPriority) {
		this.highPriority = highPriority;
	}

}
