/*
 * JTree with settings-driven fonts and collapse-all and expand-all operations. Every constructor
 * runs init, which sizes the font and row height and subscribes to BASIC_FONT_SIZE changes only
 * while the tree is displayable. init also registers the two operations as named actions.
 * setFontFamily switches between keeping the current family (null) and using a named one, and
 * either way ends in refreshFont.
 */
package com.cysalix.rflow.ui.common.component;

import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.core.base.Settings;
import com.cysalix.rflow.core.common.keyvalue.ValueChangeEvent;
import com.cysalix.rflow.core.common.keyvalue.ValueChangeEventHandler;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.util.FontSupport;

import java.awt.event.ActionEvent;
import java.awt.event.HierarchyEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class RflowTree extends JTree {

    public static final String ACTION_COLLAPSE_ALL = "ACTION_COLLAPSE_ALL";
    public static final String ACTION_EXPAND_ALL = "ACTION_EXPAND_ALL";

    /**
     * Null means refreshFont keeps the current font's family and only applies the configured size.
     */
    private String fontFamily = null;

    public RflowTree() {
        super();
        init();
    }

    public RflowTree(Hashtable<?, ?> value) {
        super(value);
        init();
    }

    public RflowTree(Object[] value) {
        super(value);
        init();
    }

    public RflowTree(TreeModel newModel) {
        super(newModel);
        init();
    }

    public RflowTree(TreeNode root, boolean asksAllowsChildren) {
        super(root, asksAllowsChildren);
        init();
    }

    public RflowTree(TreeNode root) {
        super(root);
        init();
    }

    public RflowTree(Vector<?> value) {
        super(value);
        init();
    }

    private void init() {
        refreshFont();
        addHierarchyListener(new DisplayableHandler());

        // Installs the collapse-all and expand-all actions defined in RflowTreeActions.
        new RflowTreeActions().installActions(this, false, 1);
    }

    public void setFontFamily(String fontFamily) {
        this.fontFamily = fontFamily;
        refreshFont();
    }

    private void refreshFont() {
        if (fontFamily == null) {
            setFont(FontSupport.getFont(getFont(), Settings.BASIC_FONT_SIZE));
        } else {
            setFont(FontSupport.getFont(fontFamily, Settings.BASIC_FONT_SIZE));
        }
        // Row height follows the new font's line height, measured on a fresh JLabel, but never
        // drops below 18 pixels. For example, a font height of 14 still gives a row height of 18.
        setRowHeight(Math.max(18, Math.round(new JLabel().getFontMetrics(getFont()).getHeight())));
    }

    public void collapseAll() {
        // A minLevel of 1 leaves the root expanded, since its path count is 1, so first-level
        // nodes stay visible.
        collapseAll(1);
    }

    protected void collapseAll(int minLevel) {
        // getExpandedDescendants returns null when the root itself is not expanded; in that case
        // there is nothing to collapse.
        Enumeration<?> enumer = getExpandedDescendants(new TreePath(getModel().getRoot()));
        if (enumer == null) {
            return;
        }

        List<TreePath> list = new ArrayList<TreePath>();
        while (enumer.hasMoreElements()) {
            TreePath path = (TreePath) enumer.nextElement();
            if (path.getPathCount() > minLevel) { // LEVEL1 still expanded
                list.add(path);
            }
        }

        // 深い階層から縮ませたほうが具合がいい
        Collections.sort(list, new Comparator<TreePath>() {
            @Override
            public int compare(TreePath arg0, TreePath arg1) {
                int count1 = arg0.getPathCount();
                int count2 = arg1.getPathCount();
                if (count1 > count2) {
                    return -1;
                } else if (count1 < count2) {
                    return 1;
                } else {
                    return 0;
                }
            }
        });

        // The sort above orders paths by descending path count, for example counts 4, 3, 2, so
        // children are collapsed before their ancestors.
        for (TreePath path : list) {
            collapsePath(path);
        }
    }

    public void expandAll() {
        expandAll(new TreePath(getModel().getRoot()));
    }

    /**
     * Expands the given path before recursing into each child, so every node reachable from the
     * root ends up expanded. The model's nodes must be TreeNode instances or the casts fail.
     * Recursion depth equals the tree depth.
     */
    private void expandAll(TreePath parent) {
        TreeNode node = (TreeNode) parent.getLastPathComponent();
        expandPath(parent);
        if (node.getChildCount() >= 0) {
            for (Enumeration<?> enumer = node.children(); enumer.hasMoreElements();) {
                TreeNode n = (TreeNode) enumer.nextElement();
                TreePath path = parent.pathByAddingChild(n);
                expandAll(path);
            }
        }
    }

    private class DisplayableHandler extends DisplayableListener {

        private SettingsListener settingsListener;

        @Override
        protected void didBecomeDisplayable(HierarchyEvent e) {
            // The null check prevents a second registration on repeated displayable events.
            // Clearing the field on undisplayable allows the tree to subscribe again later.
            if (settingsListener == null) {
                settingsListener = new SettingsListener();
                Rflow.settings().addEventHandler(settingsListener);
            }
        }

        @Override
        protected void didBecomeUndisplayable(HierarchyEvent e) {
            if (settingsListener != null) {
                Rflow.settings().removeEventHandler(settingsListener);
                settingsListener = null;
            }
        }

    }

    private class SettingsListener implements ValueChangeEventHandler {

        @Override
        public void valueChanged(ValueChangeEvent event) {
            if (Settings.BASIC_FONT_SIZE.equals(event.getKey())) {
                refreshFont();
            }
        }

    }

    /**
     * Maps ACTION_COLLAPSE_ALL and ACTION_EXPAND_ALL to actions whose labels come from Messages.
     * The actions call the tree's public collapseAll and expandAll.
     */
    private class RflowTreeActions extends Actions {
        public RflowTreeActions() {
            put(ACTION_COLLAPSE_ALL, new CollapseAll());
            put(ACTION_EXPAND_ALL, new ExpandAll());
        }

        private class CollapseAll extends LoggableAction {
            public CollapseAll() {
                putValue(NAME, Messages.getString("Action.collapse_all")); //$NON-NLS-1$
            }

            @Override
            public void action(ActionEvent e) {
                collapseAll();
            }
        }

        private class ExpandAll extends LoggableAction {
            public ExpandAll() {
                putValue(NAME, Messages.getString("Action.expand_all")); //$NON-NLS-1$
            }

            @Override
            public void action(ActionEvent e) {
                expandAll();
            }
        }

    }

}
