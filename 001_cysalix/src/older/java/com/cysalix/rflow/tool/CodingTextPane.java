/*
 * Provides a text pane for editing code: a code font and paragraph attributes from Prefs, tab
 * stops four characters wide, ctrl+Z and ctrl+Y wired to an UndoManager that records the
 * document's edits, and a key listener that indents on Enter, can auto-close '(' and strips one
 * tab before '}'. The intend and parenthesisSupport flags are read by the listener on each key
 * press, so those aids can be switched at any time.
 */
package com.cysalix.rflow.tool;

import com.cysalix.rflow.Prefs;

import java.awt.FontMetrics;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JTextPane;
import javax.swing.border.EmptyBorder;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.TabSet;
import javax.swing.text.TabStop;
import javax.swing.undo.UndoManager;

/**
 * コード記述に適したTextPane。以下の機能がある。
 * <li>固定幅/等幅</li>
 * <li>undo/redo機能</li>
 * <li>改行後のオートインテンド</li>
 * <li>閉じ括弧の自動タブ消去</li>
 */
public class CodingTextPane extends JTextPane {
	
	/** 戻る・進む機能を実現させるためのUndoManager */
	private UndoManager undoManager;
	/** インテンド機能の有効/無効をしめすフラグ */
	private boolean intend = true;
    /** 括弧サポート機能の有効/無効をしめすフラグ */
    private boolean parenthesisSupport = false;

	/**
	 * コンストラクタ。
	 */
	public CodingTextPane() {
		// The font must be set before setTabs, which measures the width of 'w' in the current
		// font.
		setFont(Prefs.CODE_FONT);
		undoManager = new UndoManager();
		getDocument().addUndoableEditListener(undoManager);
		setParagraphAttributes(Prefs.CODE_ATTR, false);
		setTabs(4);
		setBorder(new EmptyBorder(3, 3, 3, 3));
		addKeyListener(new KeyHandler());
        SupportedInputFactory.setFunctionSupport(this);
	}

	/**
	 * テキストに適用されるTab設定を行う。
	 * @param charactersPerTab １タブあたりに含まれる文字幅。
	 */
	public void setTabs(int charactersPerTab) {
		FontMetrics fm = getFontMetrics(getFont());
		int charWidth = fm.charWidth('w');
		int tabWidth = charWidth * charactersPerTab;

		// tab stopを設定する
		TabStop[] tabs = new TabStop[10];
        // Ten stops sit at multiples of the tab width; with a 'w' 7 pixels wide and 4 characters
        // per tab they lie at 28, 56 and so on up to 280 pixels.
        for (int j = 0; j < tabs.length; j++) {
			int tab = j + 1;
			tabs[j] = new TabStop(tab * tabWidth);
		}
		TabSet tabSet = new TabSet(tabs);
		// source setを適用する
		SimpleAttributeSet attributes = new SimpleAttributeSet();
		StyleConstants.setTabSet(attributes, tabSet);
		setParagraphAttributes(attributes, false);
	}

	/**
	 * テキストに含まれる文字列をそのまま返す。
	 * @return
	 */
	public String getRawText() {
		try {
			// このメソッドはペインに含まれるテキストをそのまま返す。
			return getDocument().getText(0, getDocument().getLength());
		} catch (BadLocationException e) {
			e.printStackTrace();
			// The checked exception is wrapped in an unchecked one so callers need no catch block.
			throw new RuntimeException();
		}
	}
	
	/**
	 * インテンド機能などを持つkeyListener
	 *
	 */
	private class KeyHandler extends KeyAdapter {

		public void keyPressed(KeyEvent e) {
			// ctrl系のキー
			if (e.isControlDown()) {
				// Any key held with ctrl ends the handler after this switch, whether or not it is
				// Z or Y, so none of the indentation or bracket handling below sees it.
				switch(e.getKeyCode()) {
					case KeyEvent.VK_Z: // ctrl + z は undo
						if (undoManager.canUndo())
							undoManager.undo();
						break;
					case KeyEvent.VK_Y: // ctrl + y は redo
						if (undoManager.canRedo())
							undoManager.redo();
						break;
				}
				// ctrl系のキーは以下で処理しない。
				return;
			}
			JTextPane pane = (JTextPane)e.getSource();
			switch(e.getKeyCode()) {
			case KeyEvent.VK_ENTER: // 改行時点での処理
				// オートインテンド
				if (isIntend()) {
					String beforeInsert;
					try {
						// 入力する前の文字列を取得する
						beforeInsert = pane.getDocument().getText(0,
								pane.getCaretPosition());
					} catch (BadLocationException e2) {
						e2.printStackTrace();
						// 何らかの理由でテキストの取得に失敗したらオートインテンドは行わない。
						return;
					}
					// 文字列から改行（\n）を含んでいたら改行以降のテキスト部分を取得する
					// 文頭にタブがあるか数えるため
					int lastNewLine = beforeInsert.lastIndexOf("\n");
					if (lastNewLine > -1) {
						beforeInsert = beforeInsert.substring(lastNewLine + 1, beforeInsert.length());
					}
					// 付加するタブの数
					int tabCount = 0;
					// tabCountを取得するためのループ。
					for (int i = 0; i < beforeInsert.length(); i++) {
						// 文字がタブだったらtabCountを１加算する
						if (beforeInsert.charAt(i) == '\t') {
							tabCount++;
						} else {
							// タブ以外を発見したらtabCountの算出処理を終了する
							break;
						}
					}
					// Example: with "\tif (x) {" before the caret on its line, one leading tab
					// plus one for the trailing brace gives a tabCount of 2, so "\n\t\t" is
					// inserted.
					if (beforeInsert.endsWith("{")) {
						tabCount++;
					}
					// tabの数が1個以上ならば処理する。
					if (tabCount > 0) {
						// Only when tabs are needed are the newline and tabs inserted here and the
						// event consumed so the pane adds no second newline; with a tabCount of 0
						// the pane's own Enter handling runs.
						try {
							// 改行文字を挿入する
							// キャレット位置取得
							int pos = pane.getCaretPosition();
							pane.getDocument().insertString(pos++, "\n", Prefs.SIMPLE_ATTR);
							// tabを挿入する
							while (tabCount-- > 0) {
								pane.getDocument().insertString(pos++, "\t", Prefs.SIMPLE_ATTR);
							}
							pane.setCaretPosition(pos); // キャレットの再設定
						} catch (BadLocationException err) {
							err.printStackTrace();
						}
						// 入力文字をキャンセルする
						e.consume();
					}
				}
				break;
			default:
                break;
			}
			// This second switch runs for every key without ctrl, Enter included, and tests the
			// typed character rather than the key code.
			switch (e.getKeyChar()) {
            case '(': // for auto insert
                if (isParenthesisSupport()) {
                    int pos = pane.getCaretPosition();
                    try {
                        // The ')' goes in at the caret and the caret is put back before it, so the
                        // '(' the pane types next lands in front, leaving the caret between the
                        // pair.
                        pane.getDocument().insertString(pos, ")", Prefs.SIMPLE_ATTR);
                    } catch (BadLocationException e1) {
                        e1.printStackTrace();
                    }
                    pane.setCaretPosition(pos);
                }
                break;
            case '}':
				// auto remove intend
				if (isIntend()) {
					// テキストから１文字取得して、タブ文字ならば削除
					try {
						// At caret 0 the range starts at -1 and the resulting BadLocationException
						// is ignored; the event is consumed whenever indentation is on, whether or
						// not a tab was removed.
						if (pane.getText(getCaretPosition() - 1, 1).equals("\t")) {
							pane.getDocument().remove(getCaretPosition() - 1, 1);
						}
						// no operation
					} catch (BadLocationException e1) {
					}
					// 入力文字は削除
					e.consume();
				}
				break;
			default:
				break;
			}
		}


	}

	/**
	 * インテンド機能の有効/無効を返す
	 * @return
	 */
	public boolean isIntend() {
		return intend;
	}

	/**
	 * インテンド機能を有効/無効にする
	 * @param intend インテンド機能を使用する場合（true）
	 */
	public void setIntend(boolean intend) {
		this.intend = intend;
	}

    public boolean isParenthesisSupport() {
        return parenthesisSupport;
    }

    public void setParenthesisSupport(boolean parenthesisSupport) {
        this.parenthesisSupport = parenthesisSupport;
    }

}
