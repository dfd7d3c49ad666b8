/*
 * A panel showing a tree of PartsNode entries, each of which may hold a saved graph layout.
 * Dragging a node that has a layout starts a copy drag carrying that layout and a rendered image
 * of it. Double-clicking such a node opens its contents dialog at the click point. addParts
 * appends new entries under the root and tells the tree model so the view refreshes. init replaces
 * the whole tree model, and getRoot expects the root to be a PartsNode.
 */
package com.cysalix.rflow.explorer;

import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.flow.LayoutTransferable;
import com.cysalix.rflow.flow.ViewLayout;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceAdapter;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

public class PartsExplorerPanel extends JPanel {
    Rflow rflow;
    JTree tree;

	public PartsExplorerPanel(Rflow rflow) {
        this.rflow = rflow;

        setLayout(new BorderLayout());
		// Starts with a tree holding only the root node, which has no layout; init later swaps in
		// a full model.
		tree= new JTree(createSampleTreeNode());
		tree.setEditable(true);
		
		tree.addMouseListener(new MouseHandler());

        JScrollPane sp = new JScrollPane(tree);
        add(sp);

		// 1 init JDragSource:
		DragSource dragSource = new DragSource();
		// 2 define listener responding to a drag gesture:
		dragSource.createDefaultDragGestureRecognizer(tree,
				DnDConstants.ACTION_COPY,
				new DragGestureListener() {
					public void dragGestureRecognized(DragGestureEvent dge) {
						Point clickPoint = dge.getDragOrigin();
						TreePath path = tree.getPathForLocation(clickPoint.x, clickPoint.y);
						if (path == null) {
							return;
						}

						// Nodes without a layout, such as the root or folder-like entries, cannot
						// be dragged.
						PartsNode node = (PartsNode) path.getLastPathComponent();
						if (!node.hasLayout()) {
							return;
						}
						
						// 3 wrap the layout of the dragged parts and its image:
						Transferable trans = new LayoutTransferable(node.getViewLayout(),
								node.getLayoutImage(PartsExplorerPanel.this.rflow.viewer));
						try {
							
							// 4 start drag operation
							dge.getDragSource().startDrag(dge,
									Cursor.getSystemCustomCursor("MoveDrop.32x32"),
									trans, new DragSourceAdapter() {
	                     });
	                 
	                } catch (Exception e) { }
             }
        } );
	}
	
	/**
	 * The root must be a PartsNode, because getRoot and both mouse handlers cast tree nodes to
	 * that type.
	 */
	public void init(PartsNode partsRoot) {
		tree.setModel(new DefaultTreeModel(partsRoot));
	}

	public PartsNode getRoot() {
		return (PartsNode) tree.getModel().getRoot();
	}
	
	private PartsNode createSampleTreeNode() {
		PartsNode root = new PartsNode("パーツ");
		return root;
	}
	
	/**
	 * The new node is always appended last, so its index is childCount minus one; for example, a
	 * root with two children gets index 2 after the add. Reporting that index through
	 * nodesWereInserted makes the JTree show the new node without rebuilding the model.
	 */
	public void addParts(String title, ViewLayout partsLayout) {
		PartsNode node = new PartsNode(title, partsLayout);
		
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree.getModel().getRoot();
        root.add(node);
        DefaultTreeModel model = (DefaultTreeModel) tree.getModel();
        model.nodesWereInserted(root, new int[] { root.getChildCount() - 1 });
	}

	private class MouseHandler extends MouseAdapter {

		@Override
		public void mousePressed(MouseEvent e) {
            // ダブルクリックで選択中のパーツ詳細を表示
            JTree tree = (JTree) e.getSource();
			Point p = e.getPoint();
            TreePath path = tree.getPathForLocation((int) p.getX(), (int) p.getY());
            if (path == null) {
            	return;
            }
            
            PartsNode node = (PartsNode) path.getLastPathComponent();

            if (SwingUtilities.isLeftMouseButton(e)) {
            	// A single click only selects; only a second click on a node that has a layout
            	// opens its dialog.
            	if (e.getClickCount() == 2) {
            		if (!node.hasLayout()) {
            			return;
            		}
            		Point screenP = e.getPoint();
            		// Converts the point from the tree's coordinates to screen coordinates,
            		// because the dialog is placed in screen space.
            		SwingUtilities.convertPointToScreen(screenP, e.getComponent());
            		node.showContentsDialog(rflow, screenP);
            	}
            }	
        }
	}
}
