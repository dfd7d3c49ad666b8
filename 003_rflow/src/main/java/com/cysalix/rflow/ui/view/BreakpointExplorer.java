/*
 * Keeps a panel listing every breakpoint line in the active flow model, including those inside
 * subflow layouts, and lets the user toggle, remove and jump to them. update() rebuilds the list
 * from the model, and it runs again on active-view changes, on breakpoint-change notifications and
 * when a node that has breakpoints is added to or removed from a graph. Edits made from the panel
 * change the node models' breakpoint lists directly and then fire change notifications while
 * lockState is set, so this panel's own listener does not rebuild the list in the middle of an
 * edit. The status icon is orange while at least one entry is enabled and gray otherwise.
 */
package com.cysalix.rflow.ui.view;

import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.core.feature.search.LineSearchResult;
import com.cysalix.rflow.core.flow.FlowGraph;
import com.cysalix.rflow.core.flow.FlowModel;
import com.cysalix.rflow.core.flow.FlowNode;
import com.cysalix.rflow.core.flow.FlowState;
import com.cysalix.rflow.core.flow.ViewLayout;
import com.cysalix.rflow.node.NodeBreakpointChangeListener;
import com.cysalix.rflow.node.base.SubflowNodeModel;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.common.component.Actions;
import com.cysalix.rflow.ui.common.component.LoggableAction;
import com.cysalix.rflow.ui.common.component.RflowScrollPane;
import com.cysalix.rflow.ui.common.event.EventManager;
import com.cysalix.rflow.ui.common.view.View;
import com.cysalix.rflow.ui.common.view.ViewOpenType;
import com.cysalix.rflow.ui.flow.FlowViewer;
import com.cysalix.rflow.ui.util.GraphicsUtility;
import com.cysalix.rflow.ui.util.PlatformUtility;
import com.cysalix.rflow.ui.util.UIUtility;

import edu.uci.ics.jung.graph.event.GraphEvent;
import edu.uci.ics.jung.graph.event.GraphEventListener;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.ActionMap;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Registered as a static listener for graph and breakpoint events and as an ActiveViewEvent
 * handler, so one instance receives changes from every open flow.
 */
public class BreakpointExplorer extends View implements NodeBreakpointChangeListener, GraphEventListener, ActiveViewEventHandler {
    private static final ImageIcon BREAKPOINT_ICON = GraphicsUtility.createCircleIcon(10, 0, Color.ORANGE);

    private static final ImageIcon DISABLED_BREAKPOINT_ICON = GraphicsUtility.createCircleIcon(10, 0, Color.LIGHT_GRAY);

    private JList<BreakpointEntry> list;

    private FlowModel model;

    private List<BreakpointEntry> entries;

    /**
     * Set only around this panel's own notifications; while it is true, nodeBreakpointChanged
     * skips the rebuild, which would otherwise clear the list and its selection.
     */
    private boolean lockState;

    public BreakpointExplorer() {
        super();
        setTitle(Messages.getString("Explorer.breakpoint")); //$NON-NLS-1$
        setIconOnly(true);
        FlowViewer.addGraphEventListener(this);
        EventManager.getInstance().registerEventHandler(ActiveViewEvent.class, this);
        FlowNode.addNodeBreakpointChangeListener(this);

        setLayout(new BorderLayout());
        entries = new ArrayList<BreakpointEntry>();
        // locationToIndex depends on the fixed cell height of 20 set below; with 3 entries, a
        // point at y = 61 returns -1 instead of the last row, so clicks in the empty space below
        // the list hit no entry.
        list = new JList<BreakpointExplorer.BreakpointEntry>(new DefaultListModel<BreakpointEntry>()) {
            @Override
            public int locationToIndex(Point location) {
                // no row below the last entry
                if (location.y > getFixedCellHeight() * list.getModel().getSize()) {
                    return -1;
                }
                return super.locationToIndex(location);
            }
        };
        list.setCellRenderer(new BreakpointCellRenderer());
        list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        list.getSelectionModel().addListSelectionListener(new SelectionHandler());
        MouseHandler mouseHandler = new MouseHandler();
        UIUtility.insertMouseListener(list, mouseHandler);
        list.addMouseMotionListener(mouseHandler);
        list.setFixedCellHeight(20);
        add(new RflowScrollPane(list));

        setActionMap(new BreakpointActions());
        setInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, UIUtility.createInputMap(getActionMap()));
        refreshIcon();
    }

    /**
     * Scans only until the first enabled entry; an empty list gets the gray icon.
     */
    private void refreshIcon() {
        boolean breakpointExist = false;
        DefaultListModel<BreakpointEntry> model = (DefaultListModel<BreakpointEntry>) list.getModel();
        for (int i = 0; i < model.getSize(); i++) {
            BreakpointEntry ve = model.getElementAt(i);
            if (ve.isBreakpointEnabled()) {
                breakpointExist = true;
                break;
            }
        }

        this.setIcon(breakpointExist ? BREAKPOINT_ICON : DISABLED_BREAKPOINT_ICON);
        this.updateTab();
    }

    /**
     * Entries are collected depth-first: the deque is used as a stack via removeLast, and each
     * subflow's layouts are pushed in reverse, so layouts[0] is visited before layouts[1].
     */
    public void update() {
        entries.clear();
        DefaultListModel<BreakpointEntry> model = (DefaultListModel<BreakpointEntry>) list.getModel();
        model.removeAllElements();
        // With no active flow model the list stays empty and the icon turns gray.
        if (this.model == null) {
            refreshIcon();
            return;
        }

        Deque<ViewLayout> queue = new ArrayDeque<ViewLayout>();
        queue.add(this.model.getLayout());
        while (!queue.isEmpty()) {
            for (FlowNode v : (Set<FlowNode>) queue.removeLast().getGraph().getVertices()) {
                List<Integer> breakpointLines = v.getModel().getBreakpoints();
                if (!breakpointLines.isEmpty()) {
                    for (Integer line : breakpointLines) {
                        entries.add(new BreakpointEntry(v, line));
                    }
                }

                if (v.getModel().isSubflow()) {
                    SubflowNodeModel node = (SubflowNodeModel) v.getModel();
                    ViewLayout[] layouts = node.getLayouts();
                    for (int i = layouts.length - 1; i >= 0; i--) {
                        queue.add(layouts[i]);
                    }
                }
            }
        }

        // compareTo compares only node titles, and Collections.sort is stable, so entries of the
        // same node keep their traversal order.
        Collections.sort(entries); // sort by name
        for (BreakpointEntry e : entries) {
            model.addElement(e);
        }

        refreshIcon();
    }

    private class BreakpointActions extends Actions {
        public BreakpointActions() {
            put(new EnableAll());
            put(new DisableAll());
            put(new Remove());
            put(new Update());
        }

        private class EnableAll extends LoggableAction {
            public EnableAll() {
                putValue(NAME, Messages.getString("Action.enable_all")); //$NON-NLS-1$
            }

            @Override
            public void action(ActionEvent event) {
                // Works on every entry, not only the selected ones; setEnabled fires one
                // notification per entry it actually changes.
                ListModel<BreakpointEntry> lm = list.getModel();
                for (int i = 0; i < lm.getSize(); i++) {
                    BreakpointEntry entry = lm.getElementAt(i);
                    entry.setEnabled(true);
                }

                refreshIcon();
                list.repaint();
            }
        }

        private class DisableAll extends LoggableAction {
            public DisableAll() {
                putValue(NAME, Messages.getString("Action.disable_all")); //$NON-NLS-1$
            }

            @Override
            public void action(ActionEvent event) {
                ListModel<BreakpointEntry> lm = list.getModel();
                for (int i = 0; i < lm.getSize(); i++) {
                    BreakpointEntry entry = lm.getElementAt(i);
                    entry.setEnabled(false);
                }

                refreshIcon();
                list.repaint();
            }
        }

        private class Remove extends LoggableAction {
            public Remove() {
                putValue(NAME, Messages.getString("Action.remove")); //$NON-NLS-1$
                putValue(ACCELERATOR_KEY, PlatformUtility.getDeleteKeyStroke());
            }

            @Override
            public void action(ActionEvent event) {
                if (model == null) {
                    return;
                }

                // getSelectedIndices is ascending, so walking it backwards removes higher rows
                // first; for selection [1, 3], row 3 goes before row 1 and index 1 still points at
                // the right entry.
                int[] selected = list.getSelectedIndices();
                if (selected.length > 0) {
                    for (int i = selected.length - 1; i >= 0; i--) {
                        BreakpointEntry entry = list.getModel().getElementAt(selected[i]);
                        if (entry.isInnerBreakpoint()) {
                            List<Integer> lines = entry.node.getModel().getBreakpoints();
                            if (!lines.isEmpty()) {
                                int oldState = entry.line > 0 ? 1 : 2;
                                // entry.line is an Integer, so this removes the matching signed
                                // value from the list, not the element at that position.
                                lines.remove(entry.line);
                                int newState = 0;
                                // Fired through the locked helper so the listener does not rebuild
                                // the list while rows are still being removed by index.
                                fireNodeBreakpointChanged(entry.node, oldState, newState);
                            }
                        } else {
                            entry.node.setBreakpointState(0);
                        }

                        ((DefaultListModel<BreakpointEntry>) list.getModel()).remove(selected[i]);
                    }

                    // Marks the model as changed so the breakpoint edit is treated as an unsaved
                    // change.
                    model.setDirty(true);
                    refreshIcon();
                }
            }
        }

        private class Update extends LoggableAction {
            public Update() {
                putValue(NAME, Messages.getString("Action.refresh_latest")); //$NON-NLS-1$
                // Rebuilds the list from the model, for changes that did not arrive as events.
                putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0));
            }

            @Override
            public void action(ActionEvent event) {
                update();
            }
        }
    }

    private class SelectionHandler implements ListSelectionListener {
        @Override
        public void valueChanged(ListSelectionEvent e) {
            // Highlights in the flow state the nodes of all selected entries, replacing the
            // previous highlight; the set merges several selected lines of one node into one node.
            if (model == null) {
                return;
            }

            int[] selected = list.getSelectedIndices();
            FlowState state = model.getState();
            state.clearTaskHighlightNode();
            Set<FlowNode> nodes = new HashSet<FlowNode>();
            for (int i : selected) {
                BreakpointEntry entry = list.getModel().getElementAt(i);
                nodes.add(entry.node);
            }

            state.addTaskHighlightNode(nodes);
        }
    }

    private class MouseHandler extends MouseAdapter {
        /**
         * Width in pixels of the breakpoint-icon column: the 10-pixel circle plus 5 pixels of
         * border on each side in the renderer.
         */
        private int iconArea = 20;

        private Cursor HAND_CURSOR = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);

        private Cursor DEFAULT_CURSOR = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);

        @Override
        public void mouseMoved(MouseEvent e) {
            int i = list.locationToIndex(e.getPoint());
            if ((i >= 0) && (e.getPoint().x < iconArea)) {
                list.setCursor(HAND_CURSOR);
            } else {
                list.setCursor(DEFAULT_CURSOR);
            }
        }

        @Override
        public void mousePressed(MouseEvent e) {
            // A press in the icon column toggles the breakpoint and is consumed; pressing below
            // the last row finds index -1 and does nothing.
            if (e.getPoint().x < iconArea) {
                e.consume();
                int i = list.locationToIndex(e.getPoint());
                if (i >= 0) {
                    new ToggleBreakpoint(i).doAction();
                }
            }
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            int i = list.locationToIndex(e.getPoint());
            // Releases in the icon column are ignored because the press already toggled the
            // breakpoint.
            if (e.getPoint().x < iconArea) {
                return;
            }

            if (UIUtility.isLeftMouseButton(e) && e.getClickCount() == 2) {
                if (i < 0) {
                    return;
                }

                final BreakpointEntry entry = list.getModel().getElementAt(i);
                final FlowNode node = entry.node;
                boolean canSetInnerBreakpoint = node.getModel().canSetInnerBreakpoint();
                // Opens the entry's own node when it has an inner breakpoint whose line is not 1,
                // or when the node supports inner breakpoints; otherwise the parent node is
                // opened.
                final FlowNode n = entry.isInnerBreakpoint() && (entry.getLineNumber() != 1 || canSetInnerBreakpoint) ? entry.node
                        : node.getParentNode();
                Rflow.mainView().openViewer(n, ViewOpenType.OPEN_NEW);

                if (canSetInnerBreakpoint) {
                    final FlowNode openedNode = n;
                    final int lineNumber = entry.getLineNumber();
                    // Runs on a later turn of the Swing event queue, after openViewer has
                    // returned, then looks up the view for the opened node and selects the
                    // breakpoint line in it if one is found.
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            View view = Rflow.mainView().getView(openedNode);
                            if (view != null) {
                                view.select(new LineSearchResult(lineNumber));
                            }
                        }
                    });
                }
            } else if (UIUtility.isRightMouseButton(e)) {
                ensureSelected(i);
                JPopupMenu menu = createPopup();
                menu.show(BreakpointExplorer.this, e.getPoint().x, e.getPoint().y);
            }
        }

        /**
         * A right-click on an unselected row makes it the only selection, one on a selected row
         * keeps a multi-row selection, and one below the rows clears the selection.
         */
        private void ensureSelected(int index) {
            if (index < 0) {
                list.clearSelection();
            } else {
                // binarySearch works here because getSelectedIndices returns its indices in
                // ascending order.
                if (Arrays.binarySearch(list.getSelectedIndices(), index) < 0) {
                    list.clearSelection();
                    list.setSelectedIndex(index);
                }
            }
        }

        private JPopupMenu createPopup() {
            ActionMap am = getActionMap();
            JPopupMenu menu = new JPopupMenu();
            menu.add(am.get(BreakpointActions.EnableAll.class));
            menu.add(am.get(BreakpointActions.DisableAll.class));

            // Remove is offered only when something is selected, since it acts on the selection.
            if (!list.isSelectionEmpty()) {
                menu.addSeparator();
                menu.add(am.get(BreakpointActions.Remove.class));
            }

            menu.addSeparator();
            menu.add(am.get(BreakpointActions.Update.class));
            return menu;
        }
    }

    /**
     * Toggles the clicked entry and, if that row was part of the selection, every selected entry
     * with it.
     */
    private class ToggleBreakpoint extends LoggableAction {
        private int index;

        public ToggleBreakpoint(int index) {
            this.index = index;
        }

        @Override
        public void prepareLog(ActionEvent e) {
            BreakpointEntry entry = list.getModel().getElementAt(index);
            // Logs the state the toggle is about to set, read before action changes it.
            putValue("logparameter", entry.isBreakpointEnabled() ? "off" : "on");
        }

        @Override
        public void action(ActionEvent event) {
            if ((model == null) || (index < 0)) {
                return;
            }

            int[] indices = list.getSelectedIndices();
            boolean selected = ArrayUtils.contains(indices, index);
            // The clicked index is put first so its current state decides the new state for all
            // rows; when it was selected it appears twice, and the second setEnabled call changes
            // nothing because the entry already has that state.
            indices = ArrayUtils.add(selected ? indices : new int[0], 0, index);
            Boolean newState = null;
            for (int i : indices) {
                BreakpointEntry entry = list.getModel().getElementAt(i);
                if (newState == null) {
                    // Taken from the first entry only, so with mixed rows all of them end up with
                    // the opposite of the clicked row's state.
                    newState = !entry.isBreakpointEnabled();
                }

                entry.setEnabled(newState);
            }

            if (selected) {
                // Each index in the list, including the clicked row, is added back to the
                // selection.
                for (int i : indices) {
                    list.addSelectionInterval(i, i);
                }
            }

            model.setDirty(true);
            refreshIcon();
            list.repaint();
        }
    }

    @Override
    public void nodeBreakpointChanged(FlowNode node, int oldState, int newState) {
        if (lockState) {
            return;
        }
        update();
    }

    public void setLockState(boolean lockState) {
        this.lockState = lockState;
    }

    @Override
    public void edgeAdded(GraphEvent event) {
        // Not Implement
    }

    @Override
    public void edgeRemoved(GraphEvent event) {
        // Not Implement
    }

    @Override
    public void vertexAdded(GraphEvent event) {
        processNodeGraphEvent(event);
    }

    @Override
    public void vertexRemoved(GraphEvent event) {
        processNodeGraphEvent(event);
    }

    /**
     * Changes made while the graph is adjusting are ignored, and only nodes with breakpoint lines
     * cause a rebuild.
     */
    private void processNodeGraphEvent(GraphEvent event) {
        FlowGraph sender = (FlowGraph) event.getGraph();
        if (sender.isAdjusting()) {
            return;
        }

        FlowNode node = (FlowNode) event.getGraphElement();
        if (!node.getModel().getBreakpoints().isEmpty()) {
            update();
        }
    }

    @Override
    public void activeViewChanged(ActiveViewEvent e) {
        FlowModel activeModel = e.getActiveFileEdit(FlowModel.class);
        // Rebuilds only when the active model is a different object; if the new model is null,
        // update empties the list.
        if (model != activeModel) {
            model = activeModel;
            update();
        }
    }

    /**
     * One panel instance is reused to paint every row, so each call sets its colors, text and
     * icons again.
     */
    private static class BreakpointCellRenderer extends JPanel implements ListCellRenderer<BreakpointEntry> {
        private JLabel breakpointLabel;

        private JLabel label;

        public BreakpointCellRenderer() {
            super.setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
            breakpointLabel = new JLabel();
            breakpointLabel.setBorder(new EmptyBorder(0, 5, 0, 5));
            label = new JLabel();
            super.add(breakpointLabel);
            super.add(label);
        }

        @Override
        public Component getListCellRendererComponent(JList<? extends BreakpointEntry> list, BreakpointEntry value, int index, boolean isSelected,
                boolean cellHasFocus) {
            label.setFont(list.getFont());
            if (isSelected) {
                label.setForeground(list.getSelectionForeground());
                setBackground(list.getSelectionBackground());
            } else {
                label.setForeground(list.getForeground());
                // Unselected rows always get a white background rather than the list background.
                setBackground(Color.WHITE);
            }

            BreakpointEntry entry = value;
            String title = entry.node.getTitle();
            // The line number is shown only for nodes that support inner breakpoints.
            if (entry.canSetInnerBreakpoint() && entry.isInnerBreakpoint()) {
                title += "(line:" + entry.getLineNumber() + ")";
            }

            label.setText(title);
            Icon icon = entry.node.getSmallIcon();
            if (icon != null) {
                label.setIcon(icon);
            }

            breakpointLabel.setIcon(entry.isBreakpointEnabled() ? BREAKPOINT_ICON : DISABLED_BREAKPOINT_ICON);
            return this;
        }
    }

    /**
     * Pairs a node with one signed breakpoint line; a null line marks an entry whose enabled state
     * is taken from the node itself.
     */
    private class BreakpointEntry implements Comparable<BreakpointEntry> {
        private FlowNode node;

        // negative line numbers mark disabled breakpoints
        private Integer line;

        public BreakpointEntry(FlowNode node, Integer line) {
            this.node = node;
            this.line = line;
        }

        public boolean canSetInnerBreakpoint() {
            return node.getModel().canSetInnerBreakpoint();
        }

        public boolean isInnerBreakpoint() {
            return line != null;
        }

        public boolean isBreakpointEnabled() {
            return isInnerBreakpoint() ? line > 0 : node.isFirstBreakpointEnabled();
        }

        public int getLineNumber() {
            return Math.abs(line);
        }

        @Override
        public int compareTo(BreakpointEntry o) {
            // Compares node titles only, so entries of one node are equal in order.
            return this.node.getTitle().compareTo(o.node.getTitle());
        }

        /**
         * Flips the sign of the line in both the entry and the node's breakpoint list so the two
         * stay equal; if the current value is no longer in the list, nothing changes.
         */
        public void setEnabled(boolean enabled) {
            if (isInnerBreakpoint()) {
                List<Integer> lines = node.getModel().getBreakpoints();
                int index = lines.indexOf(line);
                if (index < 0) {
                    return;
                }

                if (enabled ^ line > 0) {
                    line = -line;
                    lines.set(index, line);
                    int oldState = line > 0 ? 1 : 2;
                    int newState = line > 0 ? 2 : 1;
                    fireNodeBreakpointChanged(node, oldState, newState);
                }
            } else {
                if (enabled ^ node.isFirstBreakpointEnabled()) {
                    // Node-level entries pass 2 to enable and 1 to disable, the same codes fired
                    // by the inner branch.
                    int state = enabled ? 2 : 1;
                    node.setBreakpointState(state);
                }
            }
        }
    }

    /**
     * The finally block clears the lock even if a listener throws, so later notifications still
     * rebuild the list.
     */
    private void fireNodeBreakpointChanged(FlowNode node, int oldState, int newState) {
        setLockState(true);
        try {
            FlowNode.fireNodeBreakpointChanged(node, oldState, newState, false);
        } finally {
            setLockState(false);
        }
    }
}
