/*
 * Declares two callbacks that each receive a NodeTask, marked deprecated.
 */
package com.cysalix.rflow.core.app.r.console;

import com.cysalix.rflow.core.flow.task.NodeTask;

@Deprecated
public interface TaskListener {

    void taskStarted(NodeTask task);

    void taskFinished(NodeTask task);
}
