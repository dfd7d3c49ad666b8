/*
 * Lets tabs of a top-placed JTabbedPane be dragged to a new position within the same pane, or
 * dropped in from another pane's TabTransferable. install registers a drag gesture recognizer that
 * wraps the pressed tab in a TabTransferable, plus a drop target whose dragOver turns the pointer
 * position into an insertion slot stored in targetIndex. The pane's painting can call drawTarget
 * to show that slot. On drop, importTab moves the tab's content, title, icon, tooltip and tab
 * component to the slot. While other data hovers over a tab, a one-shot timer selects that tab,
 * and the protected hooks let subclasses limit or extend what is dragged and accepted.
 */
package com.cysalix.rflow.ui.common.component;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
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
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JTabbedPane;
import javax.swing.Timer;

public class TabbedPaneDnDHandler {
    
    private JTabbedPane tabbedPane;
    /**
     * An insertion slot rather than a tab index: 0 means before the first tab, getTabCount() means
     * after the last, and -1 means there is no valid slot.
     */
    private int targetIndex = -1;
    
    /**
     * Must be called before anything else, since tabbedPane is null until then. Other placements
     * are rejected because the slot search and the marker work on x positions along one horizontal
     * row.
     */
    public void install(JTabbedPane tabbedPane) {
        if (tabbedPane.getTabPlacement() != JTabbedPane.TOP) {
            throw new IllegalArgumentException("tabbedPane.getTabPlacement() != JTabbedPane.TOP");
        }
        this.tabbedPane = tabbedPane;
        
        DragSource ds = new DragSource();
        DragGestureListener dgl = new DragSourceHandler();
        // Only move gestures start a drag, while the drop target below also admits copy and link
        // so that non-tab data can still reach canImport.
        ds.createDefaultDragGestureRecognizer(tabbedPane,
                DnDConstants.ACTION_MOVE, dgl);
        new DropTarget(tabbedPane,
                DnDConstants.ACTION_COPY_OR_MOVE | DnDConstants.ACTION_LINK,
                new DropTargetHandler());
        
    }
    
    public JTabbedPane getTabbedPane() {
        return tabbedPane;
    }
    
    public int getTargetIndex() {
        return targetIndex;
    }
    
    protected boolean isDraggable(int index) {
        return true;
    }
    
    protected boolean isDroppable(int index) {
        return true;
    }
    
    /**
     * By default only tab data is importable; canImport returns false, so other data is rejected
     * unless a subclass overrides it together with importData.
     */
    protected boolean canImportAsTab(Transferable t) {
        return t.isDataFlavorSupported(TabTransferable.TabDataFlavor);
    }
    
    protected boolean canImport(Transferable t) {
        return false;
    }
    
    private class DragSourceHandler
            extends DragSourceAdapter implements DragGestureListener {
        
        /**
         * Maps the press point to a tab index and ignores gestures on the empty part of the tab
         * strip (-1) or on tabs that isDraggable refuses.
         */
        public void dragGestureRecognized(DragGestureEvent dge) {
            
            Point tabPoint = dge.getDragOrigin();
            int sourceTabIndex = tabbedPane.indexAtLocation(
                    tabPoint.x, tabPoint.y);
            if (sourceTabIndex < 0 || !isDraggable(sourceTabIndex)) return;
            
            Transferable dragTab = new TabTransferable(tabbedPane, sourceTabIndex);
            dge.getDragSource().startDrag(dge, Cursor.getDefaultCursor(),
                    dragTab, this);
        }
        
    }
    
    /**
     * A slot refused by isDroppable becomes -1. The pane is repainted only when the slot actually
     * changes, so repeated dragOver calls over the same slot do not trigger a repaint each time.
     */
    private void setTargetTabIndex(int index) {
        if (!isDroppable(index)) {
            index = -1;
        }
        if (targetIndex != index) {
            targetIndex = index;
            tabbedPane.repaint();
        }
    }
    
    private class DropTargetHandler extends DropTargetAdapter {
        
        private RollOverHandler rollOverHandler;
        
        public DropTargetHandler() {
            rollOverHandler = new RollOverHandler();
        }
        
        // Selects the tab under the cursor after the drag has rested on it for a moment.
        private class RollOverHandler implements ActionListener {
            /**
             * One-shot 500 ms timer; its firing calls actionPerformed on this handler.
             */
            private Timer rollOverTimer;
            /**
             * Tab waiting to be selected when the timer fires, or -1 when none.
             */
            private int rollOverIndex = -1;
            
            public RollOverHandler() {
                rollOverTimer = new Timer(500, this);
                rollOverTimer.setRepeats(false);
            }
            
            public void stop() {
                if (rollOverTimer.isRunning()) {
                    rollOverTimer.stop();
                }
                rollOverIndex = -1;
            }
            
            public void setRollOver(Point p) {
                setRollOver(getRollOverTabIndex(p));
            }
            
            /**
             * A negative index cancels everything. Example: entering tab 2 starts the timer; still
             * over tab 2 at 300 ms the running timer is kept; moving to tab 3 restarts it, so
             * selection happens 500 ms after entering tab 3. No timer starts for a tab that is
             * already selected.
             */
            public void setRollOver(int index) {
                if (index < 0) {
                    stop();
                    return;
                }
                if (rollOverTimer.isRunning()) {
                    if (index == rollOverIndex) {
                        return;
                    } else {
                        rollOverTimer.stop();
                    }
                }
                rollOverIndex = index;
                if (tabbedPane.getSelectedIndex() == rollOverIndex) {
                    return;
                }
                rollOverTimer.start();
            }
            
            /**
             * Strict comparisons mean a point exactly on a tab's border belongs to no tab and
             * yields -1.
             */
            private int getRollOverTabIndex(Point p) {
                if (p == null) {
                    return -1;
                }
                for (int i = 0; i < tabbedPane.getTabCount(); i++) {
                    Rectangle r = tabbedPane.getBoundsAt(i);
                    if (p.y > r.y && p.y < r.y + r.height &&
                            p.x > r.x && p.x < r.x + r.width) {
                        return i;
                    }
                }
                return -1;
            }
            
            /**
             * Re-checks that the pointer is still over the same tab; getMousePosition gives null
             * once the pointer has left the pane, which maps to -1 and cancels the selection.
             */
            public void actionPerformed(ActionEvent ae) {
                
                if (rollOverIndex < 0) {
                    return;
                }
                
                if (getRollOverTabIndex(tabbedPane.getMousePosition()) == rollOverIndex &&
                        tabbedPane.getSelectedIndex() != rollOverIndex) {
                    tabbedPane.setSelectedIndex(rollOverIndex);
                }
                rollOverIndex = -1;
            }
        }
        
        /**
         * A point counts for a tab if it lies within 50 px above or below it and right of its left
         * edge; the last tab accepts any x past that edge. The left half gives the slot before the
         * tab, the right half the slot after. Example: tabs at x 0–80 and 80–160, p.x 100 hits tab
         * 1 and 100 < 120 gives slot 1; p.x 200 hits the last tab and gives slot 2.
         */
        private int getTargetTabIndex(Point p) {
            if (tabbedPane.getTabCount() == 0) {
                // An empty pane has only slot 0.
                return 0;
            }
            
            for (int i = 0; i < tabbedPane.getTabCount(); i++) {
                Rectangle r = tabbedPane.getBoundsAt(i);
                if (p.y <= r.y - 50 || p.y >= r.y + r.height + 50 || p.x <= r.x) {
                    continue;
                }
                if (i == tabbedPane.getTabCount() - 1 || p.x < r.x + r.width) {
                }
                else {
                    continue;
                }
                
                if (p.x < r.x + r.width / 2) {
                    return i;
                }
                else {
                    return i + 1;
                }
            }
            return -1;
        }
        
        public void dragExit(DropTargetEvent dte) {
            setTargetTabIndex(-1);
            rollOverHandler.stop();
        }
        
        /**
         * Non-tab data drives the rollover so the user can switch tabs while dragging. Tab data is
         * accepted only when a droppable slot was found; otherwise data accepted by canImport is
         * taken anywhere, and the rest is rejected.
         */
        public void dragOver(DropTargetDragEvent dtde) {
            if (!dtde.isDataFlavorSupported(TabTransferable.TabDataFlavor)) {
                rollOverHandler.setRollOver(dtde.getLocation());
            }
            
            if (canImportAsTab(dtde.getTransferable())) {
                Point p = dtde.getLocation();
                int targetTabIndex = getTargetTabIndex(p);
                setTargetTabIndex(targetTabIndex);
                // targetIndex is read after setTargetTabIndex, so a slot refused by isDroppable
                // already reads as -1 here.
                if (targetIndex >= 0) {
                    dtde.acceptDrag(dtde.getDropAction());
                    return;
                }
            }
            if (canImport(dtde.getTransferable())) {
                dtde.acceptDrag(dtde.getDropAction());
                rollOverHandler.setRollOver(dtde.getLocation());
                return;
            }

            dtde.rejectDrag();
        }
        
        /**
         * Completes true after a successful import, false when the data was supported but the
         * import did not happen, and rejects data that is not supported at all. The finally block
         * always clears the marker.
         */
        public void drop(DropTargetDropEvent dtde) {
            try {
                if (doImportData(dtde)) {
                    dtde.dropComplete(true);
                } else if (canImportAsTab(dtde.getTransferable())
                        || canImport(dtde.getTransferable())) {
                    dtde.dropComplete(false);
                } else {
                    dtde.rejectDrop();
                }
            } finally {
                setTargetTabIndex(-1);
            }
        }
        
        private boolean doImportData(DropTargetDropEvent dtde) {
            Transferable trans = dtde.getTransferable();
            if (!canImportAsTab(trans) && !canImport(trans)) {
                return false;
            }
            
            // The drop is accepted before importTab reads the transfer data. The tab move is tried
            // first and importData second.
            dtde.acceptDrop(dtde.getDropAction());
            if (importTab(dtde)) {
                return true;
            }
            if (importData(trans)) {
                return true;
            }
            return false;
        }
    }
    
    protected boolean importData(Transferable trans) {
        return false;
    }
    
    /**
     * Relies on targetIndex left by the last dragOver.
     */
    protected boolean importTab(DropTargetDropEvent dtde) {
        
        if (targetIndex < 0 || !dtde.isDataFlavorSupported(TabTransferable.TabDataFlavor)) {
            return false;
        }
        
        TabTransferable ttd;
        try {
            Transferable t = dtde.getTransferable();
            ttd = (TabTransferable)t.getTransferData(
                    TabTransferable.TabDataFlavor);
        } catch (Exception e) {
            return false;
        }
        
        // Dropping a tab on its own left slot would change nothing.
        if (ttd.getTabbedPane() == tabbedPane && ttd.getIndex() == targetIndex) {
            return false;
        }
        
        if (ttd.getTabbedPane() == tabbedPane) {
            moveTab(ttd.getIndex(), targetIndex);
        } else {
            moveTab(ttd.getTabbedPane(), ttd.getIndex(), targetIndex);
        }
        
        return true;
        
    }
    
    /**
     * Called with the tab component and content before the tab is removed and again after it is
     * reinserted, so subclasses can keep state across the remove.
     */
    protected void startMovingTab(Component tabComponent, Component cmp) {
    }
    
    protected void endMovingTab(Component tabComponent, Component cmp) {
    }
    
    private void moveTab(int from, int to) {
        
        if (to < 0 || from == to) {
            return;
        }
        Component cmp = tabbedPane.getComponentAt(from);
        Component tab = tabbedPane.getTabComponentAt(from);
        String title = tabbedPane.getTitleAt(from);
        Icon icon = tabbedPane.getIconAt(from);
        String tip = tabbedPane.getToolTipTextAt(from);
        
        startMovingTab(tab, cmp);
        tabbedPane.remove(from);
        // Removing the tab shifts later slots left by one. Example: tabs A B C D, moving A (0) to
        // slot 3 inserts at 2, giving B C A D; moving D (3) to slot 1 inserts at 1, giving A D B
        // C.
        int tabIndex = from > to ? to : to - 1;
        // The content, title, icon, tooltip and tab component move together.
        tabbedPane.insertTab(title, icon, cmp, tip, tabIndex);
        tabbedPane.setTabComponentAt(tabIndex, tab);
        
        endMovingTab(tab, cmp);
        tabbedPane.setSelectedIndex(tabIndex);
    }
    
    private void moveTab(JTabbedPane from, int fromIndex, int toIndex) {
        if (toIndex < 0) {
            return;
        }
        
        Component cmp = from.getComponentAt(fromIndex);
        Component tab = from.getTabComponentAt(fromIndex);
        String title = from.getTitleAt(fromIndex);
        Icon icon = from.getIconAt(fromIndex);
        String tip = from.getToolTipTextAt(fromIndex);
        
        startMovingTab(tab, cmp);
        from.remove(fromIndex);
        // No index adjustment is needed here because the removal happened in the other pane.
        tabbedPane.insertTab(title, icon, cmp, tip, toIndex);
        tabbedPane.setTabComponentAt(toIndex, tab);
        
        endMovingTab(tab, cmp);
        tabbedPane.setSelectedIndex(toIndex);
    }
    
    /**
     * Draws a 4-pixel bar centred on the left edge of the tab at the slot, or on the right edge of
     * the last tab for the end slot, extended 2 px above and below the tab. An empty pane gets an
     * outlined 100×20 box in the corner instead.
     */
    public void drawTarget(Graphics g) {
        
        if (targetIndex < 0 || targetIndex > tabbedPane.getTabCount()) {
            return;
        }
        
        // Drawing happens on a copy of the graphics so that the colour and stroke set here do not
        // change the caller's context.
        Graphics2D g2d = (Graphics2D)g.create();
        g2d.setColor(Color.BLACK);
        
        final int width = 4;
        final int heightDiff = 2;
        
        if (targetIndex == tabbedPane.getTabCount()) {
            if (targetIndex == 0) {
                g2d.setStroke(new BasicStroke((float)width / 2));
                g2d.drawRect(1, 1, 100, 20);
            }
            else {
                Rectangle r = tabbedPane.getBoundsAt(targetIndex - 1);
                if (r == null) {
                    return;
                }
                
                g2d.fillRect(r.x + r.width - width / 2, r.y - heightDiff,
                        width, r.height + heightDiff * 2);
            }
        }
        else {
            Rectangle r = tabbedPane.getBoundsAt(targetIndex);
            if (r == null) {
                return;
            }
            
            g2d.fillRect(r.x - width / 2, r.y - heightDiff,
                    width, r.height + heightDiff * 2);
        }
        g2d.dispose();
    }
}
