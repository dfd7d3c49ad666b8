/*
 * Shows an R list or environment as a horizontal split, with a tree browser on the left rooted at
 * the object and a viewer on the right for the single node selected in that tree. refreshWorkDone
 * points the browser at the current object and reloads it. Tree selection changes are passed to
 * the viewer, which refuses this view class and so shows a nested list only through other view
 * classes.
 */
package com.cysalix.rflow.ui.app.r.object;

import com.cysalix.rflow.core.app.r.base.RInterface;
import com.cysalix.rflow.core.app.r.base.RObject;

import java.awt.BorderLayout;

import javax.swing.JSplitPane;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

public class RListObjectView extends RObjectTypeView {
    
    private RObjectBrowser objectBrowser;
    private RObjectViewer objectView;
           
    /**
     * Only the type strings "list" and "environment" qualify; every other type returns false.
     */
    public static boolean isViewable(RObject object) {
        if ( !object.getType().equals("list") && !object.getType().equals("environment") ) return false;
        return true;
    }

    public RListObjectView(RInterface r) {
        super(r);
        setTitle("List");
    }
    
    @Override
    protected void loadContent() {
        objectBrowser = new ObjectBrowserForList();
        objectView = new RObjectViewForList(r);
        JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, objectBrowser, objectView);
        setLayout(new BorderLayout());
        add(splitPane);
        // The divider starts 250 pixels from the left, which sets the initial width of the browser
        // pane.
        splitPane.setDividerLocation(250);
    }

    @Override
    protected void refreshWorkDone(Object work) {
        // The root object and its name are set before update so the reload uses the object now
        // held by this view.
        objectBrowser.setTopObject(getRObject());
        objectBrowser.setTopName(getRObject().getName());
        objectBrowser.update(false);
    }
    
    /*
     * View for the object selected in ObjectBrowserForList.
     * It never shows RListObjectView itself.
     */
    protected static class RObjectViewForList extends RObjectViewer {
        public RObjectViewForList(RInterface r) {
            super(r, null);
        }
        
        @Override
        protected boolean isViewable(Class<? extends RObjectView> viewClass,
                RObject object) {
            // Rejecting only this class leaves every other view class to the base viewer's check.
            if ( viewClass.equals(RListObjectView.class) ) return false;
            return super.isViewable(viewClass, object);
        }
    }
    
    private class ObjectBrowserForList extends RObjectBrowser implements TreeSelectionListener {
        public ObjectBrowserForList() {
            super(RListObjectView.this.r, "", null, RflowObjectActions.getInstance());
            // Expanding a node takes a double click, so a single click only changes the selection
            // and the viewer.
            tree.setToggleClickCount(2);
            tree.getSelectionModel().addTreeSelectionListener(this);
        }

        @Override
        public void valueChanged(TreeSelectionEvent e) {
            TreePath[] paths = tree.getSelectionPaths();
            RObject selectedNode = null;
            // With no selection, several selected nodes or only the root selected, selectedNode
            // stays null and the viewer gets null.
            if ( paths != null && paths.length == 1 ) {
                DefaultMutableTreeNode node = (DefaultMutableTreeNode)paths[0].getLastPathComponent();
                // The root is never passed on, so the viewer shows only child objects.
                if ( !node.isRoot() ) selectedNode = (RObject)node.getUserObject();
            }
            objectView.setRObject(selectedNode);
        }
    }
}
