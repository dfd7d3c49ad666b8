/*
 * Shows at most one child component, filling the panel through BorderLayout.CENTER, and swaps it
 * on demand.
 */
package com.cysalix.rflow.ui.common.component;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JPanel;

/**
 * スウィッチパネル
 */
public class SwitchPanel extends JPanel {
	private Component component;

	/**
	 * コンストラクタ
	 */
	public SwitchPanel() {
		this(null);
	}

	/**
	 * コンストラクタ
	 * @param component 内部表示コンポーネント
	 */
	public SwitchPanel(Component component) {
		super(new BorderLayout());
		set(component);
	}

	/**
	 * パネルをクリア
	 */
	public void clear() {
		set(null);
	}

	/**
	 * パネルに内部コンポーネントを登録します.
	 * @param component 内部表示コンポーネント
	 */
	public void set(Component component) {
		// Setting the same component again is a no-op, avoiding a needless relayout.
		if(this.component == component) {
			return;
		}
		this.component = component;

		removeAll();
		if(component != null) {
			add(component, BorderLayout.CENTER);
		}
		// revalidate and repaint are needed after changing children, or the old content stays on
		// screen until the next layout.
		revalidate();
		repaint();
	}

	/**
	 * パネルの内部コンポーネントを取得します.
	 * @return コンポーネント
	 */
	public Component get() {
		// Returns the actual first child, not the stored field.
		if(getComponentCount() > 0) {
			return getComponent(0);
		}
		return null;
	}
}
