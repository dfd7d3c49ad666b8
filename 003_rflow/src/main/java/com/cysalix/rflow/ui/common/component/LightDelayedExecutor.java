/*
 * Debounces an action. Each non-immediate request starts or extends a background wait, and the
 * action runs once no further request arrives for waitTime milliseconds, checked every
 * checkInterval. An immediate request runs the action on the caller's thread and ends any pending
 * wait. claim() lets the action of a pending wait run at most once.
 */
package com.cysalix.rflow.ui.common.component;

import com.cysalix.rflow.core.common.util.ThreadUtility;

public class LightDelayedExecutor {
	private Runnable action;
	private long waitTime;
	private long checkInterval;
	private DelayedRun delayedRun;

	public LightDelayedExecutor(Runnable action, long waitTime, long checkInterval) {
		this.action = action;
		this.waitTime = waitTime;
		this.checkInterval = checkInterval;
	}

	public void requestAction() {
		this.requestAction(false);
	}

	public void requestAction(boolean immediate) {
		if (delayedRun == null || !delayedRun.alive()) {
			if (immediate) {
				action.run();
			} else {
				delayedRun = new DelayedRun();
				ThreadUtility.execute(delayedRun);
			}
		} else {
			if (immediate) {
				delayedRun.kill();
				action.run();
			} else {
				// Pushes the deadline back: with waitTime 500, a request at 400 ms moves the run
				// to about 900 ms plus up to one check interval.
				delayedRun.reset();
			}
		}
	}

	public void fireWaitingActionSync() {
		if(delayedRun == null || !delayedRun.alive()) {
			return;
		}
		
		// Runs on the caller's thread only if the worker has not claimed the run first.
		if (delayedRun.claim()) {
			action.run();
		}
	}

	public void cancel() {
		if(delayedRun == null || !delayedRun.alive()) {
			return;
		}
		
		delayedRun.kill();
	}

	private class DelayedRun implements Runnable {
		private volatile long start;
		private volatile boolean alive = true;

		public DelayedRun() {}

		public void reset() {
			start = System.currentTimeMillis();
		}

		public synchronized void kill() {
			alive = false;
		}
		
		public boolean alive() {
			return alive;
		}

		private synchronized boolean claim() {
			if (!alive) {
				return false;
			}
			alive = false;
			return true;
		}

		@Override
		public void run() {
			start = System.currentTimeMillis();
			while (alive) {
				try {
					Thread.sleep(checkInterval);
				} catch (InterruptedException e) {}

				// A successful claim clears alive, so the loop ends after this single run.
				if (System.currentTimeMillis() - start > waitTime && claim()) {
					action.run();
				}
			}
		}
	}
}
