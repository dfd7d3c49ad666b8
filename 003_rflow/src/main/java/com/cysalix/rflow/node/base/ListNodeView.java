/*
 * Shows the FlowNodes of a ListNodeModel in a JList where rows can be removed, reordered or
 * dropped in by drag and drop, and each such change is recorded as one compound edit in the undo
 * manager of the model's view layout. createCenterView builds the list with its renderer, mouse
 * handler, transfer handler and key-bound actions. Outside preview mode it pairs the list with a
 * ListNodePreviewView in a split pane, and that pane also supplies the active viewer. The
 * right-click popup reuses the same Remove, Undo and Redo action objects that the key bindings
 * use. Each finished selection change is sent to registered handlers as an ItemSelectionEvent that
 * carries the selected nodes wrapped in a FlowNodeTransferable.
 */
package com.cysalix.rflow.node.base;

import com.cysalix.rflow.core.feature.history.FlowNodeFlavor;
import com.cysalix.rflow.core.feature.history.FlowNodeTransferable;
import com.cysalix.rflow.core.flow.FlowNode;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.common.component.Actions;
import com.cysalix.rflow.ui.common.component.FlatSplitPane;
import com.cysalix.rflow.ui.common.component.LoggableAction;
import com.cysalix.rflow.ui.common.component.NamedCompoundEdit;
import com.cysalix.rflow.ui.common.event.EventSupport;
import com.cysalix.rflow.ui.common.item.Item;
import com.cysalix.rflow.ui.common.item.ItemSelectable;
import com.cysalix.rflow.ui.common.item.ItemSelectionEvent;
import com.cysalix.rflow.ui.common.item.ItemSelectionEventHandler;
import com.cysalix.rflow.ui.flow.FlowNodeView;
import com.cysalix.rflow.ui.flow.FlowUndoManager;
import com.cysalix.rflow.ui.flow.FlowViewer;
import com.cysalix.rflow.ui.util.PlatformUtility;
import com.cysalix.rflow.ui.util.UIUtility;
import com.cysalix.rflow.ui.view.ListNodePreviewView;

import java.awt.Component;
import java.awt.Font;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.DropMode;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.TransferHandler;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.undo.CompoundEdit;

import org.apache.commons.lang3.ArrayUtils;
import org.pushingpixels.substance.api.renderers.SubstanceDefaultListCellRenderer;

@SuppressWarnings("serial")
public class ListNodeView extends FlowNodeView implements ItemSelectable, ListSelectionListener {

    /**
     * Stays null until createCenterView runs, and the actions, mouse handler and getSelectedItem
     * all read it, so they assume the center view has been built.
     */
    private JList<FlowNode> list;
    private ListActions actions;
    /**
     * Stays null in preview mode, which is why getActiveViewer returns null there.
     */
    private ListNodePreviewView previewView;
    /**
     * Receives the handlers added through addItemEventHandler; valueChanged dispatches to them.
     */
    private EventSupport<ItemSelectionEvent, ItemSelectionEventHandler> eventSupport = new EventSupport<>();

    public ListNodeView(FlowNode node, boolean preview) {
        super(node, preview);
    }

    /**
     * Casts the node's model, so this view only works on nodes whose model is a ListNodeModel.
     */
    private ListNodeModel getModel() {
        return (ListNodeModel) getNode().getModel();
    }

    /**
     * The undo history lives in the model's view layout, so Remove and drag-and-drop edits go into
     * that shared manager.
     */
    private FlowUndoManager getUndoManager() {
        return getModel().getViewLayout().getUndoManager();
    }

    public JList<FlowNode> getList() {
        return list;
    }

    @Override
    protected Component createCenterView() {
        final ListNodeModel model = getModel();
        list = new JList<FlowNode>(model);
        // Keeps the current font size but switches to a monospaced face.
        list.setFont(new Font(Font.MONOSPACED, Font.PLAIN, list.getFont().getSize()));
        list.setCellRenderer(new ListRenderer());
        list.addListSelectionListener(this);
        list.addMouseListener(new MouseHandler());
        list.setDragEnabled(true);
        // INSERT mode makes the drop location a gap between rows (0 to size), which importData
        // uses as the insertion index.
        list.setDropMode(DropMode.INSERT);
        list.setTransferHandler(new NodeTransferHandler());
        actions = new ListActions();
        // The actions are bound to the list with WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, so their
        // accelerators, such as the delete key for Remove, work while the list or a component
        // inside it has focus.
        actions.installActions(list, false, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        final JScrollPane pane = new JScrollPane(list);
        if (isPreview()) {
            return pane;
        } else {
            previewView = new ListNodePreviewView(this);
            return new FlatSplitPane(pane, previewView, 200);
        }
    }

    @Override
    protected boolean isToolBar() {
        return false;
    }

    @Override
    public final FlowViewer getActiveViewer() {
        return previewView != null ? previewView.getActiveViewer() : null;
    }

    private JPopupMenu createPopup() {
        // Undo and Redo are enabled again each time the popup is built, because the undo manager
        // may have changed since the last popup.
        actions.get(ListActions.Undo.class).setEnabled(getUndoManager().canUndo());
        actions.get(ListActions.Redo.class).setEnabled(getUndoManager().canRedo());

        final JPopupMenu menu = new JPopupMenu();
        menu.add(actions.get(ListActions.Remove.class));
        menu.addSeparator();
        menu.add(actions.get(ListActions.Undo.class));
        menu.add(actions.get(ListActions.Redo.class));
        return menu;
    }

    /**
     * Called on a left double-click; it does nothing here, and subclasses can override it.
     */
    protected void open() {}

    private class ListActions extends Actions {

        public ListActions() {
            put(new Remove());
            put(new Undo());
            put(new Redo());
        }

        private class Remove extends LoggableAction {
            public Remove() {
                putValue(NAME, Messages.getString("Action.remove"));
                putValue(ACCELERATOR_KEY, PlatformUtility.getDeleteKeyStroke());
            }

            @Override
            public void action(ActionEvent e) {
                // getSelectedIndices is in ascending order, so the loop below removes rows from
                // the last to the first. For selection {1, 3}, row 3 goes first and row 1 still
                // points at the right node; going forward would remove row 1 and then the row that
                // had been at 4.
                final int[] indices = list.getSelectedIndices();
                if (ArrayUtils.isEmpty(indices)) {
                    return;
                }
                // All removals share one named compound edit, so a single undo restores every
                // removed row.
                final CompoundEdit edit = new NamedCompoundEdit((String) getValue(NAME));
                for (int i = indices.length - 1; i >= 0; i--) {
                    getModel().remove(indices[i], edit);
                }
                // The edit is closed before it is handed to the undo manager.
                edit.end();
                getUndoManager().addEdit(edit);
            }
        }

        private class Undo extends LoggableAction {
            public Undo() {
                putValue(NAME, Messages.getString("Action.undo"));
            }

            @Override
            public void action(ActionEvent e) {
                if (getUndoManager().canUndo()) {
                    getUndoManager().undo();
                    // The list is told that its contents changed after an undo, so it redraws the
                    // rows the undone edit touched.
                    getModel().fireContentsChanged();
                }
            }
        }

        private class Redo extends LoggableAction {
            public Redo() {
                putValue(NAME, Messages.getString("Action.redo"));
            }

            @Override
            public void action(ActionEvent e) {
                if (getUndoManager().canRedo()) {
                    getUndoManager().redo();
                    getModel().fireContentsChanged();
                }
            }
        }
    }

    private class MouseHandler extends MouseAdapter {
        @Override
        public void mouseReleased(MouseEvent e) {
            // When the released row is not already selected, it becomes the only selection, so the
            // popup acts on that row. Releasing inside a multi-row selection keeps the selection,
            // so Remove acts on all of it. binarySearch relies on the ascending order of
            // getSelectedIndices.
            final int index = list.locationToIndex(e.getPoint());
            int[] indices = list.getSelectedIndices();
            if (indices == null) {
                indices = ArrayUtils.EMPTY_INT_ARRAY;
            }
            if (Arrays.binarySearch(indices, index) < 0) {
                list.setSelectedIndex(index);
            }

            if (UIUtility.isRightMouseButton(e)) {
                final JPopupMenu menu = createPopup();
                menu.show(list, e.getPoint().x, e.getPoint().y);
            } else if (UIUtility.isLeftMouseButton(e) && e.getClickCount() == 2) {
                open();
            }
        }
    }

    /**
     * Lets the Substance renderer set selection and focus styling, then replaces the text and icon
     * with the node's title and small icon. A null value keeps whatever the superclass produced.
     */
    private static class ListRenderer extends SubstanceDefaultListCellRenderer {
        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index,
                boolean isSelected, boolean cellHasFocus) {
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            FlowNode node = (FlowNode) value;
            if (node != null) {
                setText(node.getTitle());
                setIcon(node.getSmallIcon());
            }
            return this;
        }
    }

    private class NodeTransferHandler extends TransferHandler {

        /**
         * Set by createTransferable when a drag starts in this list, read by importData to
         * recognize a move within this list, and cleared in exportDone. A drop that comes from
         * another component finds it null, so the nodes are only added.
         */
        private int[] draggedIndices = null;
        private boolean internalTransfer;

        @Override
        public int getSourceActions(JComponent c) {
            // Both actions are allowed, and importData reads the chosen drop action to decide
            // whether to remove the source rows.
            return MOVE | COPY;
        }

        @Override
        protected Transferable createTransferable(JComponent c) {
            final JList list = (JList) c;
            draggedIndices = list.getSelectedIndices();
            // An empty selection returns null and starts no drag.
            if (ArrayUtils.isEmpty(draggedIndices)) {
                draggedIndices = null;
                return null;
            }

            final List<FlowNode> nodes = new ArrayList<>(draggedIndices.length);
            for (int i = 0; i < draggedIndices.length; i++) {
                nodes.add((FlowNode) list.getModel().getElementAt(draggedIndices[i]));
            }
            return new FlowNodeTransferable(nodes);
        }

        @Override
        protected void exportDone(JComponent c, Transferable t, int action) {
            if (internalTransfer) {
            }

            // The drag state is reset after every export, whether or not the drop succeeded, so a
            // later drop from elsewhere is not treated as a move within this list.
            draggedIndices = null;
            internalTransfer = false;
        }

        @Override
        public boolean canImport(TransferSupport support) {
            // Only drag-and-drop is accepted, not paste, and only when the transferable yields a
            // non-null list of FlowNodes.
            if (!support.isDrop()) {
                return false;
            }
            if (!support.isDataFlavorSupported(FlowNodeFlavor.getInstance())) {
                return false;
            }
            final List<FlowNode> nodes = FlowNodeFlavor.getFlowNodes(support.getTransferable());
            if (nodes == null) {
                return false;
            }
            return true;
        }

        @SuppressWarnings("unchecked")
        @Override
        public boolean importData(TransferSupport support) {
            if (!canImport(support)) {
                return false;
            }

            // Move drops read the nodes through getFlowNodes, and copy drops read them through
            // getFlowNodesCopied.
            final boolean move = (support.getDropAction() & TransferHandler.MOVE) == TransferHandler.MOVE;

            final JList dropList = (JList) support.getComponent();
            final List<FlowNode> nodes = move ? FlowNodeFlavor.getFlowNodes(support.getTransferable())
                    : FlowNodeFlavor.getFlowNodesCopied(support.getTransferable());
            if (nodes == null) {
                return false;
            }

            int index = ((JList.DropLocation) support.getDropLocation()).getIndex();
            // A negative or out-of-range drop index falls back to appending at the end of the
            // list.
            if (index < 0 || index > dropList.getModel().getSize()) {
                index = dropList.getModel().getSize();
            }

            // Removing the source rows and inserting the nodes share this one edit, so a single
            // undo reverts the whole drag.
            final CompoundEdit edit = new NamedCompoundEdit("Move");

            if (move && draggedIndices != null) {
                // shift the drop index by the number of removed rows that were above it
                int indexOffset = 0;
                // Rows are removed from the highest index down so earlier removals do not shift
                // the rows still to be removed. Each removed row above the drop point moves
                // the target up by one. For example, dragging rows 1 and 2 to index 5 removes two
                // rows above it, so the nodes go in at index 3.
                for (int i = draggedIndices.length - 1; i >= 0; i--) {
                    getModel().remove(draggedIndices[i], edit);
                    if (draggedIndices[i] < index) {
                        indexOffset++;
                    }
                }
                index -= indexOffset;
                // Marks the export as a move within this list.
                internalTransfer = true;
            }

            final ListNodeModel model = getModel();
            // Each node is inserted at the same index, going backwards, so the nodes keep their
            // order. For [A, B] at index 3, B goes in at 3 and A is then inserted in front of it,
            // giving A at 3 and B at 4.
            for (int i = nodes.size() - 1; i >= 0; i--) {
                model.addNode(index, nodes.get(i), edit);
            }

            // Selects the inserted rows; for example, two nodes at index 3 select rows 3 to 4.
            dropList.setSelectionInterval(index, index + nodes.size() - 1);

            edit.end();
            getUndoManager().addEdit(edit);

            return true;
        }
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        // Events that are still adjusting are skipped, so handlers get one event per finished
        // selection change.
        if (e.getValueIsAdjusting()) {
            return;
        }
        eventSupport.dispatchEvent(new ItemSelectionEvent(getSelectedItem(), false, false));
    }

    @Override
    public Item getSelectedItem() {
        // Returns null when nothing is selected; otherwise it wraps every selected node in one
        // transferable.
        final List<FlowNode> nodes = list.getSelectedValuesList();
        if (nodes.isEmpty()) {
            return null;
        }
        return new FlowNodeTransferable(nodes);
    }

    @Override
    public void addItemEventHandler(ItemSelectionEventHandler handler) {
        eventSupport.addEventHandler(handler);
    }

    @Override
    public void removeItemEventHandler(ItemSelectionEventHandler handler) {
        eventSupport.removeEventHandler(handler);
    }
}
