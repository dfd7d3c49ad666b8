/*
 * Callback for a busy-state change, passed as NOT_BUSY or BUSY.
 */
package com.cysalix.rflow.console;

public interface BusyListener {

	public static final int NOT_BUSY = 0;
	public static final int BUSY = 1;

	public void busyStateChanged(int busyState);
}
