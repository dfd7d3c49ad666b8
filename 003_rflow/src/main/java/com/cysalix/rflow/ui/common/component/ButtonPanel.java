package com.cysalix.rflow.ui.common.component;

import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.base.Prefs;

import java.awt.Dimension;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * Lays buttons out left to right with a fixed gap between neighbours but not after the last one.
 */
public class ButtonPanel extends JPanel {
	/** ボタン配列 */
	private JButton[] buttons;

	/**
	 * コンストラクタ。
	 * @param okListener OKボタン処理
	 * @param cancelListener キャンセルボタン処理
	 */
	public ButtonPanel(ActionListener okListener, ActionListener cancelListener) {
		// Default pair is OK then Cancel with a 50 pixel gap.
		this(new ActionListener[]{okListener, cancelListener}, new String[]{
			Messages.getString("Button.ok"),
			Messages.getString("Button.cancel")
		}, Prefs.BUTTON_SIZE, 50);
	}

	/**
	 * コンストラクタ。
	 * ボタンサイズを指定。OKボタン／キャンセルボタンを同サイズとする。
	 * @param okListener OKボタン処理
	 * @param cancelListener キャンセルボタン処理
	 * @param buttonSize ボタンサイズ
	 */
	public ButtonPanel(ActionListener okListener, ActionListener cancelListener, Dimension buttonSize) {
		this(new ActionListener[]{okListener, cancelListener}, new String[]{
			Messages.getString("Button.ok"),
			Messages.getString("Button.cancel")
		}, buttonSize, 50);
	}

	/**
	 * コンストラクタ。
	 * OKボタン／キャンセルボタンの間隔を指定。
	 * @param okListener OKボタン処理
	 * @param cancelListener キャンセルボタン処理
	 * @param gap OKボタン／キャンセルボタンの間隔
	 */
	public ButtonPanel(ActionListener okListener, ActionListener cancelListener, int gap) {
		this(new ActionListener[]{okListener, cancelListener}, new String[]{
			Messages.getString("Button.ok"),
			Messages.getString("Button.cancel")
		}, Prefs.BUTTON_SIZE, gap);
	}

	/**
	 * コンストラクタ。
	 * @param listeners ActionListener 配列。
	 * @param titles タイトル配列。
	 * @param buttonSize ボタンサイズ
	 * @param gap ボタン間の隙間幅
	 */
	public ButtonPanel(ActionListener[] listeners, String[] titles, Dimension buttonSize, int gap) {

		// Each listener is paired with the title of the same index, so lengths must match.
		if (listeners.length != titles.length) {
			throw new RuntimeException("listeners.length != labels.length");
		}

		this.setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

		buttons = new JButton[listeners.length];

		for (int i = 0; i < buttons.length; i++) {
			JButton button = createButton(titles[i], buttonSize);
			button.addActionListener(listeners[i]);
			this.add(button);
			buttons[i] = button;
			if (i != buttons.length - 1) {
				this.add(Box.createHorizontalStrut(gap));
			}
		}
	}

	/**
	 * ボタンを取得。
	 */
	public JButton[] getButtons() {
		return buttons;
	}

	/**
	 * 最初のボタンを取得。
	 */
	public JButton getFirstButton() {
		// Throws if built with empty arrays.
		return buttons[0];
	}

	/**
	 * ボタンを作成。
	 * サイズ調整を行う。
	 * @param title ボタンタイトル
	 * @param buttonSize ボタンサイズ
	 */
	JButton createButton(String title, Dimension buttonSize) {
		JButton button = new JButton(title);
		button.setPreferredSize(buttonSize);
		// Maximum size is fixed too, because BoxLayout would otherwise stretch buttons to fill the
		// height.
		button.setMaximumSize(buttonSize);
		return button;
	}

}
