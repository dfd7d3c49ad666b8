/*
 * Lets the user reorder tabs of a top-placed JTabbedPane by dragging them, and accept tabs dragged
 * from another pane carrying the same payload. install hooks a drag gesture recognizer and a drop
 * target onto the pane and must run first, since drawing and dropping use the stored pane. While a
 * drag hovers, dragOver turns the mouse point into an insertion index kept in targetIndex and
 * repaints; drawTarget paints a marker for that index when called with the pane's graphics, and
 * drop moves the tab there. isDraggable and isDroppable are hooks that can veto a source tab or a
 * target index.
 */
package com.cysalix.rcommons.ui.common;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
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

import javax.swing.Icon;
import javax.swing.JTabbedPane;

public class TabbedPaneDnDHandler {
    private JTabbedPane  tabbedPane;
    /**
     * Insertion point of the current drag: -1 for none, otherwise 0 to the tab count inclusive,
     * where the tab count means after the last tab.
     */
    private int targetIndex = -1;

    public void install(JTabbedPane tabbedPane) {
        if (tabbedPane.getTabPlacement() != JTabbedPane.TOP) {
            throw new IllegalArgumentException("tabbedPane.getTabPlacement() != JTabbedPane.TOP");
        }

        this.tabbedPane = tabbedPane;

        DragSource ds = new DragSource();
        ds.createDefaultDragGestureRecognizer(
            tabbedPane,
            DnDConstants.ACTION_MOVE,
            new DragSourceHandler());

        new DropTarget(
            tabbedPane,
            DnDConstants.ACTION_MOVE,
            new DropTargetHandler());
    }

    protected boolean isDraggable(int index) {
        return true;
    }

    protected boolean isDroppable(int index) {
        return true;
    }

    public void drawTarget(Graphics g) {
        if (targetIndex < 0 || targetIndex > tabbedPane.getTabCount()) {
            return;
        }

        // Draws on a copy so the color change does not leak into the caller's Graphics.
        Graphics gg = g.create();

        gg.setColor(Color.BLACK);

        int w = 4;
        int h = 2;

        if (targetIndex == tabbedPane.getTabCount()) {
            if (targetIndex == 0) {
                gg.drawRect(0, 0, 100, 20);
            }
            else {
                Rectangle r = tabbedPane.getBoundsAt(targetIndex - 1);
                if (r == null) {
                    return;
                }

                // Bar 4 pixels wide centered on the right edge of the last tab, reaching 2 pixels
                // above and below it.
                gg.fillRect(r.x + r.width - w / 2, r.y - h, w, r.height + h * 2);
            }
        }
        else {
            Rectangle r = tabbedPane.getBoundsAt(targetIndex);
            if (r == null) {
                return;
            }

            // Bar centered on the tab's left edge; for a tab at x 50 it covers x 48 to 51.
            gg.fillRect(r.x - w / 2, r.y - h, w, r.height + h * 2);
        }

        gg.dispose();
    }

    private void setTargetTabIndex(int index) {
        // A vetoed index is treated as no target; the pane is repainted only when the stored value
        // changes.
        if (!isDroppable(index)) {
            index = -1;
        }

        if (targetIndex != index) {
            targetIndex = index;
            tabbedPane.repaint();
        }
    }

    private class DragSourceHandler
        extends DragSourceAdapter
        implements DragGestureListener
    {

        @Override
        public void dragGestureRecognized(DragGestureEvent dge) {
            Point p = dge.getDragOrigin();
            int index = tabbedPane.indexAtLocation(p.x, p.y);
            // Gestures that start off any tab begin no drag.
            if (index < 0) {
                return;
            }

            if (!isDraggable(index)) {
                return;
            }

            Transferable t = new TabTransferable(tabbedPane, index);

            dge.getDragSource().startDrag(
                dge,
                Cursor.getDefaultCursor(),
                t,
                this);
        }
    }

    private class DropTargetHandler extends DropTargetAdapter {
        private int getTargetTabIndex(Point p) {
            if (tabbedPane.getTabCount() == 0) {
                // An empty pane accepts a drop at index 0.
                return 0;
            }

            for (int i = 0; i < tabbedPane.getTabCount(); ++i) {
                Rectangle r = tabbedPane.getBoundsAt(i);

                // The point must lie within 50 pixels above or below a tab and right of its left
                // edge; the last tab also claims everything to its right. The left half of a tab
                // gives its own index, the right half the next: for a tab at x 100 with width 80,
                // x 130 gives i and x 150 gives i + 1.
                if (p.y > r.y - 50 && p.y < (r.y + r.height + 50)) {
                    if (p.x > r.x) {
                        if (i == tabbedPane.getTabCount() - 1 || p.x < (r.x + r.width)) {
                            return (p.x < r.x + r.width / 2) ? i : i + 1;
                        }
                    }
                }
            }

            return -1;
        }

        private void moveTab(int from, int to) {
            if (to < 0 || from == to) {
                return;
            }

            Component c = tabbedPane.getComponentAt(from);
            Component tab = tabbedPane.getTabComponentAt(from);
            String title = tabbedPane.getTitleAt(from);
            Icon icon = tabbedPane.getIconAt(from);
            String tip = tabbedPane.getToolTipTextAt(from);

            tabbedPane.remove(from);

            // to is an insertion point counted before removal, so when the tab moves right its
            // removal shifts the target down by one: among four tabs, moving tab 0 to point 3
            // reinserts it at 2, just before the old tab 3.
            int insertIndex = from > to ? to : to - 1;
            // The content, title, icon, tooltip and tab component move together.
            tabbedPane.insertTab(title, icon, c, tip, insertIndex);
            tabbedPane.setTabComponentAt(insertIndex, tab);
            tabbedPane.setSelectedIndex(insertIndex);
        }

        private void moveTab(JTabbedPane fromPane, int from, int to) {
            if (to < 0) {
                return;
            }

            Component c = fromPane.getComponentAt(from);
            Component tab = fromPane.getTabComponentAt(from);
            String title = fromPane.getTitleAt(from);
            Icon icon = fromPane.getIconAt(from);
            String tip = fromPane.getToolTipTextAt(from);

            fromPane.remove(from);

            // No index adjustment here, since the removal happened in the other pane.
            tabbedPane.insertTab(title, icon, c, tip, to);
            tabbedPane.setTabComponentAt(to, tab);
            tabbedPane.setSelectedIndex(to);
        }


        @Override
        public void dragExit(DropTargetEvent dte) {
            setTargetTabIndex(-1);
        }

        @Override
        public void dragOver(DropTargetDragEvent dtde) {
            if (dtde.isDataFlavorSupported(TabTransferable.TabDataFlavor)) {
                Point p = dtde.getLocation();
                setTargetTabIndex(getTargetTabIndex(p));
                // Accept only when the point maps to an index that was not vetoed.
                if (targetIndex >= 0) {
                    dtde.acceptDrag(DnDConstants.ACTION_MOVE);
                    return;
                }
            }
            dtde.rejectDrag();
        }

        @Override
        public void drop(DropTargetDropEvent dtde) {
            if (dtde.isDataFlavorSupported(TabTransferable.TabDataFlavor)
                && targetIndex >= 0)
            {
                TabTransferable t;

                try {
                    t = (TabTransferable)dtde.getTransferable().getTransferData(
                        TabTransferable.TabDataFlavor);
                }
                catch (Exception e) {
                    setTargetTabIndex(-1);
                    dtde.rejectDrop();

                    return;
                }

                // Uses the index left by the last dragOver rather than the drop point. Dropping a
                // tab back onto its own index in the same pane falls through to a rejection.
                if (t.getTabbedPane() != tabbedPane || t.getIndex() != targetIndex) {
                    if (t.getTabbedPane() == tabbedPane) {
                        moveTab(t.getIndex(), targetIndex);
                    }
                    else {
                        moveTab(t.getTabbedPane(), t.getIndex(), targetIndex);
                    }

                    dtde.acceptDrop(DnDConstants.ACTION_MOVE);

                    setTargetTabIndex(-1);

                    return;
                }
            }

            setTargetTabIndex(-1);
            dtde.rejectDrop();
        }
    }
}
