/*
 * Turns hierarchy events into two hooks for subclasses. Events without SHOWING_CHANGED, or without
 * a component, are ignored; the rest call didBecomeShowing or didBecomeNotShowing according to the
 * component's current isShowing.
 */
package com.cysalix.rflow.ui.common.component;

import java.awt.Component;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;

public class ShowingListener implements HierarchyListener {

    protected void didBecomeShowing(HierarchyEvent e) {
    }

    protected void didBecomeNotShowing(HierarchyEvent e) {
    }

    @Override
    public void hierarchyChanged(HierarchyEvent e) {
        if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) == 0) {
            return;
        }
        Component component = e.getComponent();
        if (component == null) {
            return;
        }
        if (component.isShowing()) {
            didBecomeShowing(e);
        } else {
            didBecomeNotShowing(e);
        }
    }
}
