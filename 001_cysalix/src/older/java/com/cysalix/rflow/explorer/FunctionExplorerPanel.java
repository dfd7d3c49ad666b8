/*
 * Panel that shows R functions as a tree of categories. It starts with a fixed sample tree, which
 * readDefaultFunctionTree can replace with one read from function.xml. Right-clicking a node that
 * names a function but has no source opens a popup. The popup's shared Actions constants send help
 * or a source print for that function to the R command receiver. Dragging any node with a function
 * name exports that name as a plain string. User-defined functions are appended under the root's
 * last child.
 */
package com.cysalix.rflow.explorer;

import com.cysalix.rflow.RCommand;
import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.exception.ReadException;
import com.cysalix.rflow.io.ElementReader;
import com.cysalix.rflow.io.FlowDataReader;
import com.cysalix.rflow.io.FunctionTreeReader;

import java.awt.AWTException;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.HeadlessException;
import java.awt.Point;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceAdapter;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.InvalidDnDOperationException;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

public class FunctionExplorerPanel extends JPanel {

    private JTree tree;

    public FunctionExplorerPanel() {
        super();
        setLayout(new BorderLayout());
        // The sample tree is shown until init installs another model.
        tree = new JTree(createSampleTreeNode());
        tree.setEditable(false);
        tree.setCellRenderer(new TreeRenderer());
        tree.addMouseListener(new MouseHandler());

        DragSource dragSource = new DragSource();
        // Drag recognition offers only the copy action. DragGesture decides whether a drag starts
        // and what data it carries.
        dragSource.createDefaultDragGestureRecognizer(tree, DnDConstants.ACTION_COPY, new DragGesture());
        dragSource.addDragSourceListener(new DragSourceHandler());

        add(new JScrollPane(tree), BorderLayout.CENTER);
    }

    /**
     * Two shared constants that forward every Action method to an inner action. setAction must be
     * called before use, and TreePopup's constructor does this for both constants.
     */
    private enum Actions implements Action {

        HELP, SOURCE;

        private Action action;

        public void setAction(Action action) {
            this.action = action;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            action.actionPerformed(e);
        }

        @Override
        public void addPropertyChangeListener(PropertyChangeListener listener) {
            action.addPropertyChangeListener(listener);
        }

        @Override
        public Object getValue(String key) {
            return action.getValue(key);
        }

        @Override
        public boolean isEnabled() {
            return action.isEnabled();
        }

        @Override
        public void putValue(String key, Object value) {
            action.putValue(key, value);
        }

        @Override
        public void removePropertyChangeListener(PropertyChangeListener listener) {
            action.removePropertyChangeListener(listener);
        }

        @Override
        public void setEnabled(boolean b) {
            action.setEnabled(b);
        }
    }

    public FunctionNode createSampleTreeNode() {
        FunctionNode root = new FunctionNode("すべて");
        FunctionNode analysis = new FunctionNode("分析");
        FunctionNode regression = new FunctionNode("回帰分析");
        FunctionNode lm = new FunctionNode("線形回帰", "lm");
        FunctionNode glm = new FunctionNode("一般線形回帰", "glm");
        regression.add(lm);
        regression.add(glm);
        analysis.add(regression);
        // The user group is added last under the root, which is where addUserNode expects to find
        // it. Its null function means it can neither be dragged nor given a popup.
        FunctionNode user = new FunctionNode("ユーザー定義", null, null);
        // Because this leaf carries source text, a right-click shows no popup for it, though it
        // can still be dragged.
        FunctionNode tablepie = new FunctionNode("円グラフ", "tablepie", "function(x = iris$Species){pie(table(x))}");
        user.add(tablepie);
        root.add(analysis);
        root.add(user);
        return root;
    }

    public void readDefaultFunctionTree() throws ReadException, IOException {
        // A relative path, resolved against the process's working directory.
        File openFile = new File("function.xml");
        FlowDataReader reader = new FlowDataReader();
        FunctionTreeReader functionTreeReader = new FunctionTreeReader();
        reader.read(openFile, new ElementReader[]{functionTreeReader});
        // The global group manager is replaced with groups read from the file before the new tree
        // is shown.
        Rflow.GROUP_MANAGER = functionTreeReader.getFunctionGroupManager();
        this.init(functionTreeReader.getRootNode());
    }


    public void init(FunctionNode root) {
        tree.setModel(new DefaultTreeModel(root));
    }

    public FunctionNode getRoot() {
        return (FunctionNode) tree.getModel().getRoot();
    }

    public void addUserNode(String function, String source) {
        FunctionNode root = (FunctionNode) tree.getModel().getRoot();
        // Takes the root's last child as the user-defined group.
        FunctionNode node = (FunctionNode) root.getLastChild();
        // The title is a copy of the function name. The notify call below reports the appended
        // child at index childCount - 1, so the view shows it without a reload.
        node.add(new FunctionNode(new String(function), function, source));
        ((DefaultTreeModel) tree.getModel()).nodesWereInserted(node, new int[]{(node.getChildCount() - 1)});
    }

    private class TreePopup extends JPopupMenu {

        FunctionNode node;

        TreePopup() {
            // The actions read this popup's node field only when clicked, so they act on whichever
            // node show last stored.
            Actions.HELP.setAction(new AbstractAction("ヘルプ") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    RCommand.getReceiver().passCommand("help(" + node.getFunction() + ")");
                }
            });
            Actions.SOURCE.setAction(new AbstractAction("ソースの表示") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Sending the bare function name makes R print that object, which for a
                    // function is its definition.
                    RCommand.getReceiver().passCommand(node.getFunction() + "\n");
                }
            });
        }

        @Override
        public void show(Component i, int x, int y) {
            // The inherited show is blocked so every caller has to supply the node the actions
            // will use.
            throw new UnsupportedOperationException();
        }

        public void show(Component invoker, FunctionNode node, int x, int y) {
            this.node = node;

            // The menu is cleared and rebuilt on every show, which keeps the two items from being
            // added twice.
            removeAll();
            add(Actions.HELP);
            add(Actions.SOURCE);
            super.show(invoker, x, y);
        }
    }

    private class MouseHandler extends MouseAdapter {

        private TreePopup popup = new TreePopup();

        @Override
        public void mousePressed(MouseEvent e) {
            JTree tree = (JTree) e.getSource();
            Point p = e.getPoint();
            // The path is null when the press falls outside any row, and the handler then does
            // nothing.
            TreePath path = tree.getPathForLocation((int) p.getX(), (int) p.getY());
            if (path == null) {
                return;
            }
            FunctionNode node = (FunctionNode) path.getLastPathComponent();
            // 右クリック
            if (SwingUtilities.isRightMouseButton(e)) {
                // Only nodes that name an R function and carry no source of their own get the
                // popup.
                if (!node.hasSource() && node.hasFunction()) {
                    popup.show(tree, node, p.x, p.y);
                }
            }
        }
    }

    private class TreeRenderer extends DefaultTreeCellRenderer {

        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
            super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
            FunctionNode node = (FunctionNode) value;
            // Nodes with a group use that group's small icon. All other nodes keep the default
            // folder or leaf icon.
            if (node.hasGroup()) {
                setIcon(node.getGroup().getSmallIcon());
            }
            return this;
        }
    }

    private class DragGesture implements DragGestureListener {

        @Override
        public void dragGestureRecognized(DragGestureEvent dge) {
            Point clickPoint = dge.getDragOrigin();
            TreePath path = tree.getPathForLocation(clickPoint.x, clickPoint.y);
            if (path == null) {
                return;
            }
            FunctionNode draggedNode = (FunctionNode) path.getLastPathComponent();
            if (draggedNode.hasFunction()) {
                // The drag carries only the function name, as plain text.
                Transferable trans = new StringSelection(draggedNode.getFunction());
                try {
                    dge.getDragSource().
                            startDrag(dge, Cursor.getSystemCustomCursor("MoveDrop.32x32"), trans, new DragSourceAdapter() {});
                } catch (InvalidDnDOperationException ex) {
                    ex.printStackTrace();
                } catch (HeadlessException ex) {
                    ex.printStackTrace();
                } catch (AWTException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    private class DragSourceHandler extends DragSourceAdapter {

        /**
         * The end of a drop is accepted with no further action.
         */
        @Override
        public void dragDropEnd(DragSourceDropEvent dsde) {
        }
    }
}
