/*
 * An event that carries the ViewTabbedPane it concerns, set once at construction and read through
 * its getter.
 */
package com.cysalix.rcommons.ui.view;

import com.cysalix.rcommons.ui.event.SimpleEvent;

public class ViewSelectionEvent extends SimpleEvent {
    private ViewTabbedPane viewTabbedPane;

    public ViewSelectionEvent(ViewTabbedPane viewTabbedPane) {
        this.viewTabbedPane = viewTabbedPane;
    }

    public ViewTabbedPane getViewTabbedPane() {
        return viewTabbedPane;
    }
}
