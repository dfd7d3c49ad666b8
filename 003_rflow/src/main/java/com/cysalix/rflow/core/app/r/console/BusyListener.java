package com.cysalix.rflow.core.app.r.console;

/**
 * Listener which is notified when the busy state of R changes.
 */
public interface BusyListener {

	/** RConsole is not busy, or lock is released */
	public static final int NOT_BUSY = 0;

	/** RConsole is busy */
	public static final int BUSY = 1;

	/**
	 * An event which notifies a change of the busy state.
	 * 
	 * @param state
	 *            {@link #BUSY} for busy state, {@link #NOT_BUSY} otherwise.
	 */
	public void busyStateChanged(int state);

}
