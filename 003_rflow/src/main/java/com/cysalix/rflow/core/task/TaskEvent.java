package com.cysalix.rflow.core.task;

import com.cysalix.rflow.ui.common.event.Event;

/**
 * タスクイベントです。
 * 
 */
public class TaskEvent extends Event<TaskEventHandler> {
    /**
     * 1 means queued, 2 running and 3 done; TaskGroup also uses 0 for a task not yet queued.
     */
    private int state;
    private Task task;

    /**
     * 状態を指定して作成します。
     * 
     * @param state 状態
     * @param task タスク
     */
    public TaskEvent(int state, Task task) {
        this.state = state;
        this.task = task;
    }

    @Override
    public void dispatch(TaskEventHandler handler) {
        handler.taskStateChanged(this);
    }

    /**
     * キューにあるかを判定します。
     * 
     * @return キューにあるならtrue
     */
    public boolean isQueued() {
        return state == 1;
    }

    /**
     * 実行中かを判定します。
     * 
     * @return 実行中ならtrue
     */
    public boolean isRunning() {
        return state == 2;
    }

    /**
     * タスクが完了したかを取得します。
     * 
     * @return 完了していたらtrue
     */
    public boolean isDone() {
        return state == 3;
    }

    /**
     * タスクが取り消されたかを取得します。
     * 
     * @return 取り消されていたらtrue
     */
    public boolean isCanceled() {
        // Unlike the other checks, this reads the task's current state, not the state captured
        // when the event was made.
        return task.isCancelled();
    }

    /**
     * タスクを取得します。
     * 
     * @return タスク
     */
    public Task getTask() {
        return task;
    }

    /**
     * タスク状態を取得します。
     * 
     * @return タスク状態
     */
    public int getState() {
        return state;
    }
}
