/*
 * Holds tasks that must run on the thread waiting for R console input. addQuery enqueues under the
 * instance lock and wakes the console's receiver, and readConsole takes one task per idle round
 * through pollQuery. A timeout schedules a timer check that removes and cancels the task if it is
 * still unfinished and queued.
 */
package com.cysalix.rflow.core.app.r.console;

import com.cysalix.rflow.core.app.r.base.R;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RunnableFuture;

public class RQueryQueue {

    private Queue<RunnableFuture<?>> queue;
    private Timer timer;

    public RQueryQueue() {
        this.queue = new ArrayDeque<RunnableFuture<?>>();
        // A daemon timer, so pending timeouts do not keep the JVM alive.
        this.timer = new Timer(true);
    }

    public void addQuery(RunnableFuture<?> task) {
        addQuery(task, 0);
    }

    public void addQuery(RunnableFuture<?> task, long timeout) {
        synchronized(this) {
            queue.offer(task);
            if(timeout > 0) {
                timer.schedule(new TimeoutTask(task), timeout);
            }
        }

        if(R.console() != null) {
            R.console().notifyReceiver();
        }
    }

    public void addQuery(Runnable command) {
        addQuery(new FutureTask<Void>(command, null));
    }

    public void addQuery(Runnable command, long timeout) {
        addQuery(new FutureTask<Void>(command, null), timeout);
    }

    /**
     * Skips tasks already cancelled or done before being taken, and returns null when none remain.
     */
    public synchronized RunnableFuture<?> pollQuery() {
        RunnableFuture<?> task = queue.poll();
        // キャンセル済み・完了済みのタスクは読み飛ばす
        while(task != null && (task.isCancelled() || task.isDone())) {
            task = queue.poll();
        }
        return task;
    }

    public synchronized boolean removeQuery(RunnableFuture<?> task) {
        return queue.remove(task);
    }

    private class TimeoutTask extends TimerTask {

        private RunnableFuture<?> query;

        public TimeoutTask(RunnableFuture<?> query) {
            this.query = query;
        }

        public void run() {
            // task status checking
            if(query.isDone()) {
                return;
            }

            // task & timer control and cancel
            synchronized(RQueryQueue.this) {
                // Cancels only if removal succeeds, so a task already taken by pollQuery and
                // running is left alone; cancel(false) never interrupts.
                if(removeQuery(query)) {
                    query.cancel(false);
                }
            }
        }

    }

}
