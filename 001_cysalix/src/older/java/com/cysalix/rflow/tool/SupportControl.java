/*
 * Adds pop-up word completion to a text component: the constructor attaches key, caret and focus
 * listeners, and subclasses supply candidates for the fragment left of the caret. Ctrl+Space, or a
 * caret move while supportFlag is set, runs getCaretPosPart and then showSupport, which opens or
 * refills a SupportPopup under the fragment. Enter or a double-click runs acceptItem, which
 * notifies every ItemAcceptListener; this object registers itself first, so itemAccepted splices
 * the chosen word into the document. getCaretPosPart must run before getPopupPoint, because it
 * writes partsPos, the anchor offset both use.
 */
package com.cysalix.rflow.tool;

import com.cysalix.rflow.Prefs;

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
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

/**
 * 入力補佐を提供するコントロール
 *
 */
public abstract class SupportControl
implements ChangeListener, ItemAcceptListener{
	// ------------------------------
	// プロパティ
	/**
	 * 入力コンポーネント
	 */
	private JTextComponent input;
	/**
	 * 入力コンポーネントから取得したDocument
	 */
	private Document document;

	/**
	 * When true, supportFlag stays set after the popup closes, so caret moves keep offering
	 * candidates.
	 */
	private boolean autoSupport = false;
	
	private boolean allowLeftRightInput = true;
	
	/**
	 * Gates stateChanged: set while a popup is shown or permanently under autoSupport, and cleared
	 * around the document edits in acceptItem.
	 */
	private boolean supportFlag = false;

	/**
	 * アイテム選択リスナ
	 */
	private List<ItemAcceptListener> itemAcceptListeners = new ArrayList<ItemAcceptListener>();
	
	/**
	 * Null whenever no popup is shown; isSupportPopup and the input key listener treat that as the
	 * closed state.
	 */
	SupportPopup popup;

	public SupportControl(JTextComponent input){
		this.input = input;
		this.document = input.getDocument();
		// inputKeyListenerを登録
		input.addKeyListener(new InputKeyListener(this));
		// Caretのチェンジリスナに登録
		input.getCaret().addChangeListener(this);
		// ItemAcceptListenerに登録
		addItemAcceptListener(this);
		// FocusListenerの登録
		input.addFocusListener(new FocusAdapter(){
			public void focusLost(FocusEvent e){
				if(popup != null){
					/*
					 * フォーカスの移動先がポップアップのリストでなければポップアップを閉じる
					 */
					if(e.getOppositeComponent() != popup.getList()){
						removeSupportPopup();
					}
				}
			}
		});
	}

	/**
	 * 入力中の文字列に対する候補一覧を返す。
	 * @param target
	 * @return
	 */
	protected abstract String[] getSupportWords(String target);

	/**
	 * サポートポップアップ表示位置を取得する
	 * @return
	 */
	protected Point getPopupPoint(){
		Point point;
		try {
			// partsPos holds the fragment start from the last getCaretPosPart call, so the popup's
			// top-left sits just below the fragment's first character, in screen coordinates; a
			// null return makes showSupport skip opening.
			Rectangle rect = input.modelToView(partsPos);
			point = new Point(rect.x, rect.y + rect.height);
		} catch (BadLocationException e) {
			e.printStackTrace();
			return null;
		}
		SwingUtilities.convertPointToScreen(point, input);
		return point;
	}

	protected int getPopupWidth(){
		return 200;
	}

	// ------------------------------
	// パブリック
	/**
	 * ItemAcceptListenerの登録
	 */
	public void addItemAcceptListener(ItemAcceptListener l){
		itemAcceptListeners.add(l);
	}
	/**
	 * ItemAcceptListenerの解除
	 * @param l
	 */
	public void removeItemAcceptListener(ItemAcceptListener l){
		itemAcceptListeners.remove(l);
	}

	/**
	 * キャレット変更時にサポートを起動するかを切り替える
	 * @param isSupport
	 */
	public void setCaretSupport(boolean isSupport){
		// Removing first keeps the listener from being registered twice when support is enabled
		// repeatedly.
		input.getCaret().removeChangeListener(this);
		if(isSupport){ input.getCaret().addChangeListener(this); }
	}

	/**
	 * キャレット変更時にサポートを実行する
	 */
	public void stateChanged(ChangeEvent e){
		// Recomputes the fragment at the new caret position, so typing or moving the caret
		// refilters the open list or closes it.
		if(supportFlag) {
			showSupport(getText(e));
		}
	}

	/**
	 * 選択項目確定時の処理
	 */
	public void itemAccepted(JTextComponent tc, String result){
		Document doc = input.getDocument();
		String part = getCaretPosPart();
		if(part == null){ return; }
		int pos = input.getCaretPosition() - part.length();
		// pos is where the fragment starts; with no '$', indexOf gives -1 and the pre-increment
		// makes dPos 0, so the whole fragment is replaced. Example: fragment "df$co" with caret 10
		// gives pos 5, dPos 3, pos 8, and removes 2 characters ("co"), keeping "df$".
		int dPos = part.indexOf('$');
		pos += ++dPos;
		try {
			doc.remove(pos, part.length() - dPos);
			doc.insertString(pos, result, Prefs.SIMPLE_ATTR);
		} catch (BadLocationException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Popupを表示し、選択作業に移る
	 * @param text
	 */
	public void showSupport(String text){
		// ヘルプ表示
		String[] supportList = getSupportWords(text);
		// A null or empty candidate list closes any open popup instead of showing an empty one.
		if(supportList == null || supportList.length < 1){
			this.removeSupportPopup();
			return;
		}
		// 表示位置および領域
		if(popup == null){
			// A popup is built only when none is open; while it is open, later calls just replace
			// its list contents below.
			if(!input.isShowing()){ return; }
			Point point = getPopupPoint();
			if(point == null){ return; }
			// Popup表示
			popup = new SupportPopup(input, point.x, point.y,
					new Dimension(getPopupWidth(), 100));
					popup.getList().addKeyListener(popupListKeyListener);
					popup.getList().addMouseListener(popupListMouseListener);

					//表示
					showSupportPopup();
		}
		popup.setListModel(supportList);
	}

	/**
	 * Documentからtextを取得する。
	 * @param de
	 * @return
	 */
	protected String getText(DocumentEvent de){
		String text = null;
		try {
			text = de.getDocument().getText(0, de.getDocument().getLength());
		} catch (BadLocationException e) {}
		return text;
	}

	/**
	 * キャレット位置の入力部分をtextとして取得する。
	 * @param ce
	 * @return
	 */
	protected String getText(ChangeEvent ce){
		return this.getCaretPosPart();
	}

	/**
	 * popupを表示する
	 */
	public void showSupportPopup(){
		if(popup != null){
			popup.show();
			supportFlag = true;
		}
	}

	/**
	 * popupを消す
	 */
	public void removeSupportPopup(){
		if(popup != null){
			popup.hide();
			popup = null;
			if(!autoSupport){ supportFlag = false; }
		}
	}

	/**
	 * popupが出ているかどうかを返す。
	 * @return
	 */
	public boolean isSupportPopup(){
		if(popup != null){ return true; }
		return false;
	}

	/**
	 * 選択項目の確定
	 */
	public synchronized void acceptItem(){
		// Clearing the flag stops caret changes caused by the listeners' document edits from
		// re-entering stateChanged mid-insert; the popup must be open and have a selection.
		supportFlag = false;
		String s = popup.getSelected();
		for(ItemAcceptListener l : itemAcceptListeners){
			l.itemAccepted(input, s);
		}
		// Restored before removeSupportPopup, which clears it again unless autoSupport is on.
		supportFlag = true;
		removeSupportPopup();
	}

	// ------------------------------
	// プライベート
	KeyListener popupListKeyListener = new KeyAdapter(){
		// Handles keys once the list itself has focus, where the input's key listener no longer
		// receives them.
		public void keyPressed(KeyEvent e){
			switch(e.getKeyCode()){
			case KeyEvent.VK_ENTER:
				acceptItem();
				break;
			case KeyEvent.VK_ESCAPE:
				removeSupportPopup();
				break;
			}
		}
	};
	// ポップアップリストマウスリスナ
	MouseListener popupListMouseListener = new MouseAdapter(){
		// Only a left-button double-click accepts; a single click just moves the selection.
		public void mousePressed(MouseEvent me){
			if(SwingUtilities.isLeftMouseButton(me)){
				if(me.getClickCount() == 2){
					acceptItem();
				}
			}
		}
	};
	/**
	 * Document offset of the fragment start, written by getCaretPosPart and read by getPopupPoint.
	 */
	private int partsPos;

	/**
	 * テキストを取得する
	 * @return
	 */
	public String getRawText(){
		try {
			return document.getText(0, document.getLength());
		} catch (BadLocationException e) {
			e.printStackTrace();
			throw new RuntimeException();
		}
	}

	/**
	 * テキストparts成分の取得
	 * @return
	 */
	private String getCaretPosPart(){
		String text = getRawText();
		int caretPos = input.getCaretPosition();
		partsPos = caretPos;
		if(caretPos > text.length()){ caretPos = text.length(); }
		// Walks left from the caret over letters, digits and . _ \ / ~ $; pos ends on the first
		// character of that run. Example: text "x <- lib" with caret 8 stops at the space at 4,
		// giving part "lib" and partsPos 5.
		int pos = caretPos-1;
		for(; pos > -1; pos--){
			char c = text.charAt(pos);
			if(!(
					(c >= '0' && c<= '9') || // 数字
					(c >= 'a' && c<= 'z') || // 小文字
					(c >= 'A' && c<= 'Z') || // 大文字
					c == '.' || c=='_' || c == '\\' || // ピリオドアンダーライン&バックスラッシュ
					c == '/' || c == '~' || c=='$'  // スラッシュ($→指定文字)
			)){
				pos++; break;
			}
		}

		// 範囲の補正
		if(pos < 0){ pos = 0; }
		// No qualifying character just left of the caret yields null, and partsPos stays at the
		// caret.
		if(caretPos <= pos){ return null; }

		partsPos = pos;
		String part = text.substring(pos,caretPos);
		return part;
	}

	private class InputKeyListener extends KeyAdapter{
		// --------------------
		// プロパティ
		/**
		 * このキーリスナが登録されたSupportControlのインスタンス
		 */
		private SupportControl supportControl;

		// --------------------
		// コンストラクタ
		public InputKeyListener(SupportControl supportControl){
			this.supportControl = supportControl;
		}
		// --------------------
		// キーイベント
		public void keyPressed(KeyEvent e){
			// ---------------
			// ポップアップ非表示状態
			SupportPopup popup = supportControl.popup;
			if(popup == null){
				switch(e.getKeyCode()){
				// With no popup, Ctrl+Space is the only key that opens one; a null fragment is
				// passed on to getSupportWords as is.
				case KeyEvent.VK_SPACE:
					if(e.isControlDown()){
						// 入力中パートの取得
						String parts = getCaretPosPart();
						// 呼び出し
						supportControl.showSupport(parts);
					}
					break;
				}
				return;
			}

			// --------------------
			// ポップアップ表示状態
			switch(e.getKeyCode()){
			// --------------
			// リスト消す
			case KeyEvent.VK_ESCAPE:
				supportControl.removeSupportPopup();
				e.consume();
				break;
				// 左右キー入力を許可しない場合はリストを消す
			case KeyEvent.VK_RIGHT:
			case KeyEvent.VK_LEFT:
				// The key is not consumed, so the caret still moves; when the popup stays open,
				// that caret change refreshes its list through stateChanged.
				if(!allowLeftRightInput){
					supportControl.removeSupportPopup();
				}
				break;
				// --------------
				// リスト選択・確定
				// 上に移動
			case KeyEvent.VK_UP:
				popup.selectPrevious();
				// Consumed so the caret in the text stays put while the list selection moves.
				e.consume();
				break;
				// 下に移動
			case KeyEvent.VK_DOWN:
				popup.selectNext();
				e.consume();
				break;
				// 確定
			case KeyEvent.VK_ENTER:
				// Enter with nothing highlighted just closes the list, since acceptItem needs a
				// selection; consuming Enter keeps it from also reaching the text.
				if(popup.isSelectionEmpty()){
					supportControl.removeSupportPopup();
					e.consume();
				} else {
					supportControl.acceptItem();
					e.consume();
				}
				break;
			default:
			}
		}
	}

	//-------------------------------
	//ゲッター・セッター
	public boolean isAutoSupport() {
		return autoSupport;
	}

	/**
	 * Also sets supportFlag at once, so caret moves start or stop opening the popup immediately.
	 */
	public void setAutoSupport(boolean autoSupport) {
		this.autoSupport = autoSupport;
		this.supportFlag = autoSupport;
	}

	/**
	 * 左右キー入力時にポップアップを閉じずに残すかを設定する。
	 * falseの場合は左右キーでポップアップが閉じる。規定値はtrue。
	 * @param allowLeftRightInput
	 */
	public void setAllowLeftRightInput(boolean allowLeftRightInput) {
		this.allowLeftRightInput = allowLeftRightInput;
	}
}
