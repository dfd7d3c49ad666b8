/*
 * One-line editor bar that shows the R command of the single node selected in a flow viewer. load
 * hooks the bar to the viewer's selection and to node model changes and starts auto-completion;
 * unload clears the bar and undoes these steps. Selecting a node loads its command through
 * setModel. Edits go back to the model when the field loses focus, which Enter forces, or when the
 * selection moves to another node. Read-only models show a shortened summary on the panel
 * background.
 */
package com.cysalix.rflow.ui.base;

import com.cysalix.rflow.core.app.r.base.RUtility;
import com.cysalix.rflow.core.flow.FlowNode;
import com.cysalix.rflow.core.flow.FlowNodeSelectionEvent;
import com.cysalix.rflow.core.flow.FlowNodeSelectionEventHandler;
import com.cysalix.rflow.node.NodeModel;
import com.cysalix.rflow.node.NodeModelChangeListener;
import com.cysalix.rflow.ui.app.r.script.AbstractRCodingTextArea;
import com.cysalix.rflow.ui.app.r.script.RCodingTextArea;
import com.cysalix.rflow.ui.common.component.SideBorder;
import com.cysalix.rflow.ui.flow.FlowViewer;

import edu.uci.ics.jung.visualization.PickedState;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.text.BadLocationException;

public class CodeBar extends JPanel implements FlowNodeSelectionEventHandler, NodeModelChangeListener {
	
	private AbstractRCodingTextArea codeField;
	private JLabel iconLabel;
	private FlowNode node;
	private FlowViewer viewer;
	
	/**
	 * Shared background for non-editable nodes, read once from the look and feel when the class
	 * loads.
	 */
	static private final Color background;
	static {
		background = UIManager.getColor("Panel.background");
	}
		
	public CodeBar(FlowViewer viewer) {
		super();

		codeField = new RCodingTextArea();
		iconLabel = new JLabel();
		
		this.viewer = viewer;
		
		this.setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
	
		final Border focusBorder = new SideBorder(4, Color.ORANGE);
		final Border noFocusBorder = new SideBorder(4, Color.LIGHT_GRAY);
		setBorder(noFocusBorder);
		
		// The fixed height and unbounded width let the box layout stretch the bar across without
		// making it taller.
		final int barHeight = 25;
		this.setPreferredSize(new Dimension(Integer.MAX_VALUE, barHeight));
		this.setMaximumSize(new Dimension(Integer.MAX_VALUE, barHeight));
		this.setMinimumSize(new Dimension(0, barHeight));
		
		iconLabel.setPreferredSize(new Dimension(25, 25));
		iconLabel.setHorizontalAlignment(SwingConstants.CENTER);
		this.add(iconLabel);
		
		codeField.setBorder(new EmptyBorder(4, 3, 3, 3));
		codeField.setHighlightCurrentLine(false);
		codeField.setMarkOccurrences(false);
		codeField.setLineWrap(false);
		codeField.addFocusListener(new FocusListener() {
			@Override
			public void focusGained(FocusEvent e) {
				// The orange border marks focus only for editable models. Losing focus always
				// restores the grey border and commits the text.
				if (codeField.isEditable()) {
					setBorder(focusBorder);
				}
			}
			
			@Override
			public void focusLost(FocusEvent e) {
				setBorder(noFocusBorder);
				sendCode2Model();
			}
		});
		// Enter is bound to leave the field instead of inserting a newline: focus is requested for
		// the bar panel, so the field's focus loss commits the code.
		codeField.getActionMap().put("CodeBar.Enter", new AbstractAction() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				requestFocusInWindow();
			}
		});
		
		codeField.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "CodeBar.Enter");
		
		JScrollPane cspane = new JScrollPane(codeField);
		cspane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		cspane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
		cspane.setBorder(null);
		this.add(cspane);
	}
	
	public void load() {
		viewer.getPickedState().addSelectionEventHandler(this);
		FlowNode.addNodeModelChangeListener(this);
		update(viewer.getPickedState());
		codeField.startAutoCompletionNotifier();
	}
	
	public void unload() {
		codeField.endAutoCompletionNotifier();
		clear();
		viewer.getPickedState().removeSelectionEventHandler(this);
		FlowNode.removeNodeModelChangeListener(this);
	}
	
	public void clear() {
		// The node is dropped before the text is removed, so a later focus loss cannot write the
		// emptied field into the previous model. The removal covers exactly the whole document, so
		// the ignored exception is not expected.
		node = null; 
		try {
			codeField.getDocument().remove(0, codeField.getDocument().getLength());
		} catch (BadLocationException e) {
			// just ignore
		}
		codeField.setEditable(false);
		this.setBackground(background);
		codeField.setBackground(background);
		iconLabel.setIcon(null);
		this.repaint();
	}
	
	public void setText(String text) {
		if (text == null || text.length() < 1) {
			codeField.setText("");
		} else {
			codeField.setText(text);
		}
		// The caret goes back to the start so the beginning of the command is visible. The undo
		// history is discarded so undo cannot restore another node's code.
		codeField.setCaretPosition(0);
		codeField.discardAllEdits();
	}
	
	public void startEditing() {
		codeField.requestFocusInWindow();
	}
	
	private void sendCode2Model() {
		NodeModel model = node == null ? null : node.getModel();
		if (model != null && model.isEditable()) {
			// The stored command is compared without trailing newlines and written back with a
			// newline appended, so unchanged text fires no event. The fired event comes back
			// through nodeModelChanged and reloads the same node.
			String code = RUtility.trimNewLine(model.getCommand());
			if (!code.equals(codeField.getText())) {
				model.setCommand(RUtility.appendNewLine(codeField.getText()));
				FlowNode.fireNodeModelChanged(node);
			}
		}
	}
	
	private void setModel(FlowNode node) {
		// Pending edits belong to the old node, so they are committed before the field is
		// reloaded; selecting the same node again skips this step.
		if (this.node != null && this.node != node) {
			sendCode2Model();
		}

		this.node = node;
		NodeModel model = node == null	? null : node.getModel();
		if (model == null) {
			clear();
		} else {
			// set editable
			codeField.setEditable(model.isEditable());
			
			// set background color
			if (!model.isEditable()) {
				this.setBackground(background);
				codeField.setBackground(background);
			} else {
				this.setBackground(Color.WHITE);
				codeField.setBackground(Color.WHITE);
			}
			
			// set code text
			String text = RUtility.trimNewLine(model.getCommand());
			if (!model.isEditable()) {
				text = omitCommand(text);
			}
			setText(text);

			// set icon
			Icon icon = node.getSmallIcon();
			iconLabel.setIcon(icon);
			
			this.revalidate();
			this.repaint();
		}
	}

	private String omitCommand(String command) {
		// Newlines become two spaces and tabs are removed, then anything past 50 characters is cut
		// and marked: a 60-character command shows its first 50 characters plus "...".
		String code = command.replaceAll("\n", "  ").replaceAll("\t", "");
		if (code.length() > 50) {
			code = code.substring(0, 50) + "...";
		}
		return code;
	}

	public void update(PickedState state) {
		FlowNode node = null;
		// The bar is cleared when zero or several vertices are picked, or when the node belongs to
		// a graph other than the viewer's.
		if (state.getPickedVertices().size() == 1) {
			node = (FlowNode) (state.getPickedVertices().iterator().next());
			if (viewer != null && viewer.getGraph() != node.getGraph()) {
				node = null;
			}
		}
		setModel(node);
	}

	@Override
	public void flowSelectionChanged(FlowNodeSelectionEvent e) {
		update(e.getState());
	}

	@Override
	public void nodeModelChanged(FlowNode node) {
		// Changes to other nodes are ignored; the shown node is reloaded to pick up its new
		// command.
		if (node == this.node) {
			setModel(node);
		}
	}
	
	@Override
	public void subflowNodeModelChanged(FlowNode flowNode) {
		// do nothing
	}
}
