/*
 * Builds Swing menus from the OpTreeNode tree of operations and makes their items draggable onto a
 * flow. The tree is walked recursively: model nodes become menu actions, by default an
 * OpWizardAction, and folder nodes become submenus that are kept only if they end up non-empty.
 * createPopupMenu and createMenu then attach one shared OpTransferHandler to every leaf item. That
 * handler starts a COPY drag once the mouse has moved 10 pixels from a left press, and on
 * right-click it offers an Edit action for R add-on operations. createOnFlowMenu takes its actions
 * from the caller and installs no drag handler.
 */
package com.cysalix.rflow.node.ui;

import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.core.app.r.RAddonBuilderModel;
import com.cysalix.rflow.core.app.r.RAddonOp;
import com.cysalix.rflow.core.base.UserFolder;
import com.cysalix.rflow.core.feature.history.FlowNodeTransferable;
import com.cysalix.rflow.core.flow.FlowNode;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.app.r.RUIBuilderView;
import com.cysalix.rflow.ui.common.component.LoggableAction;
import com.cysalix.rflow.ui.common.item.Item;
import com.cysalix.rflow.ui.common.view.View;
import com.cysalix.rflow.ui.common.view.ViewOpenType;
import com.cysalix.rflow.ui.flow.FlowBrowseView;
import com.cysalix.rflow.ui.util.UIUtility;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.IOException;
import java.util.function.Function;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.event.MenuDragMouseEvent;
import javax.swing.event.MenuDragMouseListener;

public class OpPopupMenu {
    public static JPopupMenu createPopupMenu(OpTreeNode node, Item transferTarget, boolean triggerImport) {
        JPopupMenu popup = new JPopupMenu();
        // Direct model children are added when they are valid, without a canImport check;
        // triggerImport filtering applies only to entries built through createOpMenu.
        for (OpTreeNode child : node) {
            if (child.isModel()) {
                if (child.isModelValid()) {
                    popup.add(new OpWizardAction(child.getModel(), transferTarget));
                }
            } else {
                JMenu childMenu = new JMenu(child.getName());
                childMenu.setIcon(child.getSmallIcon());
                for (int i = 0; i < child.getChildCount(); i++) {
                    createOpMenu(childMenu, (OpTreeNode) child.getChildAt(i), transferTarget, triggerImport);
                }
                // A submenu whose entries were all filtered out is dropped.
                if (childMenu.getItemCount() > 0) {
                    popup.add(childMenu);
                }
            }
        }

        // The handler is installed after the whole tree is built, because installDragHandler only
        // reaches items that already exist.
        installDragHandler(popup, new OpTransferHandler());

        return popup;
    }

    public static JMenu createMenu(Item transferTarget, boolean triggerImport) {
        JMenu opMenu = new JMenu(Messages.getString("Action.op"));

        // Entries from the current tree come first and the add-on tree is appended last.
        for (OpTreeNode node : OpManager.getInstance().getCurrentTreeNode()) {
            createOpMenu(opMenu, node, transferTarget, triggerImport);
        }

        createOpMenu(opMenu, OpManager.getInstance().getAddon(), transferTarget, triggerImport);

        installDragHandler(opMenu.getPopupMenu(), new OpTransferHandler());

        return opMenu;
    }

    /**
     * A null target with triggerImport false means no entry is filtered by canImport; each action
     * comes from actionSupplier.
     */
    public static JMenu createOnFlowMenu(Function<OpTreeNode, Action> actionSupplier) {
        JMenu opMenu = new JMenu(Messages.getString("Action.new_op"));

        for (OpTreeNode node : OpManager.getInstance().getCurrentTreeNode()) {
            createOpMenu(opMenu, node, null, false, actionSupplier);
        }

        createOpMenu(opMenu, OpManager.getInstance().getAddon(), null, false, actionSupplier);

        return opMenu;
    }

    private static void createOpMenu(JMenu menu, OpTreeNode tree, Item transferTarget, boolean triggerImport) {
        // The default supplier builds an OpWizardAction bound to transferTarget, which
        // OpTransferHandler later recognises as draggable.
        createOpMenu(menu, tree, transferTarget, triggerImport,
                node -> new OpWizardAction(node.getModel(), transferTarget));
    }

    private static void createOpMenu(JMenu menu, OpTreeNode tree, Item transferTarget, boolean triggerImport,
            Function<OpTreeNode, Action> actionSupplier) {
        if (tree.isModel()) {
            // Invalid models are always skipped. With triggerImport true, a model that cannot
            // import the target is skipped too, while with triggerImport false the target is not
            // checked.
            if (tree.isModelValid()
                    && (!triggerImport || tree.getModel().canImport(transferTarget))) {
                menu.add(actionSupplier.apply(tree));
            }
            return;
        }

        JMenu child = new JMenu(tree.getName());
        child.setIcon(tree.getSmallIcon());

        for (int i = 0; i < tree.getChildCount(); i++) {
            createOpMenu(child, (OpTreeNode) tree.getChildAt(i), transferTarget, triggerImport, actionSupplier);
        }

        // A folder with no accepted descendants, for example one whose only operations fail
        // canImport, leaves no empty submenu behind.
        if (child.getItemCount() > 0) {
            menu.add(child);
        }
    }

    private static void installDragHandler(JPopupMenu menu, OpTransferHandler handler) {
        if (menu == null) {
            return;
        }

        // Recurses into each submenu's popup; every plain item gets the same handler instance as
        // mouse listener, transfer handler and menu-drag listener.
        for (Component c : menu.getComponents()) {
            if (c instanceof JMenu) {
                installDragHandler(((JMenu) c).getPopupMenu(), handler);
            } else if (c instanceof JMenuItem) {
                UIUtility.insertMouseListener(c, handler);
                ((JMenuItem) c).setTransferHandler(handler);
                ((JMenuItem) c).addMenuDragMouseListener(handler);
            }
        }
    }

    private static class OpTransferHandler extends TransferHandler implements MouseListener, MenuDragMouseListener {
        /**
         * The left press that may start a drag; it is shared by every item on the handler and is
         * cleared on release or after an export.
         */
        private MouseEvent dndStartEvent;

        @Override
        public int getSourceActions(JComponent c) {
            // The drag image comes from the action's large icon when it is an ImageIcon and is
            // centred on the cursor; only COPY is offered.
            if (c instanceof JMenuItem) {
                Action action = ((JMenuItem) c).getAction();
                Object icon = action.getValue(Action.LARGE_ICON_KEY);
                if (icon instanceof ImageIcon) {
                    setDragImage(((ImageIcon) icon).getImage());
                    setDragImageOffset(new Point(((ImageIcon) icon).getIconWidth() / 2,
                            ((ImageIcon) icon).getIconHeight() / 2));
                }
            }

            return COPY;
        }

        @Override
        protected Transferable createTransferable(JComponent c) {
            Operation model = getOperation(c);
            // Items whose action is not an OpWizardAction yield null, so they start no transfer.
            if (model == null) {
                return null;
            }

            FlowNode node = new FlowNode(new UINodeModel(model));
            return new FlowNodeTransferable(node);
        }

        private Operation getOperation(JComponent c) {
            if (!(c instanceof AbstractButton)) {
                return null;
            }

            Action action = ((AbstractButton) c).getAction();
            if (!(action instanceof OpWizardAction)) {
                return null;
            }

            return ((OpWizardAction) action).getModelForTransfer();
        }

        @Override
        protected void exportDone(JComponent source, Transferable data, int action) {
            // After a copy, the preview of an active FlowBrowseView is put into editing.
            if (action == COPY) {
                View view = Rflow.mainView().getActiveView();
                if (view instanceof FlowBrowseView) {
                    ((FlowBrowseView) view).getPreviewView().startEditing();
                }
            }

            // Hiding the root popup closes the whole cascade, not just the submenu the drag
            // started in.
            Container parent = SwingUtilities.getUnwrappedParent(source);
            if (parent instanceof JPopupMenu) {
                getRootPopupMenu((JPopupMenu) parent).setVisible(false);
            }
        }

        private JPopupMenu getRootPopupMenu(JPopupMenu menu) {
            // A submenu's popup is invoked by a JMenu that sits inside another popup, so the loop
            // climbs until it meets a popup without such an invoker. For example, root to A to B,
            // starting from B's popup, ends at the root popup.
            while (menu != null) {
                if (menu.getInvoker() instanceof JMenu && menu.getInvoker().getParent() instanceof JPopupMenu) {
                    menu = (JPopupMenu) menu.getInvoker().getParent();
                } else
                    return menu;
            }
            return null;
        }

        @Override
        public void mouseClicked(MouseEvent e) {
        }

        @Override
        public void mousePressed(MouseEvent e) {
            // Only a left press arms a drag.
            if (UIUtility.isLeftMouseButton(e)) {
                dndStartEvent = e;
            }
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            // Releasing always disarms a pending drag, whichever button was used.
            dndStartEvent = null;

            // On right-click over an R add-on item, the item is disabled and a separate one-entry
            // popup is shown; other operations get nothing.
            if (UIUtility.isRightMouseButton(e)) {
                Operation op = getOperation((JComponent) e.getSource());
                if (!(op instanceof RAddonOp)) {
                    return;
                }

                e.getComponent().setEnabled(false);
                JPopupMenu pop = new JPopupMenu();
                pop.add(new Edit((RAddonOp) op));
                // The point is converted because the new popup is placed relative to the main
                // frame.
                Point point = SwingUtilities.convertPoint(e.getComponent(), e.getPoint(), Rflow.mainFrame());
                pop.show(Rflow.mainFrame(), point.x, point.y);
            }
        }

        @Override
        public void mouseEntered(MouseEvent e) {
        }

        @Override
        public void mouseExited(MouseEvent e) {
        }

        @Override
        public void menuDragMouseDragged(MenuDragMouseEvent e) {
            // Without an armed left press, drag events are ignored.
            if (dndStartEvent == null) {
                return;
            }

            Point p1 = dndStartEvent.getPoint();
            Point p2 = e.getPoint();
            // Movement under 10 pixels is ignored; a press at (5,5) with the pointer at (11,12) is
            // about 9.2 away, so the drag still waits.
            if (p2.distance(p1) < 10d) {
                return;
            }

            // The export uses the original press event, and clearing it means one press produces
            // at most one drag.
            exportAsDrag((JComponent) e.getSource(), dndStartEvent, COPY);
            dndStartEvent = null;
        }

        @Override
        public void menuDragMouseEntered(MenuDragMouseEvent e) {
        }

        @Override
        public void menuDragMouseExited(MenuDragMouseEvent e) {
        }

        @Override
        public void menuDragMouseReleased(MenuDragMouseEvent e) {
        }
    }

    private static class Edit extends LoggableAction {
        private RAddonOp model;

        public Edit(RAddonOp model) {
            putValue(Action.NAME, Messages.getStringWithDots("Action.edit"));
            this.model = model;
        }

        @Override
        public void action(ActionEvent e) {
            // The add-on's stored path is resolved against the user's custom UI folder.
            String path = model.getData().getPath();

            File customDir = UserFolder.getCustomUIDir();
            File file = new File(customDir, path);

            RAddonBuilderModel builder = new RAddonBuilderModel(file);
            try {
                // The builder must load before its view opens; an IOException shows an error
                // naming the resolved file instead.
                builder.load();
                Rflow.mainView().getDefaultFlowPane().openView(new RUIBuilderView(builder), ViewOpenType.OPEN_NEW,
                        true);
            } catch (IOException ex) {
                UIUtility.showErrorDialog(Rflow.mainFrame(),
                        Messages.getString("Error.read") + ": " + new File(customDir, path), ex);
            }
        }
    }
}
