/*
 * Shows the installed R packages from the package manager as a sortable table in a view that
 * builds its content lazily, with a toolbar for install and refresh and a row popup for help,
 * information and uninstall. loadContent wires everything: it creates the action set, binds the
 * table widget to the manager's PACKAGES key, makes the actions follow the row selection, wraps
 * the table in a busy overlay, and finally subscribes the view to manager events. Events of type 0
 * turn the overlay on or off according to whether a refresh is running. After an install,
 * packagesInstalled waits for the refresh off the event thread and then selects the new rows on
 * it.
 */
package com.cysalix.rflow.ui.app.r.packages;

import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.core.app.r.base.RPackageManager;
import com.cysalix.rflow.core.common.keyvalue.KeyWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.TableKey;
import com.cysalix.rflow.core.common.keyvalue.ValueMap;
import com.cysalix.rflow.core.common.keyvalue.WidgetNode;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.base.Icons;
import com.cysalix.rflow.ui.common.component.Actions;
import com.cysalix.rflow.ui.common.component.BusyLayerUI;
import com.cysalix.rflow.ui.common.component.LoggableAction;
import com.cysalix.rflow.ui.common.keyvalue.TableKeyWidget;
import com.cysalix.rflow.ui.common.keyvalue.Widget;
import com.cysalix.rflow.ui.common.table.GeneralTable;
import com.cysalix.rflow.ui.common.table.UIGeneralTableModel;
import com.cysalix.rflow.ui.common.view.LazyLoadView;
import com.cysalix.rflow.ui.util.UIUtility;
import com.google.common.collect.Lists;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.JButton;
import javax.swing.JLayer;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableRowSorter;

public class RPackagesView extends LazyLoadView implements RPackageManager.RPackageManagerEventHandler {

    /**
     * Exists only so the widget builds a PackagesTable, giving this view its own sorter, popup and
     * row selection helper.
     */
    private class PackagesTableKeyWidget extends TableKeyWidget {

        public PackagesTableKeyWidget(ValueMap vm, WidgetNode node) {
            super(vm, node);
        }

        @Override
        protected GeneralTable createTable() {
            return new PackagesTable(getKey());
        }

    }

    private class PackagesTable extends GeneralTable {

        public PackagesTable(TableKey key) {
            super(key);
        }

        @Override
        protected RowSorter<UIGeneralTableModel> createSorter(
                UIGeneralTableModel model) {
            // With at most one sort key, clicking another header replaces the current key instead
            // of adding a secondary one; the table starts sorted on column 1, ascending.
            TableRowSorter<UIGeneralTableModel> sorter = new TableRowSorter<>(model);
            sorter.setMaxSortKeys(1);
            List<RowSorter.SortKey> keys = Lists.newArrayList(new RowSorter.SortKey(1, SortOrder.ASCENDING));
            sorter.setSortKeys(keys);
            return sorter;
        }

        @Override
        protected void configurePopup(JPopupMenu popup) {
            // Actions are fetched from the view's ActionMap by their class, so the popup shows the
            // same Action objects as the toolbar and shares their enabled state.
            ActionMap am = RPackagesView.this.getActionMap();
            popup.add(am.get(PackagesActions.Help.class));
            popup.add(am.get(PackagesActions.Information.class));

            popup.addSeparator();

            popup.add(am.get(PackagesActions.Uninstall.class));
        }

        /**
         * Takes model indices and converts each to a view index, because the sorter reorders rows;
         * e.g. model row 4 sorted to the top is selected as view row 0. The adjusting flag lets
         * valueChanged skip the intermediate events and react once, and finally clears the flag
         * even if a conversion throws for an out-of-range index.
         */
        public void selectRows(int[] rows) {
            ListSelectionModel rls = table.getSelectionModel();
            rls.setValueIsAdjusting(true);
            try {
                rls.clearSelection();
                for (int i = 0; i < rows.length; i++) {
                    int r = table.convertRowIndexToView(rows[i]);
                    rls.addSelectionInterval(r, r);
                }
            } finally {
                rls.setValueIsAdjusting(false);
            }
        }

    }

    /**
     * Set in loadContent; getTable and the actions dereference it, so they only work after
     * loading.
     */
    private PackagesTableKeyWidget widget;

    private BusyLayerUI<Widget> busyLayer;

    public RPackagesView() {
        setTitle(Messages.getString("R.Packages.title"));
        setIcon(Icons.getIcon("16/box_front.png"));
        setIconOnly(true);
    }

    @Override
    protected void loadContent() {
        PackagesActions actions = new PackagesActions();
        actions.installActions(this, false, 1);
        widget = new PackagesTableKeyWidget(com.cysalix.rflow.core.app.r.base.R.packageManager(),
                new KeyWidgetNode(RPackageManager.PACKAGES));
        widget.getTable().addRowSelectionListener(actions);
        busyLayer = new BusyLayerUI<>();
        add(new JLayer<>(widget, busyLayer), BorderLayout.CENTER);
        JToolBar toolbar = new JToolBar();
        toolbar.setFloatable(false);
        toolbar.add(createToolbarButton(actions.get(PackagesActions.Install.class), false));
        toolbar.add(createToolbarButton(actions.get(PackagesActions.Refresh.class), true));
        add(toolbar, BorderLayout.NORTH);
        // Subscribing last ensures busyLayer and widget exist before any manager event reaches
        // handleRPackageManagerEvent.
        com.cysalix.rflow.core.app.r.base.R.packageManager().addRPackageManagerEventHandler(this);
    }

    /**
     * Icon-only buttons hide their text but keep the action name as a tooltip; not being focusable
     * stops a click from taking focus away from the table.
     */
    private static JButton createToolbarButton(Action action, boolean onlyIcon) {
        JButton b = new JButton(action);
        if (onlyIcon) {
            b.setHideActionText(true);
            b.setToolTipText((String) action.getValue(Action.NAME));
        }
        b.setFocusable(false);
        return b;
    }

    /**
     * The cast holds because PackagesTableKeyWidget.createTable always returns a PackagesTable.
     */
    private PackagesTable getTable() {
        return (PackagesTable) widget.getTable();
    }

    public void packagesInstalled(List<String> packages, String lib) {
        // Starts a fresh package list refresh so the newly installed packages appear before their
        // rows are looked up.
        final Future<?> refreshing = com.cysalix.rflow.core.app.r.base.R.packageManager().refresh();
        Thread t = new Thread(() -> {
            try {
                // Waiting happens on a daemon thread so the event thread is not blocked and the
                // thread cannot keep the JVM alive; a failed or interrupted refresh is ignored and
                // rows are still looked up from the current list.
                refreshing.get();
            } catch (InterruptedException | ExecutionException ignored) {
            }
            final int[] rows = com.cysalix.rflow.core.app.r.base.R.packageManager().getRows(packages, lib);
            // Selection changes Swing state, so it is posted back to the event thread.
            SwingUtilities.invokeLater(() -> getTable().selectRows(rows));
        });
        t.setDaemon(true);
        t.start();
    }

    /**
     * Holds the view's actions keyed by class and also listens to row selection to keep their
     * enabled state current.
     */
    private class PackagesActions extends Actions implements ListSelectionListener {

        private class Install extends LoggableAction {

            public Install() {
                putValue(Action.NAME, Messages.getString("Action.install"));
                putValue(Action.SMALL_ICON, Icons.getIcon("16/add.png"));
            }

            @Override
            public void action(ActionEvent e) {
                RPackageInstallView.show(Rflow.mainFrame());
            }

        }

        private class Refresh extends LoggableAction {

            public Refresh() {
                putValue(Action.NAME, Messages.getString("Action.refresh"));
                putValue(Action.SMALL_ICON, Icons.getIcon("16/update.png"));
            }

            @Override
            public void action(ActionEvent e) {
                com.cysalix.rflow.core.app.r.base.R.packageManager().refresh();
            }

        }

        private class Help extends LoggableAction {

            public Help() {
                putValue(Action.NAME, Messages.getString("Action.help"));
                putValue(Action.SMALL_ICON, Icons.getIcon("16/help.png"));
            }

            @Override
            public void action(ActionEvent e) {
                // Help acts on the first selected model row only; valueChanged enables it only
                // when exactly one row is selected.
                int[] rows = getTable().getModelSelectedRows();
                if (rows == null || rows.length == 0) {
                    return;
                }
                com.cysalix.rflow.core.app.r.base.R.packageManager().showHelp(rows[0]);
            }

        }

        private class Information extends LoggableAction {

            public Information() {
                putValue(Action.NAME, Messages.getString("View.Package.package_info"));
            }

            @Override
            public void action(ActionEvent e) {
                // All selected model rows are passed on, so information can cover several packages
                // at once.
                com.cysalix.rflow.core.app.r.base.R.packageManager().showDocuments(getTable().getModelSelectedRows());
            }

        }

        private class Uninstall extends LoggableAction {

            public Uninstall() {
                putValue(Action.NAME, Messages.getString("Action.uninstall"));
                putValue(Action.SMALL_ICON, Icons.getIcon("16/delete.png"));
            }

            @Override
            public void action(ActionEvent e) {
                int[] rows = getTable().getModelSelectedRows();
                if (rows == null || rows.length == 0) {
                    return;
                }
                // Rows the manager does not allow to be uninstalled are dropped; e.g. selecting
                // rows 2, 5 and 9 with 5 not removable leaves 2 and 9, and the confirmation shows
                // a count of 2 with the name of row 2.
                rows = Arrays.stream(rows)
                        .filter((r) -> com.cysalix.rflow.core.app.r.base.R.packageManager().isUninstallable(r))
                        .toArray();
                if (rows.length == 0) {
                    return;
                }
                if (UIUtility.confirmDelete(Rflow.mainFrame(), rows.length,
                        com.cysalix.rflow.core.app.r.base.R.packageManager().getName(rows[0]))) {
                    com.cysalix.rflow.core.app.r.base.R.packageManager().uninstall(rows);
                }
            }

        }

        /**
         * Each action is stored under its own class, which is the key used by get and by the
         * popup's ActionMap lookups.
         */
        public PackagesActions() {
            put(new Install());
            put(new Refresh());
            put(new Help());
            put(new Information());
            put(new Uninstall());
        }

        @Override
        public void valueChanged(ListSelectionEvent e) {
            // Intermediate events, such as those during selectRows, are skipped so enablement is
            // computed once on the final selection.
            if (e.getValueIsAdjusting()) {
                return;
            }
            int[] rows = getTable().getModelSelectedRows();
            boolean empty = rows == null || rows.length == 0;
            // Help needs one row, Information at least one, and Uninstall at least one row the
            // manager reports as uninstallable.
            boolean singleRow = !empty && rows.length == 1;
            get(Help.class).setEnabled(singleRow);
            get(Information.class).setEnabled(!empty);
            if (!empty) {
                rows = Arrays.stream(rows)
                        .filter((r) -> com.cysalix.rflow.core.app.r.base.R.packageManager().isUninstallable(r))
                        .toArray();
                get(Uninstall.class).setEnabled(rows.length > 0);
            } else {
                get(Uninstall.class).setEnabled(false);
            }
        }

    }

    @Override
    public void handleRPackageManagerEvent(RPackageManager.RPackageManagerEvent e) {
        // Only type 0 is acted on; the overlay is started or stopped according to the manager's
        // current refreshing flag rather than anything carried in the event, and all other types
        // are ignored.
        switch (e.getType()) {
        case 0:
            if (com.cysalix.rflow.core.app.r.base.R.packageManager().isRefreshing()) {
                busyLayer.start();
            } else {
                busyLayer.stop();
            }
            break;
        default:
            break;
        }
    }

}
