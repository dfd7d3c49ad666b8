/*
 * Panel that shows at most one component at a time, filling its center. set swaps that component,
 * clear empties the panel, and get reads back what is currently added.
 */
package com.cysalix.rflow.ui.common.util;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JPanel;

/**
 * コンポーネントを可変で切り替えることができるパネル。
 */
@SuppressWarnings("serial")
public class SwitchPanel extends JPanel {

	/**
	 * 現在のコンポーネント。
	 */
	private Component component;

	/**
	 * インスタンスを生成する。
	 */
	public SwitchPanel() {
		this(null);
	}

	/**
	 * インスタンスを生成する。
	 *
	 * @param component コンポーネント
	 */
	public SwitchPanel(Component component) {
		super(new BorderLayout());
		set(component);
	}

	/**
	 * コンポーネントを空にする。
	 */
	public void clear() {
		set(null);
	}

	/**
	 * コンポーネントを設定する。
	 *
	 * @param component コンポーネント
	 */
	public void set(Component component) {
		// Setting the same component again does nothing, so it is not removed, re-added or laid
		// out again.
		if (this.component == component) {
			return;
		}
		this.component = component;
		removeAll();
		if (component != null) {
			add(component, BorderLayout.CENTER);
		}
		// Children change at run time, so the panel must be revalidated and repainted for the new
		// one to be laid out and drawn.
		revalidate();
		repaint();
	}

	/**
	 * 現在のコンポーネントを取得する。
	 *
	 * @return コンポーネント
	 */
	public Component get() {
		return getComponentCount() > 0 ? getComponent(0) : null;
	}

}
