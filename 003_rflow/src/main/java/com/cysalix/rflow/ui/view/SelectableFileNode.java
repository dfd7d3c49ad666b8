/*
 * Models a tri-state selection tree of files in which a directory's state can be derived from its
 * children. Each child is created with a selected flag inherited from its parent. A predicate
 * decides which children are shown, and refreshSelection recomputes a node's state from its
 * current children.
 */
package com.cysalix.rflow.ui.view;

import com.cysalix.rflow.core.app.file.FileInfos;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * For multiple file selection.
 */
public class SelectableFileNode extends BasicFileNode {

    public static enum Selection {
        SELECTED, MIXED, NONE
    }

    /**
     * MIXED is produced only by retreiveSelection, because setSelection turns it into NONE.
     */
    private Selection selection;
    private Predicate<SelectableFileNode> nodePredicate;
    /**
     * Holds every child built by retrieveChildren, including those the predicate hides, so callers
     * can still reach hidden entries.
     */
    private List<SelectableFileNode> allChildren = new ArrayList<>();

    public SelectableFileNode(File file, boolean selected, Predicate<SelectableFileNode> nodePredicate) {
        super(file, true);
        this.selection = selected ? Selection.SELECTED : Selection.NONE;
        this.nodePredicate = nodePredicate;
    }

    public Selection getSelection() {
        return selection;
    }

    public void refreshSelection() {
        selection = retreiveSelection();
    }

    public boolean hasChildren() {
        return isDirectory() && !children.isEmpty();
    }

    /**
     * Leaves and empty directories keep their own state. Otherwise the first child sets the
     * candidate, and any child that differs from it, or any MIXED child, yields MIXED. For
     * example, SELECTED and SELECTED give SELECTED, while SELECTED and NONE give MIXED. A single
     * MIXED child is returned unchanged because the loop never runs.
     */
    private Selection retreiveSelection() {

        if (!isDirectory() || children.isEmpty()) {
            return selection;
        }

        Selection currentSelection = ((SelectableFileNode) children.get(0)).getSelection();
        for (int i = 1; i < children.size(); i++) {
            SelectableFileNode child = (SelectableFileNode) children.get(i);
            switch (child.getSelection()) {
            case SELECTED:
                if (currentSelection != Selection.SELECTED) {
                    return Selection.MIXED;
                }
                break;
            case MIXED:
                return Selection.MIXED;
            case NONE:
                if (currentSelection != Selection.NONE) {
                    return Selection.MIXED;
                }
                break;
            default:
                break;
            }
        }
        return currentSelection;
    }

    public void setSelection(Selection selection) {
        // Callers cannot set MIXED directly; it is stored as NONE.
        if (selection == Selection.MIXED) {
            selection = Selection.NONE;
        }
        this.selection = selection;
    }

    public List<SelectableFileNode> getAllChildren() {
        return allChildren;
    }

    @Override
    public SelectableFileNode getParent() {
        return (SelectableFileNode) super.getParent();
    }

    @Override
    public boolean getAllowsChildren() {
        return isDirectory();
    }

    @Override
    public boolean isLeaf() {
        return !isDirectory();
    }

    @Override
    public List<FileNode> retrieveChildren() {

        // Refreshes the cached file info before listing, so the directory check below reflects the
        // current file.
        info = FileInfos.getInstance().refreshFileInfo(file);
        updateAttributes();

        allChildren.clear();
        if (!isDirectory()) {
            return new ArrayList<>(0);
        }

        // collect files
        List<FileForSort> files = getFileChildren(true);

        // create list
        List<FileNode> nodes = new ArrayList<>(files.size());
        for (FileForSort file : files) {
            // New children start selected only when this node is SELECTED; a MIXED or NONE parent
            // gives unselected children.
            SelectableFileNode node = new SelectableFileNode(file.getFile(), selection == Selection.SELECTED,
                    nodePredicate);
            allChildren.add(node);
            if (nodePredicate.test(node)) {
                nodes.add(node);
            }

            // The parent link is set even for children the predicate hides.
            node.setParent(this);
        }
        return nodes;
    }

    @Override
    protected boolean watchChildren() {
        return false;
    }

}
