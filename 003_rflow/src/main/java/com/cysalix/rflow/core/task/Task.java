/*
 * Base class for units of flow work. It is a ValueMap holding the title, state, elapsed time,
 * error and warnings, and it is also a RunnableFuture and a Swing tree node. run() hands off to an
 * internal FutureTask, whose runnable sets RUNNING, calls the subclass's runImpl, records any
 * throwable as a TaskError, collects pending warnings from TaskErrorManager, sets DONE and finally
 * stores the elapsed time. Every real change of state fires a TaskEvent to the registered
 * handlers. A FutureTask can run only once, so reset() creates a new one. Copies start in NONE
 * with a new FutureTask, no handlers and a new tree-table node.
 */
package com.cysalix.rflow.core.task;

import com.cysalix.rflow.core.common.keyvalue.IntKey;
import com.cysalix.rflow.core.common.keyvalue.Key;
import com.cysalix.rflow.core.common.keyvalue.ListKey;
import com.cysalix.rflow.core.common.keyvalue.LongKey;
import com.cysalix.rflow.core.common.keyvalue.StrKey;
import com.cysalix.rflow.core.common.keyvalue.ValueMap;
import com.cysalix.rflow.core.common.keyvalue.ValueMapKey;
import com.cysalix.rflow.core.common.util.Utility;
import com.cysalix.rflow.core.feature.history.TaskTreeTableNode;
import com.cysalix.rflow.core.flow.FlowNode;
import com.cysalix.rflow.core.flow.FlowRunOption;
import com.cysalix.rflow.node.NodeModel;
import com.cysalix.rflow.node.PreviewOption;
import com.cysalix.rflow.ui.common.event.EventSupport;
import com.cysalix.rflow.ui.common.item.ItemName;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

import org.apache.commons.collections.CollectionUtils;
import org.joda.time.Period;
import org.joda.time.format.PeriodFormatterBuilder;

/**
 * Represent work performed on flow execution.
 * 
 *
 */
public abstract class Task extends ValueMap implements RunnableFuture<Void>, MutableTreeNode
 {
	private static final Logger LOGGER = Logger.getLogger(Task.class.getName());
	
	/**
	 * Normal order is NONE, QUEUED, RUNNING, DONE. reset() returns to NONE, and cancelling a
	 * queued task also returns it to NONE.
	 */
	public static final int NONE = 0;
	public static final int QUEUED = 1;
	public static final int RUNNING = 2;
	public static final int DONE = 3;
	
	private static final StrKey KEY_TITLE = StrKey.builder("title").build();
	private static final IntKey KEY_STATE = new IntKey("state", NONE);
	
	// Final result information
	private static final LongKey KEY_ELAPSED_TIME = LongKey.builder("elapsed_time","").setDefaultValue(0L).build();
	/**
	 * The default is an empty TaskError, so "no error" means empty title and description, not a
	 * null value.
	 */
	private static final ValueMapKey KEY_ERROR = new ValueMapKey("error", "error", new TaskError());
	private static final ListKey<ValueMap> KEY_WARNINGS = new ListKey<ValueMap>("warnings", "warnings", new ValueMapKey("warning", "warning", new TaskError()));

	private FlowRunOption option;
	private PreviewOption previewOption;
	/**
	 * Single-use: reset() replaces it so the task can run again.
	 */
	private FutureTask<Void> futureTask;
	private EventSupport<TaskEvent, TaskEventHandler> taskEventObservable;
	
	protected Task parent;
	
	private TaskTreeTableNode treeTableNode;
	
	// Whether an error thrown while running is written to the log.
	private boolean logError;
	
	/**
	 * Constructor.
	 */
	public Task()
	{
		this(FlowRunOption.createRunNodeOption());
	}
	
	/**
	 * Constructor.
	 * @param option	flow run option when runs this task
	 */
	public Task(FlowRunOption option)
	{
		this.option = option;
		this.futureTask = new FutureTaskImpl();
		taskEventObservable = new EventSupport<TaskEvent, TaskEventHandler>();
		
		registerKeys(new Key[]{KEY_TITLE, KEY_STATE, KEY_ELAPSED_TIME, KEY_ERROR, KEY_WARNINGS});
		
		treeTableNode = new TaskTreeTableNode(this);
	}
	
	/**
	 * Constructor.
	 * @param copyFrom	another object to copy
	 */
	protected Task(Task copyFrom)
	{
		// The value map is copied by super. The state is then forced back to NONE so the copy
		// looks never run, and the option is duplicated through its own copy().
		super(copyFrom);
		putValueQuietly(KEY_STATE, NONE);
		
		if (copyFrom.option != null)
			option = copyFrom.option.copy();
		
		// The preview option is the same object, not a copy.
		previewOption = copyFrom.previewOption;
		
		futureTask = new FutureTaskImpl();
		taskEventObservable = new EventSupport<TaskEvent, TaskEventHandler>();
		
		treeTableNode = new TaskTreeTableNode(this);
	}
	
	protected abstract void runImpl() throws Exception;
	
	public abstract FlowNode createFlowNode();
	
	public abstract Task copyTask();
	
	public NodeModel getModel()
	{
		return null;
	}
	
	@Override
	public Task copy()
	{
		return copyTask();
	}
	
	public String getTitle()
	{
		return getValue(KEY_TITLE);
	}

	public void setTitle(String title)
	{
		putValue(KEY_TITLE, title);
	}
	
	public PreviewOption getPreviewOption()
	{
		// A null preview option is reported as OFF.
		return previewOption == null ? PreviewOption.OFF : previewOption;
	}
	
	public boolean isPreview()
	{
		return getPreviewOption().isEnabled();
	}
	
	public void setPreviewOption(PreviewOption option)
	{
		previewOption = option;
	}
	
	public void setLogError(boolean value)
	{
		logError = value;
	}
	
	public boolean isLogError()
	{
		return logError;
	}

	public abstract Icon getIcon();
	
	public abstract List<ItemName> getResults();
	
	public abstract ItemName getPrimaryResult();
	
	public FlowRunOption getOption()
	{
		return option;
	}
	
	private void error(TaskError error)
	{
		putValue(KEY_ERROR, error);
	}
	
	public void warning(TaskError error)
	{
		getValue(KEY_WARNINGS).add(error);
	}
	
	public boolean isError()
	{
		// A task has an error when its TaskError has a non-empty title or description.
		return !getError().isEmpty();
	}
	
	public boolean isWarning()
	{
		return !CollectionUtils.isEmpty(getWarnings());
	}
	
	public TaskError getError()
	{
		return (TaskError) getValue(KEY_ERROR);
	}
	
	public List<TaskError> getWarnings()
	{
		return Utility.cast(getValue(KEY_WARNINGS));
	}
	
	public long getElapsedTime()
	{
		return getValue(KEY_ELAPSED_TIME);
	}
	
	public String getElapsedTimeString()
	{
		// Builds the display text from the elapsed milliseconds, e.g. 65000 ms gives "1m5s".
		// printZeroRarelyLast makes a zero duration print as "0ms" instead of an empty string.
		return new PeriodFormatterBuilder()
            .appendDays()
            .appendSuffix("days")
            .appendHours()
            .appendSuffix("h")
            .appendMinutes()
            .appendSuffix("m")
            .appendSeconds()
            .appendSuffix("s")
            .appendMillis()
            .appendSuffix("ms")
            .printZeroRarelyLast()
            .toFormatter()
            .print(new Period(getElapsedTime()));
	}
	
	public boolean isGroup()
	{
		// The base getChildren returns null, so a plain task is never a group; subclasses that
		// return a list become groups.
		return getChildren() != null;
	}
	
	public boolean isTask()
	{
		return !isGroup();
	}
	
	public List<Task> getChildren()
	{
		return null;
	}
	
	public List<Task> toFlatList()
	{
		List<Task> tasks = new ArrayList<Task>();
		tasks.add(this);
		return tasks;
	}
	
	public int getState()
	{
		return getValue(KEY_STATE);
	}
	
	protected void setState(int state)
	{
		// Setting the current state again is a no-op and fires no event.
		if (getState() != state)
		{
			putValue(KEY_STATE, state);
			fireTaskStateChanged(state);
		}
	}
	
	public TaskTreeTableNode getTreeTableNode()
	{
		return treeTableNode;
	}
	
	/**
	 * Package-private; it moves the task to QUEUED and fires that event.
	 */
	void queued()
	{
		setState(QUEUED);
	}
	
	public void reset()
	{
		// The old FutureTask has already run, so a new one is needed before the task can run
		// again. The error and warnings are cleared, but the elapsed time is kept.
		futureTask = new FutureTaskImpl();
		putValue(KEY_ERROR, KEY_ERROR.getDefaultValue());
		getWarnings().clear();
		setState(NONE);
	}
	
	public boolean isDoneOrCanceled()
	{
		return isDone() || isCancelled();
	}
	
	public void addTaskEventHandler(TaskEventHandler handler)
	{
		taskEventObservable.addEventHandler(handler);
	}
	
	public void removeTaskEventHandler(TaskEventHandler handler)
	{
		taskEventObservable.removeEventHandler(handler);
	}
	
	public void fireTaskStateChanged(int state)
	{
		taskEventObservable.dispatchEvent(new TaskEvent(state, this));
	}
	
	public boolean containsTaskEventHandler(TaskEventHandler handler)
	{
		return taskEventObservable.containsEventHandler(handler);
	}
	
	private class RunnableImpl implements Runnable
	{
		@Override
		public void run()
		{
			// RUNNING is fired before runImpl, so handlers see it before any work starts.
			final long started = System.currentTimeMillis();
			setState(RUNNING);
			
			try
			{
				runImpl();
			}
			catch (Throwable cause)
			{
				if (isLogError())
					LOGGER.log(Level.SEVERE, cause.getMessage(), cause);
				
				// Every Throwable, including an Error, is turned into the task's error rather than
				// passed on, so a failed task still ends in DONE.
				error(new TaskError(cause));
			}
			finally
			{
				// Add warnings
				List<TaskError> errors = TaskErrorManager.getInstance().getAndRemoveWarnings();
				if (errors != null && !errors.isEmpty())
					getWarnings().addAll(errors);
				
				// DONE is fired before the elapsed time is stored, so handlers reacting to DONE
				// still read the previous value (0 on the first run).
				setState(DONE);
			}
			
			// Set execution time
			putValue(KEY_ELAPSED_TIME, System.currentTimeMillis() - started);
		}
	}
	
	private class FutureTaskImpl extends FutureTask<Void>
	{
		public FutureTaskImpl()
		{
			super(new RunnableImpl(), null);
		}
	}
	
	/*****************************************************************
	 * RunnableFuture interface
	 *****************************************************************/
	@Override
	public boolean isCancelled()
	{
		return futureTask.isCancelled();
	}
	
	@Override
	public boolean isDone()
	{
		// Uses the task's own state, not the FutureTask, so reset() makes a finished task report
		// not done again.
		return getState() == DONE;
	}

	@Override
	public boolean cancel(boolean mayInterruptIfRunning)
	{
		// A QUEUED task goes back to NONE, and a RUNNING task goes to DONE so its handlers see it
		// finish. Tasks in NONE or DONE keep their state.
		boolean result = futureTask.cancel(mayInterruptIfRunning);
		switch (getState())
		{
		case QUEUED:
			setState(NONE);
			break;
		case RUNNING:
			setState(DONE);
			break;
		}
		return result;
	}

	@Override
	public Void get() throws InterruptedException, ExecutionException
	{
		// Blocks on the current FutureTask. After reset() that is a new instance that has not run
		// yet.
		return futureTask.get();
	}

	@Override
	public Void get(long timeout, TimeUnit unit)
			throws InterruptedException, ExecutionException, TimeoutException
	{
		return futureTask.get(timeout, unit);
	}

	@Override
	public void run()
	{
		futureTask.run();
	}
	
	/*****************************************************************
	 * MutableTreeNode interface
	 *****************************************************************/
	@Override
	public TreeNode getChildAt(int index)
	{
		// The base task is a leaf: it has no children, and the mutators below do nothing.
		return null;
	}

	@Override
	public int getChildCount()
	{
		return 0;
	}

	@Override
	public TreeNode getParent()
	{
		return parent;
	}

	@Override
	public int getIndex(TreeNode node)
	{
		return -1;
	}

	@Override
	public boolean getAllowsChildren()
	{
		return false;
	}

	@Override
	public boolean isLeaf()
	{
		return getChildCount() == 0;
	}

	@Override
	public Enumeration<? extends TreeNode> children()
	{
		return DefaultMutableTreeNode.EMPTY_ENUMERATION;
	}

	@Override
	public void insert(MutableTreeNode child, int index)
	{
	}

	@Override
	public void remove(int index)
	{
	}

	@Override
	public void remove(MutableTreeNode node)
	{
	}

	@Override
	public void setUserObject(Object object)
	{
	}

	@Override
	public void removeFromParent()
	{
		if (parent == null)
			return;
		
		// Hands removal to the parent, whose remove method decides what happens.
		parent.remove(this);
	}

	@Override
	public void setParent(MutableTreeNode newParent)
	{
		// The parent must be a Task; any other MutableTreeNode causes a ClassCastException.
		parent = (Task)newParent;
	}
	
	public void add(MutableTreeNode newChild)
	{
		// A child that already belongs here is inserted at count−1, other children at count. For
		// example, with 3 children, an existing child goes to index 2 and a new one to index 3.
		if (newChild != null && newChild.getParent() == this)
			insert(newChild, getChildCount() - 1);
		else
			insert(newChild, getChildCount());
	}
	
	public void clear()
	{
		// Removes from the last index down to 0 so that each removal leaves the remaining indices
		// valid.
		for (int i = getChildCount() - 1; i >= 0; --i)
			remove(i);
	}
}
