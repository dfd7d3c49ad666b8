/*
 * Hierarchy listener that turns showing-state changes into two hooks for subclasses.
 * didBecomeShowing runs when the source component is now on screen and didBecomeNotShowing
 * otherwise; other hierarchy changes and events with no component are ignored.
 */
package com.cysalix.rflow.ui.common.util;

import java.awt.Component;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;

/**
 * 画面に表示されたかどうかを検出するリスナー。
 */
public class ShowingListener implements HierarchyListener {

	public ShowingListener() {
	}

	protected void didBecomeShowing(HierarchyEvent event) {
	}

	protected void didBecomeNotShowing(HierarchyEvent event) {
	}

	public void hierarchyChanged(HierarchyEvent event) {
		// 表示状態の変化 (SHOWING_CHANGED) のみを扱う。
		if ((event.getChangeFlags() & 4L) == 0L) {
			return;
		}
		Component c = event.getComponent();
		if (c == null) {
			return;
		}
		if (c.isShowing())
			didBecomeShowing(event);
		else
			didBecomeNotShowing(event);
	}

}
