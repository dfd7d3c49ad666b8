package com.cysalix.rflow.core.task;

import com.cysalix.rflow.ui.common.event.EventHandler;

/**
 * タスクイベントハンドラです。
 * 
 */
public interface TaskEventHandler extends EventHandler {

    /**
     * タスク状態が変更されたときに呼びます。
     * 
     * @param e イベント
     */
    public void taskStateChanged(TaskEvent e);
}
