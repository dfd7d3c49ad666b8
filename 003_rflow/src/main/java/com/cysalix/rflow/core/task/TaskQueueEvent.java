/*
 * Event carrying a type and a task for TaskQueueEventHandlers. ADD is the only type defined;
 * TaskQueue.addTask fires it before recording or running the task.
 */
package com.cysalix.rflow.core.task;

import com.cysalix.rflow.ui.common.event.Event;

/**
 * タスクキューイベントです。
 * 
 */
public class TaskQueueEvent extends Event<TaskQueueEventHandler> {
    /**
     * タスク追加イベントです。
     */
    public final static int ADD = 0;
    private Task task;
    private int type;

    /**
     * タイプとタスクを指定して構築します。
     * 
     * @param type タイプ
     * @param task タスク
     */
    public TaskQueueEvent(int type, Task task) {
        this.type = type;
        this.task = task;
    }

    /**
     * タイプを取得します。
     * 
     * @return タイプ
     */
    public int getType() {
        return type;
    }

    /**
     * タスクを取得します。
     * 
     * @return task
     */
    public Task getTask() {
        return task;
    }

    @Override
    public void dispatch(TaskQueueEventHandler handler) {
        // Double dispatch: the handler receives this event and reads its type and task.
        handler.handleTaskQueueEvent(this);
    }

}
