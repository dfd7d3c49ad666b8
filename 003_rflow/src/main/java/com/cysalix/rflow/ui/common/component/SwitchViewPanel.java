/*
 * Holds one View at a time. It pairs that view's loadView and unloadView calls with view swaps and
 * with the panel being added to or removed from a displayed hierarchy.
 */
package com.cysalix.rflow.ui.common.component;

import com.cysalix.rflow.ui.common.view.View;

import java.awt.Component;

import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

/**
 * スウィッチViewパネル
 * パネルが表示される場合（AncestorListener処理）、現在のビューに対してloadView、unloadViewの呼び出しをするようにしたもの。
 */
public class SwitchViewPanel extends SwitchPanel implements AncestorListener {
	public SwitchViewPanel() {
		addAncestorListener(this);
	}

	/**
	 * 内部Viewを設定します.
	 * @param view 新しいView
	 */
	public void setView(View view) {
		// The outgoing view is unloaded before it is replaced, and the new one is loaded only
		// after it is in place.
		Component previous = get();
		if(previous instanceof View) {
			((View)previous).unloadView();
		}
		super.set(view);
		view.loadView();
	}

	/**
	 * 内部Viewを取得します.
	 * @return 内部View
	 */
	public View getView() {
		Component component = get();
		if(component instanceof View) {
			return (View)component;
		}
		return null;
	}

	@Override
	public void ancestorAdded(@SuppressWarnings("unused") AncestorEvent event) {
		// The current view is loaded each time the panel gains an ancestor hierarchy and unloaded
		// on removal, so one view may go through several load and unload rounds.
		View view = getView();
		if(view != null) {
			view.loadView();
		}
	}
	@Override
	public void ancestorMoved(@SuppressWarnings("unused") AncestorEvent event) {
		;
	}
	@Override
	public void ancestorRemoved(@SuppressWarnings("unused") AncestorEvent event) {
		View view = getView();
		if(view != null) {
			view.unloadView();
		}
	}
}
