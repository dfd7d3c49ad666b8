/*
 * Swing UI delegate for the coding text areas. It picks the view that lays out each document
 * element and installs a caret whose scrolling and focus styling follow flags of the owning
 * CodingTextArea. It paints that area's own highlights before the library's line highlights, and
 * rebinds the plain and Shift Up and Down keys. The caret and highlight code changes behavior only
 * when the component is a CodingTextArea; for any other component the library behavior is kept.
 * The Up and Down actions are registered under names that the input map then binds to the arrow
 * keys, so both overrides must use the same names.
 */
package com.cysalix.rflow.ui.common.component;

import com.cysalix.rflow.ui.app.r.script.RCodingTextField;
import com.cysalix.rflow.ui.app.r.script.RSyntaxFieldView;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.Deque;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.text.Caret;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.Element;
import javax.swing.text.View;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rsyntaxtextarea.RSyntaxTextAreaUI;
import org.fife.ui.rtextarea.ConfigurableCaret;
import org.fife.ui.rtextarea.RTextArea;

/**
 * コード記述向けTextAreaのUI<br>
 * コード記述に使用しやすいよう、以下の機能が追加されている。<br>
 * <dl>
 * <dt>カスタムキャレット</dt>
 * <dd>フォーカスの取得・喪失に応じてキャレットの表示を切り替える</dd>
 * <dt>キャレット移動時のスクロール抑制</dt>
 * <dd>CodingTextAreaの設定に応じて、キャレット移動時のスクロールを行わない</dd>
 * <dt>行ハイライト</dt>
 * <dd>CodingTextAreaが持つハイライトを描画する</dd>
 * <dt>↑↓キーの挙動</dt>
 * <dd>先頭行で↑キーを押すと行頭へ、末行で↓キーを押すと行末へ移動する</dd>
 * </dl>
 */
public class CodingTextAreaUI extends RSyntaxTextAreaUI {

	/**
	 * コンストラクタ
	 * @param textArea コード記述用TextArea
	 */
	public CodingTextAreaUI(JComponent textArea) {
		super(textArea);
	}

	// ---- overwrite methods
	/* (非 Javadoc)
	 * @see org.fife.ui.rtextarea.RTextAreaUI#create(javax.swing.text.Element)
	 */
	@Override
	public View create(Element elem) {
		// Chooses the view from the component's state: a wrapping area gets the wrapped view, an
		// RCodingTextField the field view, and any other RSyntaxTextArea the plain coding view.
		// Line wrap is tested first, so a wrapping RCodingTextField still gets the wrapped view.
		RTextArea rta = getRTextArea();
		if (rta instanceof RSyntaxTextArea) {
			View v;
			if (((RSyntaxTextArea)rta).getLineWrap()) {
				v = new CodingWrappedSyntaxView(elem);
			}
			else if (rta instanceof RCodingTextField) {
				v = new RSyntaxFieldView(elem);
			}
			else {
				v = new CodingSyntaxView(elem);
			}
			return v;
		}
		// Components that are not an RSyntaxTextArea get no view from this UI.
		return null;
	}

	/* (非 Javadoc)
	 * @see org.fife.ui.rtextarea.RTextAreaUI#createCaret()
	 */
	@Override
	protected Caret createCaret() {
		// The anonymous caret reads the owning text area through the enclosing UI on every event,
		// so flag changes on the CodingTextArea take effect on the next caret event without
		// creating a new caret.
		ConfigurableCaret caret = new ConfigurableCaret() {
			@Override
			protected void adjustVisibility(Rectangle nloc) {
				// When the area asks for caret scrolling to stop, returning before the superclass
				// call keeps the viewport where it is, even if the caret moves out of sight.
				if (CodingTextAreaUI.this.textArea instanceof CodingTextArea) {
					if (((CodingTextArea)CodingTextAreaUI.this.textArea).isStopCaretScroll()) {
						return;		// caret will not scroll
					}
				}
				super.adjustVisibility(nloc);
			}
			@Override
			public void focusGained(FocusEvent e) {
				// With caret tracing on, the caret is styled as active before the superclass
				// handles the focus gain. A disabled area skips the restyling.
				if (CodingTextAreaUI.this.textArea.isEnabled()) {
					if (CodingTextAreaUI.this.textArea instanceof CodingTextArea) {
						CodingTextArea cta = (CodingTextArea)CodingTextAreaUI.this.textArea;
						if (cta.isCaretTrace()) {
							cta.configureActiveCaret(this);
							this.setVisible(true);
						}
					}
				}
				super.focusGained(e);
			}
			@Override
			public void focusLost(FocusEvent e) {
				// The superclass runs first here, and DefaultCaret hides the caret on focus loss.
				// Making it visible afterwards keeps an inactive-styled caret on screen, so the
				// position still shows while another component has focus.
				super.focusLost(e);
				if (CodingTextAreaUI.this.textArea.isEnabled()) {
					if (CodingTextAreaUI.this.textArea instanceof CodingTextArea) {
						CodingTextArea cta = (CodingTextArea)CodingTextAreaUI.this.textArea;
						if (cta.isCaretTrace()) {
							cta.configureInactiveCaret(this);
							this.setVisible(true);
						}
					}
				}
			}
		};
		// 点滅速度 500msec
		caret.setBlinkRate(500);
		return caret;
	}

	/* (非 Javadoc)
	 * @see org.fife.ui.rtextarea.RTextAreaUI#paintLineHighlights(java.awt.Graphics)
	 */
	@Override
	protected void paintLineHighlights(Graphics g) {
		// The area's own highlights are painted first, in the deque's iteration order, and each
		// receives the visible rectangle. The library's highlights are then drawn over them.
		if (textArea instanceof CodingTextArea) {
			Deque<Highlight> highlights = ((CodingTextArea)textArea).getHighlights();
			// A null deque only means the area has no highlights of its own; the library's
			// highlights are still painted.
			if (highlights != null) {
				Rectangle visibleRect = textArea.getVisibleRect();
				for (Highlight high : highlights) {
					high.paint(g, (CodingTextArea)textArea, visibleRect);
				}
			}
		}
		super.paintLineHighlights(g);
	}

	// -------- input behavior
	/* (非 Javadoc)
	 * @see org.fife.ui.rsyntaxtextarea.RSyntaxTextAreaUI#createRTextAreaActionMap()
	 */
	@Override
	protected ActionMap createRTextAreaActionMap() {
		// The inherited map is extended rather than replaced. This keeps the begin-line, end-line,
		// up and down actions that Up and Down look up and delegate to.
		ActionMap map = super.createRTextAreaActionMap();
		map.put("CodingTextArea.Up", new Up(false));
		map.put("CodingTextArea.UpSelection", new Up(true));
		map.put("CodingTextArea.Down", new Down(false));
		map.put("CodingTextArea.DownSelection", new Down(true));
		return map;
	}

	/* (非 Javadoc)
	 * @see org.fife.ui.rsyntaxtextarea.RSyntaxTextAreaUI#getRTextAreaInputMap()
	 */
	@Override
	protected InputMap getRTextAreaInputMap() {
		// Only the unmodified and Shift arrow keys are rebound; other arrow combinations keep
		// whatever the inherited map binds.
		InputMap map = super.getRTextAreaInputMap();
		// 1行目にキャレットがある場合、↑キーを押すと「行先頭」へ移動するようにオーバーライド
		map.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), "CodingTextArea.Up");
		map.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, InputEvent.SHIFT_DOWN_MASK), "CodingTextArea.UpSelection");
		// 末行にキャレットがある場合、↓キーを押すと「行末」へ移動するようにオーバーライド
		map.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), "CodingTextArea.Down");
		map.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, InputEvent.SHIFT_DOWN_MASK), "CodingTextArea.DownSelection");
		return map;
	}

	/**
	 * 1行目にキャレットがある場合、↑キーを押すと「行先頭」へ移動する
	 */
	private static class Up extends AbstractAction {
		/**
		 * True for the Shift variant, which extends the selection instead of only moving the
		 * caret.
		 */
		private boolean select;

		public Up(boolean select) {
			this.select = select;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// The event source is cast to CodingTextArea, so this action assumes it is bound on a
			// component of that class.
			CodingTextArea c = (CodingTextArea)e.getSource();
			int pos = c.getCaretPosition();

			Element root = c.getDocument().getDefaultRootElement();
			Element line1 = root.getElement(0);
			String act;
			// Line element offsets run from start inclusive to end exclusive, so this test holds
			// exactly when the caret is on the first line. Example: a first line "abc\n" spans 0
			// to 4, so a caret at 0 to 3 goes to the line start, while 4 is already on the second
			// line.
			if (pos >= line1.getStartOffset() && pos < line1.getEndOffset()) {
				act = select ? DefaultEditorKit.selectionBeginLineAction : DefaultEditorKit.beginLineAction;
			}
			else {
				act = select ? DefaultEditorKit.selectionUpAction : DefaultEditorKit.upAction;
			}
			// The chosen DefaultEditorKit action is looked up in the component's action map and
			// run with the same event, so the standard caret and selection logic does the move.
			Action a = c.getActionMap().get(act);
			a.actionPerformed(e);
		}
	}

	/**
	 * 末行にキャレットがある場合、↓キーを押すと「行末」へ移動する
	 */
	private static class Down extends AbstractAction {
		private boolean select;

		public Down(boolean select) {
			this.select = select;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			CodingTextArea c = (CodingTextArea)e.getSource();
			int pos = c.getCaretPosition();

			Element root = c.getDocument().getDefaultRootElement();
			// The last line is the root's final child. A Swing document root always holds at least
			// one line element, so the index is never negative.
			Element last = root.getElement(root.getElementCount() - 1);
			String act;
			// On the last line the key moves to the line end; elsewhere it moves down as usual.
			// Example: in "ab\ncd" the last line spans 3 to 6, so a caret at 4 moves to the end of
			// "cd".
			if (pos >= last.getStartOffset() && pos < last.getEndOffset()) {
				act = select ? DefaultEditorKit.selectionEndLineAction : DefaultEditorKit.endLineAction;
			}
			else {
				act = select ? DefaultEditorKit.selectionDownAction : DefaultEditorKit.downAction;
			}
			Action a = c.getActionMap().get(act);
			a.actionPerformed(e);
		}
	}
}
