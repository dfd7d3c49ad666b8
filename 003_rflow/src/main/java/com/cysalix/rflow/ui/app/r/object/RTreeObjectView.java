/*
 * Shows a list or environment as a split pane with its own object browser on the left and an
 * object viewer on the right. After each refresh, the browser is re-rooted at the current object.
 * Each selection change, or the end of a browser update, then sends the chosen objects to the
 * viewer. The viewer excludes this view class, so nested lists are not opened inside themselves.
 */
package com.cysalix.rflow.ui.app.r.object;

import com.cysalix.rflow.core.app.r.base.RInterface;
import com.cysalix.rflow.core.app.r.base.RObject;
import com.google.common.collect.Lists;

import java.awt.BorderLayout;
import java.util.List;

import javax.swing.JSplitPane;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

/**
 * R object view for list (used for viewing the content of tree-like data such as "list")
 */
public class RTreeObjectView extends RObjectView {
    private RObjectBrowser objectBrowser;
    private RObjectViewer objectView;

    public static boolean isViewable(RObject obj) {
        // Tests the type, not class inheritance, so only objects whose type is exactly "list" or
        // "environment" match.
        return obj.getType().equals("list") || obj.getType().equals("environment");
    }

    public RTreeObjectView(RInterface r, RObjectBrowser objectBrowser) {
        super(r, objectBrowser);
        setTitle("List");
    }

    @Override
    protected void loadContent() {
        this.objectBrowser = new ObjectBrowserForList();
        this.objectView = new RObjectViewerForList(r);
        // The viewer must be linked to the browser before the pane is shown, so the two work on
        // the same selection.
        this.objectView.setBrowser(objectBrowser);

        JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, objectBrowser, objectView);
        setLayout(new BorderLayout());
        add(splitPane);

        // Starts the browser at 250 pixels wide.
        splitPane.setDividerLocation(250);
    }

    @Override
    protected void refreshWorkDone(Object result) {
        // The browser is pointed at the current object each time a refresh finishes, then updated;
        // its updateFinished hook then pushes the selection to the viewer.
        objectBrowser.setTopObject(getRObject());
        objectBrowser.setTopName(getRObject().getName(false));
        objectBrowser.update(false);
    }

    /**
     * RObjectViewer for the right side of this view in which an R list should be used.
     */
    protected static class RObjectViewerForList extends RObjectViewer {

        public RObjectViewerForList(RInterface r) {
            super(r, null);
            // Auto refresh is turned off; content changes only when the browser hands it an
            // object.
            setAutoRefresh(false);
        }

        @Override
        protected boolean isViewable(Class<? extends RObjectView> viewClass, RObject obj) {
            // Prevent recursion
            if (viewClass.equals(RTreeObjectView.class)) {
                return false;
            }

            return super.isViewable(viewClass, obj);
        }
    }

    private class ObjectBrowserForList extends RObjectBrowser implements TreeSelectionListener {

        public ObjectBrowserForList() {
            super(RTreeObjectView.this.r, "", null, RflowObjectActions.getInstance());
            // A double click is needed to expand or collapse a node, so a single click only
            // selects.
            this.tree.setToggleClickCount(2);
            this.tree.getSelectionModel().addTreeSelectionListener(this);
        }

        @Override
        protected void updateFinished() {
            // Re-applies the selection after each update, so the viewer tracks the rebuilt tree.
            selectionChanged();
        }

        @Override
        public void valueChanged(TreeSelectionEvent e) {
            selectionChanged();
        }

        private void selectionChanged() {
            // Ignored during a refresh, and while the selection is only weak, to avoid updating
            // the viewer from a tree in an intermediate state.
            if (isRefreshing()) return;

            if (isWeakSelection()) return;

            List<RObject> rObjects = getSelectedObjects(true);

            // Falls back to the weak selection when nothing is firmly selected, so the viewer
            // still has an object to show.
            if (rObjects.isEmpty()) {
                RObject obj = getWeakSelection();
                if (obj != null) {
                    rObjects = Lists.newArrayList(obj);
                }
            }

            if (rObjects.isEmpty()) {
                objectView.clearView();
            } else {
                // One or more selected objects are merged by convertObject into the single object
                // the viewer shows; an empty selection clears the viewer.
                objectView.setRObject(RObjectViewer.convertObject(rObjects));
            }
        }
    }
}
