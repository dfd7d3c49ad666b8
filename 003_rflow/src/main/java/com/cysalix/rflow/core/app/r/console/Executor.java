/*
 * Turns a flow of nodes into R script text, a list of runnable tasks, or a summary plan, using
 * three builders that share one walk defined in AbstractCommandBuilder. For each task entry, the
 * walk collects the node stream and picks a start index from exec-rest flag nodes, valid caches,
 * the start node and the previous node. It then calls hooks in a fixed order: clear objects, load
 * cache, then for each node browse, box, command or noCommand, and save cache. In debug mode,
 * listeners set the R client's debug wait constant when a run starts and queue its reset when the
 * run ends. The flow model may be null; flag checks then return false and the cache hooks emit
 * nothing.
 */
package com.cysalix.rflow.core.app.r.console;

import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.core.app.r.base.R;
import com.cysalix.rflow.core.app.r.base.RUtility;
import com.cysalix.rflow.core.base.Settings;
import com.cysalix.rflow.core.flow.FlowModel;
import com.cysalix.rflow.core.flow.FlowNode;
import com.cysalix.rflow.core.flow.FlowRunOption;
import com.cysalix.rflow.core.flow.FlowUtil;
import com.cysalix.rflow.core.flow.task.NodeTask;
import com.cysalix.rflow.core.flow.task.NodeTaskEntry;
import com.cysalix.rflow.core.flow.task.NodeTaskGroup;
import com.cysalix.rflow.core.task.NodeModelTask;
import com.cysalix.rflow.core.task.RCommandTask;
import com.cysalix.rflow.core.task.Task;
import com.cysalix.rflow.core.task.TaskEvent;
import com.cysalix.rflow.core.task.TaskEventHandler;
import com.cysalix.rflow.core.task.TaskGroup;
import com.cysalix.rflow.node.NodeModel;
import com.cysalix.rflow.node.base.SubflowNodeModel;
import com.cysalix.rflow.node.base.TunnelNodeModel;
import com.cysalix.rflow.resource.Messages;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class Executor {

	/**
	 * Shared instance without a flow model, created on the first call to getScriptExecutor.
	 */
	private static Executor scriptExecutor;

	/**
	 * May be null; isFlagNode then answers false and the builders' loadCache and saveCache add
	 * nothing.
	 */
	private FlowModel flowModel;

	/**
	 * Used only by getScriptExecutor, so the shared executor has no flow model.
	 */
	private Executor() {
		this(null);
	}

	/**
	 * Construct a new Executor object for the specified FlowModel.
	 */
	public Executor(FlowModel flowModel) {
		this.flowModel = flowModel;
	}

	protected FlowModel getFlowModel() {
		return flowModel;
	}

	public static Executor getScriptExecutor() {
		if(scriptExecutor == null) {
			scriptExecutor = new Executor();
		}
		return scriptExecutor;
	}

	/**
	 * Asks the flow state; with no flow model no node counts as a flag node, so exec-rest never
	 * starts after one.
	 */
	private boolean isFlagNode(FlowNode node) {
		if(flowModel == null) {
			return false;
		}
		return flowModel.getState().isFlagNode(node);
	}

	/**
	 * The result holds one compound command per entry: an empty BasicCommand when there are no
	 * entries, the single compound when there is one, and otherwise a compound wrapping all of
	 * them.
	 */
	public final Command buildCommand(NodeTask task, NodeTask previous, FlowRunOption runOption) throws CommandBuildFailedException {
		CommandBuilder commandBuilder = new CommandBuilder(task, previous, runOption);
		commandBuilder.build();
		return commandBuilder.getCommand();
	}

	/**
	 * Each entry yields one Task: its run group, or the group's only child when the group holds
	 * just one task.
	 */
	public List<Task> buildTasks(NodeTask task, NodeTask previous, FlowRunOption runOption) throws CommandBuildFailedException {
		RunnableTaskBuilder taskBuilder = new RunnableTaskBuilder(task, previous, runOption);
		taskBuilder.build();
		return taskBuilder.getTasks();
	}

	/**
	 * Wraps the node and start node into a single entry with no previous task; a null node gives
	 * the empty plan.
	 */
	public CommandPlan getCommandPlan(FlowNode node, FlowNode startNode, FlowRunOption runOption) {
		if(node == null) {
			return CommandPlan.getEmptyPlan();
		}
		return getCommandPlan(new NodeTaskEntry(node, startNode), null, runOption);
	}

	/**
	 * A build failure gives the empty plan instead of raising the exception.
	 */
	public CommandPlan getCommandPlan(NodeTask task, NodeTask previous, FlowRunOption runOption) {
		CommandPlanChecker commandPlanChecker = new CommandPlanChecker(task, previous, runOption);
		try {
			commandPlanChecker.build();
		} catch (CommandBuildFailedException e) {
			return CommandPlan.getEmptyPlan();
		}
		return commandPlanChecker.getCommandPlan();
	}

	public String getScript(FlowNode node, FlowNode startNode, FlowRunOption runOption) {
		if(node == null) {
			return "";
		}
		return getScript(new NodeTaskEntry(node, startNode), null, runOption);
	}

	/**
	 * Flattens the command tree children-first and joins the text of each command that has some,
	 * ending each with a newline; a build failure gives an empty string.
	 */
	public String getScript(NodeTask task, NodeTask previous, FlowRunOption runOption) {
		try {
			Command command = buildCommand(task, previous, runOption);

			List<Command> commands = new ArrayList<Command>();
			addCommand(commands, command);

			StringBuilder buf = new StringBuilder();
			for(Command c : commands) {
				if(c.hasCommand()) {
					buf.append(RUtility.appendNewLine(c.getCommand()));
				}
			}
			return buf.toString();
		} catch (CommandBuildFailedException e) {
			return "";
		}
	}

	/**
	 * Post-order: a compound C holding A and B adds A, B, then C, so the parts come before their
	 * container.
	 */
	private void addCommand(List<Command> commands, Command command) {
		Command[] childCommands = command.getCommands();
		if(childCommands != null) {
			for (int i = 0; i < childCommands.length; i++) {
				addCommand(commands, childCommands[i]);
			}
		}
		commands.add(command);
	}

	/**
	 * Returns the index of the first node to run; it can equal stream.size(), which means nothing
	 * is left to run. The backward scan stops at the nearest flag node (under exec-rest) or valid
	 * cache (under useCache). Example: with five nodes, useCache on and a valid cache at index 2,
	 * the scan visits 4, 3 and 2, then returns 3. A start node or end node can only move the index
	 * forward.
	 */
	public int getStartIndex(List<FlowNode> stream, FlowRunOption runOption, FlowNode startNode, FlowNode endNode) {
		boolean execRest = runOption.isExecRest();
		boolean useCache = runOption.isUseCache();

		int firstIndex = 0;
		if(execRest || useCache) {
			for (int index = stream.size() - 1; 0 <= index; index--) {
				FlowNode node = stream.get(index);

				// clear objects
				if(index < stream.size() - 1 && execRest && isFlagNode(node)) {
					firstIndex = index + 1;
					break;
				}

				// cache
				if(useCache && node.isCacheData()) {
					if(node.getCacheData().isValid()) {
						firstIndex = index + 1;
						break;
					}
				}
			}
		}

		if(startNode != null) {
			// An open subflow is replaced by its In tunnel node, so the run starts at the
			// subflow's contents.
			if(startNode.getModel().isOpenSubflow()) {
				startNode = ((SubflowNodeModel) startNode.getModel()).getIn();
			}
			int index = stream.indexOf(startNode);
			if(index > firstIndex) {
				firstIndex = index;
			}
		}

		if(endNode != null) {
			// indexOf gives -1 when the node is absent, which makes endIndex 0; the check below
			// ignores that case.
			int endIndex = stream.indexOf(endNode) + 1;
			if(endIndex > 0 && endIndex >= firstIndex) {
				firstIndex = endIndex;
			}
		}

		return firstIndex;
	}

	/**
	 * Only in debug mode: the start of the command sets the wait constant, and both finishing and
	 * cancelling queue debugOff on the query queue instead of resetting the constant inline.
	 */
	protected void addCommandListener(Command command, NodeTaskEntry entry, FlowRunOption runOption) {
		if(runOption.isDebug()) {
			command.addCommandListener(new CommandAdapter() {
				@Override
				public void commandStart(Command command) {
					R.client().setDebugConstant_Wait(true);
				}

				@Override
				public void commandFinished(Command command) {
					R.queryQueue().addQuery(debugOff);
				}

				@Override
				public void commandCanceled(Command command) {
					R.queryQueue().addQuery(debugOff);
				}
			});
		}
	}

	/**
	 * Empty hook; being protected, it can be overridden to attach listeners per node.
	 */
	protected void addCommandListener(Command command, FlowNode node, FlowRunOption runOption) {

	}

	/**
	 * Task counterpart of the command listener: a running event sets the wait constant, and a done
	 * event queues debugOff.
	 */
	protected void addTaskEventHandler(Task task, NodeTaskEntry entry) {
		if(task.getOption().isDebug()) {
			task.addTaskEventHandler(new TaskEventHandler() {
				@Override
				public void taskStateChanged(TaskEvent event) {
					if(event.isRunning()) {
						R.client().setDebugConstant_Wait(true);
					} else if(event.isDone()) {
						R.queryQueue().addQuery(debugOff);
					}
				}
			});
		}
	}

	/**
	 * Empty hook, overridable, called for each task created for a node.
	 */
	protected void addNodeTaskEventHandler(Task task, FlowNode node, FlowRunOption runOption) {

	}

	/**
	 * Shared by both debug handlers to clear the wait constant once its query is processed.
	 */
	private Runnable debugOff = new Runnable() {
		@Override
		public void run() {
			R.client().setDebugConstant_Wait(false);
		}
	};

	/**
	 * Create a NodeTaskGroup holding an entry for each node of the stream from the start index on,
	 * with the nodes of opened subflows collected in nested groups.
	 */
	public NodeTaskGroup createAllStepTask(FlowNode node, FlowNode begin, FlowNode end, FlowRunOption runOption) {
		// Uses the same stream flags as taskBuild, so the steps line up with the commands that
		// would be built.
		List<FlowNode> stream = FlowUtil.getStream(node, true, false, true);

		int firstIndex = getStartIndex(stream, runOption, begin, end);
		// When the node just before the start holds a valid cache and is not an exec-rest flag
		// node, the index steps back one so the steps begin at that cached node. Example: a valid
		// cache at index 2 makes getStartIndex return 3, and this branch lowers it back to 2.
		if(0 < firstIndex) {
			FlowNode startNode = stream.get(firstIndex - 1);
			if(runOption.isExecRest() && isFlagNode(startNode)) {
				// not cached
			} else if(runOption.isUseCache() && startNode.isCacheData() && startNode.getCacheData().isValid()) {
				firstIndex--;
			}
		}
		// Null means there is no step to run.
		if(firstIndex >= stream.size()) {
			return null;
		}

		NodeTaskGroup topGroup = new NodeTaskGroup();
		NodeTaskGroup currGroup = topGroup;
		for (int i = firstIndex; i < stream.size(); i++) {
			FlowNode targetNode = stream.get(i);
			NodeModel model = targetNode.getModel();
			// An In tunnel opens a nested group unless it has the same parent as the stream's last
			// node. Out tunnels add nothing. A later open subflow node closes the nested group:
			// the group takes that node's title and node, and the walk returns to the parent
			// group.
			if(model == TunnelNodeModel.inModel) {
				FlowNode lastNode = stream.get(stream.size() - 1);
				if(targetNode.getParentNode() != lastNode.getParentNode()) {
					NodeTaskGroup subGroup = new NodeTaskGroup();
					currGroup.insert(subGroup, currGroup.getChildCount());
					currGroup = subGroup;
				}
			} else if(model == TunnelNodeModel.outModel) {
			} else {
				if(currGroup != topGroup && model.isOpenSubflow()) {
					currGroup.getProperty().setTitle(targetNode.getTitle());
					currGroup.setNode(targetNode);
					currGroup = (NodeTaskGroup) currGroup.getParent();
				} else {
					// Each entry starts at its own node only when a begin node was given;
					// otherwise its start node is null.
					currGroup.insert(new NodeTaskEntry(targetNode, begin == null ? null : targetNode), currGroup.getChildCount());
				}
			}
		}
		return topGroup;
	}

	@Deprecated
	public void processStep(TaskCommandPack taskCommandPack) {
		throw new RuntimeException();
	}


	/**
	 * Template for the walk. build runs the entries, and taskBuild decides which hooks to call for
	 * each node; subclasses decide what each hook produces.
	 */
	private abstract class AbstractCommandBuilder {

		protected NodeTask task;
		protected NodeTask previous;
		protected FlowRunOption runOption;

		/**
		 * Stream of the entry being built; CommandBuilder reads it to spot the stream's last node.
		 */
		protected List<FlowNode> currentStream;

		/**
		 * Writes the CHECK_ERROR setting into the runOption object passed in, before anything else
		 * reads it.
		 */
		public AbstractCommandBuilder(NodeTask task, NodeTask previous, FlowRunOption runOption) {
			this.task = task;
			this.previous = previous;
			this.runOption = runOption;

			// Set the error check command.
			boolean checkError = Rflow.settings().getValue(Settings.CHECK_ERROR);
			this.runOption.setCheckError(checkError);
		}

		void build() throws CommandBuildFailedException {
			NodeTaskEntry[] entrys = task.getChildEntrys();

			FlowNode previousNode = null;
			if(previous != null) {
				previousNode = previous.getLastNode();
			}
			// The first entry is measured against the previous task's last node. A later entry
			// uses the prior entry's node only when that entry had no start node, so the run can
			// resume right after it.
			for (int i = 0; i < entrys.length; i++) {
				if ( i > 0) {	// The previous entry's node, if it had no start node.
					if(entrys[i - 1].getStartNode() == null) {
						previousNode = entrys[i - 1].getNode();
					} else {
						previousNode = null;
					}
				}
				NodeTaskEntry entry = entrys[i];
				startTaskBuild(entry);
				taskBuild(entry.getNode(), entry.getStartNode(), previousNode);
				endTaskBuild(entry);

				// After the first entry, clear-once stops later entries from clearing objects, and
				// exec-rest is always turned off for them.
				if(runOption.isClearOnce()) {
					runOption = runOption.copy().setClearObjects(false);
				}
				runOption = runOption.copy().setExecRest(false);
			}
		}

		void taskBuild(FlowNode node, FlowNode startNode, FlowNode previousNode) throws CommandBuildFailedException {
			// The node and start node must still belong to a graph; a detached previous node is
			// simply ignored.
			if(node.getGraph() == null) {
				throw new CommandBuildFailedException(Messages.getString("Error.run_node_not_found"));
			}
			if(startNode != null) {
				if(startNode.getGraph() == null) {
					throw new CommandBuildFailedException(Messages.getString("Error.run_node_not_found"));
				}
			}
			if(previousNode != null) {
				if(previousNode.getGraph() == null) {
					previousNode = null;
				}
			}
			// Out tunnel nodes stand for their parent subflow node, both as the target and as the
			// previous node.
			if(node.getModel() == TunnelNodeModel.outModel) {
				node = node.getParentNode();
			}
			if(previousNode != null && previousNode.getModel() == TunnelNodeModel.outModel) {
				previousNode = previousNode.getParentNode();
			}

			boolean execRest = runOption.isExecRest();
			boolean clearObjects = runOption.isClearObjects();
			boolean useCache = runOption.isUseCache();

			List<FlowNode> stream = FlowUtil.getStream(node, true, false, true);
			currentStream = stream;

			int firstIndex = getStartIndex(stream, runOption, startNode, previousNode);
			boolean cleared = false;
			boolean restored = false;
			// When the run resumes right after the previous node, objects are kept, so clearing is
			// skipped. Otherwise, the node before the start supplies a cache to restore, if it is
			// enabled, holds a valid cache, and is not an exec-rest flag node.
			if(0 < firstIndex) {
				FlowNode startFlowNode = stream.get(firstIndex - 1);
				if(startFlowNode == previousNode) {
					cleared = true;
				} else {
					if(execRest && isFlagNode(startFlowNode)) {
						// not cached
					} else if(useCache && !startFlowNode.getModel().isDisabled() && startFlowNode.isCacheData() && startFlowNode.getCacheData().isValid()) {
						restored = true;
					}
				}
			}

			// Clearing happens only for a fresh run (no exec-rest) that does not continue from the
			// previous node.
			if(!execRest && clearObjects && !cleared) {
				clearObjects();
			}
			if(useCache && restored) {
				loadCache(stream.get(firstIndex - 1));
			}

			boolean debugFilter = runOption.isExcludeDebugScript();
			boolean debug = runOption.isDebug();

			// boxIndex tracks subflow nesting and sets the heading depth. It rises after each In
			// tunnel except one at the start index, and falls at each Out tunnel.
			int boxIndex = 0;
			// Once a breakpoint can pause the debug run, the caches of later nodes go to
			// doNotSaveCache instead of saveCache.
			boolean virtualBreakpoint = false;
			for (int i = firstIndex; i < stream.size(); i++) {
				FlowNode targetNode = stream.get(i);
				NodeModel model = targetNode.getModel();
				FlowNode targetParentNode = targetNode.getParentNode();

				// Disabled nodes are skipped entirely, including the boxIndex changes.
				if(model.isDisabled()) {
				} else {

					// First Breakpoint
					if(!debugFilter) {
						boolean firstBreakpoint = false;
						// A first breakpoint set on an open subflow takes effect at that subflow's
						// In tunnel, where browse inserts the debug command.
						if(model == TunnelNodeModel.inModel && targetParentNode != null) {
							if(targetParentNode.getModel().isOpenSubflow()) {
								firstBreakpoint = targetParentNode.isFirstBreakpointEnabled();
							}
						}
						if(firstBreakpoint) {
							browse(targetNode);
							if(debug) {
								virtualBreakpoint = true;
							}
						}
					}

					// Box
					if(model == TunnelNodeModel.inModel) {
						if(targetParentNode != null && targetParentNode.getModel().isOpenSubflow()) {
							box(targetParentNode, boxIndex);
						}
						if(i != firstIndex) {
							boxIndex++;
						}
					}

					// An open subflow node produces nothing itself; its contents arrive through
					// its tunnel nodes.
					if(model.isOpenSubflow()) {
					} else {
						if(model.hasCommand()) {
							command(targetNode, boxIndex);

							// Breakpoint
							if(debug && model.isAnyEnabledBreakpoint()) {
								virtualBreakpoint = true;
							}
						} else {
							noCommand(targetNode, boxIndex);
						}
					}

					// Cache data
					if(useCache && (clearObjects || runOption.isObjectCleared()) && targetNode.isCacheData()) {
						if(!targetNode.getCacheData().isValid()) {
							if(!virtualBreakpoint) {
								saveCache(targetNode);
							} else {
								doNotSaveCache(targetNode);
							}
						}
					}

					if(model == TunnelNodeModel.outModel) {
						boxIndex--;
					}
				}
			}
		}

		abstract void startTaskBuild(NodeTaskEntry entry) throws CommandBuildFailedException;

		abstract void endTaskBuild(NodeTaskEntry entry) throws CommandBuildFailedException;

		abstract void clearObjects() throws CommandBuildFailedException;

		abstract void loadCache(FlowNode node) throws CommandBuildFailedException;

		abstract void browse(FlowNode node) throws CommandBuildFailedException;

		/**
		 * Default no-ops; only CommandBuilder overrides box and noCommand, to emit titles and
		 * comments.
		 */
		void box(FlowNode tunnelNode, int boxIndex) throws CommandBuildFailedException {
		}

		abstract void command(FlowNode targetNode, int boxIndex) throws CommandBuildFailedException;

		void noCommand(FlowNode targetNode, int boxIndex) throws CommandBuildFailedException {
		}

		abstract void saveCache(FlowNode targetNode) throws CommandBuildFailedException;

		abstract void doNotSaveCache(FlowNode targetNode) throws CommandBuildFailedException;
	}

	/**
	 * Emits nothing; it records whether a build would load a cache, enter the debugger, or skip
	 * saving a cache.
	 */
	private class CommandPlanChecker extends AbstractCommandBuilder {

		private boolean loadCache;
		private boolean browse;
		private boolean doNotSaveCache;

		public CommandPlanChecker(NodeTask task, NodeTask previous, FlowRunOption runOption) {
			super(task, previous, runOption);
		}

		CommandPlan getCommandPlan() {
			return new CommandPlan(loadCache, browse, doNotSaveCache);
		}

		@Override
		void startTaskBuild(NodeTaskEntry entry) throws CommandBuildFailedException {
		}

		@Override
		void endTaskBuild(NodeTaskEntry entry) throws CommandBuildFailedException {
		}

		@Override
		void clearObjects() throws CommandBuildFailedException {
		}

		@Override
		void loadCache(FlowNode node) throws CommandBuildFailedException {
			loadCache = true;
		}

		@Override
		void browse(FlowNode node) throws CommandBuildFailedException {
			// A first breakpoint counts as browsing only in debug mode.
			if(runOption.isDebug()) {
				browse = true;
			}
		}

		@Override
		void command(FlowNode targetNode, int boxIndex) throws CommandBuildFailedException {
			// Any node with an enabled breakpoint marks the plan as browsing in debug mode; once
			// set, the flag stays true.
			if(runOption.isDebug() && !browse) {
				if(targetNode.getModel().isAnyEnabledBreakpoint()) {
					browse = true;
				}
			}
		}

		@Override
		void saveCache(FlowNode targetNode) throws CommandBuildFailedException {
		}

		@Override
		void doNotSaveCache(FlowNode targetNode) throws CommandBuildFailedException {
			doNotSaveCache = true;
		}
	}

	private class CommandBuilder extends AbstractCommandBuilder {

		/**
		 * One compound per entry, collected by endTaskBuild and combined by getCommand.
		 */
		private List<CompoundCommand> commands = new ArrayList<CompoundCommand>();
		/**
		 * Replaced at each startTaskBuild; every hook appends to the current entry's compound.
		 */
		private CompoundCommand command = new CompoundCommand();

		public CommandBuilder(NodeTask task, NodeTask previous, FlowRunOption runOption) {
			super(task, previous, runOption);
		}

		public Command getCommand() {
			if(commands.isEmpty()) {
				return new BasicCommand("");
			} else if(commands.size() == 1) {
				return commands.get(0);
			}
			CompoundCommand command = new CompoundCommand();
			for (int i = 0; i < commands.size(); i++) {
				command.add(commands.get(i));
			}
			return command;
		}

		@Override
		void startTaskBuild(NodeTaskEntry entry) throws CommandBuildFailedException {
			command = new CompoundCommand();
		}

		@Override
		void endTaskBuild(NodeTaskEntry entry) throws CommandBuildFailedException {
			addCommandListener(command, entry, runOption);
			commands.add(command);
		}

		@Override
		void clearObjects() throws CommandBuildFailedException {
			Command clearObjects = new BasicCommand(R.client().getClearObjectsCommand());
			addCommandListener(clearObjects, (FlowNode) null, runOption);
			command.add(clearObjects);
		}

		@Override
		void loadCache(FlowNode node) throws CommandBuildFailedException {
			// Without a flow model there is no cache handler, so nothing is loaded.
			if(flowModel == null) {
				return;
			}
			try {
				Command R_load = flowModel.getCacheHandler().loadCache(node);
				addCommandListener(R_load, (FlowNode) null, runOption);
				command.add(R_load);
			} catch (FileNotFoundException ex) {
				// A missing cache file aborts the build, with a message naming the node.
				throw new CommandBuildFailedException(
						Messages.getString("Message.node_name") +" : "+ node.getTitle() + "\n" +
						ex.getMessage() + "\n\n" +
						Messages.getString("Error.run_again"), ex);
			}
		}

		@Override
		void browse(FlowNode targetNode) throws CommandBuildFailedException {
			Command R_debugConstant = new BasicCommand(R.client().getDebugCommand());
			addCommandListener(R_debugConstant, targetNode, runOption);
			command.add(R_debugConstant);
		}

		/**
		 * Builds a heading of 2 + boxIndex '#' characters. Example: title "Load" at boxIndex 1
		 * gives "### Load\n". It returns null when the node has no title and its model does not
		 * export a default title. The capacity covers the title, the hashes, the space and the
		 * newline.
		 */
		private String getTitle(FlowNode node, int boxIndex) {
			String title = node.getProperty().getTitle();
			if(StringUtils.isEmpty(title)) {
				if(node.getModel().exportDefaultTitle()) {
					title = node.getTitle();
				} else {
					return null;
				}
			}
			StringBuilder buf = new StringBuilder(title.length() + boxIndex + 4);
			for (int i = 0; i < 2 + boxIndex; i++) {
				buf.append('#');
			}
			buf.append(' ');
			buf.append(title);
			buf.append("\n");
			return buf.toString();
		}

		private void addComments(FlowNode targetNode, int boxIndex) {

			if(runOption.isIncludeTitle()) {
				String title = getTitle(targetNode, boxIndex);
				if(title != null) {
					command.add(new BasicCommand(title));
				}
			}

			if(runOption.isIncludeComment()) {
				String comment = targetNode.getComment().getText();
				if(!StringUtils.isEmpty(comment)) {
					// With titles on, the comment level matches the heading depth; without them it
					// is 1.
					int level = runOption.isIncludeTitle() ? 2 + boxIndex : 1;
					command.add(new BasicCommand(RUtility.toComment(comment, level)));
				}
			}
		}

		@Override
		void box(FlowNode tunnelNode, int boxIndex) throws CommandBuildFailedException {
			addComments(tunnelNode, boxIndex);
		}

		@Override
		void command(FlowNode targetNode, int boxIndex) throws CommandBuildFailedException {

			addComments(targetNode, boxIndex);

			Command command = targetNode.getModel().getCommandObject(runOption, false);
			addCommandListener(command, targetNode, runOption);

			// Error checking is only switched on here, never off, so a command object that already
			// checks errors keeps doing so.
			if(runOption.isCheckError()) {
				command.setCheckError(true);
			}

			this.command.add(command);

			if(runOption.isInsertNewLine()) {
				// Insert a newline after every node except the last one of the stream.
				if(currentStream.get(currentStream.size() - 1) != targetNode) {
					this.command.add(new BasicCommand("\n"));
				}
			}
		}

		@Override
		void noCommand(FlowNode targetNode, int boxIndex) throws CommandBuildFailedException {
			addComments(targetNode, boxIndex);
		}

		@Override
		void saveCache(FlowNode targetNode) throws CommandBuildFailedException {
			// Without a flow model nothing is saved.
			if(flowModel == null) {
				return;
			}
			try {
				Command R_save = flowModel.getCacheHandler().cacheNode(targetNode);
				addCommandListener(R_save, (FlowNode) null, runOption);
				command.add(R_save);
			} catch (IOException e) {
				// An IOException aborts the build, with a message naming the cache directory that
				// could not be created.
				throw new CommandBuildFailedException(Messages.getString("Error.file.create_folder") +" : "+ flowModel.getCacheHandler().getCacheDir(true), e);
			}
		}

		@Override
		void doNotSaveCache(FlowNode targetNode) throws CommandBuildFailedException {
		}
	}

	/**
	 * Builds tasks instead of script text; it keeps the default box and noCommand, so titles and
	 * comments are never produced.
	 */
	private class RunnableTaskBuilder extends AbstractCommandBuilder {

		private List<Task> tasks = new ArrayList<Task>();
		/**
		 * Run group of the current entry, created in startTaskBuild and read by every hook until
		 * endTaskBuild.
		 */
		private TaskGroup group;

		public RunnableTaskBuilder(NodeTask task, NodeTask previous, FlowRunOption runOption) {
			super(task, previous, runOption);
		}

		public List<Task> getTasks() {
			return tasks;
		}

		/**
		 * Wraps an R command in a task in the current group; a null node marks clear, load and
		 * save tasks that belong to no node.
		 */
		private void addRCommandTask(Command R_command, FlowNode targetNode) {
			RCommandTask R_task = new RCommandTask(runOption, R_command);
			addNodeTaskEventHandler(R_task, targetNode, runOption);
			this.group.add(R_task);
		}

		@Override
		void startTaskBuild(NodeTaskEntry entry) throws CommandBuildFailedException {
			group = TaskGroup.createRunTaskGroup(runOption);
		}

		@Override
		void endTaskBuild(NodeTaskEntry entry) throws CommandBuildFailedException {
			Task task = group;
			// A group with a single child is replaced by that child, so the debug handler and the
			// task list get the task itself.
			if(group.getChildCount() == 1) {
				task = (Task) group.getChildAt(0);
			}
			addTaskEventHandler(task, entry);
			tasks.add(task);
		}

		@Override
		void clearObjects() throws CommandBuildFailedException {
			addRCommandTask(new BasicCommand(R.client().getClearObjectsCommand()), null);
		}

		@Override
		void loadCache(FlowNode node) throws CommandBuildFailedException {
			if(flowModel == null) {
				return;
			}
			try {
				Command R_load = flowModel.getCacheHandler().loadCache(node);
				addRCommandTask(R_load, null);
			} catch (FileNotFoundException ex) {
				throw new CommandBuildFailedException(
						Messages.getString("Message.node_name") +" : "+ node.getTitle() + "\n" +
						ex.getMessage() + "\n\n" +
						Messages.getString("Error.run_again"), ex);
			}
		}

		@Override
		void browse(FlowNode targetNode) throws CommandBuildFailedException {
			Command R_debugConstant = new BasicCommand(R.client().getDebugCommand());
			addRCommandTask(R_debugConstant, targetNode);
		}

		@Override
		void command(FlowNode targetNode, int boxIndex) throws CommandBuildFailedException {
			// Each node with a command becomes one NodeModelTask built from its model, added to
			// the current group.
			NodeModelTask task = new NodeModelTask(runOption, targetNode.getModel());
			addNodeTaskEventHandler(task, targetNode, runOption);
			this.group.add(task);
		}

		@Override
		void saveCache(FlowNode targetNode) throws CommandBuildFailedException {
			if(flowModel == null) {
				return;
			}
			try {
				Command R_save = flowModel.getCacheHandler().cacheNode(targetNode);
				addRCommandTask(R_save, null);
			} catch (IOException e) {
				throw new CommandBuildFailedException(Messages.getString("Error.file.create_folder") +" : "+ flowModel.getCacheHandler().getCacheDir(true), e);
			}
		}

		@Override
		void doNotSaveCache(FlowNode targetNode) throws CommandBuildFailedException {
		}
	}
}
