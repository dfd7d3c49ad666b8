/*
 * Callback for browse-state changes, with the kind given as NONE, BUILTIN_BROWSE or R_BROWSE.
 */
package com.cysalix.rcommons.console;

public interface BrowseListener {
	public static final int NONE = 0;
	public static final int BUILTIN_BROWSE = 1;
	public static final int R_BROWSE = 2;

	public void browseStateChanged(int browseType, boolean isOpen);
}
