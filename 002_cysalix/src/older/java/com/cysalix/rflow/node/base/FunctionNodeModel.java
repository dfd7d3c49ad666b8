/*
 * Subflow node that wraps the subflow's code in an R function definition. getCommand builds "name
 * <- function(args){", a newline, the subflow's command and "}", and leaves out the assignment
 * when the name is empty. The editing view is a split pane. On the left are a name field and an
 * ArgsTable; on the right is the subflow's flow panel. Both editors write directly into the
 * function and args fields and notify the parent node through
 * FlowNode.fireSubflowNodeModelChanged.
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

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

public class FunctionNodeModel extends SubflowNodeModel {
	String function = "";
	/**
	 * Argument list text including its parentheses, in the form produced by ArgsPanel.toArgString.
	 */
	String args = "()";

	public FunctionNodeModel() {
	}

	FunctionNodeModel(String function, String args, ViewLayout subflow) {
		super(subflow);
		this.function = function;
		this.args = args;
	}

	private FunctionNodeModel(FunctionNodeModel model, boolean fullCopy) {
		super(model, fullCopy);
		this.function = model.function;
		this.args = model.args;
	}

	@Override
	public String getCommand() {
		String command = "";
		// For example, function "f" with args "(x, y = 2)" and subflow command B gives "f <-
		// function(x, y = 2){\nB}".
		if (function.length() > 0) {
			command += function + " <- ";
		}
		command += "function" + args + "{" + '\n';
		command += super.getCommand() + "}";

		return command;
	}

	@Override
	public Command getCommandObject() {
		// The whole definition is one command and is not split into sentences.
		return new BasicCommand(getCommand(), false);
	}

	@Override
	public String getAllCommand() {
		// Appends the argument text and then the word "function", each on its own line, after the
		// base class's text.
		return super.getAllCommand() + '\n' + args + '\n' + "function";
	}

	@Override
	public boolean isOpenSubflow() {
		return false;
	}

	@Override
	JComponent createMainComponent(FlowViewer[] viewer) {

		ArgsPanel argsPanel = new ArgsPanel();
		// The same width sets the divider location, so the left panel opens at its preferred
		// width.
		int tableWidth = 200;
		argsPanel.setPreferredSize(new Dimension(tableWidth,
				viewer[0].getPreferredSize().height));
		JPanel panel = new JPanel(new BorderLayout());
		FunctionPanel funcPanel = new FunctionPanel();
		panel.add(funcPanel, BorderLayout.NORTH);
		panel.add(argsPanel, BorderLayout.CENTER);
		JSplitPane sp = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, panel,
				createFlowPanel(viewer[0]));
		sp.setDividerLocation(tableWidth);
		return sp;
	}

	private class FunctionPanel extends JPanel {
		/**
		 * Set by every text change and cleared on focus loss, so the parent is notified once per
		 * editing session while update() still runs on each change.
		 */
		private boolean changed = false;

		FunctionPanel() {
			setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
			setMaximumSize(new Dimension(Integer.MAX_VALUE, 20));

			JLabel label = new JLabel(Messages.getString("Message.function_name")); //$NON-NLS-1$
			JTextField textField = new RflowTextField(function);
			textField.getDocument().addDocumentListener(new DocumentAdapter() {
				@Override
				public void documentUpdate(DocumentEvent e) {
					Document d = e.getDocument();
					try {
						// Reads the whole field text on each document change, so the function
						// field always matches what is shown.
						function = d.getText(0, d.getLength());
						FunctionNodeModel.this.update();
						changed = true;
					} catch (BadLocationException e1) {
						e1.printStackTrace();
					}
				}
			});
			textField.addFocusListener(new FocusListener() {
				@Override
				public void focusLost(FocusEvent e) {
					if (changed)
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

	private class ArgsPanel extends JPanel {
		ArgsPanel() {
			setLayout(new BorderLayout());
			final ArgsTable table = new ArgsTable();
			ArgListMod list = ArgListMod.toArgList(args);
			// When the args text cannot be turned into a list, the table starts empty instead.
			if(list==null) list = new ArgListMod();
			table.setArgsList(list);
			table.getModel().addTableModelListener(new TableModelListener() {
				@Override
				public void tableChanged(TableModelEvent e) {
					// Every table event, including blank-row and removal events, rebuilds args
					// from a clone of the entries and notifies the parent.
					args = toArgString(table.getArgsList());
					FlowNode.fireSubflowNodeModelChanged(getParentNode());
				}
			});

			JScrollPane pane = new JScrollPane(table);
			add(pane);
		}

		private String toArgString(ArgListMod list) {
			String s = "(";
			for (ArgEntry entry : list) {
				// Entries for which isParam is false are skipped, and isValue decides whether " =
				// value" is added. For example, x without a value and y with value 2 give "(x, y =
				// 2)".
				if(!entry.isParam())continue;
				s += entry.getParam();
				if (entry.isValue()) {
					s += " = " + entry.getValue();
				}
				s += ", ";
			}
			// A length over 1 means at least one entry was written, so the trailing ", " is cut
			// off; with no entries the result is "()".
			if (s.length() > 1)
				s = s.substring(0, s.length() - 2);
			s += ")";
			return s;
		}
	}

	@Override
	public String getDefaultTitle() {
		return function + "()";
	}

	@Override
	public NodeModel copy() {
		// copy passes false and fullCopy passes true to the base constructor; both copy the name
		// and argument text.
		return new FunctionNodeModel(this, false);
	}

	@Override
	public NodeModel fullCopy() {
		return new FunctionNodeModel(this, true);
	}

}
