/*
 * Panel whose layout is fixed to one CardLayout, exposing its navigation methods without having to
 * pass the panel back in on every call.
 */
package com.cysalix.rflow.ui.common.component;

import java.awt.CardLayout;

import javax.swing.JPanel;

/**
 * CardLayoutしかもっていないパネル。
 */
public class CardLayoutPanel extends JPanel {

	/** CardLayout */
	private CardLayout layout = new CardLayout();

	/**
	 * コンストラクタ。
	 */
	public CardLayoutPanel() {
		setLayout(layout);
	}

	/**
	 * CardLayout を取得。
	 */
	public CardLayout getLayout() {
		// Overrides JPanel.getLayout with a narrower return type, so callers get the CardLayout
		// without casting.
		return layout;
	}

	/**
	 * 指定名のカードを表示。
	 */
	public void show(String name) {
		// Does nothing visible if no card was added under this name.
		layout.show(this, name);
	}

	/**
	 * 最初のカードを表示。
	 */
	public void showFirst() {
		layout.first(this);
	}

	/**
	 * 最後のカードを表示。
	 */
	public void showLast() {
		layout.last(this);
	}

	/**
	 * 次のカードを表示。
	 */
	public void showNext() {
		layout.next(this);
	}

	/**
	 * 前のカードを表示。
	 */
	public void showPrevious() {
		layout.previous(this);
	}
}
