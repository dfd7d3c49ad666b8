/*
 * Runs submitted tasks one at a time and keeps at most one waiting task. A submit while busy
 * replaces any task already waiting, so only the latest survives. Each start hands a new Runner to
 * ThreadUtility.execute, and when a task ends the waiting one is promoted and started. State
 * changes happen under the object's monitor and fire a ChangeEvent to registered handlers.
 */
package com.cysalix.rflow.ui.common.component;

import com.cysalix.rflow.core.common.util.ThreadUtility;
import com.cysalix.rflow.ui.common.event.ChangeEvent;
import com.cysalix.rflow.ui.common.event.ChangeEventHandler;
import com.cysalix.rflow.ui.common.event.EventSupport;

public class SingleExecutor {

    private Runnable lastWorker;
    private Runnable currentWorker;
    private Runnable waitingWorker;
    /**
     * Identifies the live Runner. kill clears it, so a Runner started earlier neither runs its
     * task nor promotes the next one.
     */
    private Runner currentRunner;

    private EventSupport<ChangeEvent, ChangeEventHandler> support = new EventSupport<ChangeEvent, ChangeEventHandler>();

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

    public synchronized void submit(Runnable worker) {
        if (worker == null) {
            throw new NullPointerException();
        }
        if (!isWorking()) {
            currentWorker = worker;
            run();
        } else {
            waitingWorker = worker;
        }
        fireChangeEvent();
    }

    public synchronized void kill() {
        if (isWorking()) {
            cancelCurrentWorker();
        }
        lastWorker = null;
        currentWorker = null;
        waitingWorker = null;
        currentRunner = null;
        fireChangeEvent();
    }

    private void cancelCurrentWorker() {
    }

    private synchronized void run() {
        currentRunner = new Runner();
        ThreadUtility.execute(currentRunner);
    }

    /**
     * Called with the monitor held. The change event fires before the promoted task is started.
     */
    private synchronized void currentWorkerFinished() {
        lastWorker = currentWorker;
        currentWorker = waitingWorker;
        waitingWorker = null;
        fireChangeEvent();
        if (currentWorker != null) {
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

    private class Runner implements Runnable {
        @Override
        public void run() {
            Runnable worker;
            synchronized (SingleExecutor.this) {
                // A Runner left over from before a kill exits without running anything.
                if (currentRunner != this || currentWorker == null) {
                    return;
                }
                worker = currentWorker;
            }

            // The task runs outside the lock, so submit and kill are not blocked while it works.
            // finally makes the next task start even when this one throws.
            try {
                worker.run();
            } catch (Throwable e) {
            } finally {
                synchronized (SingleExecutor.this) {
                    if (currentRunner == this) {
                        currentWorkerFinished();
                    }
                }
            }
        }
    }

}
