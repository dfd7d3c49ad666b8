/*
 * A window-style pages view that hosts the editor for one Operation and lets the user either run
 * it or drag it onto a flow as a new node. The constructor initializes the operation, optionally
 * imports an item into it, builds one page from an OpExecutor and a factory-made OpView, and then
 * adds the toolbar. While the view is displayable it listens for active-viewer, pages-view,
 * file-edit and change events. When it stops being displayable it removes those listeners and
 * saves a session entry. Runs go through the view's Preview when there is one, otherwise through
 * the shared executor, and a finished view with a run result queues a NodeModelTask.
 */
package com.cysalix.rflow.node.ui;

import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.core.base.DevelSettings;
import com.cysalix.rflow.core.base.FileEditBackups;
import com.cysalix.rflow.core.base.FileEditEvent;
import com.cysalix.rflow.core.base.FileEditEventHandler;
import com.cysalix.rflow.core.base.FileEditManager;
import com.cysalix.rflow.core.base.FileEditSupplier;
import com.cysalix.rflow.core.base.SessionEntry;
import com.cysalix.rflow.core.base.SessionEntrySupplier;
import com.cysalix.rflow.core.common.keyvalue.ValueMap;
import com.cysalix.rflow.core.feature.history.FlowNodeTransferable;
import com.cysalix.rflow.core.flow.FlowNode;
import com.cysalix.rflow.core.flow.FlowRunOption;
import com.cysalix.rflow.core.node.OpExecutor;
import com.cysalix.rflow.core.task.NodeModelTask;
import com.cysalix.rflow.core.task.TaskQueue;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.app.base.Preview;
import com.cysalix.rflow.ui.base.ActiveViewerListener;
import com.cysalix.rflow.ui.base.Icons;
import com.cysalix.rflow.ui.common.component.LoggableAction;
import com.cysalix.rflow.ui.common.event.ChangeEvent;
import com.cysalix.rflow.ui.common.event.ChangeEventHandler;
import com.cysalix.rflow.ui.common.event.EventManager;
import com.cysalix.rflow.ui.common.item.Item;
import com.cysalix.rflow.ui.common.item.ItemName;
import com.cysalix.rflow.ui.common.view.Page;
import com.cysalix.rflow.ui.common.view.PagesView;
import com.cysalix.rflow.ui.common.view.PagesViewEvent;
import com.cysalix.rflow.ui.common.view.PagesViewEventHandler;
import com.cysalix.rflow.ui.common.view.ToolbarSupport;
import com.cysalix.rflow.ui.flow.FlowViewer;
import com.cysalix.rflow.ui.util.UIUtility;
import com.cysalix.rflow.ui.view.PreviewRunEvent;

import java.awt.BorderLayout;
import java.awt.Point;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.border.EmptyBorder;

public class OpPagesView extends PagesView
        implements ActiveViewerListener, PagesViewEventHandler, FileEditEventHandler, ChangeEventHandler,
        SessionEntrySupplier {
    /**
     * The operation being edited; the listeners, the drag transferable, the title, the icon and
     * the session entry all read it.
     */
    private Operation uiModel;

    protected JButton dragToAddButton;
    protected JButton runButton;

    /**
     * Recreated in createPage and passed to the view under PROPERTY_EXECUTOR, so the view and the
     * Run button drive the same executor.
     */
    private OpExecutor executor;

    /**
     * Taken from the view's "PROPERTY_PREVIEW" client property and null when the view has none; in
     * that case Run falls back to the executor and Preview dispatches an event instead.
     */
    protected Preview pre;

    /**
     * pagesViewDone queues a run for either of these negative codes; a move drop sets the result
     * to 1 instead, which queues nothing.
     */
    public static final int RESULT_RUN = -1;
    public static final int RESULT_ADD_AND_RUN = -2;

    public OpPagesView(Operation model, Item importTarget) {
        super();
        setBorder(new EmptyBorder(5, 5, 5, 5));
        uiModel = model;
        uiModel.initialize(false);
        // The import is optional; with a null target the operation keeps the state that
        // initialize(false) gave it.
        if (importTarget != null)
            uiModel.importTransferable(importTarget);
        // createPage already sets text on runButton, so the buttons must exist before this call;
        // createButtons runs afterwards because it reads the current page's view.
        setPage(createPage(uiModel));
        // Only one page is built here, so there is nothing to go back to.
        backButton.setVisible(false);

        add(createButtons(), BorderLayout.NORTH);
    }

    public Operation getOperation() {
        return uiModel;
    }

    private OpPage createPage(Operation uiModel) {
        executor = new OpExecutor(uiModel);
        ValueMap props = new ValueMap();
        props.putValue(OpExecutor.PROPERTY_EXECUTOR, executor);
        // The preview goes inside the tab only when the window setting is not "left bottom tab"
        // and the show-preview-inside-tab setting is on; the value "left bottom tab" turns it off
        // whatever the second setting says.
        boolean showTabPreview = !Rflow.develSettings().getValue(DevelSettings.UINODE_WINDOW).equals("left bottom tab")
                && Rflow.develSettings().getValue(DevelSettings.KEY_SHOW_PREVIEW_INSIDE_TAB);
        OpView view = OpViewFactory.getInstance().createView(uiModel, showTabPreview, isTab(), props);
        pre = (Preview) view.getClientProperty("PROPERTY_PREVIEW");
        runButton.setText(Messages.getString("Button.run") + "  ");
        // Preview changes arrive through this handler, which refreshes the buttons later on the
        // event thread.
        if (pre != null)
            pre.addChangeEventHandler(new PreviewChangeEventHandler());
        executor.setFocusResult(true);
        view.startEditing();
        return new OpPage(uiModel, view);
    }

    protected boolean isTab() {
        return false;
    }

    @Override
    public String getTitle() {
        return uiModel == null ? "" : uiModel.getSummary();
    }

    @Override
    public Icon getIcon() {
        Icon icon = uiModel == null ? null : uiModel.getSmallIcon();
        // Without a base icon no overlay is drawn and the tab gets no icon.
        if (icon == null)
            return null;

        String overlayPath = "16/add.png";
        int overlayw = 11;
        // The last argument is 16 - 11 = 5, which for a 16-pixel base icon leaves exactly the room
        // that the 11-pixel add overlay needs.
        return Icons.getOverlaidIcon(icon, overlayPath, overlayw, -1, 16 - overlayw);
    }

    public void startEditing() {
        Page page = getCurrentPage();
        if (page instanceof OpPage) {
            ((OpPage) page).startEditing();
        }
    }

    @Override
    protected void viewDidBecomeDisplayable() {
        // Listeners are attached only while the view is displayable; viewDidBecomeUndisplayable
        // removes each one again, so the two methods must stay in step.
        addPagesViewEventHandler(this);
        Rflow.mainView().addActiveViewerListener(this);
        // An operation that supplies its own file edits is loaded and watched directly;
        // FileEditManager then loads every operation, whether or not it is such a supplier.
        if (uiModel instanceof FileEditSupplier) {
            ((FileEditSupplier) uiModel).load(this);
            ((FileEditSupplier) uiModel).addFileEditEventHandler(this);
        }
        FileEditManager.getInstance().load(uiModel, this);
        uiModel.addChangeEventHandler(this);
    }

    @Override
    protected void viewDidBecomeUndisplayable() {
        removePagesViewEventHandler(this);
        Rflow.mainView().removeActiveViewerListener(this);
        if (uiModel instanceof FileEditSupplier) {
            ((FileEditSupplier) uiModel).unload(this);
            ((FileEditSupplier) uiModel).removeFileEditEventHandler(this);
        }
        FileEditManager.getInstance().unload(uiModel, this);
        uiModel.removeChangeEventHandler(this);
        // The session entry is written last, after every handler has been detached.
        saveSessionEntryToHistory();
    }

    @Override
    protected void next() {
        // Advancing is allowed when another page follows, or when a primary flow viewer exists
        // that a node could be added to.
        if (getCurrentPage().hasNextPage() || canAdd()) {
            super.next();
        }
    }

    protected boolean addEnabled() {
        return true;
    }

    @Override
    public void refreshButtons() {
        super.refreshButtons();
        // The drag-to-add button appears only on the last page and only when addEnabled(), which
        // subclasses can override to hide it.
        dragToAddButton.setVisible(addEnabled() && !getCurrentPage().hasNextPage());
        runButton.setText(Messages.getString("Button.run") + "  ");
    }

    private boolean canAdd() {
        return Rflow.mainView().getPrimaryFlowViewer() != null;
    }

    @Override
    protected void setPage(Page page) {
        super.setPage(page);
        // Run is offered only on the last page; before the first setPage it stays hidden from
        // createRunButton.
        runButton.setVisible(!page.hasNextPage());
    }

    @Override
    protected void addButtons() {
        // The base hook is routed to initButtons so subclasses can replace the button set.
        initButtons();
    }

    protected void initButtons() {
        backButton = createBackButton();

        // Component.getLocationOnScreen throws when the component is not showing, and the window
        // is hidden while a drag is in progress, so this override returns the origin instead.
        dragToAddButton = new JButton(new DragToAddAction()) {
            @Override
            public Point getLocationOnScreen() {
                if (!isShowing())
                    return new Point();
                return super.getLocationOnScreen();
            }
        };
        // One object serves as both the transfer handler and the motion listener, so dragging the
        // button itself starts the export.
        DragToAddTransferHandler h = new DragToAddTransferHandler();
        dragToAddButton.setTransferHandler(h);
        dragToAddButton.addMouseMotionListener(h);
        dragToAddButton.setFocusable(false);

        cancelButton = createCancelButton();
        runButton = createRunButton();
    }

    @Override
    protected JToolBar createButtons() {
        JToolBar bar = new JToolBar();
        bar.setFloatable(false);
        bar.add(runButton);
        // The Preview button is added only for operations that report preview support.
        if (getOperation().supportsPreview()) {
            bar.add(new JButton(new PreviewRun()));
        }
        // The cast relies on the current page being the OpPage built by createPage.
        ToolbarSupport.configureToolBar(((OpPage) getCurrentPage()).getView(), bar);
        bar.add(dragToAddButton);
        return bar;
    }

    private JButton createRunButton() {
        JButton button = new JButton(Messages.getString("Button.run"));
        button.setIcon(Icons.getIcon("16/resultset_next.png"));
        button.setVisible(false);
        button.addActionListener(new RunAction());
        return button;
    }

    @Override
    protected JButton createCancelButton() {
        return createButton(Messages.getString("Button.close") + "   ", "16/cross.png", "CANCEL");
    }

    protected void cancelNodeDrag(boolean copy) {
        // After a drag that did not end in a move, the hidden window is shown again.
        showDialog();
    }

    protected void startNodeDrag() {
        hideDialog();
    }

    private boolean checkOverwrite() {
        // With overwrite confirmation switched off, a run always goes ahead.
        if (!Rflow.develSettings().getValue(DevelSettings.KEY_CONFIRM_R_OBJECT_OVERWRITE)) {
            return true;
        }
        List<ItemName> list = uiModel.checkOverwrite();
        // A null or empty list means the run would overwrite nothing, so no prompt is shown.
        if (list == null || list.isEmpty()) {
            return true;
        }

        // Names are joined by a comma and a space; for example, names x and y read "x, y" in the
        // message.
        String names = list.stream().map(n -> n.getName()).collect(Collectors.joining(", "));
        String msg = Messages.format("Message.confirm_object_overwrite", names);
        // Only an explicit Yes allows the run; No or closing the dialog returns false.
        return JOptionPane.showConfirmDialog(SwingUtilities.windowForComponent(this), msg,
                Messages.getString("Error.title.warning"), JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION;
    }

    private class DragToAddAction extends LoggableAction {
        public DragToAddAction() {
            putValue(Action.NAME, Messages.getString("Action.drag_to_add") + "  ");
            putValue(Action.SMALL_ICON, Icons.getIcon("16/add.png"));
        }

        @Override
        public void action(ActionEvent e) {
        }
    }

    private class RunAction implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            // Declining the overwrite prompt stops the run before anything executes.
            if (!checkOverwrite()) {
                return;
            }
            // An existing preview takes priority and is brought to the front; the executor is used
            // only when there is no preview.
            if (pre != null) {
                pre.run();
                pre.toFront();
            } else if (executor != null) {
                executor.run();
            }
            refreshButtons();
        }
    }

    private class DragToAddTransferHandler extends TransferHandler implements MouseMotionListener {
        /**
         * Ensures one export per drag gesture; exportDone clears it once the drop finishes.
         */
        private boolean dragging = false;

        @Override
        public int getSourceActions(JComponent c) {
            return COPY_OR_MOVE;
        }

        @Override
        protected Transferable createTransferable(JComponent c) {
            if (uiModel != null) {
                ImageIcon icon = (ImageIcon) uiModel.getIcon();
                setDragImage(icon.getImage());
                // The offset centres the drag image under the cursor; for a 32x32 icon it is (16,
                // 16).
                setDragImageOffset(new Point(icon.getIconWidth() / 2, icon.getIconHeight() / 2));
                // The dropped node wraps a new UINodeModel around this same operation.
                FlowNode node = new FlowNode(new UINodeModel(uiModel));
                return new FlowNodeTransferable(node);
            }
            return null;
        }

        @Override
        protected void exportDone(JComponent source, Transferable data, int action) {
            // A MOVE means the node was dropped, so the view ends with result 1. Any other outcome
            // resets the button's pressed look and shows the window again.
            if (action == MOVE) {
                result = 1;
                close();
            } else {
                dragToAddButton.getModel().setRollover(false);
                dragToAddButton.getModel().setArmed(false);
                dragToAddButton.getModel().setPressed(false);
                dragToAddButton.getModel().setSelected(false);
                cancelNodeDrag(action == COPY);
            }
            dragging = false;
        }

        @Override
        public void mouseDragged(MouseEvent e) {
            if (!dragging) {
                // Exports as MOVE using the first drag event, then hides the window so the user
                // can drop onto the flow.
                exportAsDrag((JComponent) e.getComponent(), e, MOVE);
                startNodeDrag();
                dragging = true;
            }
        }

        @Override
        public void mouseMoved(MouseEvent e) {
            // do nothing
        }
    }

    @Override
    public void activeViewerChanged(FlowViewer activeViewer) {
        // The refresh is deferred so that it runs after the viewer change has been processed.
        UIUtility.invokeLater(new Runnable() {
            @Override
            public void run() {
                refreshButtons();
            }
        });
    }

    @Override
    public void pagesViewDone(PagesViewEvent event) {
        if (uiModel == null) {
            return;
        }

        UINodeModel model = new UINodeModel(uiModel);

        // The two run codes share one branch; any other result queues nothing.
        switch (event.getView().getResult()) {
        case OpPagesView.RESULT_RUN:
        case OpPagesView.RESULT_ADD_AND_RUN:
            // The run is placed on the task queue instead of running inline.
            NodeModelTask task = new NodeModelTask(new FlowRunOption(), model);
            TaskQueue.getInstance().addTask(task);
        }
    }

    private class PreviewChangeEventHandler implements ChangeEventHandler {
        @Override
        public void handleChanged(ChangeEvent e) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    refreshButtons();
                }
            });
        }
    }

    @Override
    public void fileEditStateChanged(FileEditEvent e) {
        updateTab();
    }

    protected class PreviewRun extends LoggableAction {
        public PreviewRun() {
            putValue(NAME, Messages.getString("Action.preview_run"));
            putValue(SMALL_ICON, Icons.getIcon("16/page_white_magnify.png"));
        }

        @Override
        public void action(ActionEvent actionEvent) {
            // With a preview, it is refreshed and raised; without one, a PreviewRunEvent carrying
            // the operation and null is broadcast for another view to handle.
            if (pre != null) {
                pre.refresh();
                pre.toFront();
            } else {
                EventManager.getInstance().dispatchEvent(new PreviewRunEvent(getOperation(), null));
            }
        }
    }

    @Override
    public SessionEntry getSessionEntry(boolean regular) {
        // Records the title, model class name, backup file id, icon, view position and whether the
        // view is showing, so that the view can be restored later.
        return NewNodeSessionEntry.create(uiModel.getTitle(), uiModel.getClass().getName(),
                FileEditBackups.getFileID(uiModel), getIcon(), getViewPosition(), isShowing());
    }

    @Override
    public void handleChanged(ChangeEvent e) {
        // Any change reported by the operation marks it dirty.
        uiModel.setDirty(true);
    }
}
