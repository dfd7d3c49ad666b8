/*
 * Shows, in a non-modal dialog, the R code of the selected node or of the selected flow, and ties
 * the caret position to graph highlighting. A per-node line count is refreshed on vertex
 * additions, model changes and flowModelChanged. update turns those counts into a cumulative line
 * table parallel to nodeList. A caret move finds the node whose block holds the caret line, paints
 * a band behind that block and sets the node as the highlight in the shared flow state. update
 * does nothing while the dialog is hidden, and hiding it clears the list and the highlight.
 */
package com.cysalix.rflow;

import com.cysalix.rflow.flow.FlowState;
import com.cysalix.rflow.flow.FlowUtil;
import com.cysalix.rflow.flow.model.FlowNode;
import com.cysalix.rflow.node.NodeModel;
import com.cysalix.rflow.node.NodeModelChangeListener;
import com.cysalix.rflow.tool.CodingTextPane;
import com.cysalix.rflow.util.NoWrapEditorKit;

import edu.uci.ics.jung.graph.event.GraphEvent;
import edu.uci.ics.jung.graph.event.GraphEventListener;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.text.Caret;
import javax.swing.text.DefaultCaret;
import javax.swing.text.JTextComponent;

@SuppressWarnings("serial")
public class CodeViewer extends CodingTextPane implements ItemListener, GraphEventListener, NodeModelChangeListener {
	/**
	 * Modes for setViewState. update handles VIEW_NODE and the two flow modes, and treats both
	 * flow modes alike; VIEW_FLOW_TO_LAST matches no case, so the text is left empty.
	 */
	public static final int VIEW_NODE = 0;
	public static final int VIEW_FLOW = 1;
	public static final int VIEW_FLOW_WITH_BRANCH = 2;
	public static final int VIEW_FLOW_TO_LAST = 3;

	private Rflow rflow;
	private JDialog dialog;
	/**
	 * Number of lines each node's code takes, as counted by putLineCount.
	 */
	private Map<FlowNode, Integer> lineCountMap = new HashMap<FlowNode, Integer>();
	private java.util.List<FlowNode> nodeList = new ArrayList<FlowNode>();
	/**
	 * Entry i holds the 0-based last line of the i-th node's block in the shown text.
	 */
	private Integer[] lineCumsum = new Integer[0];
	/**
	 * -1 means no block is highlighted. CaretHandler also uses this value to skip repeated moves
	 * within the same line.
	 */
	private int currentLineNumber;
	private int viewState = VIEW_FLOW;

	/**
	 * @param rflow
	 */
	public CodeViewer(final Rflow rflow) {
		this.rflow = rflow;
		setEditorKit(new NoWrapEditorKit());
		addCaretListener(new CaretHandler());
		setOpaque(false);

		// カーソルの点滅間隔を設定する
		Caret caret = new DefaultCaret() {
			// 再描画範囲を行の全幅にする
			@Override
			protected synchronized void damage(Rectangle r) {
				// Widens the repaint area to the full width of the caret's line, so the highlight
				// band is redrawn along with it.
				if (r != null) {
					JTextComponent c = getComponent();
					this.x = 0;
					this.y = r.y;
					this.width = c.getSize().width;
					this.height = r.height;
					repaint();
				}
			}
		};
		// Keeps the default caret's blink rate on the replacement caret.
		caret.setBlinkRate(getCaret().getBlinkRate()); // 元の値を指定
		setCaret(caret);

		dialog = new JDialog(rflow.frame, "コード", false);
		dialog.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentShown(ComponentEvent e) {
				update();
			}

			@Override
			public void componentHidden(ComponentEvent e) {
				// Hiding the dialog drops the node list and the highlight node, then repaints the
				// graph so its highlight disappears.
				clear();
				rflow.viewer.repaint();
			}
		});

		JScrollPane pane = new JScrollPane(this);
		pane.getViewport().setBackground(Color.WHITE);
		dialog.getContentPane().add(pane);
		dialog.pack();
	}

	public JDialog getDialog() {
		return dialog;
	}

	public boolean isEmpty() {
		return nodeList.isEmpty();
	}

	private void clear() {
		currentLineNumber = -1;
		nodeList.clear();
		rflow.state.setHighlightNode(null);
	}

	public void update() {
		if (!dialog.isVisible())
			return;
		clear();

		List<Integer> lineCumsumList = new ArrayList<Integer>();
		FlowState state = rflow.viewer.getPickedState();
		String command = "";
		switch (viewState) {
			case VIEW_NODE:
				FlowNode node = state.getSelectedNode();
				if (node != null) {
					command = node.getModel().getCommandNewline();
					nodeList.add(node);
					lineCumsumList.add(lineCountMap.get(node));
				}
				break;
			case CodeViewer.VIEW_FLOW:
			case CodeViewer.VIEW_FLOW_WITH_BRANCH:

				List<FlowNode> nodes = state.getSelectionNodeFlow();
				if (!nodes.isEmpty()) {
					command = FlowUtil.getCommandFromStream(nodes, true);
					int line = -1;
					for (FlowNode flowNode : nodes) {
						nodeList.add(flowNode);
						line += lineCountMap.get(flowNode);
						lineCumsumList.add(line);
					}
				}
				break;
		}

		lineCumsum = lineCumsumList.toArray(new Integer[0]);
		setText(command);
		setCaretPosition(getDocument().getLength());
	}

	public void flowModelChanged() {
		// Recounts the lines of every vertex currently in the graph.
		for (Object o : rflow.viewer.getGraph().getVertices()) {
			putLineCount((FlowNode) o);
		}
	}

	void init() {
		setText("");
		getUndoManager().discardAllEdits();
	}

	public void setViewState(int state) {
		if (viewState != state) {
			this.viewState = state;
			update();
		}
	}

	private void putLineCount(FlowNode node) {
		// Counts the newlines in the command, then in the comment, adding one newline if the
		// comment lacks a trailing one. A command "a\nb\n" with the comment "note" gives 2 + 1 = 3
		// lines.
		char[] command = node.getModel().getCommandNewline().toCharArray();

		int lineCount = 0;
		for (char c : command) {
			if (c == Constants.NEWLINE) {
				lineCount++;
			}
		}

		String comment = node.getModel().getProperty().getComment();
		if (comment != null) {
			if (!comment.endsWith(Constants.NEWLINE_STR)) {
				comment += Constants.NEWLINE;
			}
			for (char c : comment.toCharArray()) {
				if (c == Constants.NEWLINE) {
					lineCount++;
				}
			}
		}
		lineCountMap.put(node, lineCount);
	}

	private class CaretHandler implements CaretListener {
		@Override
		public void caretUpdate(CaretEvent e) {
			if (nodeList.isEmpty())
				return;
			int dot = e.getDot();
			int lineNum = getDocument().getDefaultRootElement().getElementIndex(dot);
			// The caret is still on the same line, so the highlight is already correct.
			if (currentLineNumber == lineNum) {
				return;
			}

			// 選択位置からフロー種別を探し出す
			int i = 0;

			try {
				while (lineCumsum[i++] < lineNum) {
				}
				i--;
			} catch (ArrayIndexOutOfBoundsException ex) {
				// 選択無
				return;
			}
			if (i >= nodeList.size()) {
				currentLineNumber = -1;
				return;
			}
			// 選択した行の表示範囲を表す矩形を取得する
			currentLineNumber = lineNum;
			Graphics2D g2 = (Graphics2D) getGraphics();
			Insets inset = getInsets();
			int topLine = i == 0 ? 0 : lineCumsum[i - 1] + 1;
			int lines = lineCumsum[i] - topLine + 1;

			int lineHeight = g2.getFontMetrics().getHeight();
			int h = lineHeight * lines;
			int y = topLine * lineHeight + inset.top;
			hilightRectangle.setRect(inset.left, y, getSize().width - inset.left - inset.right, h);

			// 選択した行とフロー種別手段表すグラフィックを現在のフローに設定する
			// 選択領域を再描画する
			((Component) e.getSource()).repaint();
			// The graph's highlight follows the block under the caret.
			rflow.state.setHighlightNode(nodeList.get(i));
			rflow.viewer.repaint();
		}
	}

	@Override
	public void itemStateChanged(ItemEvent e) {
		update();
	}

	@Override
	public void edgeAdded(GraphEvent event) {
	}

	@Override
	public void edgeRemoved(GraphEvent event) {
	}

	@Override
	public void vertexAdded(GraphEvent event) {
		putLineCount((FlowNode) event.getGraphElement());
		update();
	}

	@Override
	public void vertexRemoved(GraphEvent event) {
		// Only the count entry is removed here; the text changes on the next update.
		lineCountMap.remove((FlowNode) event.getGraphElement());
	}

	@Override
	public void nodeModelChanged(FlowNode node, NodeModel old, NodeModel model) {
		putLineCount(node);
		update();
	}

	private final Color targetNodeColor = new Color(232, 242, 254);

	private Rectangle hilightRectangle = new Rectangle();

	@Override
	protected void paintComponent(Graphics g) {
		// The band is filled before super.paintComponent so the text draws on top. Because
		// setOpaque(false) is set, the pane does not paint its background over the band.
		if (!isEmpty() && currentLineNumber >= 0) {
			// 背景を塗るつぶす
			Graphics2D g2 = (Graphics2D) g;
			g2.setPaint(targetNodeColor);
			g2.fillRect(hilightRectangle.x, hilightRectangle.y, hilightRectangle.width, hilightRectangle.height);
		}
		super.paintComponent(g);
	}

}
