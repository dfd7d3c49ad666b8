/*
 * Provides a one-line code editor strip that shows the command of the single picked flow node.
 * Pick events arrive through pickedStateItemListener and model changes through
 * modelChangeListener, and both go through setModel. setModel loads the command and decides
 * whether it can be edited. When the field loses focus, the edited text is written back on a copy
 * of the model, and that copy is set on the node. Both listeners are exposed as fields for the
 * owning component to register.
 */
package com.cysalix.rflow;

import com.cysalix.rflow.exception.IncompatibleCommandException;
import com.cysalix.rflow.flow.model.FlowNode;
import com.cysalix.rflow.node.NodeModel;
import com.cysalix.rflow.node.NodeModelChangeListener;
import com.cysalix.rflow.tool.CodingTextPane;

import edu.uci.ics.jung.visualization.PickedState;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;
import javax.swing.text.BadLocationException;

@SuppressWarnings("serial")
public class CodeBar extends JPanel {
	private CodingTextPane codeField = new CodingTextPane();
	/**
	 * Captured at construction so setModel can restore the editable colour after showing read-only
	 * nodes in the parent's background.
	 */
	private final Color editableBackground = codeField.getBackground();
	private FlowNode node;

	public CodeBar() {
		this.setLayout(new BorderLayout());
		final Border focusBorder = new LineBorder(Color.GRAY, 1);
		final Border noFocusBorder = new LineBorder(Color.LIGHT_GRAY, 1);
		this.setBorder(noFocusBorder);
		// A fixed 25-pixel height with unbounded width keeps the bar to one line in any layout.
		this.setPreferredSize(new Dimension(Integer.MAX_VALUE, 25));
		this.setMaximumSize(new Dimension(Integer.MAX_VALUE, 25));
		this.setMinimumSize(new Dimension(0, 25));

		codeField.setIntend(false);
		codeField.setFont(Prefs.CODE_FONT_12);

		codeField.addFocusListener(new FocusListener() {
			@Override
			public void focusGained(FocusEvent e) {
				CodeBar.this.setBorder(focusBorder);
			}

			@Override
			public void focusLost(FocusEvent e) {
				CodeBar.this.setBorder(noFocusBorder);
				sendCode2Model();
			}
		});
		codeField.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.isConsumed())
					return;
				switch (e.getKeyCode()) {
				case KeyEvent.VK_ENTER:
					// This requestFocus is CodeBar's own, so focus moves off the text pane, which
					// fires focusLost and commits the code. Consuming the key keeps Enter from
					// inserting a newline.
					requestFocus();
					e.consume();
					break;
				default:
					break;
				}
			}
		});

		this.add(codeField);
	}

	public void clear() {
		try {
			codeField.getDocument().remove(0, codeField.getDocument().getLength());
		} catch (BadLocationException e) {
		}
		codeField.setEditable(false);
	}

	public void setText(String text) {
		// Empty or null text is shown as a single space. The undo history is discarded afterwards
		// so that loading a command cannot be undone as an edit.
		if (text == null || text.length() < 1)
			text = " ";
		codeField.setText(text);
		codeField.setCaretPosition(0);
		codeField.getUndoManager().discardAllEdits();
	}

	private void sendCode2Model() {
		NodeModel model = node == null ? null : node.getModel();
		if (model != null && model.isEditable()) {
			try {
				// Setting the command on a copy means a rejected command leaves the node's current
				// model untouched.
				NodeModel newModel = model.copy();
				newModel.setCommand(codeField.getRawText());
				node.setModel(newModel);
			} catch (IncompatibleCommandException e1) {
				// On an incompatible command the whole text is selected and focus is returned,
				// ready for correction.
				codeField.setSelectionStart(0);
				codeField.setSelectionEnd(codeField.getDocument().getLength());
				codeField.requestFocus();
			}
		}
	}

	private void setModel(FlowNode node) {
		this.node = node;
		NodeModel model = node == null ? null : node.getModel();
		if (model != null) {
			codeField.setEditable(model.isEditable());
			// Read-only models take the parent's background so they look disabled, and their
			// command is shortened by omitCommand.
			if (!model.isEditable()) {
				codeField.setBackground(codeField.getParent().getBackground());
			} else {
				codeField.setBackground(editableBackground);
			}
			String c = model.getCommand();
			setText(model.isEditable() ? c : omitCommand(c));

		} else {
			codeField.setEditable(false);
			codeField.setBackground(codeField.getParent().getBackground());
			setText(null);
		}
	}

	private String omitCommand(String command) {
		// Newlines become two spaces and tabs are dropped so multi-line code fits one line. Text
		// over 50 characters is cut to 50 plus "...", so 60 characters show as 53.
		command = command.replaceAll("\n", "  ");
		command = command.replaceAll("\t", "");
		if (command.length() > 50) {
			command = command.substring(0, 50) + "...";
		}
		return command;
	}

	final ItemListener pickedStateItemListener = new ItemListener() {

		@Override
		public void itemStateChanged(ItemEvent e) {
			PickedState pickedState = (PickedState) e.getSource();
			// Only exactly one picked vertex is shown; zero or several vertices clear the bar.
			if (pickedState.getPickedVertices().size() == 1) {
				FlowNode node = (FlowNode) pickedState.getPickedVertices().iterator().next();
				setModel(node);
			} else {
				setModel(null);
			}

		}
	};

	final NodeModelChangeListener modelChangeListener = new NodeModelChangeListener() {

		@Override
		public void nodeModelChanged(FlowNode node, NodeModel old, NodeModel model) {
			// A reference comparison, so only the node on display is reloaded, for example after
			// sendCode2Model sets its new model.
			if (node == CodeBar.this.node) {
				setModel(node);
			}
		}
	};
}
