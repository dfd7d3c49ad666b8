package com.cysalix.rflow.core.app.r.console;

/**
 * Listener which is notified when the browse state of R changes.
 */
public interface BrowseListener {

	/** No mode */
	public static final int NONE = 0;

	/** R browsing */
	public static final int R_BROWSE = 1 << 0;

	/**
	 * An event which notifies a change of the browse state.
	 * 
	 * @param mode
	 *            A mode of current running.
	 * @param browse
	 *            true if browsing.
	 */
	public void browseStateChanged(int mode, boolean browse);

}
