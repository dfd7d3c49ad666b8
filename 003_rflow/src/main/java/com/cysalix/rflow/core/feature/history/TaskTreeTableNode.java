/*
 * Tree-table node that wraps one task, which it also passes on as its user object. Each of its
 * three columns returns the task itself, so formatting each column is left to the renderer. The
 * child and parent accessors cast the inherited results to this type, so a different node type in
 * the tree causes a ClassCastException.
 */
package com.cysalix.rflow.core.feature.history;

import com.cysalix.rflow.core.task.Task;

import org.jdesktop.swingx.treetable.AbstractMutableTreeTableNode;

public class TaskTreeTableNode extends AbstractMutableTreeTableNode {

    private Task task;

    public TaskTreeTableNode(Task task) {
        super(task);
        this.task = task;
    }

    public Task getTask() {
        return task;
    }

    @Override
    public Object getValueAt(int column) {
        return task;
    }

    @Override
    public int getColumnCount() {
        return 3;
    }

    @Override
    public TaskTreeTableNode getChildAt(int index) {
        return (TaskTreeTableNode) super.getChildAt(index);
    }

    @Override
    public TaskTreeTableNode getParent() {
        return (TaskTreeTableNode) super.getParent();
    }

    public void refreshChildren() {
        for (int i = 0; i < getChildCount(); ++i) {
            this.getChildAt(i);
        }
    }
}
