/*
 * Acts as a drop target that moves or copies nodes dragged within a JTree. dragOver checks the
 * data flavor, finds the row under the pointer, decides whether the pointer is on the row's upper
 * third, rejects drops into a dragged node's own subtree, and records targetNode. A subclass can
 * refuse further drops through checkDragAccept. drop turns targetNode and the upper-side flag into
 * a parent and insert index, then moves the nodes through the DefaultTreeModel itself or hands
 * copying to the subclass. targetNode is state shared between dragOver and drop; it is cleared on
 * exit, rejection, failure and completion.
 */
package com.cysalix.rflow.tool;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public abstract class TreeDnDMoveHandler extends DropTargetAdapter {

    private JTree tree;
    private MutableTreeNode targetNode;
    /**
     * Set at construction; when false, upper-side positions are ignored, so drops go after leaves
     * or into containers.
     */
    private boolean useUpperSide;
    /**
     * Result of the most recent dragOver; it is only meaningful together with targetNode.
     */
    private boolean upperSide;

    public TreeDnDMoveHandler(JTree tree,boolean useUpperSide){
        this.tree=tree;
        this.useUpperSide=useUpperSide;
    }

    /**
     * A model that is not a DefaultTreeModel raises a ClassCastException naming the required type.
     */
    private DefaultTreeModel getTreeModel(){
        DefaultTreeModel treeModel;
        try {
            treeModel = (DefaultTreeModel)tree.getModel();
        } catch (ClassCastException e) {
            throw new ClassCastException("treemodel should be DefaultTreeModel");
        }
        return treeModel;
    }

    public MutableTreeNode getTargetNode(){
        return targetNode;
    }

    /**
     * True only when upper-side dropping is enabled and the pointer was last on a row's upper
     * third.
     */
    public boolean isUpperSide(){
        if(useUpperSide&&upperSide){
            return true;
        }
        return false;
    }

    public boolean useUpperSide(){
        return useUpperSide;
    }

    @Override
    public void dragExit(DropTargetEvent dte) {
        targetNode=null;
        tree.repaint();
    }

    @Override
    public void dropActionChanged(DropTargetDragEvent dtde) {
        // Changing between copy and move re-runs the same checks against the pointer position.
        dragOver(dtde);
    }

    @Override
    public void dragOver(DropTargetDragEvent dtde) {
        // Only transfers offering getNodeFlavor are considered; a rejected drag also clears
        // targetNode.
        if(!dtde.getTransferable().isDataFlavorSupported(getNodeFlavor())){
            rejectDrag(dtde);
            return;
        }
        Point p=dtde.getLocation();
        // Null when the pointer is not over a row, for example below the last one.
        TreePath path=tree.getPathForLocation(p.x, p.y);
        if(path==null){
            rejectDrag(dtde);
            return;
        }

        Rectangle rect=tree.getPathBounds(path);
        // The top third of the row counts as the upper side, except on the root row. For a 30-pixel
        // row at y=60, points with y<70 are upper.
        upperSide=p.y<(rect.y+rect.height/3)&&((TreeNode)path.getLastPathComponent()).getParent()!=null;

        MutableTreeNode[] nodes;

        try {
            // The transfer data under this flavor is expected to be a MutableTreeNode array; any
            // failure rejects the drag.
            nodes=(MutableTreeNode[])dtde.getTransferable().getTransferData(getNodeFlavor());
        } catch (Exception e) {
            e.printStackTrace();
            rejectDrag(dtde);
            return;
        }

        // Rejects dropping onto a dragged node or a node whose ancestor is a dragged node, which
        // would put a node inside its own subtree. Every dragged node is checked.
        MutableTreeNode parentNode=(MutableTreeNode)path.getLastPathComponent();
        while(parentNode!=null){
            for(MutableTreeNode node:nodes){
                if(node==parentNode){
                    rejectDrag(dtde);
                    return;
                }
            }
            parentNode=(MutableTreeNode)parentNode.getParent();
        }

        // Recorded only after the subtree check passes, so drop never sees an invalid target.
        targetNode=(MutableTreeNode)path.getLastPathComponent();

        if(!checkDragAccept(dtde,nodes)){
            rejectDrag(dtde);
            return;
        }
        // Accepts with whatever action the user chose; drop later handles only copy and move.
        dtde.acceptDrag(dtde.getDropAction());
        tree.repaint();
    }

    @Override
    public void drop(DropTargetDropEvent dtde) {
        // Null means no drag position passed the last dragOver checks, so the drop fails.
        if(targetNode==null){
            dropFailed(dtde);
            return;
        }
        // The drop is accepted before the transfer data is read, as the drag-and-drop API
        // requires.
        dtde.acceptDrop(dtde.getDropAction());
        MutableTreeNode[] nodes;
        try {
            nodes=(MutableTreeNode[])dtde.getTransferable().getTransferData(getNodeFlavor());
        } catch (Exception e) {
            e.printStackTrace();
            dropFailed(dtde);
            return;
        }

        switch(dtde.getDropAction()){
        case DnDConstants.ACTION_COPY:
            // The target parent and index are computed here, before any node is removed.
            copyDragNode(dtde,nodes,getCurrentTargetParent(),getCurrentTargetIndex());
            break;
        case DnDConstants.ACTION_MOVE:
            moveDragNode(dtde,nodes,getCurrentTargetParent(),getCurrentTargetIndex());
            break;
        default:
            dropFailed(dtde);
            // Actions other than copy and move end the drop as failed.
            return;
        }

        // The hook runs after the nodes are placed and before the source is told the drop
        // succeeded.
        onDropComplete(nodes);
        dtde.dropComplete(true);
        targetNode=null;
        tree.repaint();
    }


    protected void rejectDrag(DropTargetDragEvent dtde){
        dtde.rejectDrag();
        targetNode=null;
        tree.repaint();
    }

    private void dropFailed(DropTargetDropEvent dtde){
        dtde.dropComplete(false);
        targetNode=null;
        tree.repaint();
    }



    /**
     * A non-root leaf target always yields its parent, because the drop goes beside it. For a node
     * with children, the upper side yields its parent (insert before the node) and the lower side
     * yields the node itself (insert into it). A root with no children yields the root.
     */
    public MutableTreeNode getCurrentTargetParent(){
        MutableTreeNode parentNode=(MutableTreeNode)targetNode.getParent();
        if(targetNode.isLeaf()&&parentNode!=null){
            return parentNode;
        }

        if(isUpperSide()){
            return parentNode;
        }else{
            return targetNode;
        }
    }


    /**
     * Pairs with getCurrentTargetParent. Example: a leaf at index 2 gives 2 on its upper side and
     * 3 below it, and a node with 4 children gives 4 on its lower side, so the drop goes after its
     * last child.
     */
    public int getCurrentTargetIndex(){
        MutableTreeNode parentNode=(MutableTreeNode)targetNode.getParent();
        if(targetNode.isLeaf()&&parentNode!=null){
            if(isUpperSide()){
                return parentNode.getIndex(targetNode);
            }else{
                return parentNode.getIndex(targetNode)+1;
            }

        }

        // The upper side is never set for a root target, so parentNode is not null here.
        if(isUpperSide()){
            return parentNode.getIndex(targetNode);
        }else{
            //末尾にする
            return targetNode.getChildCount();
        }
    }



    /**
     * Subclasses add checks here; returning false rejects the drag position.
     */
    protected boolean checkDragAccept(DropTargetDragEvent dtde,MutableTreeNode[] nodes){
        // override!
        return true;
    }

    /**
     * The index passed in is ignored and recomputed after removal, because removing dragged
     * siblings that come before the target shifts its position. Example: with children A, B, C, D,
     * dragging A below leaf D gives 4 beforehand but 3 after A is gone, which is D's new index
     * plus one.
     */
    protected void moveDragNode(DropTargetDropEvent dtde,MutableTreeNode[] nodes,MutableTreeNode parent,int index){
        for(MutableTreeNode node:nodes){
            getTreeModel().removeNodeFromParent(node);
        }

        int indexNew = getCurrentTargetIndex();

        for(MutableTreeNode node:nodes){
            // Each node is inserted after the previous one, so the dragged nodes keep their order.
            getTreeModel().insertNodeInto(node, parent,indexNew++);
        }
    }

    /**
     * Receives the parent and index computed before any change to the tree; the subclass creates
     * and inserts the copies.
     */
    protected abstract void copyDragNode(DropTargetDropEvent dtde,MutableTreeNode[] nodes,MutableTreeNode parent,int index);

    protected void onDropComplete(MutableTreeNode[] dragNodes){
        // override!
    };

    /**
     * Used both to test transfers in dragOver and to read the node array in drop, so a subclass
     * overriding it changes both.
     */
    protected DataFlavor getNodeFlavor(){
        return MutableTreeNodeFlavor.getInstance();
    }
}
