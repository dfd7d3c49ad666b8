/*
 * Contract for a message with a description and an integer severity: info 0, warning 1, error 2.
 */
package com.cysalix.rflow.core.common.note;

public interface Note {
	public static final int TYPE_INFO = 0;
	public static final int TYPE_WARNING = TYPE_INFO + 1;
	public static final int TYPE_ERROR = TYPE_WARNING + 1;

	public String description();

	public int getType();
}
