/*
 * Switch panel for View objects that keeps each view's load and unload calls in step with its use.
 * setView unloads the view it replaces and loads the new one. The ancestor listener loads the
 * current view when the panel gains an ancestor and unloads it when the panel loses one.
 */
package com.cysalix.rflow.ui.common.util;

import com.cysalix.rflow.ui.common.view.View;

import java.awt.Component;

import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

/**
 * <code>View</code>を可変で切り替えることができるパネル。
 */
@SuppressWarnings("serial")
public class SwitchViewPanel extends SwitchPanel implements AncestorListener {

	/**
	 * インスタンスを生成する。
	 */
	public SwitchViewPanel() {
		addAncestorListener(this);
	}

	/**
	 * 表示するビューを設定する。
	 *
	 * @param view ビュー
	 */
	public void setView(View view) {
		// Reads the child actually in the panel, so a non-View component added through set is not
		// unloaded.
		Component component = get();
		if (component instanceof View) {
			((View)component).unloadView();
		}
		super.set(view);
		// view must be non-null; it is already the panel's child when loadView runs.
		view.loadView();
		}

	/**
	 * 表示中のビューを取得する。
	 *
	 * @return ビュー
	 */
	public View getView() {
		Component component = get();
		if (component instanceof View) {
			return (View)component;
		}
		return null;
	}

	@Override
	public void ancestorAdded(AncestorEvent event) {
		// 親コンポーネントが登録された。
		View view = getView();
		if (view != null) {
			// ビューの読み込みメソッド呼び出し。
			view.loadView();
		}
	}

	@Override
	public void ancestorRemoved(AncestorEvent event) {
		// 親コンポーネントが消去された。
		View view = getView();
		if (view != null) {
			// ビューの消去メソッド呼び出し。
			view.unloadView();
		}
	}

	@Override
	public void ancestorMoved(AncestorEvent event) {
		// 親コンポーネントが再配置された。
	}

}
