/*
 * Groups several ValueErrors under one key and acts as a container in the error tree. Its level is
 * the highest level among its children, and its message lists up to five nested leaf errors above
 * level 1, most severe first.
 */
package com.cysalix.rflow.core.common.keyvalue;

import com.cysalix.rflow.resource.Messages;

import java.util.ArrayList;
import java.util.List;

public class CompoundValueError extends AbstractValueError {

	private Key<?> key;
	private List<ValueError> errors;

	public CompoundValueError(Key<?> key, List<ValueError> errors) {
		super();
		// An empty compound is rejected, so every instance has at least one child. Each child gets
		// this compound as its parent.
		if (errors == null || errors.isEmpty()) {
			throw new IllegalArgumentException("Error is empty");
		}
		this.key = key;
		this.errors = errors;
		for (ValueError error : errors) {
			error.setParent(this);
		}
	}

	/**
	 * Null or empty gives null, one error is returned unchanged, and more than one is wrapped with
	 * the first error's key.
	 */
	public static ValueError convert(List<ValueError> list) {
		if (list == null || list.isEmpty()) {
			return null;
		}
		if (list.size() == 1) {
			return list.get(0);
		}
		return new CompoundValueError(list.get(0).getKey(), list);
	}

	@Override
	public int getLevel() {
		// Starts at 1, so a compound never reports a level below 1.
		int level = 1;
		if (this.errors != null) {
			for (ValueError e : this.errors) {
				if (level < e.getLevel()) {
					level = e.getLevel();
				}
			}
		}
		return level;
	}

	@Override
	public String getMessage(boolean verbose, boolean withLocation) {
		List<ValueError> children = new ArrayList<>();
		getAllErrorsInside(children, this);
		if (children.isEmpty()) {
			return "";
		}

		children.sort(LEVEL_COMPARATOR);
		final int MESSAGE_COUNT_LIMIT = 5;

		StringBuilder b = new StringBuilder();
		// For example, eight qualifying errors show five messages followed by a note counting the
		// three others.
		for (int i = 0, n = Math.min(children.size(), MESSAGE_COUNT_LIMIT); i < n; i++) {
			ValueError child = children.get(i);
			if (withLocation) {
				b.append("[" + child.getLevelName() + "] ");
			}
			b.append(child.getMessage(verbose, withLocation));
			if (i != n - 1) {
				b.append("\n");
			}
		}
		if (children.size() > MESSAGE_COUNT_LIMIT) {
			b.append("\n (");
			b.append(Messages.format("Error.more", Integer.toString(children.size() - MESSAGE_COUNT_LIMIT)));
			b.append(")");
		}
		return b.toString();
	}

	@Override
	public boolean isContainer() {
		return true;
	}

	@Override
	public List<ValueError> getChildren() {
		return this.errors;
	}

	/**
	 * Walks nested containers down to their leaves. Leaves at level 1 or lower are dropped.
	 */
	private void getAllErrorsInside(List<ValueError> list, ValueError error) {
		if (error.isContainer()) {
			for (ValueError child : error.getChildren()) {
				getAllErrorsInside(list, child);
			}
		} else {
			if (error.getLevel() > 1) {
				list.add(error);
			}
		}
	}

	@Override
	public Key<?> getKey() {
		return key;
	}

}
