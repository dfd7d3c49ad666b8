/*
 * Drop-target logic that moves or copies MutableTreeNodes inside a JTree backed by a
 * DefaultTreeModel. dragOver reads the dragged node array through getNodeFlavor, records the node
 * under the pointer in targetNode and whether the pointer is in its top third, and rejects drops
 * onto a dragged node or into its subtree. drop then turns that state into a parent and child
 * index via getCurrentTargetParent and getCurrentTargetIndex, and calls moveDragNode or the
 * subclass's copyDragNode. Painting code can call drawTargetLine and isDropTargetNode to show the
 * insertion line or the highlighted parent.
 */
package com.cysalix.rflow.ui.common.component;

import com.cysalix.rflow.ui.common.tree.MutableTreeNodeFlavor;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public abstract class TreeDnDMoveHandler extends DropTargetAdapter {
    
    private static final Logger LOGGER =
            Logger.getLogger(TreeDnDMoveHandler.class.getName());
    
    private JTree tree;
    
    /**
     * Node under the pointer at the last accepted dragOver; it is set to null on exit, rejection
     * and drop, and drop treats null as a failed drop.
     */
    private MutableTreeNode targetNode;
    
    /**
     * When false, the top third is ignored, so a drop on a leaf always goes after it and a drop on
     * a non-leaf goes into it.
     */
    private boolean useUpperSide;
    private boolean upperSide;
    
    /**
     * Guide line colour, taken from the renderer's selection background when the default renderer
     * is used, otherwise gray.
     */
    private Color guildLineColor;
    
    public TreeDnDMoveHandler(JTree tree, boolean useUpperSide) {
        this.tree = tree;
        this.useUpperSide = useUpperSide;
        if (tree.getCellRenderer() instanceof DefaultTreeCellRenderer) {
            guildLineColor = ((DefaultTreeCellRenderer)tree.getCellRenderer()).getBackgroundSelectionColor();
        }
        else {
            guildLineColor = Color.GRAY;
        }
    }
    
    /**
     * Return the tree model.
     */
    protected final DefaultTreeModel getTreeModel() {
        try {
            // Rethrown with a message because every model edit here relies on DefaultTreeModel's
            // insert and remove methods.
            return (DefaultTreeModel)tree.getModel();
        }
        catch (ClassCastException e) {
            throw new ClassCastException("treemodel should be DefaultTreeModel");
        }
    }
    
    /**
     * Return the target node of Drag&Drop.
     */
    public MutableTreeNode getTargetNode() {
        return targetNode;
    }
    
    /**
     * Returns true if upper side mode is enabled and the drag location
     * is in the upper third of the target node's bounds.
     */
    public boolean isUpperSide() {
        return useUpperSide && upperSide;
    }
    
    /**
     * Returns whether or not dropping above a node is distinguished from dropping into or below it.
     */
    public boolean useUpperSide() {
        return useUpperSide;
    }
    
    @Override
    public void dragExit(DropTargetEvent e) {
        
        targetNode = null;
        tree.repaint();
    }
    
    @Override
    public void dropActionChanged(DropTargetDragEvent e) {
        
        // A change of drop action is checked again by the same rules as a pointer move.
        dragOver(e);
    }
    
    @Override
    public void dragOver(DropTargetDragEvent e) {
        
        if (!e.getTransferable().isDataFlavorSupported(getNodeFlavor())) {
            rejectDrag(e);
            return;
        }
        
        Point pt = e.getLocation();
        TreePath targetPath = tree.getPathForLocation(pt.x, pt.y);
        if (targetPath == null) {
            rejectDrag(e);
            return;
        }
        Rectangle pathBounds = tree.getPathBounds(targetPath);
        // Example: row bounds at y 40 with height 18 count as upper side when y is below 46.
        upperSide = pt.y < pathBounds.y + pathBounds.height / 3;
        
        
        MutableTreeNode[] dragNode;
        try {
            dragNode = (MutableTreeNode[])e.getTransferable().getTransferData(getNodeFlavor());
        }
        catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Failed to get TreeNode data from Transferable.", ex);
            rejectDrag(e);
            return;
        }
        
        // A drop inside any dragged node's own subtree is rejected, since that node would
        // become its own descendant.
        for (MutableTreeNode parent = (MutableTreeNode)((TreeNode)targetPath.getLastPathComponent()).
                getParent(); parent != null; parent = (MutableTreeNode)parent.getParent()) {
            for (MutableTreeNode node : dragNode) {
                if (node == parent) {
                    rejectDrag(e);
                    return;
                }
            }
        }
        
        // Set before checkDragAccept, so an override can read getTargetNode and
        // getCurrentTargetParent; every rejection path below clears it again.
        targetNode = (MutableTreeNode)targetPath.getLastPathComponent();
        
        for (int i = 0; i < dragNode.length; i++) {
            if (targetNode == dragNode[i]) {
                rejectDrag(e);
                return;
            }
        }
        
        if (!checkDragAccept(e, dragNode)) {
            rejectDrag(e);
            return;
        }
        
        // The repaint moves the guide line to the new position.
        e.acceptDrag(e.getDropAction());
        tree.repaint();
    }
    
    @Override
    public void drop(DropTargetDropEvent e) {
        
        if (targetNode == null) {
            dropFailed(e);
            return;
        }
        
        MutableTreeNode[] dragNode;
        try {
            dragNode = (MutableTreeNode[])e.getTransferable().getTransferData(getNodeFlavor());
        }
        catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Failed to get TreeNode data from Transferable.", ex);
            dropFailed(e);
            return;
        }
        
        for (MutableTreeNode node : dragNode) {
            if (targetNode == node) {
                dropFailed(e);
                return;
            }
        }
        
        // Both actions receive the parent and index worked out from the state left by the last
        // dragOver.
        switch (e.getDropAction()) {
        case DnDConstants.ACTION_COPY:
            copyDragNode(e, dragNode, getCurrentTargetParent(), getCurrentTargetIndex());
            break;
        case DnDConstants.ACTION_MOVE:
            moveDragNode(e, dragNode, getCurrentTargetParent(), getCurrentTargetIndex());
            break;
        default:
            dropFailed(e);
            break;
        }
        
        onDropComplete(dragNode);
        e.dropComplete(true);
        targetNode = null;
        tree.repaint();
    }
    
    /**
     * Clears the target as well, so the guide line disappears on the repaint.
     */
    protected void rejectDrag(DropTargetDragEvent e) {
        e.rejectDrag();
        targetNode = null;
        tree.repaint();
    }
    
    private void dropFailed(DropTargetDropEvent e) {
        e.dropComplete(false);
        targetNode = null;
        tree.repaint();
    }
    
    /**
     * Requires a non-null targetNode. A leaf with a parent, or an upper-side drop on a node with a
     * parent, inserts beside
     * the target. Otherwise the drop goes into the target.
     */
    public MutableTreeNode getCurrentTargetParent() {
        
        MutableTreeNode parent = (MutableTreeNode)targetNode.getParent();
        
        if (targetNode.isLeaf() && parent != null) {
            return parent;
        }
        
        if (isUpperSide() && parent != null) {
            return parent;
        }
        return targetNode;
    }
    
    /**
     * Uses the target's real parent, or null for the root, which makes the drop go into the
     * target.
     */
    public int getCurrentTargetIndex() {
        return getCurrentTargetIndex((MutableTreeNode)targetNode.getParent());
    }
    
    /**
     * For a leaf, the result is the target's own index in the upper part and the index after it
     * otherwise. For a non-leaf with a parent, an upper-side drop goes before the target. Otherwise the nodes
     * are appended after the target's last child.
     */
    public int getCurrentTargetIndex(MutableTreeNode parent) {
        
        // Example: a leaf at index 2 under parent P gives 2 in the top third (before it) and 3
        // otherwise (after it). Root nodes have no parent, so they always receive drops as their
        // last child.
        if (targetNode.isLeaf() && parent != null) {
            if (isUpperSide()) {
                return parent.getIndex(targetNode);
            }
            return parent.getIndex(targetNode) + 1;
        }
        
        if (isUpperSide() && parent != null) {
            return parent.getIndex(targetNode);
        }
        return targetNode.getChildCount();
    }
    
    protected boolean checkDragAccept(DropTargetDragEvent e, MutableTreeNode[] dragNode) {
        return true;
    }
    
    protected void moveDragNode(DropTargetDropEvent e, MutableTreeNode[] dragNode,
            MutableTreeNode targetParent, int index) {
        
        // All dragged nodes are taken out of the model before any of them is inserted.
        for (MutableTreeNode node : dragNode) {
            getTreeModel().removeNodeFromParent(node);
        }
        
        // The index is recomputed because removing the nodes may have shifted it.
        int targetIndex = targetParent == targetNode ? targetNode.getChildCount()
                : getCurrentTargetIndex(targetParent);
        // Inserting in reverse order at one fixed index keeps the array order. Example: X and Y at
        // index 4: Y goes to 4, then X goes to 4 and pushes Y to 5.
        for (int i = dragNode.length - 1; i >= 0; i--) {
            getTreeModel().insertNodeInto(dragNode[i], targetParent, targetIndex);
        }
    }
    
    /**
     * An implementation is expected to insert the copies under targetParent at index; the
     * originals stay in place.
     */
    protected abstract void copyDragNode(DropTargetDropEvent e, MutableTreeNode[] dragNode,
            MutableTreeNode targetParent, int index);
    
    protected void onDropComplete(MutableTreeNode[] dragNode) {
        //Do Nothing
    }
    
    protected DataFlavor getNodeFlavor() {
        return MutableTreeNodeFlavor.getInstance();
    }
    
    /**
     * True when the drop would go into the node itself rather than beside it, so a renderer can
     * highlight that node instead of drawing a line.
     */
    public boolean isDropTargetNode(MutableTreeNode node) {
        return getTargetNode() == node && getCurrentTargetParent() == node;
    }
    
    /**
     * Draws a 50×2 bar starting 10 px left of the row that will follow the inserted nodes. For the
     * end of the list it uses the last child's row shifted down one row height. Example: a parent
     * with 3 children and index 3 uses child 2 and draws at its y plus the row height, minus 1.
     */
    public void drawTargetLine(Graphics g) {
        
        if (getTargetNode() == null) {
            return;
        }
        
        MutableTreeNode parentNode = getCurrentTargetParent();
        if (parentNode == null) {
            return;
        }
        
        int index = getCurrentTargetIndex();
        // A drop into the target itself is shown by isDropTargetNode, so no line is drawn.
        if (getTargetNode() == parentNode) {
            return;
        }
        
        TreeNode node = null;
        node = parentNode.getChildAt(parentNode.getChildCount() == index ?
                index -
                1 : index);
        TreePath path = new TreePath(getTreeModel().getPathToRoot(node));
        Rectangle rect = tree.getPathBounds(path);
        if (rect == null) {
            return;
        }
        
        g.setColor(guildLineColor);
        g.fillRect(rect.x - 10, rect.y - 1 +
                (parentNode.getChildCount() == index ? tree.getRowHeight() : 0),
                50, 2);
    }
}
