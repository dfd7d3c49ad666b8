/*
 * Models a for, while or repeat loop node that wraps one subflow. It keeps a condition string only
 * for loop types that take one. getCommand wraps the subflow's command in the loop keyword and
 * braces. createMainComponent shows the subflow beneath an optional condition field; edits to the
 * field update condition and notify the parent node when the field loses focus.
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
import java.awt.Insets;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

/**
 * ループノード.
 */
public class LoopNodeModel extends SubflowNodeModel {

	LoopType loopType;
	/**
	 * Stays empty for repeat loops, because the constructors copy a condition only when the loop
	 * type takes one.
	 */
	String condition = "";

	public LoopNodeModel(LoopType loopType) {
		this.loopType = loopType;
	}

	LoopNodeModel(LoopType loopType, String condition, ViewLayout layout) {
		super(layout);
		this.loopType = loopType;
		if (loopType.isCondition())
			this.condition = condition;
	}

	private LoopNodeModel(LoopNodeModel model, boolean fullCopy) {
		super(model, fullCopy);
		this.loopType = model.loopType;
		if (loopType.isCondition())
			this.condition = model.condition;
	}

	LoopType getLoopType() {
		return loopType;
	}

	String getCondition() {
		return condition;
	}

	@Override
	public String getCommand() {
		String command = "";
		// For example, WHILE with condition "i<3" gives "while(i<3){\n", then the body, then "}".
		// REPEAT gives "repeat{\n", then the body, then "}".
		if (getLoopType().isCondition())
			command = getLoopType().getCode() + "(" + getCondition() + "){"
					+ '\n';
		else
			command = getLoopType().getCode() + "{" + '\n';
		command += super.getCommand() + "}";
		return command;
	}

	@Override
	public Command getCommandObject() {
		return new BasicCommand(getCommand(), false);
	}

	@Override
	public String getAllCommand() {
		// Appends the condition and then the loop keyword, each after a newline, to the superclass
		// text. A repeat loop contributes an empty condition line.
		return super.getAllCommand() + '\n' + getCondition() + '\n'
				+ getLoopType().getCode();
	}

	@Override
	public String getDefaultTitle() {
		return getLoopType().getCode();
	}

	@Override
	public boolean isOpenSubflow() {
		return false;
	}

	@Override
	JComponent createMainComponent(FlowViewer[] viewers) {
		JPanel panel = new JPanel(new BorderLayout());
		// The condition field appears only for for and while loops. The centre always holds the
		// panel for viewers[0].
		if (getLoopType().isCondition()) {
			ConditionPanel conditionPanel = new ConditionPanel();
			panel.add(conditionPanel, BorderLayout.NORTH);
		}
		panel.add(createFlowPanel(viewers[0]), BorderLayout.CENTER);
		return panel;
	}

	private class ConditionPanel extends JPanel {
		/**
		 * Marks edits made since the last focus loss, so one model-changed event is fired per
		 * editing session.
		 */
		private boolean changed;

		ConditionPanel() {
			changed = false;
			setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
			setMaximumSize(new Dimension(Integer.MAX_VALUE, 25));
			JLabel label = new JLabel(Messages.getString("Message.condition"));
			JTextField textField = new RflowTextField(getCondition());
			Insets m = textField.getMargin();
			// Widens the left margin by 5 pixels and keeps the other margins.
			textField.setMargin(new Insets(m.top, m.left+5, m.bottom, m.right));
			textField.getDocument().addDocumentListener(new DocumentAdapter() {
				@Override
				public void documentUpdate(DocumentEvent e) {
					Document d = e.getDocument();
					try {
						// Each document change copies the full field text into condition.
						condition = d.getText(0, d.getLength());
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
				public void focusGained(FocusEvent e) {}
			});
			add(label);
			add(Box.createHorizontalStrut(2));
			// This zero-width strut raises the row's preferred height to at least 20 pixels.
			add(Box.createVerticalStrut(20));
			add(textField);
		}
	}

	@Override
	public NodeModel copy() {
		return new LoopNodeModel(this, false);
	}

	@Override
	public NodeModel fullCopy() {
		return new LoopNodeModel(this, true);
	}
}
