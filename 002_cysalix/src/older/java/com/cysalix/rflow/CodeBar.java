/*
 * Single-line editor bar that shows and edits the command of the one node picked in a flow viewer.
 * itemStateChanged chooses the node, and setModel fills in the field, the icon and the colours.
 * sendCode2Model writes the edited text back as a copied model when the field loses focus, and
 * node model and property events refresh the bar.
 */
package com.cysalix.rflow;

import com.cysalix.rflow.exception.IncompatibleCommandException;
import com.cysalix.rflow.flow.FlowViewer;
import com.cysalix.rflow.flow.model.FlowNode;
import com.cysalix.rflow.node.NodeModel;
import com.cysalix.rflow.node.NodeModelChangeListener;
import com.cysalix.rflow.node.NodeProperty;
import com.cysalix.rflow.node.NodePropertyChangeListener;
import com.cysalix.rflow.tool.CodingTextPane;
import com.cysalix.rflow.util.NoWrapEditorKit;
import com.cysalix.rflow.util.SideBorder;

import edu.uci.ics.jung.visualization.PickedState;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.text.BadLocationException;

/**
 * コードバー
 *
 */
public class CodeBar extends JPanel implements ItemListener, NodeModelChangeListener, NodePropertyChangeListener{

	private CodingTextPane codeField = new CodingTextPane();

	/**
	 * Node currently shown; null when nothing or more than one node is picked.
	 */
	private FlowNode node;
	private FlowViewer viewer;

	private JLabel iconLabel = new JLabel();

	private static final Color background = UIManager.getColor("Panel.background");


	public CodeBar(FlowViewer viewer) {
		this.viewer = viewer;

		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		// The left side border is gray while the field has focus and light gray otherwise.
		final Border focusBorder = new SideBorder(SwingConstants.LEFT, Color.GRAY);
		final Border noFocusBorder = new SideBorder(SwingConstants.LEFT, Color.LIGHT_GRAY);
		setBorder(noFocusBorder);

		// The height is fixed at 25 pixels while the width may stretch, so layouts that honour the
		// maximum size keep the bar one line tall.
		int height = 25;
		setPreferredSize(new Dimension(Integer.MAX_VALUE, height));
		setMaximumSize(new Dimension(Integer.MAX_VALUE, height));
		setMinimumSize(new Dimension(0, height));

		iconLabel.setPreferredSize(new Dimension(25, 25));
		iconLabel.setHorizontalAlignment(SwingConstants.CENTER);
		add(iconLabel);

		codeField.setBorder(new EmptyBorder(4, 3, 3, 3));
		codeField.setEditorKit(new NoWrapEditorKit());
		codeField.setIntend(false);
		codeField.setFont(Prefs.CODE_FONT_12);
		codeField.addFocusListener(new FocusListener() {

			@Override
			public void focusGained(FocusEvent e) {
				setBorder(focusBorder);

			}
			@Override
			public void focusLost(FocusEvent e) {
				// Losing focus is what commits the edited text to the node.
				setBorder(noFocusBorder);
				sendCode2Model();

			}

		});

		codeField.addKeyListener(new KeyAdapter() {

			@Override
			public void keyPressed(KeyEvent e) {
				if (e.isConsumed()) return;
				switch (e.getKeyCode()) {
				// Enter does not add a line break. Consuming the event keeps the editor from
				// handling it, and focus is moved to the bar so that focusLost commits the code.
				case KeyEvent.VK_ENTER:
					requestFocus();
					e.consume();
					break;
				default:
					break;
				}
			}

		});


		JScrollPane sp = new JScrollPane(codeField);
		// Scroll bars are hidden in both directions to keep the bar one row high.
		sp.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		sp.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
		sp.setBorder(null);
		add(sp);
	}

	/**
	 * Empties the field, makes it read-only and gives it the panel background, as shown when no
	 * single node is picked.
	 */
	public void clear() {
		try {
			codeField.getDocument().remove(0, codeField.getDocument().getLength());
		}catch (BadLocationException e) {
			// ignore
		}
		codeField.setEditable(false);
		setBackground(background);
		codeField.setBackground(background);
		iconLabel.setIcon(null);
		repaint();
	}

	public void setText(String text) {
		// Null or empty text is shown as a single space. The undo history is then discarded, so
		// undo cannot bring back text from the previously shown node.
		if (text == null || text.length() < 1) {
			codeField.setText(" ");
		} else {
			codeField.setText(text);
		}

		codeField.setCaretPosition(0);
		codeField.getUndoManager().discardAllEdits();
	}

	/**
	 * モデルにコードを反映する
	 * コマンドが解析されるので
	 * 　エラーの場合はテキストを全選択してフォーカスを戻す
	 */
	private void sendCode2Model() {
		// Only editable models are written back. The command is set on a copy, and the node
		// receives the copy only if setCommand does not throw. On IncompatibleCommandException the
		// node keeps its old model, and the text is selected with focus returned for correction.
		NodeModel model = (node == null) ? null : node.getModel();

		if (model == null || !model.isEditable()) return;
		try {
			NodeModel newModel = model.copy();
			newModel.setCommand(codeField.getRawText());
			node.setModel(newModel);
		} catch (IncompatibleCommandException e1) {
			codeField.selectAll();
			codeField.requestFocus();
		}
	}

	/**
	 * コードバーを指定モデルに変更する
	 * @param node
	 */
	private void setModel(FlowNode node) {
		this.node = node;
		NodeModel model = (node == null) ? null : node.getModel();
		// Editable models get a white background and the full command; read-only ones keep the
		// panel colour and show a shortened command.
		if (model != null) {
			codeField.setEditable(model.isEditable());
			if (!model.isEditable()) {
				setBackground(background);
				codeField.setBackground(background);

			} else {
				setBackground(Color.WHITE);
				codeField.setBackground(Color.WHITE);

			}
			String c = model.getCommand();
			setText(model.isEditable() ? c : omitCommand(c));
			Icon icon = node.getSmallIcon();
			iconLabel.setIcon(icon);
			repaint();
		} else {
			clear();
		}
	}

	/**
	 * コードを一行で省略した文字列にして返す
	 * 内部で数行にまたがるコードをは1行にするとともに、文字部分を減らす
	 * @param command
	 * @return
	 */
	private String omitCommand(String command) {
		//改行を空白に置換し、タブを削除する
		String omitted = command.replaceAll("\n", "  ");
		omitted = omitted.replaceAll("\t", "");
		// Example: "a\n\tb" has become "a  b" by here; a result longer than 50 characters is cut
		// to its first 50 plus "...", 53 in all.
		if (omitted.length() > 50)
			omitted = omitted.substring(0, 50) + "...";
		return omitted;
	}

	@Override
	public void itemStateChanged(ItemEvent e) {
		PickedState pickedState = (PickedState)e.getSource();
		// A node is shown only when exactly one vertex is picked and, if a viewer was given, that
		// vertex is in its graph; any other selection clears the bar.
		if(pickedState.getPickedVertices().size() == 1) {
			FlowNode node = (FlowNode)pickedState.getPickedVertices().iterator().next();
			if (viewer == null || viewer.getGraph().getVertices().contains(node)) {
				setModel(node);
				return;
			}
		}
		setModel(null);

	}

	@Override
	public void nodeModelChanged(FlowNode node, NodeModel old, NodeModel model) {
		// Reloads only when the changed node is the one on display.
		if (node == this.node) setModel(node);
	}

	@Override
	public void subflowNodeModelChanged(FlowNode node) {
	}

	@Override
	public void nodePropertyChanged(FlowNode node, NodeProperty old,
			NodeProperty property) {
		iconLabel.setIcon(node.getSmallIcon());
		repaint();

	}
}
