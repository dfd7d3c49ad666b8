package com.cysalix.rflow.ui.common.base;

import com.cysalix.rflow.ui.common.event.ChangeEvent;
import com.cysalix.rflow.ui.common.event.ChangeEventHandler;
import com.cysalix.rflow.ui.common.event.EventSupport;

/**
 * Runs one worker at a time on its own thread; while one runs, only the latest submitted worker
 * waits, replacing any earlier one.
 */
public class SingleExecutor {
	
	private Runnable lastWorker;
	private Runnable currentWorker;
	private Runnable waitingWorker;
	private EventSupport<ChangeEvent, ChangeEventHandler> support = new EventSupport<>();
	
	public SingleExecutor() {}
	
	public synchronized boolean isWorking() {
		return currentWorker != null;
	}
	
	public synchronized boolean isWaiting() {
		return waitingWorker != null;
	}
	
	public synchronized Runnable getLastWorker() {
		return lastWorker;
	}
	
	public synchronized Runnable getCurrentWorker() {
		return currentWorker;
	}
	
	public synchronized Runnable getWaitingWorker() {
		return waitingWorker;
	}
	
	public synchronized void submit(Runnable newWorker) {
		if (newWorker == null) {
			throw new NullPointerException();
		}
		
		// if there is no worker has been running, set the worker as current and run it.
		// otherwise, wait.
		if (!isWorking()) {
			currentWorker = newWorker;
			run();
		} else {
			// Overwrites an earlier waiting worker, which then never runs.
			waitingWorker = newWorker;
		}
		fireChangeEvent();
	}
	
	/**
	 * The running thread keeps going, because cancelling is not done; its worker stays current
	 * until it finishes and then becomes lastWorker.
	 */
	public synchronized void kill() {
		if (isWorking()) {
			cancelCurrentWorker();
		} else {
			currentWorker = null;
		}
		lastWorker = null;
		waitingWorker = null;
		fireChangeEvent();
	}
	
	private void cancelCurrentWorker() {
		// currently, can not cancel current worker
	}
	
	private synchronized void run() {
		new Runner().start();
	}
	
	private synchronized void currentWorkerFinished() {
		// current worker finished running.
		
		// set current one to the last one
		lastWorker = currentWorker;
		// set the waiting one to the current one and stop waiting the waiting one
		currentWorker = waitingWorker;
		waitingWorker = null;
		fireChangeEvent();
		
		// if waiting worker exists, run it
		if (currentWorker != null) {
			// Starts the waiting worker on a new thread, chaining runs until none waits.
			run();
		}
	}
	
	private void fireChangeEvent() {
		support.dispatchEvent(new ChangeEvent(this));
	}
	
	public void addChangeEventHandler(ChangeEventHandler handler) {
		support.addEventHandler(handler);
	}
	
	public void removeChangeEventHandler(ChangeEventHandler handler) {
		support.removeEventHandler(handler);
	}
	
	private class Runner extends Thread {
		@Override
		public void run() {
			// Reads currentWorker outside the lock; it stays set until this runner finishes.
			if (currentWorker == null) {
				return;
			}
			try {
				currentWorker.run();
			} catch (Throwable t) {
				// TODO logging
			} finally {
				currentWorkerFinished();
			}
		}
	}
}
