/*
 * Turns raw hierarchy events into two hooks: hierarchyChanged ignores events without the
 * displayability bit, then calls didBecomeDisplayable or didBecomeUndisplayable by the component's
 * current state; both hooks are empty here for subclasses to override.
 */
package com.cysalix.rflow.ui.common.util;

import java.awt.Component;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;

public class DisplayableListener implements HierarchyListener {
	protected void didBecomeDisplayable(HierarchyEvent e) {}
	protected void didBecomeUndisplayable(HierarchyEvent e) {}

	public void hierarchyChanged(HierarchyEvent e)
	{
		if (!isDisplayablityChanged(e)) return;

		Component c = e.getComponent();
		if (c == null) return;
		if (c.isDisplayable()) {
			didBecomeDisplayable(e);
		}
		else {
			didBecomeUndisplayable(e);
		}
	}

	/**
	 * True only when every bit in flags is set, so a mask of several flags needs all of them.
	 */
	public static boolean isFlagOn(HierarchyEvent e, int flags) {
		return (e.getChangeFlags() & flags) == flags;
	}
	public static boolean isDisplayablityChanged(HierarchyEvent e) {
		return isFlagOn(e, HierarchyEvent.DISPLAYABILITY_CHANGED);
	}
}
