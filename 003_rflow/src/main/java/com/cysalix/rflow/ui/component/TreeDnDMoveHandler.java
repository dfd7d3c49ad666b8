/*
 * Handles drag-and-drop moves and copies of MutableTreeNodes within a JTree backed by a
 * DefaultTreeModel. dragOver records the node under the pointer and whether the pointer is in its
 * upper third, rejecting drops into a dragged node or its subtree. drop turns that state into a
 * parent and index through getCurrentTargetParent and getCurrentTargetIndex, then moves or copies.
 * drawTargetLine and isDropTargetNode let the tree's painting show the pending spot. targetNode is
 * cleared after every drop, exit or rejection.
 */
package com.cysalix.rflow.ui.component;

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
	private static final Logger LOGGER = Logger.getLogger(TreeDnDMoveHandler.class.getName());

	private JTree tree;
	private MutableTreeNode targetNode;
	private boolean useUpperSide;
	private boolean upperSide;
	/**
	 * The renderer's selection background when a DefaultTreeCellRenderer is used; otherwise gray.
	 */
	private Color guildLineColor;

	public TreeDnDMoveHandler(JTree tree, boolean useUpperSide) {
		this.tree = tree;
		this.useUpperSide = useUpperSide;
		if (tree.getCellRenderer() instanceof DefaultTreeCellRenderer) {
			guildLineColor = ((DefaultTreeCellRenderer) tree.getCellRenderer()).getBackgroundSelectionColor();
		} else {
			guildLineColor = Color.GRAY;
		}
	}

	/**
	 * Moves, inserts and getPathToRoot all need a DefaultTreeModel; any other model fails here
	 * with a clearer message.
	 */
	protected final DefaultTreeModel getTreeModel() {
		try {
			return (DefaultTreeModel) tree.getModel();
		} catch (ClassCastException e) {
			throw new ClassCastException("treemodel should be DefaultTreeModel");
		}
	}

	public MutableTreeNode getTargetNode() {
		return targetNode;
	}

	public boolean isUpperSide() {
		// With upper-side use off, this is always false, so a drop lands after a leaf or inside a
		// non-leaf.
		return useUpperSide && upperSide;
	}

	public boolean useUpperSide() {
		return useUpperSide;
	}

	public void dragExit(DropTargetEvent dte) {
		targetNode = null;
		tree.repaint();
	}

	public void dropActionChanged(DropTargetDragEvent dtde) {
		dragOver(dtde);
	}

	public void dragOver(DropTargetDragEvent dtde) {
		if (!dtde.getTransferable().isDataFlavorSupported(getNodeFlavor())) {
			rejectDrag(dtde);
			return;
		}
		Point cursorPos = dtde.getLocation();
		TreePath cursorPath = tree.getPathForLocation(cursorPos.x, cursorPos.y);
		if (cursorPath == null) {
			rejectDrag(dtde);
			return;
		}
		Rectangle r = tree.getPathBounds(cursorPath);
		// The upper third of the row counts as the upper side. For a row at y=40 with height 18,
		// the limit is 40 + 6, so pointer y values 40 to 45 are upper.
		upperSide = cursorPos.y < (r.y + r.height / 3);
		MutableTreeNode[] nodes;
		try {
			nodes = (MutableTreeNode[]) dtde.getTransferable().getTransferData(getNodeFlavor());
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "", e);
			rejectDrag(dtde);
			return;
		}
		// A node cannot be dropped into its own subtree
		MutableTreeNode parent = (MutableTreeNode) ((TreeNode) cursorPath.getLastPathComponent()).getParent();
		while (parent != null) {
			for (MutableTreeNode n : nodes) {
				if (n == parent) {
					rejectDrag(dtde);
					return;
				}
			}
			parent = (MutableTreeNode) parent.getParent();
		}

		// Kept so that drop, drawTargetLine and isDropTargetNode use the node chosen here during
		// the drag.
		targetNode = (MutableTreeNode) cursorPath.getLastPathComponent();
		for (int i = 0; i < nodes.length; i++) {
			if (targetNode == nodes[i]) {
				rejectDrag(dtde);
				return;
			}
		}
		// Subclass veto, applied after the structural checks.
		if (!checkDragAccept(dtde, nodes)) {
			rejectDrag(dtde);
			return;
		}

		dtde.acceptDrag(dtde.getDropAction());
		tree.repaint();
	}

	public void drop(DropTargetDropEvent event) {
		if (targetNode == null) {
			dropFailed(event);
			return;
		}
		MutableTreeNode[] nodes;
		try {
			// The data is read again because drop gets its own event; the target itself is checked
			// again for the same reason.
			nodes = (MutableTreeNode[]) event.getTransferable().getTransferData(getNodeFlavor());
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "", e);
			dropFailed(event);
			return;
		}
		for (MutableTreeNode n : nodes) {
			if (targetNode == n) {
				dropFailed(event);
				return;
			}
		}

		// Only copy and move are handled; any other action completes the drop as failed without
		// touching the tree.
		switch (event.getDropAction()) {
		case DnDConstants.ACTION_COPY:
			copyDragNode(event, nodes, getCurrentTargetParent(), getCurrentTargetIndex());
			break;
		case DnDConstants.ACTION_MOVE:
			moveDragNode(event, nodes, getCurrentTargetParent(), getCurrentTargetIndex());
			break;
		default:
			dropFailed(event);
			return;
		}
		onDropComplete(nodes);
		event.dropComplete(true);
		targetNode = null;
		tree.repaint();
	}

	protected void rejectDrag(DropTargetDragEvent dtde) {
		dtde.rejectDrag();
		targetNode = null;
		tree.repaint();
	}

	private void dropFailed(DropTargetDropEvent event) {
		event.dropComplete(false);
		targetNode = null;
		tree.repaint();
	}

	public MutableTreeNode getCurrentTargetParent() {
		// Leaves are always placed beside themselves in their parent. A non-leaf or root gets the
		// dragged nodes as its last children unless the pointer is over the upper side of a non-root.
		MutableTreeNode lastParent = (MutableTreeNode) targetNode.getParent();
		if (targetNode.isLeaf() && lastParent != null) {
			return lastParent;
		}
		if (isUpperSide() && lastParent != null) {
			return lastParent;
		} else {
			return targetNode;
		}
	}

	public int getCurrentTargetIndex() {
		return getCurrentTargetIndex((MutableTreeNode) targetNode.getParent());
	}

	/**
	 * For a leaf at index 2 of its parent, the upper side gives 2 and the lower side gives 3. For
	 * a non-leaf on its lower side, the index is its child count, so the nodes are appended.
	 */
	public int getCurrentTargetIndex(MutableTreeNode lastParent) {
		if (targetNode.isLeaf() && lastParent != null) {
			if (isUpperSide()) {
				return lastParent.getIndex(targetNode);
			} else {
				return lastParent.getIndex(targetNode) + 1;
			}
		} else {
			if (isUpperSide() && lastParent != null) {
				// lastParent is null for the root, so the root always takes the nodes as last children.
				return lastParent.getIndex(targetNode);
			} else {
				return targetNode.getChildCount();
			}
		}
	}

	// Called from dragOver
	protected boolean checkDragAccept(DropTargetDragEvent dtde, MutableTreeNode nodes[]) {
		return true;
	}

	protected void moveDragNode(DropTargetDropEvent event, MutableTreeNode nodes[], MutableTreeNode parent, int index) {
		for (MutableTreeNode n : nodes) {
			getTreeModel().removeNodeFromParent(n);
		}
		// The index passed in was computed before the removals and can be off when nodes leave the
		// same parent. For children [A,B,C,D], dragging A to the lower side of C gives 3
		// beforehand; after A is removed, C is at 1, so the new index is 2 and the result is
		// [B,C,A,D].
		index = getCurrentTargetIndex();
		// Inserting from last to first at one index keeps the dragged nodes in their original
		// order.
		for (int i = nodes.length - 1; i >= 0; i--) {
			getTreeModel().insertNodeInto(nodes[i], parent, index);
		}
	}

	protected abstract void copyDragNode(DropTargetDropEvent event, MutableTreeNode nodes[], MutableTreeNode parent,
			int index);

	protected void onDropComplete(MutableTreeNode nodes[]) {
	}

	protected DataFlavor getNodeFlavor() {
		return MutableTreeNodeFlavor.getInstance();
	}

	public boolean isDropTargetNode(MutableTreeNode n) {
		// True only when the pointed node itself will receive the nodes as children, so a renderer
		// can highlight it instead of drawing a line.
		return getTargetNode() == n && getCurrentTargetParent() == n;
	}

	public void drawTargetLine(Graphics g) {
		MutableTreeNode current = getTargetNode();
		if (current == null) {
			return;
		}
		MutableTreeNode parent = getCurrentTargetParent();
		if (parent == null) {
			return;
		}
		int ct = getCurrentTargetIndex();
		if (getTargetNode() == parent) {
			return; //to avoid line mismatch
		}
		TreePath treePath = null;
		// An index equal to the child count has no row of its own, so the last child's row is used
		// and the line moves to its bottom edge.
		treePath = new TreePath(getTreeModel().getPathToRoot(
				parent.getChildAt((parent.getChildCount() == ct) ? ct - 1 : ct)));

		Rectangle rowBounds = tree.getPathBounds(treePath);
		if (rowBounds == null) {
			return;
		}
		g.setColor(guildLineColor);
		// Draws a 2-pixel bar, 50 pixels wide, starting 10 pixels left of the row. It sits at the
		// row's top, or one row height lower when appending after the last child.
		g.fillRect(rowBounds.x - 10, rowBounds.y - 1 + (((parent.getChildCount() == ct) ? tree.getRowHeight() : 0)),
				50, 2);
	}
}
