/*
 * Shows task history as a tree table with a name column, a state icon column and a column of
 * clickable result links, and lets the user rerun, cancel, remove or reopen the selected tasks.
 * The constructor wires the renderers, a mouse handler, a drag transfer handler and the actions,
 * and each action reads the rows through getSelectedHistories. For result links, MouseHandler
 * hit-tests with its own off-screen ResultTableCellRenderer laid out over the hovered cell. It
 * then passes the hovered row and link index to the shared resultRenderer, which paints that link
 * underlined. HistoryActions listens to the selection to keep Edit as New Job enabled only for a
 * single editable task.
 */
package com.cysalix.rflow.ui.feature.history;

import com.cysalix.rflow.core.feature.history.HistoryManager;
import com.cysalix.rflow.core.feature.history.TaskTreeTableNode;
import com.cysalix.rflow.core.task.NodeModelTask;
import com.cysalix.rflow.core.task.Task;
import com.cysalix.rflow.core.task.TaskQueue;
import com.cysalix.rflow.node.ui.OpWizardAction;
import com.cysalix.rflow.node.ui.Operation;
import com.cysalix.rflow.node.ui.UINodeModel;
import com.cysalix.rflow.ui.base.Icons;
import com.cysalix.rflow.ui.base.UIColor;
import com.cysalix.rflow.ui.common.component.Actions;
import com.cysalix.rflow.ui.common.component.LoggableAction;
import com.cysalix.rflow.ui.common.component.PanelTableCellRenderer;
import com.cysalix.rflow.ui.common.item.ItemName;
import com.cysalix.rflow.ui.common.view.View;
import com.cysalix.rflow.ui.task.TaskTransferable;
import com.cysalix.rflow.ui.util.PlatformUtility;
import com.cysalix.rflow.ui.util.UIUtility;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.TransferHandler;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.tree.DefaultTreeCellRenderer;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.JXTreeTable;
import org.jdesktop.swingx.treetable.TreeTableModel;

public class HistoryTableView extends View {

    /**
     * Column indices shared by the renderers, getSelectedHistories and the mouse hit-testing; the
     * result column check compares against the model index.
     */
    private static final int COLUMN_NAME = 0;

    private static final int COLUMN_STATE = 1;

    private static final int COLUMN_RESULT = 2;

    private JXTreeTable treeTable;

    private HistoryActions actions;

    /**
     * Kept as a field because MouseHandler updates its roll-over state, which decides which link
     * is drawn as hovered.
     */
    private ResultTableCellRenderer resultRenderer;

    public HistoryTableView(TreeTableModel model) {
        setTitle("History");
        setIcon(Icons.getIcon("16/clock_history_frame.png"));
        setIconOnly(true);

        treeTable = new JXTreeTable(model);
        treeTable.setBackground(Color.WHITE);
        treeTable.setShowGrid(true);
        treeTable.setGridColor(UIColor.TABLE_GRID);
        treeTable.setDefaultRenderer(Object.class, new HistoryTableCellRenderer());
        treeTable.setTreeCellRenderer(new HistoryTreeCellRenderer());
        treeTable.setColumnMargin(0);
        treeTable.setDragEnabled(true);
        treeTable.setTransferHandler(new HistoryTransferHandler());

        MouseHandler mouseHandler = new MouseHandler();
        // The same handler serves press, release and motion events, so roll-over state and cursor
        // changes stay in one object.
        UIUtility.insertMouseListener(treeTable, mouseHandler);
        UIUtility.insertMouseMotionListener(treeTable, mouseHandler);

        // Equal minimum and maximum widths fix the state column at 28 pixels, enough for one
        // centered 16 pixel icon.
        treeTable.getColumn(COLUMN_STATE).setMaxWidth(28);
        treeTable.getColumn(COLUMN_STATE).setMinWidth(28);
        treeTable.getColumn(COLUMN_STATE).setCellRenderer(new StateTableCellRenderer());

        resultRenderer = new ResultTableCellRenderer();
        treeTable.getColumn(COLUMN_RESULT).setCellRenderer(resultRenderer);

        JScrollPane scrollPane = new JScrollPane(treeTable);
        scrollPane.setBorder(BorderFactory.createEmptyBorder());
        add(scrollPane);

        actions = new HistoryActions();
        // WHEN_ANCESTOR_OF_FOCUSED_COMPONENT lets the accelerators (Run, Remove) fire while focus
        // is on the table or anything inside it.
        actions.installActions(treeTable, false, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        // Without this listener the enabled state of Edit as New Job would not follow the
        // selection.
        treeTable.getSelectionModel().addListSelectionListener(actions);
    }

    /**
     * Returns the task of each selected row in getSelectedRows order, and an empty list rather
     * than null when nothing is selected, so callers can loop without checks. It relies on the
     * model returning the Task itself as the cell value.
     */
    private List<Task> getSelectedHistories() {
        List<Task> tasks = new ArrayList<Task>();
        int[] rows = treeTable.getSelectedRows();
        if (rows == null || rows.length == 0) {
            return tasks;
        }
        for (int row = 0; row < rows.length; ++row) {
            Task task = (Task)treeTable.getValueAt(rows[row], COLUMN_NAME);
            tasks.add(task);
        }
        return tasks;
    }

    /**
     * Holds the four history commands and doubles as the selection listener that enables or
     * disables Edit as New Job.
     */
    private class HistoryActions extends Actions implements ListSelectionListener {

        public HistoryActions() {
            put(new Run());
            put(new Remove());
            put(new Cancel());
            put(new EditAsNewJob());
        }

        private class Run extends LoggableAction {

            public Run() {
                putValue(NAME, "Run");
                putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_R, UIUtility.MENU_KEY_MASK));
            }

            /**
             * Queues a reset copy of each selected task, so the history entry itself is left
             * unchanged and rerunning three selected rows adds three new tasks.
             */
            public void action(ActionEvent ev) {
                List<Task> taskList = getSelectedHistories();
                for (Task currentTask : taskList) {
                    Task task = currentTask.copy();
                    task.reset();
                    TaskQueue.getInstance().addTask(task);
                }
            }

        }

        private class Remove extends LoggableAction {

            public Remove() {
                putValue(NAME, "Remove");
                putValue(ACCELERATOR_KEY, PlatformUtility.getDeleteKeyStroke());
            }

            /**
             * Removes selected tasks from the history manager starting with the last one in the
             * selection list.
             */
            public void action(ActionEvent ev) {
                List<Task> tasks = getSelectedHistories();
                for (int i = tasks.size() - 1; i >= 0; --i) {
                    Task task = tasks.get(i);
                    HistoryManager.getInstance().remove(task);
                }
            }

        }

        private class Cancel extends LoggableAction {

            public Cancel() {
                putValue(NAME, "Cancel");
            }

            /**
             * Asks the task queue to cancel every selected task, one call per task.
             */
            public void action(ActionEvent ev) {
                List<Task> histories = getSelectedHistories();
                for (Task history : histories) {
                    TaskQueue.getInstance().cancel(history);
                }
            }

        }

        private class EditAsNewJob extends LoggableAction {

            public EditAsNewJob() {
                putValue(NAME, "Edit as New Job");
            }

            /**
             * Depends on getSelectedNodeModelTask having found exactly one task backed by a
             * UINodeModel; valueChanged keeps this action disabled otherwise. The wizard opens on
             * that task's operation with a null second argument.
             */
            public void action(ActionEvent ev) {
                NodeModelTask task = getSelectedNodeModelTask();
                UINodeModel uiModel = (UINodeModel)(task.getModel());
                Operation model = uiModel.getModel();

                OpWizardAction action = new OpWizardAction(model, null);
                action.actionPerformed(new ActionEvent(this, 0, ""));
            }

        }

        /**
         * Returns null unless exactly one row is selected, its task is a NodeModelTask and that
         * task's model is a UINodeModel. For example, selecting two rows, or one plain Task,
         * yields null.
         */
        private NodeModelTask getSelectedNodeModelTask() {
            List<Task> selectedTasks = getSelectedHistories();
            if (selectedTasks.size() != 1) {
                return null;
            }
            Task task = selectedTasks.get(0);
            if (!(task instanceof NodeModelTask)) {
                return null;
            }
            NodeModelTask nmTask = (NodeModelTask)task;
            if (!(nmTask.getModel() instanceof UINodeModel)) {
                return null;
            }
            return nmTask;
        }

        public void valueChanged(ListSelectionEvent ev) {
            // Events still adjusting during a drag-select are skipped, so the enabled state is
            // recomputed once for the final selection.
            if (ev.getValueIsAdjusting()) {
                return;
            }

            NodeModelTask task = getSelectedNodeModelTask();
            Action action = get(EditAsNewJob.class);
            action.setEnabled(task != null);
        }
    }

    /**
     * Draws the tree column from the node's task icon and title instead of the node's string form.
     */
    private static class HistoryTreeCellRenderer extends DefaultTreeCellRenderer {

        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value,
                boolean sel, boolean expanded, boolean leaf, int row,
                boolean hasFocus) {

            super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);

            // Unselected cells are forced to white to match the table background set in the
            // constructor.
            if (!sel) {
                setBackground(Color.WHITE);
            }

            TaskTreeTableNode node = (TaskTreeTableNode)value;
            Task task = node.getTask();
            setIcon(task.getIcon());
            setText(task.getTitle());

            return this;
        }

    }

    /**
     * Default renderer for Object cells; the state and result columns get their own renderers, so
     * here mainly the name column text is produced.
     */
    private static class HistoryTableCellRenderer extends DefaultTableCellRenderer {

        private static final Icon ICON_RUNNING = Icons.getIcon("16/update.png");

        private static final Icon ICON_ERROR = Icons.getIcon("16/cancel.png");

        private static final Icon ICON_CANCEL = Icons.getIcon("16/control_pause.png");

        private static final Icon ICON_WARNING = Icons.getIcon("16/error.png");

        private static final Icon ICON_DONE = Icons.getIcon("16/accept.png");

        public HistoryTableCellRenderer() {
        }

        public Component getTableCellRendererComponent(JTable table, Object value,
                boolean isSelected, boolean hasFocus, int row, int column) {
            super.getTableCellRendererComponent(table, value, isSelected,
                    hasFocus, row, column);
            if (!isSelected) {
                setBackground(Color.WHITE);
            }
            Task task = (Task) value;

            String text = null;
            Icon icon = null;
            // The branches are checked in order, so the first matching state wins: a running task
            // shows the running icon even if flagged as error, and a task that is both error and
            // cancelled shows the error icon. Result cells get null text and icon.
            switch (column) {
            case COLUMN_NAME:
                text = task.getTitle();
                break;
            case COLUMN_STATE:
                // state 2 is "running"
                if (task.getState() == 2) {
                    icon = ICON_RUNNING;
                } else if (task.isError()) {
                    icon = ICON_ERROR;
                } else if (task.isCancelled()) {
                    icon = ICON_CANCEL;
                } else if (task.isWarning()) {
                    icon = ICON_WARNING;
                } else if (task.isDone() && !task.isCancelled()) {
                    icon = ICON_DONE;
                }
                break;
            case COLUMN_RESULT:
            }
            // Text and icon are set every time because the renderer instance is reused for all
            // cells.
            setText(text);
            setIcon(icon);
            return this;
        }

    }

    /**
     * Paints the state column as a single icon centered in the cell, using the same precedence as
     * HistoryTableCellRenderer.
     */
    private static class StateTableCellRenderer extends PanelTableCellRenderer {

        private static final Icon ICON_RUNNING = Icons.getIcon("16/update.png");

        private static final Icon ICON_ERROR = Icons.getIcon("16/cancel.png");

        private static final Icon ICON_CANCEL = Icons.getIcon("16/control_pause.png");

        private static final Icon ICON_WARNING = Icons.getIcon("16/error.png");

        private static final Icon ICON_DONE = Icons.getIcon("16/accept.png");

        private JLabel label;

        public StateTableCellRenderer() {
            setLayout(new MigLayout("insets 0, alignx center, aligny center"));
            label = new JLabel();
            label.setHorizontalTextPosition(SwingConstants.CENTER);
            add(label);
        }

        @Override
        protected Component configureTableCellRendererComponent(JTable table,
                Object value, boolean isSelected, boolean hasFocus, int row,
                int column) {

            Task task = (Task)value;
            // A task matching none of the branches gets a null icon, so the cell is left blank.
            Icon icon = null;
            // state 2 is "running"
            if (task.getState() == 2) {
                icon = ICON_RUNNING;
            } else if (task.isError()) {
                icon = ICON_ERROR;
            } else if (task.isCancelled()) {
                icon = ICON_CANCEL;
            } else if (task.isWarning()) {
                icon = ICON_WARNING;
            } else if (task.isDone() && !task.isCancelled()) {
                icon = ICON_DONE;
            }
            label.setIcon(icon);

            return this;
        }

    }

    /**
     * Paints a task's results as a row of file-icon links, one pooled label per result.
     */
    private class ResultTableCellRenderer extends PanelTableCellRenderer {

        private JLabel[] labels;

        /**
         * Row and link index currently under the mouse, or -1 for none; set only through
         * setRollOverIndex.
         */
        private int rollOverRow;

        private int rollOverIndex;

        public ResultTableCellRenderer() {
            setLayout(new MigLayout("insets 0, aligny center, gapx 10"));
            // The pool size caps the number of shown results at ten; results after the tenth are
            // not drawn and cannot be hit.
            labels = new JLabel[10];
            for (int i = 0; i < labels.length; ++i) {
                JLabel label = new JLabel();
                labels[i] = label;
                add(label, "wmax 100");
            }
            // Starts with no link hovered; -1 never matches a real row, so nothing is underlined.
            clearRollOver();
        }

        protected Component configureTableCellRendererComponent(JTable table, Object value,
                boolean isSelected, boolean hasFocus, int row, int column) {

            Task task = (Task)value;
            List<ItemName> resultItemList = task.getResults();
            // Visible labels always form a prefix of the array (first size entries), which
            // getResultIndexAtPoint relies on to stop at the first hidden label.
            for (int i = 0; i < labels.length; ++i) {
                if (i < resultItemList.size()) {
                    ItemName result = resultItemList.get(i);
                    labels[i].setIcon(Icons.getIcon("16/page_white.png"));
                    // The hovered link is drawn blue and underlined; the others are black once the
                    // task is done or cancelled and grey while it is still pending or running.
                    if (i == rollOverIndex && row == rollOverRow) {
                        labels[i].setText("<html><body style=\"white-space: nowrap\"><font color=\"#0033cc\"><u>" + result.getName() + "</u><font></body></html>");
                    } else {
                        String color = task.isDoneOrCanceled() ? "#000000" : "#808080";
                        labels[i].setText("<html><body style=\"white-space: nowrap\"><font color=\"" + color + "\">" + result.getName() + "</font></body></html>");
                    }
                    labels[i].setVisible(true);
                } else {
                    labels[i].setVisible(false);
                }
            }

            return this;
        }

        /**
         * Takes a point relative to this renderer and shifts it into each label's coordinates;
         * returns the first label containing it or -1. Only meaningful after the renderer has been
         * configured for a cell and laid out.
         */
        public int getResultIndexAtPoint(Point point) {
            int index = -1;
            for (int i = 0; i < labels.length; ++i) {
                JLabel label = labels[i];
                if (!label.isVisible()) {
                    break;
                }
                if (label.contains(point.x - label.getX(), point.y - label.getY())) {
                    index = i;
                    break;
                }
            }
            return index;
        }

        public void setRollOverIndex(int row, int index) {
            // The table is repainted only when the hovered link actually changes, so mouse moves
            // within one link cause no repaints.
            if (this.rollOverRow != row || this.rollOverIndex != index) {
                this.rollOverRow = row;
                this.rollOverIndex = index;
                treeTable.repaint();
            }
        }

        public void clearRollOver() {
            setRollOverIndex(-1, -1);
        }

    }

    /**
     * Turns result labels into hover links and handles selection on press, context menu and
     * double-click.
     */
    private class MouseHandler extends MouseAdapter {

        /**
         * A second renderer used only for hit-testing, so laying it out over a cell never disturbs
         * the roll-over state of the painting renderer.
         */
        private ResultTableCellRenderer renderer = new ResultTableCellRenderer();

        private boolean isRollOver;

        public MouseHandler() {
            treeTable.add(renderer);
            // Parked off-screen at zero size so this child of the table is never visible.
            renderer.setBounds(-renderer.getWidth(), -renderer.getHeight(), 0, 0);
        }

        @Override
        public void mouseMoved(MouseEvent ev) {
            ItemName result = getResult(ev);
            JXTable table = (JXTable)ev.getSource();
            // Leaving a link clears the highlight; the cursor is changed only on the transition,
            // tracked by isRollOver.
            if (result == null) {
                resultRenderer.clearRollOver();
                if (isRollOver) {
                    isRollOver = false;
                    table.setCursor(Cursor.getDefaultCursor());
                }
            } else {
                resultRenderer.setRollOverIndex(getRow(ev), getResultIndex(ev));
                if (!isRollOver) {
                    isRollOver = true;
                    table.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                }
            }
        }

        @Override
        public void mouseDragged(MouseEvent ev) {
            // Consumes drags that start while a link is hovered, matching mousePressed, which
            // consumes presses on links.
            if (isRollOver) {
                ev.consume();
            }
        }

        private int getRow(MouseEvent ev) {
            JXTable table = (JXTable)ev.getSource();
            return table.rowAtPoint(ev.getPoint());
        }

        /**
         * Finds which result link lies under the pointer. It returns -1 unless the pointer is over
         * a result cell. It configures the hit-test renderer with that cell's task, moves it onto
         * the cell rectangle and validates it so the labels get real positions. It then tests the
         * cell-relative point and parks the renderer off-screen again. For example, a point 40
         * pixels right of the cell's left edge may fall inside the first label.
         */
        private int getResultIndex(MouseEvent ev) {
            JXTable table = (JXTable)ev.getSource();
            int row = table.rowAtPoint(ev.getPoint());
            int column = table.columnAtPoint(ev.getPoint());
            if (row < 0 || column < 0) {
                return -1;
            }

            int index;
            int modelColumn = table.convertColumnIndexToModel(column);
            switch (modelColumn) {
            case COLUMN_RESULT:
                break;
            default:
                return -1;
            }

            Task task = (Task)table.getValueAt(row, column);
            renderer.getTableCellRendererComponent(table, task, table.isCellSelected(row, column), false, row, column);
            Rectangle cellRect = table.getCellRect(row, column, false);
            Point point = new Point(ev.getPoint().x - cellRect.x, ev.getPoint().y - cellRect.y);
            renderer.setBounds(cellRect.x, cellRect.y, cellRect.width, cellRect.height);
            renderer.validate();
            index = renderer.getResultIndexAtPoint(point);
            renderer.setBounds(-cellRect.width, -cellRect.height, 0, 0);

            return index;
        }

        /**
         * Maps the hit index back to the task's result list; the index is valid because only
         * labels for existing results are visible.
         */
        private ItemName getResult(MouseEvent ev) {
            int index = getResultIndex(ev);
            if (index < 0) {
                return null;
            }

            JXTable table = (JXTable)ev.getSource();
            Task task = (Task)(table.getValueAt(getRow(ev), COLUMN_NAME));
            return task.getResults().get(index);
        }

        @Override
        public void mousePressed(MouseEvent ev) {
            // A press on a link focuses that result item and is consumed, so it does not change
            // the row selection.
            ItemName result = getResult(ev);
            if (result != null) {
                result.requestFocus();
                ev.consume();
                return;
            }

            // A plain left press selects only an unselected row, so pressing inside an existing
            // multi-row selection keeps it intact, for example to drag it.
            if (UIUtility.isLeftMouseButton(ev) && (ev.getModifiersEx() & (MouseEvent.CTRL_DOWN_MASK | MouseEvent.ALT_DOWN_MASK | MouseEvent.SHIFT_DOWN_MASK | MouseEvent.META_DOWN_MASK)) == 0) {
                Point point = ev.getPoint();
                int row = treeTable.rowAtPoint(point);
                if (row >= 0 && !treeTable.isRowSelected(row)) {
                    treeTable.setRowSelectionInterval(row, row);
                }
            }
        }

        @Override
        public void mouseReleased(MouseEvent ev) {
            if (UIUtility.isRightMouseButton(ev)) {
                Point point = ev.getPoint();
                int row = treeTable.rowAtPoint(point);
                // getSelectedRows is ascending, which binarySearch needs; right-clicking outside
                // the selection first selects that row so the menu acts on it.
                if (row >= 0 && Arrays.binarySearch(treeTable.getSelectedRows(), row) < 0) {
                    treeTable.setRowSelectionInterval(row, row);
                }
                JPopupMenu popup = createPopup();
                popup.show((Component)ev.getSource(), ev.getPoint().x, ev.getPoint().y);
            } else if (UIUtility.isLeftMouseButton(ev) && ev.getClickCount() == 2) {
                actions.doAction(HistoryActions.EditAsNewJob.class);
            }
        }

        /**
         * A fresh menu is built from the shared action instances on each right-click, so their
         * current enabled state is shown.
         */
        private JPopupMenu createPopup() {
            JPopupMenu popup = new JPopupMenu();
            popup.add(actions.get(HistoryActions.Run.class));
            popup.addSeparator();
            popup.add(actions.get(HistoryActions.Cancel.class));
            popup.addSeparator();
            popup.add(actions.get(HistoryActions.Remove.class));
            popup.addSeparator();
            popup.add(actions.get(HistoryActions.EditAsNewJob.class));

            UIUtility.cleanUpPopupMenu(popup);
            return popup;
        }

    }

    private class HistoryTransferHandler extends TransferHandler {

        @Override
        public int getSourceActions(JComponent c) {
            return COPY;
        }

        @Override
        protected Transferable createTransferable(JComponent c) {
            List<Task> tasks = getSelectedHistories();
            // Returning null when no row is selected means no drag starts; otherwise the selected
            // tasks travel as a TaskTransferable.
            if (tasks.isEmpty()) {
                return null;
            }
            return new TaskTransferable(tasks);
        }

    }

}
