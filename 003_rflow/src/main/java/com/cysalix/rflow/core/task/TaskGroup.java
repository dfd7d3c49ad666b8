/*
 * A task that does no work itself and stands for an ordered list of child tasks, possibly nested
 * groups, stored under the "children" value key. Results, the error, warning and cancel flags, and
 * the group's own state are all derived from the children. Each child gets the group's
 * ChildEventHandler, so child state changes recompute the group state. insert and remove keep
 * three structures in step: the child list, each child's parent link and the parallel
 * TaskTreeTableNode tree.
 */
package com.cysalix.rflow.core.task;

import com.cysalix.rflow.core.common.keyvalue.ListKey;
import com.cysalix.rflow.core.common.keyvalue.ValueMap;
import com.cysalix.rflow.core.common.keyvalue.ValueMapKey;
import com.cysalix.rflow.core.common.util.Utility;
import com.cysalix.rflow.core.feature.history.TaskTreeTableNode;
import com.cysalix.rflow.core.flow.FlowNode;
import com.cysalix.rflow.core.flow.FlowRunOption;
import com.cysalix.rflow.node.base.ListNodeModel;
import com.cysalix.rflow.ui.base.Icons;
import com.cysalix.rflow.ui.common.component.TreeIterator;
import com.cysalix.rflow.ui.common.item.ItemName;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.Enumeration;
import java.util.List;

import javax.swing.Icon;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * 汎用的なタスクグループです。
 * 
 */
public class TaskGroup extends Task {
    /**
     * Element key of the children list: it pairs the names model, group and rcommand with
     * NodeModelTask, TaskGroup and RCommandTask, so a child can be any of these, including another
     * group.
     */
    private static final ValueMapKey LIST_TASK = ValueMapKey
            .builder("task", "task", null).addClass("model", NodeModelTask.class) //$NON-NLS-1$ //$NON-NLS-2$
            .addClass("group", TaskGroup.class) //$NON-NLS-1$
            .addClass("rcommand", RCommandTask.class).build(); //$NON-NLS-1$
    private static final ListKey<ValueMap> KEY_CHILDREN = new ListKey<ValueMap>(
            "children", "children", LIST_TASK); //$NON-NLS-1$ //$NON-NLS-2$
    /**
     * One handler per group; it is added to each child on insert and removed on remove.
     */
    private ChildEventHandler childEventHandler;
    private Icon icon;

    /**
     * Run taskGroupを作成します。
     * 
     * @param option Run option
     * @return {@link TaskGroup}
     */
    public static TaskGroup createRunTaskGroup(FlowRunOption option) {
        return new TaskGroup(option, "Run"); //$NON-NLS-1$
    }

    /**
     * デフォルトコンストラクタです。
     */
    public TaskGroup() {
        this(FlowRunOption.createRunNodeOption(), ""); //$NON-NLS-1$
    }

    /**
     * オプションとタイトルを指定して作成します。
     * 
     * @param option オプション
     * @param title タイトル
     */
    public TaskGroup(FlowRunOption option, String title) {
        super(option);

        childEventHandler = new ChildEventHandler();
        setTitle(title);
        // Only this constructor registers the children key; the private constructor that takes a
        // group relies on super(taskGroup) instead.
        registerKeys(KEY_CHILDREN);
        init();
    }

    private TaskGroup(TaskGroup taskGroup) {
        super(taskGroup);

        childEventHandler = new ChildEventHandler();
        init();
    }

    private void init() {
        icon = Icons.getIcon("16/resultset_next.png"); //$NON-NLS-1$
    }

    @Override
    public String getTitle() {
        // The child count is appended, e.g. title "Run" with 3 children gives "Run (3)";
        // createFlowNode copies this counted title.
        return super.getTitle() + " (" + getChildCount() + ")"; //$NON-NLS-1$ //$NON-NLS-2$
    }

    @Override
    public Icon getIcon() {
        return icon;
    }

    @Override
    public synchronized List<ItemName> getResults() {
        // Results are concatenated in child order, and a nested group contributes its own
        // children's results recursively.
        List<ItemName> itemNames = new ArrayList<ItemName>();
        for (int i = 0; i < getChildCount(); i++) {
            Task task = (Task) getChildAt(i);
            itemNames.addAll(task.getResults());
        }
        return itemNames;
    }

    @Override
    public ItemName getPrimaryResult() {
        // get primary result of last task
        if (getChildCount() == 0) {
            return null;
        }

        // Only the last child counts; if it is a group, this recurses into that group's last
        // child.
        Task task = (Task) getChildAt(getChildCount() - 1);

        return task.getPrimaryResult();
    }

    @Override
    protected void runImpl() {
    }

    @Override
    public Task copyTask() {
        return new TaskGroup(this);
    }

    @Override
    public List<Task> getChildren() {
        return Utility.cast(getValue(KEY_CHILDREN));
    }

    /**
     * Preorder walk with a stack. Children are pushed in reverse so they pop in their original
     * order, e.g. [A, G[B, C], D] yields A, B, C, D. Groups themselves are never added.
     */
    @Override
    public List<Task> toFlatList() {
        List<Task> list = new ArrayList<Task>();
        // preorder traverse
        Deque<Task> stack = new ArrayDeque<Task>();
        stack.push(this);
        while (!stack.isEmpty()) {
            Task task = stack.pop();
            if (task.isGroup()) {
                List<Task> children = task.getChildren();
                for (int i = children.size() - 1; i >= 0; i--) {
                    stack.push(children.get(i));
                }
            } else {
                list.add(task);
            }
        }
        return list;
    }

    @Override
    public FlowNode createFlowNode() {
        ListNodeModel model = new ListNodeModel();
        FlowNode node = new FlowNode(model);
        node.getProperty().setTitle(getTitle());

        // The lock keeps the child list stable while each child builds its own flow node; child
        // groups recurse the same way.
        synchronized (this) {
            for (Task childTask : getChildren()) {
                model.addNode(childTask.createFlowNode(), null);
            }
        }

        return node;
    }

    @Override
    public synchronized boolean isError() {
        // Any erroneous child makes the group erroneous; an empty group reports false.
        for (Task child : getChildren()) {
            if (child.isError()) {
                return true;
            }
        }

        return false;
    }

    @Override
    public synchronized boolean isWarning() {
        for (Task child : getChildren()) {
            if (child.isWarning()) {
                return true;
            }
        }

        return false;
    }

    @Override
    public synchronized boolean isCancelled() {
        for (Task child : getChildren()) {
            if (child.isCancelled()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void reset() {
        super.reset();

        // child reset
        List<Task> childList = new ArrayList<Task>();
        synchronized (this) {
            // TreeIterator returns the group itself first, so that first next() is discarded. The
            // descendants are collected under the lock and reset after it is released.
            TreeIterator it = new TreeIterator(this);
            it.next();
            while (it.hasNext()) {
                childList.add((Task) it.next());
            }
        }

        for (Task child : childList) {
            child.reset();
        }
    }

    /**
     * Priority rules: any child in state 2 gives 2; otherwise any in 1 gives 1; otherwise any in 0
     * gives 0; otherwise 3. For example, children in states 3, 1 and 0 give 1, and all children in
     * 3 give 3. An empty group is set to 0.
     */
    private void refreshState() {
        if (getChildCount() == 0) {
            setState(0);
            return;
        }

        // 子の状態から自身のステートを決定する
        int runningCount = 0;
        int waitingCount = 0;
        boolean runningFlag = false;

        synchronized (this) {
            for (Task child : getChildren()) {
                switch (child.getState()) {
                case 0:
                    runningCount++;
                    break;

                case 1:
                    waitingCount++;
                    break;

                case 2:
                    runningFlag = true;
                    break;

                default:
                    break;
                }
            }
        }

        if (runningFlag) {
            setState(2);
        } else if (waitingCount > 0) {
            setState(1);
        } else if (runningCount > 0) {
            setState(0);
        } else {
            setState(3);
        }
    }

    private class ChildEventHandler implements TaskEventHandler {

        @Override
        public void taskStateChanged(TaskEvent e) {
            // A running child sets the group to 2 at once without a scan; every other change
            // recomputes from all children.
            if (e.isRunning()) {
                setState(2);
            } else {
                refreshState();
            }
        }
    }

    @Override
    public boolean isDone() {
        // Done means the state aggregated by refreshState is 3, not any check on the children.
        return getState() == 3;
    }

    @Override
    public synchronized TreeNode getChildAt(int childIndex) {
        return getChildren().get(childIndex);
    }

    @Override
    public synchronized int getChildCount() {
        return getChildren().size();
    }

    @Override
    public synchronized int getIndex(TreeNode node) {
        return getChildren().indexOf(node);
    }

    @Override
    public boolean getAllowsChildren() {
        return true;
    }

    @Override
    public synchronized Enumeration<? extends TreeNode> children() {
        return Collections.enumeration(getChildren());
    }

    @Override
    public synchronized void insert(MutableTreeNode newChild, int index) {
        // A child that already has a parent is first detached through that parent's remove, which
        // also drops the other group's handler and tree-table entry. The index must lie between 0
        // and the child count, or the list insert fails.
        Task child = (Task) newChild;
        Task parent = (Task) child.getParent();
        if (parent != null) {
            parent.remove(child);
        }
        child.setParent(this);
        getChildren().add(index, child);

        child.addTaskEventHandler(childEventHandler);

        // TreeTable model
        TaskTreeTableNode childTreeTableNode = child.getTreeTableNode();
        // The tree-table node is detached from any remaining parent before it is inserted, so it
        // sits at the same index as in the child list.
        TaskTreeTableNode parentTreeTableNode = childTreeTableNode.getParent();
        if (parentTreeTableNode != null) {
            parentTreeTableNode.remove(child.getTreeTableNode());
        }
        getTreeTableNode().insert(child.getTreeTableNode(), index);
    }

    @Override
    public synchronized void remove(int index) {
        Task child = (Task) getChildAt(index);
        // The tree-table child is removed by the same index, which relies on both trees keeping
        // the same order.
        getChildren().remove(index);
        child.setParent(null);

        child.removeTaskEventHandler(childEventHandler);

        // TreeTableModel
        getTreeTableNode().remove(index);
    }

    @Override
    public synchronized void remove(MutableTreeNode node) {
        // A node that is not a child gives index -1, which getChildAt's list lookup rejects with
        // an exception.
        int index = getIndex(node);
        remove(index);
    }
}
