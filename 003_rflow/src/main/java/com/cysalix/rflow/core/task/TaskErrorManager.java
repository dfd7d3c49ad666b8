/*
 * Keeps a per-thread list of task warnings in one shared instance: warning() appends to the
 * calling thread's list, getWarnings() reads it and getAndRemoveWarnings() drains it.
 * moveWarnings() hands the list to another thread, and cleanUp() drops the lists of threads that
 * have ended.
 */
package com.cysalix.rflow.core.task;

import com.cysalix.rflow.resource.Messages;
import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Multimap;

import java.util.HashSet;
import java.util.List;

/**
 * タスクのエラーを保持・管理するクラスです。
 * 
 */
public class TaskErrorManager {
    private static final TaskErrorManager instance = new TaskErrorManager();
    private Multimap<Thread, TaskError> warningsMap;

    private TaskErrorManager() {
        // LinkedListMultimap keeps insertion order per thread, and its get and removeAll return
        // Lists, which is why the casts below hold.
        warningsMap = LinkedListMultimap.create();
    }

    /**
     * インスタンスを取得します。
     * 
     * @return {@link TaskErrorManager}
     */
    public static TaskErrorManager getInstance() {
        return instance;
    }

    /**
     * 警告を一時保持します。
     * 
     * @param message エラーメッセージ
     */
    public void warning(String message) {
        warning(new TaskError(Messages.getString("Error.title.warning"), message, null));
    }

    /**
     * 警告を一時保持します。
     * 
     * @param error TaskError
     */
    public void warning(TaskError error) {
        warningsMap.put(Thread.currentThread(), error);
    }

    /**
     * 一時保持している警告を取得します。
     * 
     * @return リスト
     */
    public List<TaskError> getWarnings() {
        return (List<TaskError>) warningsMap.get(Thread.currentThread());
    }

    /**
     * 警告を取得し、一時保持を解放します。
     * 
     * @return リスト
     */
    public List<TaskError> getAndRemoveWarnings() {
        return (List<TaskError>) warningsMap.removeAll(Thread.currentThread());
    }

    /**
     * 警告を別スレッドの所有に移します。
     * 
     * @param targetThread 移動先のスレッド
     */
    public void moveWarnings(Thread targetThread) {
        // removeAll returns the current thread's warnings in order, and putAll appends them after
        // any the target thread already holds.
        warningsMap.putAll(targetThread, warningsMap.removeAll(Thread.currentThread()));
    }

    /**
     * 終了したスレッドの一時保持を解放します。
     */
    public void cleanUp() {
        // The keys are copied first so that removeAll can change the map while the loop runs.
        for (Thread thread : new HashSet<Thread>(warningsMap.keySet())) {
            if (!thread.isAlive()) {
                warningsMap.removeAll(thread);
            }
        }
    }
}
