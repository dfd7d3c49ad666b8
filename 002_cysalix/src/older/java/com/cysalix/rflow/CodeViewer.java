/*
 * Non-modal code dialog that shows the commands of the picked node or picked flow and links text
 * lines back to graph nodes. lineCountMap caches each node's line count and is kept current by
 * graph and model events. update builds the text and lineCumsum from the picked state.
 * CaretHandler maps the caret line to a node, highlights that band in the text and marks the node
 * in the active viewer. update does nothing while the dialog is hidden, and hiding it clears the
 * highlight.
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

/**
 * 選択ノード/パスのコードを表示するビューア
 */
public class CodeViewer extends CodingTextPane implements ItemListener, GraphEventListener, NodeModelChangeListener{

	/**
	 * update handles VIEW_NODE, VIEW_FLOW and VIEW_FLOW_WITH_BRANCH, the last two alike; any other
	 * state shows empty text.
	 */
	public static final int VIEW_NODE = 0;
	public static final int VIEW_FLOW = 1;
	public static final int VIEW_FLOW_WITH_BRANCH = 2;
	public static final int VIEW_FLOW_TO_LAST = 3;

	private Rflow rflow;

	private JDialog dialog;
	/**
	 * ノードが持つコマンドの行数
	 */
	private Map<FlowNode, Integer> lineCountMap = new HashMap<>();
	/**
	 * 選択ノードと行数の累積和を保持する
	 */
	private List<FlowNode> nodeList = new ArrayList<>();
	/**
	 * For flow views, holds the zero-based last text line of each node in nodeList, in the same
	 * order.
	 */
	private Integer[] lineCumsum = new Integer[]{};

	/**
	 * -1 means no line is highlighted.
	 */
	private int currentLineNumber;
	private int viewState = VIEW_FLOW;

	public CodeViewer(Rflow rflow) {
		super();
		this.rflow = rflow;
		setEditorKit(new NoWrapEditorKit());
		addCaretListener(new CaretHandler());
		setOpaque(false);
		// The damaged area covers the whole width of the caret's line, so the highlight band
		// across that row is repainted along with the caret.
		Caret caret = new DefaultCaret() {

			@Override
		    protected synchronized void damage(Rectangle r) {

		        if (r != null) {
		            JTextComponent c = getComponent();
		            x = 0;
		            y = r.y;
		            width = c.getSize().width;
		            height = r.height;
		            repaint();
		        }
		    }

		};
		caret.setBlinkRate(getCaret().getBlinkRate());
		setCaret(caret);

		dialog = new JDialog(rflow.frame, "コード", false);
		dialog.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentShown(ComponentEvent e) {
				update();
			}

			// Hiding clears the node list and the highlighted node, and the viewer is repainted to
			// drop its mark.
			@Override
			public void componentHidden(ComponentEvent e) {
				clear();
				//ダイアログ非表示で更新されているノードの状態を消す
				rflow.getActiveViewer().repaint();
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
		rflow.getActiveViewer().getPickedState().setHighlightNode(null);

	}

	public void update() {
		if (!dialog.isVisible()) return;

		clear();
		List<Integer> lineCumsumList = new ArrayList<>();
		//現在選択されているノードの取得
		FlowState state = rflow.getActiveViewer().getPickedState();
		String command = "";
		switch(viewState) {
		case VIEW_NODE:
			FlowNode node = state.getSelectedNode();
			if (node != null) {
				command = node.getModel().getCommandNewline();
				nodeList.add(node);
				lineCumsumList.add(lineCountMap.get(node));
			}
			break;
		case VIEW_FLOW:
		case VIEW_FLOW_WITH_BRANCH:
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
		default:
			break;
		}
		lineCumsum = lineCumsumList.toArray(new Integer[]{});
		setText(command);
		// Moving the caret to the end fires CaretHandler, which highlights the last node.
		setCaretPosition(getDocument().getLength());
	}

	public void flowModelChanged() {
		for (Object o : rflow.getActiveViewer().getGraph().getVertices())
			putLineCount((FlowNode) o);
	}

	void init() {
		setText("");
		getUndoManager().discardAllEdits();

	}

	public void setViewState(int state) {
		if (viewState != state) {
			viewState = state;
			update();
		}
	}

	/**
	 * Counts the newlines in the command, plus the comment's lines, adding a final newline to the
	 * comment if it lacks one. Example: command "a\nb\n" and comment "x" give 2 + 1 = 3.
	 */
	private void putLineCount(FlowNode node) {
		char[] command = node.getModel().getCommandNewline().toCharArray();
		int lineCount = 0;
		for (char c : command) if (c=='\n') lineCount++;
		String comment = node.getProperty().getComment();
		if (comment != null) {
			if (!comment.endsWith("\n")) comment += '\n';
			for (char c : comment.toCharArray()) if (c=='\n') lineCount++;
		}
		lineCountMap.put(node, lineCount);
	}

	private class CaretHandler implements CaretListener {
		@Override
		public void caretUpdate(CaretEvent e) {
			if (nodeList.isEmpty()) return;

			// Index of the document line that holds the caret.
			int lineNum = getDocument().getDefaultRootElement().getElementIndex(e.getDot());

			if (currentLineNumber == lineNum) return;
			//カレット位置が変更されていないとき

			int i = 0;
			try {
				while (lineCumsum[i] < lineNum) i++;
			} catch (ArrayIndexOutOfBoundsException e1) {
				// 何故か配列オーバーするときがあるので以下の処理を行なわない
				return;
			}
			if (i >= nodeList.size()) {
				//ドキュメントの長さを変更したときに発生
				currentLineNumber = -1;
				// 選択状態は変更されていないはずなので何もしない
				return;
			}
			currentLineNumber = lineNum;
			//選択ノード変更


			Graphics2D g2 = (Graphics2D) getGraphics();
			Insets inset = getInsets();
			// For node 1 with {1, 4}: topLine is 2 and lines is 3, so the band starts 2 line
			// heights below the top inset and is 3 line heights tall.
			int topLine = (i == 0) ? 0 : lineCumsum[i - 1] + 1;
			int lines = lineCumsum[i] - topLine + 1;
			int lineHeight = g2.getFontMetrics().getHeight();
			int h = lineHeight * lines;
			int y = topLine * lineHeight + inset.top;
			hilightRectangle.setRect(inset.left, y, getSize().width - inset.left - inset.right, h);
			((Component)e.getSource()).repaint();

			rflow.getActiveViewer().getPickedState().setHighlightNode(nodeList.get(i));
			rflow.getActiveViewer().repaint();
		}

	}

	// 選択ノードの変更を受け取ってコマンドの変更を行なう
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
		// A new vertex's line count must exist before update sums the counts for the flow.
		putLineCount((FlowNode)(Object) event.getGraphElement());
		update();
	}
	@Override
	public void vertexRemoved(GraphEvent event) {
		lineCountMap.remove((FlowNode) (Object) event.getGraphElement());
	}

	@Override
	public void nodeModelChanged(FlowNode node, NodeModel old, NodeModel model) {
		putLineCount(node);
		update();
	}

	@Override
	public void subflowNodeModelChanged(FlowNode node) {

	}

	private final Color targetNodeColor = new Color(232, 242, 254);
	private Rectangle hilightRectangle = new Rectangle();
	/**
	 * The band is painted before the text; the constructor's setOpaque(false) keeps the pane from
	 * covering it with its background.
	 */
	@Override
	protected void paintComponent(Graphics g) {
		if (!isEmpty() && currentLineNumber >= 0) {
			Graphics2D g2 = (Graphics2D) g;
			g2.setPaint(targetNodeColor);

			g2.fillRect(hilightRectangle.x, hilightRectangle.y, hilightRectangle.width, hilightRectangle.height);
		}
		super.paintComponent(g);
	}

}
