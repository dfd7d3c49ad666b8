/*
 * Lets the user drag tabs of a JTabbedPane to reorder them, or drag a tab in from another tabbed
 * pane, and lets other dragged data be handed to subclass hooks. A drag gesture on a tab starts a
 * TabTransferable drag. While something is dragged over the pane, DropTargetHandler keeps the
 * insertion index in the shared targetIndex field, and drawTarget paints a marker for that index.
 * On drop the tab is removed and re-inserted, with startMovingTab and endMovingTab around the
 * move. Nothing in this class calls drawTarget, so the pane's own painting must call it to show
 * the marker after setTargetTabIndex triggers a repaint.
 */
package com.cysalix.rflow.ui.common.util;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceAdapter;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JTabbedPane;
import javax.swing.Timer;

public class TabbedPaneDnDHandler {
	private JTabbedPane tabbedPane;
	/**
	 * Insertion index of the current drag, from 0 to the tab count, or -1 when there is no valid
	 * target.
	 */
	private int targetIndex = -1;
	
	public void install(JTabbedPane tabbedPane) {
		// Only top placement is accepted, because the index search and the marker compare x
		// positions across tabs laid out in a row.
		if(tabbedPane.getTabPlacement() != JTabbedPane.TOP)
			throw new IllegalArgumentException("tabbedPane.getTabPlacement() != JTabbedPane.TOP");
		this.tabbedPane = tabbedPane;
		
		new DragSource().createDefaultDragGestureRecognizer(
				tabbedPane,
				DnDConstants.ACTION_MOVE,
				new DragSourceHandler());
		
		// Copy, move and link actions are all accepted so that foreign data offered with any of
		// them reaches canImport and importData.
		new DropTarget(tabbedPane,
				DnDConstants.ACTION_COPY_OR_MOVE | DnDConstants.ACTION_LINK,
				new DropTargetHandler());
	}
	
	protected boolean isDraggable(int tabIndex) {
		return true;
	}
	
	protected boolean isDroppable(int tabIndex) {
		return true;
	}
	
	protected boolean importData(Transferable transferable) {
		return false;
	}
	
	protected boolean canImport(Transferable transferable, DataFlavor[] flavors) {
		return false;
	}
	
	protected void startMovingTab(Component tabComponent, Component contentComponent) {
	}
	
	protected void endMovingTab(Component tabComponent, Component contentComponent) {
	}
	
	/**
	 * The marker is a 4-pixel vertical bar on the left edge of the tab at targetIndex, or on the
	 * right edge of the last tab when inserting at the end. For an empty pane it is an outlined
	 * box instead.
	 */
	public void drawTarget(Graphics g) {
		if(targetIndex < 0 || targetIndex > tabbedPane.getTabCount()) return;

		Graphics2D g2 = (Graphics2D)g.create();
		g2.setColor(Color.BLACK);
		int markWidth = 4;
		int markMargin = 2;
		if(targetIndex == tabbedPane.getTabCount()) {
			if(targetIndex == 0) { //tab数が0の場合
				g2.setStroke(new BasicStroke(markWidth/2.0f));
				g2.drawRect(1, 1, 100, 20);
			} else {
				Rectangle bounds = tabbedPane.getBoundsAt(targetIndex - 1);
				if(bounds == null) return;

				g2.fillRect(
					bounds.x + bounds.width - markWidth/2,
					bounds.y - markMargin,
					markWidth,
					bounds.height + markMargin*2);
			}
		} else {
			Rectangle bounds = tabbedPane.getBoundsAt(targetIndex);
			if(bounds == null) return;
			
			g2.fillRect(
					bounds.x - markWidth/2,
					bounds.y - markMargin,
					markWidth,
					bounds.height + markMargin*2);
		}
		g2.dispose();
	}
	
	/**
	 * An index vetoed by isDroppable becomes -1. The pane is repainted only when the value
	 * actually changes.
	 */
	private void setTargetTabIndex(int index) {
		if( ! isDroppable(index)) {
			index = -1;
		}
		if(targetIndex != index) {
			targetIndex = index;
			tabbedPane.repaint();
		}
	}
	
	private class DragSourceHandler extends DragSourceAdapter implements DragGestureListener {
		public void dragGestureRecognized(DragGestureEvent dge) {
			Point p = dge.getDragOrigin();
			int index = tabbedPane.indexAtLocation(p.x, p.y);
			// A drag starts only if the press lands on a tab and the subclass allows that tab to
			// be dragged.
			if(index >= 0 && isDraggable(index)) {
				TabTransferable transferable = new TabTransferable(tabbedPane, index);
				dge.getDragSource().startDrag(dge, Cursor.getDefaultCursor(), transferable, this);
			}
		}
	}
	
	private class DropTargetHandler extends DropTargetAdapter {
		private RollOverHandler rollOverHandler = new RollOverHandler();
		
		/**
		 * While other data hovers over a tab that is not selected, a single-shot 500 ms timer
		 * selects that tab if the mouse is still over it when the timer fires.
		 */
		private class RollOverHandler implements ActionListener {
			private Timer rollOverTimer;
			private int rollOverIndex = -1;

			public RollOverHandler() {
				rollOverTimer = new Timer(500, this);
				rollOverTimer.setRepeats(false);
			}

			public void stop() {
				if(rollOverTimer.isRunning()) {
					rollOverTimer.stop();
				}
				rollOverIndex = -1;
			}

			public void setRollOver(Point p) {
				setRollOver(getRollOverTabIndex(p));
			}

			public void setRollOver(int index) {
				if(index < 0) {
					stop();
					return;
				}
				// If the mouse is still over the same tab, the running countdown continues. Moving
				// to another tab restarts it.
				if(rollOverTimer.isRunning()) {
					if(index == rollOverIndex) return;
					rollOverTimer.stop();
				}
				rollOverIndex = index;
				// The index is kept even when no timer starts, so a tab that is already selected
				// is not selected again.
				if(tabbedPane.getSelectedIndex() == rollOverIndex) return;

				rollOverTimer.start();
			}

			private int getRollOverTabIndex(Point p) {
				if(p == null) return -1;
				for(int i=0; i<tabbedPane.getTabCount(); i++) {
					Rectangle r = tabbedPane.getBoundsAt(i);
					// The comparisons are strict, so a point exactly on a tab edge matches no tab.
					if(p.y > r.y && p.y < r.y + r.height && p.x > r.x && p.x < r.x + r.width) {
						return i;
					}
				}
				return -1;
			}

			public void actionPerformed(ActionEvent e) {
				if(rollOverIndex < 0) return;
				// getMousePosition can return null once the mouse has left the pane, and
				// getRollOverTabIndex then yields -1, so nothing is selected.
				if(getRollOverTabIndex(tabbedPane.getMousePosition()) == rollOverIndex) {
					if(tabbedPane.getSelectedIndex() != rollOverIndex)
						tabbedPane.setSelectedIndex(rollOverIndex);
				}
				rollOverIndex = -1;
			}
		}
		
		/**
		 * A tab matches if the point is within 50 pixels above or below it and right of its left
		 * edge. The last tab also matches anything to its right. The left half of a tab gives its
		 * own index and the right half gives the next one. For example, with tab 2 at x=100 and
		 * width 80, a point at x=150 is past the middle at 140, so the result is 3. An empty pane
		 * gives 0.
		 */
		private int getTargetTabIndex(Point p) {
			if(tabbedPane.getTabCount() == 0) return 0;
			for(int i=0; i<tabbedPane.getTabCount(); i++) {
				Rectangle r = tabbedPane.getBoundsAt(i);
				if(p.y > r.y - 50 && p.y < r.y + r.height + 50
						&& p.x > r.x
						&& (i == tabbedPane.getTabCount() - 1 || p.x < r.x + r.width)) {
					return (p.x < r.x + r.width/2 ? i : i+1);
				}
			}
			return -1;
		}
		
		private void moveTab(int sourceIndex, int targetIndex) {
			if(targetIndex < 0) return;
			if(sourceIndex == targetIndex) return;
			
			Component c = tabbedPane.getComponentAt(sourceIndex);
			Component tc = tabbedPane.getTabComponentAt(sourceIndex);
			String title = tabbedPane.getTitleAt(sourceIndex);
			Icon icon = tabbedPane.getIconAt(sourceIndex);
			String tip = tabbedPane.getToolTipTextAt(sourceIndex);
			startMovingTab(tc, c);
			tabbedPane.remove(sourceIndex);
			// Removing the source shifts later tabs down by one, so a target after the source is
			// reduced. For example, source 1 and target 4 inserts at 3, while source 4 and target
			// 1 inserts at 1.
			int fixIndex = (sourceIndex > targetIndex ? targetIndex : targetIndex-1);
			// The title, icon and tooltip move with the content and the tab component.
			tabbedPane.insertTab(title, icon, c, tip, fixIndex);
			tabbedPane.setTabComponentAt(fixIndex, tc);
			endMovingTab(tc, c);
			tabbedPane.setSelectedIndex(fixIndex);
		}
		
		/**
		 * The tab comes from a different pane, so removing it does not shift indices here and the
		 * target is used as it is.
		 */
		private void moveTab(JTabbedPane source, int sourceIndex, int targetIndex) {
			if(targetIndex < 0) return;
			
			Component c = source.getComponentAt(sourceIndex);
			Component tc = source.getTabComponentAt(sourceIndex);
			String title = source.getTitleAt(sourceIndex);
			Icon icon = source.getIconAt(sourceIndex);
			String tip = source.getToolTipTextAt(sourceIndex);
			startMovingTab(tc, c);
			source.remove(sourceIndex);
			tabbedPane.insertTab(title, icon, c, tip, targetIndex);
			tabbedPane.setTabComponentAt(targetIndex, tc);
			endMovingTab(tc, c);
			tabbedPane.setSelectedIndex(targetIndex);
		}

		public void dragExit(DropTargetEvent dte) {
			setTargetTabIndex(-1);
			rollOverHandler.stop();
		}
		
		public void dragOver(DropTargetDragEvent dtde) {
			// A tab drag with a valid insertion point is accepted as a move. Otherwise it falls
			// through and is treated like any other data.
			if(dtde.isDataFlavorSupported(TabTransferable.TabDataFlavor)) {
				Point p = dtde.getLocation();
				setTargetTabIndex(getTargetTabIndex(p));
				if(targetIndex >= 0) {
					dtde.acceptDrag(DnDConstants.ACTION_MOVE);
					return;
				}
			}
			if(canImport(dtde.getTransferable(), dtde.getCurrentDataFlavors())) {
				dtde.acceptDrag(dtde.getDropAction());
				rollOverHandler.setRollOver(dtde.getLocation());
			} else {
				dtde.rejectDrag();
				// The rollover runs even when the drag is rejected, so hovering still switches
				// tabs.
				rollOverHandler.setRollOver(dtde.getLocation());
			}
		}
		
		public void drop(DropTargetDropEvent dtde) {
			try {
				// doImportData accepts the drop before trying to import. So a supported drop that
				// then fails is completed as unsuccessful rather than rejected.
				if(doImportData(dtde))
					dtde.dropComplete(true);
				else if(dtde.isDataFlavorSupported(TabTransferable.TabDataFlavor)
						|| canImport(dtde.getTransferable(), dtde.getCurrentDataFlavors()))
					dtde.dropComplete(false);
				else
					dtde.rejectDrop();
			} finally {
				// The marker is cleared whatever the outcome, including when an exception is
				// thrown.
				setTargetTabIndex(-1);
			}
		}
		
		private boolean doImportData(DropTargetDropEvent dtde) {
			if(dtde.isDataFlavorSupported(TabTransferable.TabDataFlavor)
					|| canImport(dtde.getTransferable(), dtde.getCurrentDataFlavors())) {
				dtde.acceptDrop(dtde.getDropAction());
			} else {
				return false;
			}

			// A tab move is tried first and only then the subclass importData.
			if(importTab(dtde))
				return true;
			else if(importData(dtde.getTransferable()))
				return true;
			else return false;
		}
		
		private boolean importTab(DropTargetDropEvent event) {
			if(targetIndex < 0) return false;
			TabTransferable t;
			try {
				t = (TabTransferable) event.getTransferable().getTransferData(TabTransferable.TabDataFlavor);
			} catch (Exception e) {
				return false;
			}
			// A drop of a tab onto its own position changes nothing and counts as a failed import.
			if(t.getTabbedPane() == tabbedPane && t.getIndex() == targetIndex) return false;
			
			if(t.getTabbedPane() == tabbedPane) {
				moveTab(t.getIndex(), targetIndex);
			} else {
				moveTab(t.getTabbedPane(), t.getIndex(), targetIndex);
			}
			return true;
		}
	}
}
