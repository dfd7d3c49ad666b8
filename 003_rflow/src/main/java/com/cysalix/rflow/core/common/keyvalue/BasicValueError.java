/*
 * A leaf value error holding a level, a message and a key, with no children of its own.
 */
package com.cysalix.rflow.core.common.keyvalue;

import java.util.List;

public class BasicValueError extends AbstractValueError {

	private int type;
	private String message;
	private Key<?> key;

	public BasicValueError(int type, String message, Key<?> key) {
		this.type = type;
		this.message = message;
		this.key = key;
	}

	@Override
	public int getLevel() {
		return type;
	}

	@Override
	public String getMessage(boolean withParent, boolean withLevel) {
		// When withParent is set, the title of getParentKey() is prefixed if there is one; for
		// example, title "Options" with message "must be positive" gives "Options: must be
		// positive".
		if (!withParent) {
			return this.message;
		}
		StringBuilder builder = new StringBuilder();
		Key<?> parentKey = getParentKey();
		if (parentKey != null) {
			builder.append(parentKey.getTitle() + ": ");
		}
		builder.append(message);
		return builder.toString();
	}

	@Override
	public Key<?> getKey() {
		return key;
	}

	@Override
	public boolean isContainer() {
		return false;
	}

	@Override
	public List<ValueError> getChildren() {
		// Returns null rather than an empty list, since a leaf error has no children.
		return null;
	}

}
