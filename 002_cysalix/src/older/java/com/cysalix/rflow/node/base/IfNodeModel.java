/*
 * Models an if/else node whose branches are subflow sets, each paired by index with a condition
 * string, and builds the if/else command text from them. getCommand always emits the first branch,
 * emits later branches only when they are connected in and out, and uses the last emitted set as
 * the else block. createMainComponent shows one tab per set beneath a field that edits the first
 * condition.
 */
package com.cysalix.rflow.node.base;

import com.cysalix.rflow.console.BasicCommand;
import com.cysalix.rflow.console.Command;
import com.cysalix.rflow.flow.FlowViewer;
import com.cysalix.rflow.flow.ViewLayout;
import com.cysalix.rflow.flow.model.FlowNode;
import com.cysalix.rflow.node.NodeModel;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.tool.RflowTextField;
import com.cysalix.rflow.util.DocumentAdapter;

import java.awt.Dimension;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

public class IfNodeModel extends SubflowNodeModel {
	/**
	 * Indexed like subflowSets. getCommand looks up a branch's condition by that branch's original
	 * set index.
	 */
	ArrayList<String> conditions;
	private JTabbedPane tab;

	/**
	 * A new node passes 2 to the superclass and starts with one empty condition for the first
	 * branch.
	 */
	public IfNodeModel() {
		super(2);
		conditions = new ArrayList<String>(1);
		conditions.add(new String());
	}

	IfNodeModel(ArrayList<String> conditions, ViewLayout[] subflows) {
		super(subflows);
		this.conditions = conditions;
	}

	IfNodeModel(String[] conditions, ViewLayout[] subflows) {
		super(subflows);
		this.conditions = new ArrayList<String>();
		for (String s : conditions)
			this.conditions.add(s);
	}

	private IfNodeModel(IfNodeModel model, boolean fullCopy) {
		super(model, fullCopy);
		// The list is cloned, so later edits to the copy's conditions leave the source list
		// unchanged. The string objects themselves are shared.
		this.conditions = (ArrayList<String>)model.conditions.clone();
	}

	@Override
	public String getDefaultTitle() {
		String title = "if";
		// The title becomes "if else" once the last subflow set is connected in and out.
		if(getElseSubflowSet().isInOutConnected())
			title +=" else";
		return title;
	}

	@Override
	public boolean isOpenSubflow() {
		return false;
	}

	@Override
	public String getCommand() {
		List<SubflowSet> validSets = new ArrayList<SubflowNodeModel.SubflowSet>();
		List<Integer> validIndexes = new ArrayList<Integer>();
		// Set 0 is always kept. A later set is kept only if it is connected, and its original
		// index is recorded so that its condition can be found.
		for(int i = 0; i < subflowSets.length; i++) {
			SubflowSet set = subflowSets[i];
			if(i == 0 || set.isInOutConnected()) {
				validSets.add(set);
				validIndexes.add(i);
			}
		}
		String command = "";
		if(validSets.size() > 0) {
			for(int i = 0; i < validSets.size(); i++) {
				// With condition "x>0" and two kept sets, the text is " if(x>0){\nA}else" followed
				// by "{\nB}". With only set 0 kept, the text is " if(x>0){\nA}" and no else is
				// added.
				if(i == validSets.size() - 1 && validSets.size() != 1) {
					command +="{\n";
					command += validSets.get(i).getCommand() + "}";
				}
				else {
					command += " if("+conditions.get(validIndexes.get(i))+"){" + '\n';
					command += validSets.get(i).getCommand() + "}";
					if(validSets.size() != 1)
						command += "else";
				}
			}
		}
		else {
			// Reached only when there are no subflow sets at all.
			command +=" if(FALSE){}";
		}
		// Drops the leading space that the first emitted piece always starts with.
		command = command.substring(1);
		return command;
	}

	@Override
	public Command getCommandObject() {
		return new BasicCommand(getCommand(), false);
	}

	@Override
	public String getAllCommand() {
		String condition = "";
		for (String c : conditions) {
			condition += c + '\n';
		}
		return "if" + super.getAllCommand() + '\n' + condition;
	}

	private SubflowNodeModel.SubflowSet getElseSubflowSet() {
		return subflowSets[subflowSets.length - 1];
	}

	@Override
	JComponent createMainComponent(FlowViewer[] viewers) {
		this.tab = new JTabbedPane();
		for (int i = 0; i < subflowSets.length; i++) {
			// TODO resorce化?
			String tabName;
			// Tab i shows viewers[i] and stands for subflowSets[i], so viewers needs one entry per
			// set. The first tab is the if branch, the last is the else branch, and any middle tab
			// is ELSEIF.
			if (i == 0)
				tabName = Messages.getString("Node.IfNodeModel.if");
			else if (i == subflowSets.length - 1)
				tabName = Messages.getString("Node.IfNodeModel.else");
			else
				tabName = "ELSEIF";
			tab.add(createFlowPanel(viewers[i]), tabName);
		}
		tab.addChangeListener(new ChangeListener() {

			@Override
			public void stateChanged(ChangeEvent e) {
				JTabbedPane tab = (JTabbedPane)e.getSource();
				int index = tab.getSelectedIndex();
				// Focuses the selected branch's small viewer and records it as activeViewer, so
				// the active viewer follows the selected tab.
				subflowSets[index].smallViewer.focusViewer();
				activeViewer = subflowSets[index].smallViewer;
			}
		});

		// 全体
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		panel.add(new ConditionPanel());
		panel.add(tab);

		return panel;
	}

	private class ConditionPanel extends JPanel {
		/**
		 * Set by any edit and cleared when focus is lost, so one model-changed event is fired per
		 * editing session rather than per keystroke.
		 */
		private boolean changed;
		ConditionPanel() {
			changed = false;
			setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
			setMaximumSize(new Dimension(Integer.MAX_VALUE, 20));
			JLabel label = new JLabel(Messages.getString("Message.condition"));
			JTextField textField = new RflowTextField(conditions.get(0));
			textField.getDocument().addDocumentListener(new DocumentAdapter() {
				@Override
				public void documentUpdate(DocumentEvent e) {
					Document d = e.getDocument();
					try {
						// Copies the whole field text into the first condition. Only the first
						// branch's condition can be edited here.
						conditions.set(0, d.getText(0, d.getLength()));
						changed = true;
					} catch(BadLocationException e1) {
						e1.printStackTrace();
					}
				}
			});
			textField.addFocusListener(new FocusListener() {
				@Override
				public void focusLost(FocusEvent e) {
					if(changed)
						FlowNode.fireSubflowNodeModelChanged(getParentNode());
					changed = false;
				}
				@Override
				public void focusGained(FocusEvent e) {
				}
			});
			add(label);
			add(textField);
		}
	}

	@Override
	public NodeModel copy() {
		return new IfNodeModel(this, false);
	}

	@Override
	public NodeModel fullCopy() {
		return new IfNodeModel(this, true);
	}

}
