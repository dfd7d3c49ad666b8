/*
 * Runs a flow by turning the ordered node list that FlowUtil.getStream gives for a chosen node
 * into one compound command. getCommand picks a start index from the flag node, a valid cache or
 * an explicit start node. It then queues each node's command with cache-loading and cache-writing
 * steps. execute sends that command on and, once it finishes, records the flag node and refreshes
 * the browsers. Node highlighting during a run is applied on the Swing event thread. Other entry
 * points replay the stream through the local receiver or copy the flow's command text to the
 * clipboard.
 */
package com.cysalix.rflow.flow;

import com.cysalix.rflow.RCommand;
import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.Setting;
import com.cysalix.rflow.console.AbstractCommand;
import com.cysalix.rflow.console.Command;
import com.cysalix.rflow.console.CommandAdapter;
import com.cysalix.rflow.console.CommandReceiver;
import com.cysalix.rflow.console.CompoundCommand;
import com.cysalix.rflow.flow.model.FlowNode;
import com.cysalix.rflow.node.NodeModel;
import com.cysalix.rflow.node.base.SubflowNodeModel;
import com.cysalix.rflow.node.base.TunnelNodeModel;
import com.cysalix.rflow.resource.Messages;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Set;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class FlowExecuter {

	private Rflow rflow;
	private FlowViewer viewer;
	private CommandReceiver receiver;

	public FlowExecuter(Rflow rflow, FlowViewer viewer, CommandReceiver receiver) {
		this.rflow = rflow;
		this.viewer = viewer;
		this.receiver = receiver;
	}

	/**
	 * True exactly when getExecutableSelectionInfo finds a usable source and end for the
	 * selection.
	 */
	public static boolean isSelectionExectuable(Set<FlowNode> selected) {
		if (getExecutableSelectionInfo(selected) != null)
			return true;
		else
			return false;
	}

	/**
	 * A selection qualifies when it is non-empty, forms one cluster and has no more than one end
	 * node reachable from its source; the result carries that end and source with a null first
	 * argument.
	 */
	public static NodeSelectionInfo getExecutableSelectionInfo(Set<FlowNode> selected) {
		if (selected.isEmpty()) return null;
		if (FlowUtil.extractCluster(selected).size() > 1) return null;
		// The search for the source starts from whichever node the set's iterator yields first.
		FlowNode src = FlowUtil.getSource((FlowNode)selected.iterator().next(), selected);
		Set<FlowNode> ends = FlowUtil.getEndOfNodes(src, selected);
		if (ends.size() > 1) return null;
		FlowNode end = (FlowNode)ends.iterator().next();
		return new NodeSelectionInfo(null, end, src);
	}

	/**
	 * Returns false when there is no node or the command could not be built (an error dialog has
	 * already been shown); otherwise the command is handed to RCommand's receiver and true is
	 * returned without waiting for it to run.
	 */
	public boolean execute(final FlowNode node, final FlowNode startNode, boolean execRest, boolean clearObjects, boolean useCache) {
		if (node == null) return false;
		Command c= getCommand(node, startNode, execRest, clearObjects, useCache);
		if (c == null) return false;

		c.addCommandListener(new CommandAdapter() {
			public void commandFinished(Command c) {
				//set flag node
				if (startNode == null)
					viewer.getRootFlowState().setFlagNode(
							(node.getModel() == TunnelNodeModel.outModel) ? node.getGraph().getParentNode() : node);
				//update file/object browser
				rflow.explorer.getFileExplorer().update();
				rflow.explorer.getObjectBrowser().update();
				//backup
				rflow.backupThread.doBackup();
			}
			@Override
			public void commandCanceled(Command c) {
				rflow.explorer.getObjectBrowser().update();
			}

			@Override
			public void errorOccurred(Command c) {
				rflow.explorer.getObjectBrowser().update();
			}
		});
		RCommand.getReceiver().passCommand(c);
		return true;
	}

	public Command getCommand(FlowNode invokeNode, FlowNode startNode, boolean execRest, boolean clearObjects, boolean useCache) {
		CompoundCommand command = new CompoundCommand();
		// An out-tunnel node stands for the node that owns its graph, so the stream is built for
		// that parent node.
		if (invokeNode.getModel() == TunnelNodeModel.outModel) invokeNode = invokeNode.getGraph().getParentNode();

		//clearObjects
		if (!execRest && clearObjects) {
			// Objects are cleared only on a fresh run; a run that continues from the flag node
			// keeps what earlier steps produced.
			command.add(RCommand.getClearObjectsCommand());
		}

		List<FlowNode> stream = FlowUtil.getStream(invokeNode, true, false);

		int startIndex=0;
		boolean cacheHit = false;

		if (execRest || useCache) {

			FlowState state = viewer.getRootFlowState();
			// The scan runs backward from the last node, so the match nearest the end wins; on a
			// single node the flag check comes before the cache check. Example: five nodes with
			// the flag at index 2 give startIndex 3, so only nodes 3 and 4 run.
			for (int i=stream.size()-1; i>=0; i--) {
				FlowNode node = stream.get(i);
				if (execRest && state.isFlagNode(node)) {
					startIndex = i+1;
					break;

				}else if (useCache && node.isCacheData() && node.getCacheData().isValid()) {
					startIndex = i+1;
					cacheHit = true;
					break;
				}
			}
		}


		//cache
		if (useCache && cacheHit) {
			// startIndex-1 is the cached node found above; its saved result is loaded instead of
			// rerunning it and the nodes before it.
			FlowNode cacheNode = stream.get(startIndex-1);
			try {
				command.add(viewer.getCacheHandler().loadCache(cacheNode));
			} catch (FileNotFoundException e) {
				JOptionPane.showMessageDialog(viewer, Messages.getString("Message.node_name") + " : " + cacheNode.getTitle() + "\n"
						+ e.getMessage() + "\n\n" + Messages.getString("Error.run_again"), Messages.getString("Error.title.error"), JOptionPane.OK_OPTION);
				// Null makes execute abort and return false.
				return null;
			}
		}

		// An explicit start node can only move the start later, never earlier than the flag or
		// cache point; a node missing from the stream gives index -1 and is ignored.
		if (startNode != null) {
			if (startNode.getModel().isOpenSubflow())
				startNode = ((SubflowNodeModel)startNode.getModel()).getIn();

			int index = stream.indexOf(startNode);
			if (index > startIndex) startIndex = index;
		}

		// Read once per build and applied to every queued node command.
		final boolean checkError = (Boolean)Rflow.setting.getProperty(Setting.Key.CHECK_ERROR);
		//command
		for (int i=startIndex; i<stream.size(); i++) {
			final FlowNode node = stream.get(i);
			NodeModel model = node.getModel();

			//command
			if (model.hasCommand() && !model.isOpenSubflow()) {
				Command c = model.getCommandObject();

				c.addCommandListener(new CommandAdapter() {
					@Override
					public void commandStart(Command c) {
						// Waits for the event thread so the node is shown as executing before its
						// command proceeds.
						setExecutingNode(node, true);
					}
				});
				if (checkError) c.setCheckError(true);
				command.add(c);
			}
			//cache
			if (useCache && clearObjects && node.isCacheData() && !node.getCacheData().isValid()) {
				try {
					command.add((AbstractCommand)viewer.getCacheHandler().cacheNode(node));
				} catch (IOException e) {
					JOptionPane.showMessageDialog(viewer, Messages.getString("Error.file.create_folder") + " : " + viewer.getCacheHandler().getCacheDir(true), Messages.getString("Error.title.error"), JOptionPane.OK_OPTION);
					return null;
				}
			}
		}
		// Both outcomes clear the executing highlight; a cancel does not wait for the repaint, but
		// a normal finish does.
		command.addCommandListener(new CommandAdapter() {
			@Override
			public void commandCanceled(Command c) {
				setExecutingNode(null, false);
				rflow.console.executionFinished();
			}
			@Override
			public void commandFinished(Command c) {
				setExecutingNode(null, true);
				rflow.console.executionFinished();
			}
		});

		return command;
	}

	/**
	 * With wait set, the calling thread blocks until the viewer has been updated; interruptions
	 * and failures inside the update are only printed in debug mode.
	 */
	private void setExecutingNode(final FlowNode node, boolean wait) {
		try {
			if (wait)
				SwingUtilities.invokeAndWait(new Runnable() {
					public void run() {
						viewer.getRootFlowState().setExecutingNode(node);
						viewer.repaintFamiliy();
					}
				});
			else
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						viewer.getRootFlowState().setExecutingNode(node);
						viewer.repaintFamiliy();
					}
				});
		} catch (InterruptedException e) {
			if (Rflow.DEBUG > 0) e.printStackTrace();
		} catch (InvocationTargetException e) {
			if (Rflow.DEBUG > 0) e.printStackTrace();
		}
	}

	/**
	 * Sends each node after the flag node to the receiver as local-execution code. startIndex
	 * counts up to and including the flag node. Example: four nodes with the flag at index 1 give
	 * startIndex 2, so nodes 2 and 3 run. With no flag, or with the flag on the last node, the
	 * count reaches the size and is reset to 0, so the whole stream runs.
	 */
	public void excuteInLocal(FlowNode invokeNode) {
		List<FlowNode> stream = FlowUtil.getStream(invokeNode);
		FlowState state = viewer.getRootFlowState();
		int startIndex = 0;
		for (FlowNode node : stream) {
			startIndex++;
			if (state.isFlagNode(node)) break;
		}
		if (startIndex >= stream.size()) startIndex = 0;

		for (int i=startIndex; i<stream.size(); i++) {

			FlowNode node = (FlowNode)stream.get(i);
			String command = node.getModel().getCommand();
			receiver.passCommand(RCommand.getLocalExcutionCode(command));
		}
	}

	public void copyCommandToClipBoard(FlowNode invokeNode) {
		String command = FlowUtil.getFlowCommand(invokeNode);

		// The selection is also passed as the clipboard owner.
		Clipboard clip = Toolkit.getDefaultToolkit().getSystemClipboard();
		StringSelection s = new StringSelection(command);
		clip.setContents(s, s);
	}
}
