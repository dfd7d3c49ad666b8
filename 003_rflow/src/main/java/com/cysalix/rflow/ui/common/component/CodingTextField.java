/*
 * Code input field built on CodingTextArea. Enter notifies the registered action listeners, Tab
 * and Shift+Tab move focus, and the plain Up and Down keys are bound to nothing. Horizontal
 * scrolling lives in a BoundedRangeModel whose value is the scroll offset. scrollRectToVisible
 * updates that model instead of a scroll pane, and every model change repaints the field. The
 * preferred viewport height can be capped to a number of rows. The preferred width grows to fit
 * the empty-field message and the text returned by getDescription.
 */
package com.cysalix.rflow.ui.common.component;

import com.cysalix.rflow.ui.app.r.script.RCodingTextAreaUI;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.Deque;
import java.util.concurrent.ConcurrentLinkedDeque;

import javax.swing.AbstractAction;
import javax.swing.BoundedRangeModel;
import javax.swing.DefaultBoundedRangeModel;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.commons.lang3.StringUtils;
import org.fife.ui.rtextarea.RTextAreaUI;

/**
 * コード記述専用のTextField<br>
 * 通常のTextFieldに加え、以下の機能が追加されている。<br>
 * <dl>
 * <dt>Enter入力時のイベントリスナー</dt>
 * <dd>Enter入力時にActionListenerへ通知する。Tab、Shift+Tab入力時はフォーカスを移動する。</dd>
 * <dt>表示行数の上限設定</dt>
 * <dd>上限以上の行は表示されず、スクロールバーを使うようになる
 * <p>* getPreferredScrollableViewportSize()の実装</p></dd>
 * </dl>
 */
public class CodingTextField extends CodingTextArea implements FocusListener, ActionSupport {
	/**
	 * Listeners are added at the front, so fireActionPerformed notifies the most recently added
	 * one first. The concurrent deque lets listeners be added or removed while a notification loop
	 * is iterating over it.
	 */
	private Deque<ActionListener> listeners = new ConcurrentLinkedDeque<>();
	/**
	 * Row cap for the viewport. Zero or less, the default -1 included, means no cap.
	 */
	private int maxRowCount = -1;
	/**
	 * Created lazily by getVisibility; direct reads of this field must come after that getter has
	 * run once.
	 */
	private BoundedRangeModel visibility;

	/** コンストラクタ */
	public CodingTextField() {
		this("");
	}

	/** コンストラクタ */
	public CodingTextField(String text) {
		super(text);

		// A fixed 12-point monospaced font keeps the characters in even columns.
		this.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));

		// フォーカスリスナーを追加
		this.addFocusListener(this);

		// Enter時、アクションを追加
		this.getActionMap().put("enterPressed", new Enter());
		this.getActionMap().put("shiftTabPressed", new ShiftTab());
		// These bindings go into the component's own WHEN_FOCUSED map, which Swing consults before
		// the UI's inherited bindings, so Enter fires the listeners instead of running the
		// inherited Enter action.
		this.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "enterPressed");
		this.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, InputEvent.SHIFT_MASK), "shiftTabPressed");
		// Mapping Up and Down to "none" shadows the inherited arrow bindings. No action is
		// registered under that name here, so these keys do nothing in the field.
		this.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), "none");
		this.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), "none");

		// This is called from the constructor, so a subclass override runs before the subclass's
		// own fields are initialized and must not depend on them.
		if (!allowTabCompletion()) {
			// 通常tabはフォーカス移動
			this.getActionMap().put("tabPressed", new Tab());
			this.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0), "tabPressed");
		}

		// Field defaults: no wrapping, and no occurrence marking, hyperlinks, current-line
		// highlight or focusable tips.
		this.setLineWrap(false);
		this.setMarkOccurrences(false);
		this.setHyperlinksEnabled(false);
		this.setHighlightCurrentLine(false);
		this.setUseFocusableTips(false);
	}

	/**
	 * タブキーを入力補完に使うかどうか
	 * <pre>false→タブキーでフォーカスを移動する。</pre>
	 *
	 * @return true tabキーを入力補助に使う / false 使わない
	 */
	protected boolean allowTabCompletion() {
		return false;
	}

	/**
	 * フィールドの表示最大行数を設定する。<br>
	 * <pre>n&lt;=0 : 制限なし</pre>
	 * <pre>n&gt;0 : 最大n行表示</pre>
	 * @param maxRowCount 表示行数
	 */
	public void setMaxRowCount(int maxRowCount) {
		this.maxRowCount = maxRowCount;
	}

	/**
	 * このフィールドの設定最大行数を返す
	 * @return 表示行数
	 */
	public int getMaxRowCount() {
		return this.maxRowCount;
	}

	/**
	 * スクロール量を管理しているModelを返す
	 * <p>Valueが横スクロール量を表す</p>
	 * @return スクロール量モデル
	 */
	public BoundedRangeModel getVisibility() {
		if (visibility == null) {
			visibility = new DefaultBoundedRangeModel();
			visibility.addChangeListener(new ScrollRepainter());
		}
		return this.visibility;
	}

	@Override
	public void scrollRectToVisible(Rectangle r) {
		Insets i = this.getInsets();
		// The getVisibility call creates the model on first use, which the direct field reads
		// below rely on. r is in component coordinates; adding the scroll value and removing the
		// left inset gives a content offset. Example: value 50, inset 2, extent 40, r.x 60 and
		// width 3 give x 108 and right edge 111. That is past 90, so the value becomes 71.
		int x = r.x + this.getVisibility().getValue() - i.left;
		int width = x + r.width;
		// Scrolls left just far enough to show the left edge; the else branch scrolls right until
		// the right edge meets the end of the extent. The superclass is not called, so no
		// enclosing viewport scrolls.
		if (x < this.visibility.getValue()) {
			this.visibility.setValue(x);
		}
		else if (width > (this.visibility.getValue() + this.visibility.getExtent())) {
			visibility.setValue(width - visibility.getExtent());
		}
	}

	// ---- action listener

	/** アクションを追加 */
	@Override
	public void addActionListener(ActionListener al) {
		listeners.addFirst(al);
	}

	/** アクションを削除 */
	@Override
	public void removeActionListener(ActionListener al) {
		listeners.remove(al);
	}

	/** アクションリスナーを取得 */
	public ActionListener[] getActionListeners() {
		// Returns a new array, so changing it does not change the registered listeners.
		return listeners.toArray(new ActionListener[0]);
	}

	/**
	 * 登録されている全てのActionListenerへアクションを通知する
	 */
	public void fireActionPerformed() {
		// Every listener gets the same event, with this field as its source and an empty command
		// string.
		ActionEvent e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "");
		for (ActionListener al : listeners) {
			al.actionPerformed(e);
		}
	}

	// ---- event listener
	@Override
	public boolean processKeyBinding(KeyStroke ks, KeyEvent e, int condition, boolean pressed) {
		return super.processKeyBinding(ks, e, condition, pressed);
	}

	// ---- operation
	@Override
	public Dimension getPreferredSize() {
		Dimension dim = super.getPreferredSize();
		dim.width += 10;	// 余白の幅をとる
		// The empty message is measured only while the document has no text, so the extra width
		// goes away once text is entered. The description width is added whenever a description is
		// set.
		if (getDocument().getLength() <= 0 && !StringUtils.isEmpty(getEmptyMessage())) {	// 空欄時は空メッセージの幅をとる
			FontMetrics metrics = this.getFontMetrics(this.getFont());
			dim.width += SwingUtilities.computeStringWidth(metrics, getEmptyMessage());
		}
		if (getDescription() != null) {
			FontMetrics metrics = this.getFontMetrics(this.getFont());
			dim.width += SwingUtilities.computeStringWidth(metrics, getDescription());
		}
		return dim;
	}

	@Override
	public Dimension getPreferredScrollableViewportSize() {
		// Without a row cap, the superclass size applies.
		if (maxRowCount <= 0) {
			return super.getPreferredScrollableViewportSize();
		}
		Insets inset = this.getInsets();
		int rows = Math.max(1, maxRowCount);
		// Takes the smaller of the full preferred height and the capped rows plus insets, so short
		// content is not padded. Example: 3 rows of height 15 with insets 2 and 2 give a cap of
		// 49; content whose preferred height is 30 stays at 30.
		int vHeight = Math.min(getPreferredSize().height, (rows * getRowHeight()) + inset.top + inset.bottom);
		return new Dimension(getPreferredSize().width, vHeight);
	}

	// -------- protected

	@Override
	protected RTextAreaUI createRTextAreaUI() {
		return new RCodingTextAreaUI(this);
	}

	/**
	 * Overridable focus moves, reached through the Tab and Shift+Tab actions.
	 */
	protected void tabPressed() {
		this.transferFocus();
	}

	protected void shiftTabPressed() {
		this.transferFocusBackward();
	}

	// -------- private class

	/** Enter入力を拾うためのAction */
	private class Enter extends AbstractAction {
		@Override
		public void actionPerformed(ActionEvent e) {
			fireActionPerformed();
		}
	}

	/** Tab入力を拾うためのAction */
	private class Tab extends AbstractAction {
		@Override
		public void actionPerformed(ActionEvent e) {
			tabPressed();
		}
	}

	/** Shift-Tab入力をひろうためのAction */
	private class ShiftTab extends AbstractAction {
		@Override
		public void actionPerformed(ActionEvent e) {
			shiftTabPressed();
		}
	}

	/** フォーカス取得時の動作 */
	@Override
	public void focusGained(FocusEvent e) {
		// 対応する括弧をハイライト
		this.setBracketMatchingEnabled(true);
	}

	/** フォーカス解除時の動作 */
	@Override
	public void focusLost(FocusEvent e) {
		// Bracket matching is on only while the field has focus, so an unfocused field shows no
		// bracket highlight.
		this.setBracketMatchingEnabled(false);
	}

	private class ScrollRepainter implements ChangeListener {
		@Override
		public void stateChanged(ChangeEvent e) {
			// Repaints on every scroll model change, so a new value set by scrollRectToVisible, or
			// by any other holder of the model, is shown.
			CodingTextField.this.repaint();
		}
	}
}
