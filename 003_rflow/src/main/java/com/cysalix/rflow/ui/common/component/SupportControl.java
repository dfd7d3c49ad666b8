/*
 * Adds completion popups to a text component. On Ctrl+Space, or on each caret move while support
 * is active, it cuts out the word before the caret and asks the subclass's getSupportWords for
 * candidates. It shows them in a SupportPopup placed below that word. Enter or a double click
 * hands the selected word to every registered ItemAcceptListener, the control itself included,
 * which replaces the word in the document. supportFlag decides whether caret moves update the
 * popup. partsPos, set by getCaretPosPart, carries the word's start to getPopupPoint, so the word
 * must be cut out before the popup is positioned.
 */
package com.cysalix.rflow.ui.common.component;

import com.cysalix.rflow.ui.base.Prefs;
import com.cysalix.rflow.ui.util.UIUtility;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Queue;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

/**
 * 入力サポートコントロール
 */
public abstract class SupportControl implements ChangeListener, ItemAcceptListener {
	private static final Logger LOGGER = Logger.getLogger(SupportControl.class.getName());

	/** 入力サポート対象コンポーネント */
	protected JTextComponent input;
	/** 自動表示 */
	private boolean autoSupport = false;
	/** 選択・入力後の左右キー入力モードを許可する */
	private boolean allowLeftRightInput = true;
	/** サポートAPIに渡すリストインデックス */
	private int supportListIndex;
	/** サポートポップアップ表示フラグ */
	private boolean supportFlag = false;
	/** アイテム受付リスナー */
	private Queue<ItemAcceptListener> itemAcceptListeners = new ConcurrentLinkedQueue<ItemAcceptListener>();
	/** サポートポップアップ */
	SupportPopup popup;

	/**
	 * コンストラクタ
	 * @param input 入力サポート対象コンポーネント
	 */
	public SupportControl(JTextComponent input) {
		this.input = input;
		// Key handling, caret tracking and self-registration as an accept listener are all wired
		// here, so a new control starts with caret support on and replaces text on acceptance
		// without further setup.
		input.addKeyListener(new InputKeyListener(this));
		input.getCaret().addChangeListener(this);
		this.addItemAcceptListener(this);
		input.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				if(popup != null) {
					// Focus moving into the popup's own list must not close it, or clicking a
					// candidate would remove the popup before a double click could accept it.
					if(e.getOppositeComponent() != popup.getList()) {
						removeSupportPopup();
					}
				}
			}
		});
	}

	/**
	 * 入力補助文字列を取得します.
	 * @param input 入力文字列
	 * @param listIndex 要求リストのインデックス。0の場合はデフォルトがリクエストされる。
	 * @return 支援文字列の配列
	 */
	protected abstract String[] getSupportWords(String input, int listIndex);

	/**
	 * サポートポップアップ表示位置を返します.
	 * @return サポートポップアップ表示位置
	 */
	protected Point getPopupPoint() {
		Point point;
		try {
			// partsPos holds the start of the word found by the last getCaretPosPart call, so the
			// popup lines up with the word's first character rather than with the caret.
			int partsPos = this.partsPos;
			Rectangle rect = input.modelToView(partsPos);
			// The point is the bottom-left corner of that character's view rectangle, so the popup
			// opens just below the text line.
			point = new Point(rect.x, rect.y + rect.height);
		} catch(BadLocationException e) {
			// A null return makes showSupport skip creating the popup.
			LOGGER.log(Level.SEVERE, "Invalid 'partsPos'.", e);
			return null;
		}
		SwingUtilities.convertPointToScreen(point, input);
		return point;
	}

	/**
	 * サポートポップアップ幅を返します.
	 * @return サポートポップアップ幅
	 */
	protected int getPopupWidth() {
		return 200;
	}

	/**
	 * アイテム受付リスナーを追加します.
	 * @param listener アイテム受付リスナー
	 */
	public void addItemAcceptListener(ItemAcceptListener listener) {
		itemAcceptListeners.add(listener);
	}

	/**
	 * アイテム受付リスナーを削除します.
	 * @param listener アイテム受付リスナー
	 */
	public void removeItemAcceptListener(ItemAcceptListener listener) {
		itemAcceptListeners.remove(listener);
	}

	/**
	 * キャレットによるサポートポップアップ表示の有効/無効
	 * @param b true:有効
	 */
	public void setCaretSupport(boolean b) {
		// Removing before adding keeps the listener from being registered twice when true is
		// passed repeatedly.
		input.getCaret().removeChangeListener(this);
		if(b) {
			input.getCaret().addChangeListener(this);
		}
	}

	@Override
	public void stateChanged(ChangeEvent e) {
		// supportFlag is true while a popup is shown or auto support is on; otherwise plain caret
		// moves do nothing.
		if(supportFlag) {
			if(input.isEnabled()) {
				String text = getText(e);
				showSupport(text);
			}
		}
	}

	@Override
	public void itemAccepted(JTextComponent component, String item) {
		Document doc = input.getDocument();
		// Recomputes the word before the caret, which also resets partsPos; a null (empty) word is
		// treated as "" so the item is inserted at the caret.
		String text = getCaretPosPart();
		if(text == null) {
			text = "";
		}

		// 選択位置の計算
		// "例）text: abc$def、item: 123456"
		int pos = input.getCaretPosition() - text.length();
		// Only the text after the first '$' of the word is replaced. Example: word "abc$def"
		// ending at caret 10 gives pos 3, replace 4, insert 7, so "def" (3 chars) is removed and
		// the item is inserted at 7, keeping "abc$". Without a '$', replace is 0 and the whole
		// word is replaced.
		int replace = text.indexOf('$') + 1;
		int insert = pos += replace;

		try {
			doc.remove(insert, text.length() - replace);
			doc.insertString(insert, item, Prefs.SIMPLE_ATTR);
		} catch (BadLocationException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * サポートポップアップ表示処理
	 * @param text 入力部分文字列
	 */
	public void showSupport(String text) {
		// デフォルト文字列取得
		String[] strs = getSupportWords(text, supportListIndex);

		// No candidates closes any open popup instead of showing an empty list.
		if(strs == null || strs.length < 1) {
			removeSupportPopup();
			return;
		}

		// An existing popup keeps its position and only gets a new list; a new one is created only
		// while the input is on screen and a position could be computed.
		if(popup == null) {
			if(!input.isShowing()) {
				return;
			}
			Point point = getPopupPoint();
			if(point == null) {
				return;
			}
			// The popup is 100 pixels high, with its width taken from getPopupWidth.
			popup = new SupportPopup(input, point.x, point.y, new Dimension(getPopupWidth(), 100));
			// These listeners let Enter, Escape and double click work while focus is in the list
			// itself.
			popup.getList().addKeyListener(popupListKeyListener);
			popup.getList().addMouseListener(popupListMouseListener);
			showSupportPopup();
		}

		popup.setListModel(strs);
	}

	protected String getText(DocumentEvent e) {
		String text = null;
		try {
			text = e.getDocument().getText(0, e.getDocument().getLength());
		} catch (BadLocationException e1) {
			;
		}
		return text;
	}

	/**
	 * Caret events carry no text, so the word before the caret is cut out instead.
	 */
	protected String getText(@SuppressWarnings("unused") ChangeEvent e) {
		return getCaretPosPart();
	}

	/**
	 * サポートポップアップ表示処理（ポップアップが既に存在することが前提）
	 */
	public void showSupportPopup() {
		if(popup != null) {
			popup.show();
			// Setting supportFlag here lets later caret moves refresh the list through
			// stateChanged.
			supportFlag = true;
		}
	}

	/**
	 * サポートポップアップ削除処理
	 */
	public void removeSupportPopup() {
		if(popup != null) {
			popup.hide();
			popup = null;
			// With auto support on, supportFlag stays true, so caret moves keep reopening the
			// popup.
			if(!autoSupport) {
				supportFlag = false;
			}
		}
	}

	/**
	 * サポートポップアップ表示確認処理
	 * @return ポップアップ表示中の場合true
	 */
	public boolean isSupportPopup() {
		return (popup != null);
	}

	/**
	 * 項目受付サポートポップアップ受付処理
	 */
	public synchronized void acceptItem() {
		// supportFlag is cleared while listeners edit the document, so the caret moves they cause
		// do not call showSupport mid-replacement. It is set back before removeSupportPopup, which
		// clears it again unless auto support is on.
		supportFlag = false;
		String txt = popup.getSelected();

		for(ItemAcceptListener listener: itemAcceptListeners) {
			listener.itemAccepted(input, txt);
		}
		supportFlag = true;
		removeSupportPopup();
	}

	/** ポップアップリストキーリスナ */
	KeyListener popupListKeyListener = new KeyAdapter() {
		@Override
		public void keyPressed(KeyEvent e) {
			switch(e.getKeyCode()) {
			case KeyEvent.VK_ENTER:
				acceptItem();
				break;
			case KeyEvent.VK_ESCAPE:
				removeSupportPopup();
				break;
			}
		}
	};

	/** ポップアップリストマウスリスナ */
	MouseListener popupListMouseListener = new MouseAdapter() {
		@Override
		public void mousePressed(MouseEvent e) {
			if(UIUtility.isLeftMouseButton(e)) {
				if(e.getClickCount() == 2) {
					acceptItem();
				}
			}
		}
	};

	/** 作業用ポジション */
	private int partsPos;

	/**
	 * 対象テキストコンポーネントから現在入力されている文字列を取得します.
	 * @return 文字列
	 */
	public String getRawText() {
		try {
			Document doc = input.getDocument();
			return doc.getText(0, doc.getLength());
		} catch (BadLocationException e) {
			throw new RuntimeException(e);
		}
	}

	/** 切抜き用・サポート文字 . */
	private static final char[] non = { '#', '"', '\'', '%', '`', '<', '-', '>',
			'!', '=', ':', '&', '|', '{', '}', '(', ')', '[', ']', '?',
			'*', '+', '/', '^', '~', '@', ' ', '\t', '\f', '\n', ',', '\\' };

	/** 切抜き用・サポート文字ツリーセット. */
	private static final TreeSet<Character> nonSet = new TreeSet<Character>();
	static {
		for(char ch: non) {
			nonSet.add(ch);
		}
	}

	/**
	 * 現在キャレットのある位置のパーツを取得します.
	 * @return パーツテキスト
	 */
	private String getCaretPosPart() {
		String txt = getRawText();
		int end = input.getCaretPosition();
		// partsPos first takes the caret position, which stays in place when no word is found.
		partsPos = end;

		if(end > txt.length()) {
			end = txt.length();
		}
		int start = end - 1;

		// Scans backward from the character before the caret to the nearest delimiter in nonSet.
		// Example: "a(bc" with caret 4 stops at '(' at index 1, so start becomes 2 and "bc" is
		// returned with partsPos 2.
		for(; start > -1; --start) {
			char ch = txt.charAt(start);
			if(nonSet.contains(ch)) {
				start += 1;	//+1は切抜き用記号の次の文字を取り扱うウィンドウを出すため。
				break;
			}
		}

		// Reaching the front without a delimiter leaves start at -1, so the word begins at index
		// 0.
		if(start < 0) {
			start = 0;
		}

		// A caret right after a delimiter, e.g. "a(" with caret 2, gives start 2 equal to end and
		// returns null.
		if(end <= start) {
			return null;	//長さ0の場合。
		}

		partsPos = start;	//選択位置調整用
		return txt.substring(start, end);
	}

	/**
	 * 入力コンポーネントキーリスナクラス
	 */
	private class InputKeyListener extends KeyAdapter {
		private SupportControl supportControl;

		/**
		 * コンストラクタ
		 * @param cover アクセス対象
		 */
		public InputKeyListener(SupportControl cover) {
			this.supportControl = cover;
		}

		@Override
		public void keyPressed(KeyEvent e) {
			SupportPopup popup = supportControl.popup;
			if(popup == null) {
				switch(e.getKeyCode()) {
				case KeyEvent.VK_SPACE:
					if(e.isControlDown()) {
						String text = getCaretPosPart();
						// An empty word requests list index 1 from getSupportWords, a non-empty
						// one index 0.
						supportListIndex = (text == null || text.length() == 0)? 1: 0;
						supportControl.showSupport(text);
						// Consuming the press keeps the text component's own key bindings from
						// acting on it.
						e.consume();
					}
					break;
				}
				return;
			}
			switch(e.getKeyCode()) {
			case KeyEvent.VK_ENTER:
				// Enter with nothing selected only closes the popup, so this path reaches
				// acceptItem only with a selection.
				if(popup.isSelectionEmpty()) {
					supportControl.removeSupportPopup();
					e.consume();
					break;
				}
				supportControl.acceptItem();
				e.consume();
				break;
			case KeyEvent.VK_ESCAPE:
				supportControl.removeSupportPopup();
				e.consume();
				break;
			case KeyEvent.VK_UP:
				// Up and Down move the list selection while focus stays in the input; consuming
				// them keeps the caret where it is.
				popup.selectPrevious();
				e.consume();
				break;
			case KeyEvent.VK_DOWN:
				popup.selectNext();
				e.consume();
				break;
			case KeyEvent.VK_LEFT:
			case KeyEvent.VK_RIGHT:
				// Left and Right are not consumed, so the caret still moves; when
				// allowLeftRightInput is false the popup is closed as well.
				if(!supportControl.allowLeftRightInput) {
					supportControl.removeSupportPopup();
				}
				break;
			}
		}
	}

	/**
	 * @return autoSupport
	 */
	public boolean isAutoSupport() {
		return autoSupport;
	}

	/**
	 * @param autoSupport 設定する autoSupport
	 */
	public void setAutoSupport(boolean autoSupport) {
		this.autoSupport = autoSupport;
		// Turning auto support on also sets supportFlag, so caret moves start showing candidates
		// right away; turning it off stops them.
		this.supportFlag = autoSupport;
	}

	/**
	 * @param allow 選択確定後の左右キー入力を許可するか。
	 */
	public void setAllowLeftRightInput(boolean allow) {
		this.allowLeftRightInput = allow;
	}
}
