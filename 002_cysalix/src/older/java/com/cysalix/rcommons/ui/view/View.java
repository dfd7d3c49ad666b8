/*
 * Base panel for views shown in tabs. Subclasses supply a key, a title and whether the view can be
 * closed, and may override the many no-op hooks. Tab-related methods find the nearest enclosing
 * ViewTabbedPane and the outermost View directly inside it, then act on that view's tab index;
 * they do nothing when there is no tab pane above. A component listener clears the unread flag and
 * calls viewDidAppear when the view is shown, and calls viewDidDisappear when it is hidden.
 * doBusyWork runs a SwingWorker whose state changes turn the tab's busy mark on at STARTED and off
 * at DONE.
 */
package com.cysalix.rcommons.ui.view;

import com.cysalix.rcommons.ui.search.SearchResult;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.SwingWorker;

public abstract class View extends JPanel {
    /**
     * Shared by every view that does not override getSizeKey.
     */
    public static final String SIZE_KEY = "view.size.key";
    private boolean allowDuplicate;
    private boolean unread;
    private WorkerPropertyChangeListener pcl;

    public View() {
        setLayout(new BorderLayout());
        addComponentListener(new ViewAppearListener());
    }

    abstract public Object getKey();

    abstract public boolean isClosable();

    abstract public String getTitle();

    protected List<Action> getPopupMenuActions() {
        return null;
    }

    public Object getSizeKey() {
        return SIZE_KEY;
    }

    public boolean allowDuplicate() {
        return allowDuplicate;
    }

    public void setAllowDuplicate(boolean allow) {
        allowDuplicate = allow;
    }

    public boolean isUnread() {
        return unread;
    }

    public void setUnread(boolean unread) {
        // The tab is refreshed only when the flag actually changes.
        if (this.unread != unread) {
            this.unread = unread;
            updateTab();
        }
    }

    public Icon getIcon() {
        return null;
    }

    public String getIconToolTip() {
        return null;
    }

    public boolean isIconOnly() {
        return false;
    }

    public Component getFirstFocusComponent() {
        return null;
    }

    /**
     * Falls back to focusing the panel itself when no first focus component is given.
     */
    public void focus() {
        Component c = getFirstFocusComponent();
        if (c != null) {
            c.requestFocusInWindow();
        } else {
            requestFocusInWindow();
        }
    }

    public void select(SearchResult result) {
    }

    public void viewDidAppear() {
    }

    public void viewDidDisappear() {
    }

    public void loadView() {
    }

    public void unloadView() {
    }

    public boolean viewWillClose() {
        return true;
    }

    public boolean canRefreshView() {
        return false;
    }

    public void refreshView() {
    }

    public void closeView() {
        ViewTabbedPane tab = getParentTabbedPane();
        if (tab == null) {
            return;
        }
        // Closes the tab of the outermost view, so a nested view closes the whole tab.
        tab.closeTabAt(tab.getIndexOfView(getRootView()), true);
    }

    public ViewTabbedPane getParentTabbedPane() {
        for (Container parent = getParent(); parent != null; parent = parent.getParent()) {
            if (parent instanceof ViewTabbedPane) {
                return (ViewTabbedPane) parent;
            }
        }
        return null;
    }

    /**
     * Walking up the parents, lastView is the View just below the current parent, or null if a
     * non-View container sits there. For example, with pane > A > B, calling this from B returns
     * A. With pane > JPanel > A > B, the JPanel resets lastView to null, so the result is null.
     */
    public View getRootView() {
        Container parent = getParent();
        View lastView = this;
        for (; parent != null; parent = parent.getParent()) {
            if (parent instanceof ViewTabbedPane) {
                return lastView;
            }
            if (parent instanceof View) {
                lastView = (View) parent;
            } else {
                lastView = null;
            }
        }
        // No ViewTabbedPane above this view.
        return null;
    }

    public void toFront() {
        ViewTabbedPane tab = getParentTabbedPane();
        if (tab == null) {
            return;
        }
        int index = tab.getIndexOfView(getRootView());
        if (index >= 0) {
            tab.setSelectedIndex(index);
        }
    }

    public void updateTab() {
        ViewTabbedPane tab = getParentTabbedPane();
        if (tab == null) {
            return;
        }
        int index = tab.getIndexOfView(getRootView());
        // A negative index means the root view has no tab, so nothing is updated.
        if (index >= 0) {
            tab.updateTab(index);
        }
    }

    public void updateTabBusy(boolean busy) {
        ViewTabbedPane tab = getParentTabbedPane();
        if (tab == null) {
            return;
        }
        int index = tab.getIndexOfView(getRootView());
        if (index >= 0) {
            tab.updateTabBusy(index, busy);
        }
    }

    protected <T, V> void doBusyWork(SwingWorker<T, V> worker) {
        // Created on first use and reused for every later worker.
        if (pcl == null) {
            pcl = new WorkerPropertyChangeListener();
        }
        worker.addPropertyChangeListener(pcl);
        worker.execute();
    }

    private class ViewAppearListener implements ComponentListener {
        @Override
        public void componentResized(ComponentEvent e) {
        }

        @Override
        public void componentMoved(ComponentEvent e) {
        }

        @Override
        public void componentShown(ComponentEvent e) {
            // A view becomes read as soon as it is shown, before viewDidAppear runs.
            setUnread(false);
            viewDidAppear();
        }

        @Override
        public void componentHidden(ComponentEvent e) {
            viewDidDisappear();
        }
    }

    private class WorkerPropertyChangeListener implements PropertyChangeListener {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            // Only the "state" property matters here; other worker properties, such as progress,
            // are ignored.
            if (evt.getPropertyName().equals("state")) {
                if (evt.getNewValue() == SwingWorker.StateValue.STARTED) {
                    updateTabBusy(true);
                } else if (evt.getNewValue() == SwingWorker.StateValue.DONE) {
                    updateTabBusy(false);
                }
            }
        }
    }
}
