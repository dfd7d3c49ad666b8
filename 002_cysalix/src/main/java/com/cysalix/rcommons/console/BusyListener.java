/*
 * Callback reporting busy state as NOT_BUSY or BUSY.
 */
package com.cysalix.rcommons.console;

public interface BusyListener {
	public static final int NOT_BUSY = 0;
	public static final int BUSY = 1;

	public void busyStateChanged(int type);
}
