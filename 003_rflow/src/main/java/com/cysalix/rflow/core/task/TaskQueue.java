/*
 * Process-wide task runner. addTask notifies TaskQueueEventHandlers, optionally records history
 * and attaches a focus handler, then flattens groups and passes each leaf to runTask. Immediate
 * tasks go straight to ThreadUtility; all others go to a single-thread executor, so they run one
 * at a time in submission order. The queue also listens to each queued task's events to track
 * running tasks in runningList, which cancel() uses to stop them.
 */
package com.cysalix.rflow.core.task;

import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.core.common.util.ThreadUtility;
import com.cysalix.rflow.core.feature.history.HistoryManager;
import com.cysalix.rflow.core.flow.FlowRunOption;
import com.cysalix.rflow.ui.common.event.EventSupport;
import com.cysalix.rflow.ui.common.item.ItemName;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * タスクキューです。
 * 
 */
public class TaskQueue implements TaskEventHandler {
    private static final Logger LOGGER = Logger.getLogger(TaskQueue.class.getName());
    private static TaskQueue instance = new TaskQueue();
    private ThreadPoolExecutor executor;
    private Deque<Task> runningList;
    private EventSupport<TaskQueueEvent, TaskQueueEventHandler> taskQueueEventSupport = new EventSupport<TaskQueueEvent, TaskQueueEventHandler>();
    private FocusResultHandler focusResultHandler = new FocusResultHandler();

    /**
     * タスクキューを取得します。
     * 
     * @return {@link TaskQueue}
     */
    public static TaskQueue getInstance() {
        return instance;
    }

    private TaskQueue() {
        // One core and one maximum thread with an unbounded LinkedBlockingQueue: queued tasks
        // never run in parallel and start in FIFO order.
        executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>());
        // Guarded by synchronizing on itself. Entries are added and removed only by
        // taskStateChanged.
        runningList = new ArrayDeque<Task>();
    }

    /**
     * タスクを追加します。<br>
     * 同期されるため、taskの状態は即時にqueuedになります。
     * 
     * @param task {@link Task}
     */
    public void addTask(Task task) {
        // taskAdding イベント
        taskQueueEventSupport.dispatchEvent(new TaskQueueEvent(TaskQueueEvent.ADD, task));

        // History is recorded only in devel mode and only when the option allows it. The task as
        // passed in is recorded, not its flattened leaves.
        if (Rflow.isDevel()) {
            if (!task.getOption().isNoHistory()) {
                // add to history
                HistoryManager.getInstance().add(task);
            }
        }

        // The focus handler goes on the task as passed in, so for a group it reacts to the group's
        // own done event, not to each leaf.
        if (task.getOption().isFocusResult() || task.getOption().isWeakFocusResult()) {
            // Focus handler
            task.addTaskEventHandler(focusResultHandler);
        }

        if (task.isGroup()) {
            List<Task> taskList = task.toFlatList();
            for (Task innerTask : taskList) {
                runTask(innerTask);
            }
        } else {
            runTask(task);
        }
    }

    private void runTask(final Task task) {
        // Immediate tasks get no queue handler, so they never enter runningList.
        if (task.getOption().isRunImmediately()) {
            ThreadUtility.execute(new Runnable() {

                @Override
                public void run() {
                    task.run();
                }
            });
        } else {
            // The handler is added before submission so that the running event reaches
            // taskStateChanged.
            task.addTaskEventHandler(this);
            task.queued();
            executor.execute(task);
        }
    }

    /**
     * タスクの実行を終了します。
     */
    public void cancel() {
        // threadpool 内のタスクをキャンセル、除去
        try {
            // A snapshot is needed because remove() takes entries out of the executor queue during
            // the loop. The cast assumes everything submitted is a Task.
            List<Runnable> runnables = new ArrayList<Runnable>(executor.getQueue());
            for (Runnable runnable : runnables) {
                Task task = (Task) runnable;
                if (!task.isDone() && !task.isCancelled()) {
                    remove(task);
                    task.cancel(true);
                }
            }
        } catch (ConcurrentModificationException e) {
            LOGGER.log(Level.WARNING, "Unexpected ConcurrentModificationException.", e);
        }

        // 実行中のタスクをキャンセル
        List<Task> runningTaskList = null;
        synchronized (runningList) {
            // Cancelling works on a copy, so taskStateChanged adding or removing entries meanwhile
            // does not disturb the loop.
            runningTaskList = new ArrayList<Task>(runningList);
        }
        for (Task task : runningTaskList) {
            task.cancel(true);
        }
    }

    /**
     * 指定したタスクを終了します。
     * 
     * @param task 終了するタスク
     */
    public void cancel(Task task) {
        // The task is removed from the executor first so it cannot start, then cancelled together
        // with its children.
        remove(task);
        cancelTask(task);
    }

    private void remove(Task task) {
        // Only leaves are ever submitted, so for a group this call finds nothing and the recursion
        // below handles its children.
        executor.remove(task);
        task.removeTaskEventHandler(this);

        if (task.isGroup()) {
            for (Task child : task.getChildren()) {
                remove(child);
            }
        }
    }

    private void cancelTask(Task task) {
        // A done task is skipped together with its whole subtree.
        if (!task.isDone()) {
            task.cancel(true);
            if (task.isGroup()) {
                for (Task child : task.getChildren()) {
                    cancelTask(child);
                }
            }
        }
    }

    @Override
    public void taskStateChanged(TaskEvent e) {
        // Queued events are ignored; only running and done change runningList, and done also
        // unregisters the queue from the task.
        if (e.isRunning()) {
            synchronized (runningList) {
                runningList.add(e.getTask());
            }
        } else if (e.isDone()) {
            Task task = e.getTask();
            synchronized (runningList) {
                runningList.remove(task);
            }
            task.removeTaskEventHandler(this);
        }
    }

    /**
     * {@link TaskQueueEventHandler}を追加します。
     * 
     * @param handler {@link TaskQueueEventHandler}
     */
    public void addTaskQueueEventHandler(TaskQueueEventHandler handler) {
        taskQueueEventSupport.addEventHandler(handler);
    }

    /**
     * {@link TaskQueueEventHandler}を削除します。
     * 
     * @param handler {@link TaskQueueEventHandler}
     */
    public void removeTaskQueueEventHandler(TaskQueueEventHandler handler) {
        taskQueueEventSupport.removeEventHandler(handler);
    }

    private static class FocusResultHandler implements TaskEventHandler {

        @Override
        public void taskStateChanged(TaskEvent e) {
            if (!e.isDone()) {
                return;
            }

            Task task = e.getTask();
            FlowRunOption option = task.getOption();
            // Preview tasks never take focus. If both options are set, the strong focus wins, and
            // a task without a primary result does nothing.
            if ((option.isFocusResult() || option.isWeakFocusResult()) && !task.isPreview()) {
                ItemName itemName = task.getPrimaryResult();
                if (itemName == null) {
                    return;
                }

                if (option.isFocusResult()) {
                    itemName.requestFocus();
                } else {
                    itemName.requestWeakFocus();
                }
            }
        }
    }
}
