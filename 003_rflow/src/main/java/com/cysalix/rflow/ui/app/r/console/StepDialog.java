/*
 * Shows a confirmation dialog before each step of a `TaskCommandPack` run, and records the pack's
 * current task as the state's next step until the dialog closes. Before showing, it opens tabs for
 * the enclosing subflows of the current node and closes tabs the pack opened earlier that no
 * longer enclose it. Every button resets the step count and closes the dialog. Run and Run all
 * both hand the pack to the R receiver, while Skip and Step in advance the pack and open a fresh
 * dialog for the next task until the pack is done. A static field carries the last dialog position
 * across instances.
 */
package com.cysalix.rflow.ui.app.r.console;

import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.core.app.r.base.R;
import com.cysalix.rflow.core.app.r.console.TaskCommandPack;
import com.cysalix.rflow.core.flow.FlowGraph;
import com.cysalix.rflow.core.flow.FlowNode;
import com.cysalix.rflow.core.flow.FlowState;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.flow.FlowViewer;
import com.cysalix.rflow.ui.util.UIUtility;

import java.awt.BorderLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashSet;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

/**
 * ステップ実行の確認ダイアログ
 * @deprecated
 *
 */
@Deprecated
public class StepDialog extends JDialog {
	private Rflow rflow;
	private FlowState state;
	
	/**
	 * Shared by all instances so each new step dialog appears where the previous one was closed;
	 * the first one is centred on screen.
	 */
	private static Point lastLocation = null;
	
	private StepDialog(final Rflow rflow, final TaskCommandPack taskCommandPack, final FlowState state) {
		super(rflow.getMainFrame(), Messages.getString("Message.confirm"));
		this.rflow = rflow;
		this.state = state;
		FlowNode currentNode = taskCommandPack.currentTask().getNode();
		state.setNextStepTask(taskCommandPack.currentTask());
		if (currentNode != null) {
			FlowNode parent = currentNode;
			// Walks every ancestor of the current node. An ancestor that is an open subflow, was
			// not opened by this pack and has no view yet is opened in its graph's viewer and
			// recorded in the pack, so a later step can close it.
			while ((parent = parent.getParentNode()) != null) {
				if (parent.getModel().isOpenSubflow()
						&& !taskCommandPack.getOpenedBoxes()
								.contains(parent) && rflow.getMainView().getView(parent) == null) {
					FlowGraph g = parent.getGraph();
					FlowViewer viewer = rflow.getMainView().getViewer(g);
					if (viewer != null) {
						viewer.openNode(parent, false, false);
						taskCommandPack.addOpenedBox(parent);
					}
				}
			}
		}
		// Collects the current node's ancestors and closes tabs of recorded boxes outside that
		// set. The loop runs over a copy because `removeOpenedBox` changes the pack's set during
		// iteration.
		if (taskCommandPack.getOpenedBoxes().size() > 0 && currentNode != null) {
			HashSet<FlowNode> opens = new HashSet<FlowNode>();
			FlowNode parent = currentNode;
			while ((parent = parent.getParentNode()) != null) {
				opens.add(parent);
			}
			for (FlowNode n : new HashSet<FlowNode>(taskCommandPack.getOpenedBoxes())) {
				if (!opens.contains(n)) {
					rflow.getMainView().closeTabs(n);
					taskCommandPack.removeOpenedBox(n);
				}
			}
		}
		// Using the window close button does nothing; the dialog closes only through one of its
		// buttons.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		getContentPane().setLayout(new BorderLayout());
		JPanel content = new JPanel(new BorderLayout());
		content.setBorder(new EmptyBorder(10, 10, 10, 10));
		add(content);
		JLabel nextStepLabel = new JLabel(
				Messages.getString("Message.next_step"));
		JLabel taskDescriptionLabel = new JLabel(
				taskCommandPack.getCurrentIndexLabel()
						+ ". "
						+ taskCommandPack.currentTask().getProperty()
								.getTitle());
		content.add(UIUtility.createVerticalBox(nextStepLabel, 10,
				taskDescriptionLabel, 10));
		final JButton runButton = new JButton(Messages.getString("Button.run"));
		final JButton skipButton = new JButton(Messages.getString("Button.skip"));
		final JButton runAllButton = new JButton(
				Messages.getString("Button.run_all"));
		final JButton cancelButton = new JButton(
				Messages.getString("Button.cancel"));
		final JButton stepInButton = new JButton(
				Messages.getString("Button.step_in"));
		runButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				taskCommandPack.setStepCount(0);
				R.receiver().passCommand(taskCommandPack);
				close();
			}
		});
		skipButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				taskCommandPack.skip();
				taskCommandPack.setStepCount(0);
				close();
				if (!taskCommandPack.isDone()) {
					show(rflow, taskCommandPack, StepDialog.this.state);
				}				
			}
		});
		runAllButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				taskCommandPack.setStepCount(0);
				R.receiver().passCommand(taskCommandPack);
				close();
			}
		});
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				taskCommandPack.setStepCount(0);
				close();
			}
		});
		stepInButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				taskCommandPack.stepIn();
				taskCommandPack.setStepCount(0);
				close();
				if (!taskCommandPack.isDone()) {
					show(rflow, taskCommandPack, StepDialog.this.state);
				}
			}
		});
		stepInButton.setEnabled(taskCommandPack.canStepIn());
		content.add(UIUtility.createHorizontalBox(-1, runButton, 20,
				stepInButton, 20, skipButton, 20,
				runAllButton, 20, cancelButton, -1), BorderLayout.SOUTH);
		pack();
		if(lastLocation == null){
			setLocationRelativeTo(null);
		}else{
			setLocation(lastLocation);
		}
	}

	/**
	 * Saves the position for the next dialog and clears the next-step marker before disposing, so
	 * the state no longer points at this task.
	 */
	private void close() {
		lastLocation = getLocation();
		state.setNextStepTask(null);
		dispose();
	}

	public static void show(final Rflow rflow, final TaskCommandPack taskCommandPack, final FlowState state) {
		StepDialog dialog = new StepDialog(rflow, taskCommandPack, state);
		dialog.setVisible(true);
	}
	
}
