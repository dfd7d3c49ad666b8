package com.cysalix.rflow.core.task;

import com.cysalix.rflow.core.app.r.console.CommandBuildFailedException;

/**
 * 処理単位のタスク集約です。
 * 
 */
public abstract class TaskPack {

    /**
     * 次のタスクを取得します。<br>
     * {@link #hasNext()}の戻り値がtrueの時に呼びます。
     * 
     * @return {@link Task}
     */
    public abstract Task next() throws CommandBuildFailedException;

    /**
     * タスクが存在するかを調べます。<br>
     * nextでtaskが構築されるタスクもfalseになる場合があります。
     * 
     * @return タスクが存在する場合はtrue
     */
    public abstract boolean hasNext();
}
