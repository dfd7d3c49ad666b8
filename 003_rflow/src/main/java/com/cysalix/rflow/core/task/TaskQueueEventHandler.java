package com.cysalix.rflow.core.task;

import com.cysalix.rflow.ui.common.event.EventHandler;

/**
 * {@link TaskQueueEvent}ハンドラです。
 * 
 */
public interface TaskQueueEventHandler extends EventHandler {

    /**
     * {@link TaskQueueEvent}が発火した時に呼び出されます。
     * 
     * @param e イベント
     */
    public void handleTaskQueueEvent(TaskQueueEvent e);
}
