/*
 * Shows R objects in a Swing tree, either the children of a top object fetched from the R client
 * or a set from an installed supplier, laid out flat or grouped into data frames, functions and
 * other. update fetches the set on the calling thread and then rebuilds the model on the UI
 * thread, carrying expanded paths and selection across by node equality. An object node's children
 * are fetched on its first expansion. A set over the limit ends with a "more" node, which a
 * double-click or menu entry replaces with the next batch. Mouse, keyboard and drag actions all
 * work on the selected objects in row order.
 */
package com.cysalix.rflow.ui.app.r.object;

import com.cysalix.rflow.core.app.r.base.RInterface;
import com.cysalix.rflow.core.app.r.base.RObject;
import com.cysalix.rflow.core.app.r.base.RObjectSet;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.base.Icons;
import com.cysalix.rflow.ui.common.tree.BasicTreeCellRenderer;
import com.cysalix.rflow.ui.common.component.Actions;
import com.cysalix.rflow.ui.common.util.LoggableAction;
import com.cysalix.rflow.ui.common.util.PlatformUtility;
import com.cysalix.rflow.ui.util.UIUtility;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.Enumeration;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.TransferHandler;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreePath;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Panel holding the object tree; the tree, presentation mode and the refreshing and weak-selection
 * flags are shared by the inner listeners, actions and nodes.
 */
public class RObjectBrowser extends JPanel {
    protected JTree tree;
    private RInterface r;
    private String topName;
    /**
     * The constructor replaces this default with its argument, so the argument is the one used for
     * popup menus, default actions and delegated actions.
     */
    private RObjectActions objectActions = RflowObjectActions.getInstance();
    private ObjectBrowserActions actions = new ObjectBrowserActions();
    /**
     * Upper bound on objects fetched per request. It applies to the top-level update, to each lazy
     * expansion and to each "more" batch, and it also appears in the "Open more" action's label.
     */
    private static final int OBJECT_LIMIT = 200;
    public static final int PRESENTATION_FLAT = 0;
    public static final int PRESENTATION_HIERARCHICAL = 1;
    /**
     * A new browser starts flat; setPresention changes this.
     */
    protected int presentation = PRESENTATION_FLAT;
    protected RObject topObject;
    private Supplier<RObjectSet> objectSetSupplier;
    /**
     * Set only during rebuild, inside a try/finally.
     */
    private boolean refreshing;
    private boolean weakSelecting;
    /**
     * Updated by the selection listener installed in the constructor, and kept when the selection
     * is cleared.
     */
    private RObject weakSelection;

    public RObjectBrowser(RInterface r, String topName, RObject topObject, RObjectActions objectActions) {
        this.r = r;
        setLayout(new BorderLayout());
        this.topName = topName;
        this.topObject = topObject;
        this.objectActions = objectActions;

        // buildTree is an overridable hook. Because it is called from this constructor, a subclass
        // override runs before the subclass's own field initializers.
        tree = buildTree();
        // The first model holds only an empty folder named topName. Objects appear after the first
        // update call.
        tree.setModel(new DefaultTreeModel(new FolderNode(topName)));
        tree.setCellRenderer(new ObjectTreeRenderer());
        tree.addTreeWillExpandListener(new ObjectTreeWillExpand());
        installMouseListener();
        // With a toggle count this high, MouseHandler does the expanding and collapsing itself
        // when an object has no default action.
        tree.setToggleClickCount(10); // Double-click runs the default action instead of toggling
        tree.setDragEnabled(true);
        tree.setTransferHandler(new RObjectTransferHandler());
        // The root is hidden and root handles are shown, so top-level objects or group folders
        // look like roots and still get expand handles.
        tree.setRootVisible(false);
        tree.setShowsRootHandles(true);
        JScrollPane scrollPane = new JScrollPane(tree);
        scrollPane.setBorder(BorderFactory.createEmptyBorder());
        add(scrollPane);
        actions.installActions(tree, false, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        // The COPY accelerator is also registered for when the tree itself has focus.
        actions.installAcceleratorKeys(tree, JComponent.WHEN_FOCUSED, ObjectBrowserActions.COPY);
        // Keeps the last selected object, so it outlives a selection that a refresh clears.
        tree.addTreeSelectionListener(e -> {
            // Row-ordered and all-or-nothing: a selection that includes a folder or "more" node
            // yields an empty list, which leaves the previous weak selection unchanged. Otherwise
            // the bottom-most selected object is kept.
            List<RObject> selected = getSelectedObjects(true);
            if (!selected.isEmpty()) weakSelection = selected.get(selected.size() - 1);
        });
    }

    public JTree getTree() {
        return tree;
    }

    /**
     * With a supplier, update shows the objects it gives instead of those below the top object;
     * null goes back to the top object's children.
     */
    public void setObjectSetSupplier(Supplier<RObjectSet> objectSetSupplier) {
        this.objectSetSupplier = objectSetSupplier;
    }

    /**
     * True while update rebuilds the tree, so selection events fired by the rebuild can be told
     * apart from the user's.
     */
    public boolean isRefreshing() {
        return refreshing;
    }

    /**
     * True while a weak select changes the selection.
     */
    public boolean isWeakSelection() {
        return weakSelecting;
    }

    /**
     * The object selected last, kept when the selection is cleared; null if none was selected.
     */
    public RObject getWeakSelection() {
        return weakSelection;
    }

    /**
     * Called on the UI thread after update has rebuilt the tree.
     */
    protected void updateFinished() {
    }

    protected JTree buildTree() {
        return new JTree();
    }

    protected void installMouseListener() {
        tree.addMouseListener(new MouseHandler());
    }

    private DefaultTreeModel getModel() {
        return (DefaultTreeModel)tree.getModel();
    }

    public void addTreeSelectionListener(TreeSelectionListener l) {
        tree.addTreeSelectionListener(l);
    }

    public void removeTreeSelectionListener(TreeSelectionListener l) {
        tree.removeTreeSelectionListener(l);
    }

    public TreePath[] getSelectedPaths() {
        return tree.getSelectionPaths();
    }

    public void setTopName(String name) {
        this.topName = name;
    }

    protected RObject getTopObject() {
        return topObject;
    }

    public void setTopObject(RObject object) {
        this.topObject = object;
    }

    /**
     * Does nothing when the mode is unchanged. Switching to hierarchical rebuilds with every
     * top-level group folder expanded; switching to flat only restores earlier expansions.
     */
    public void setPresention(int presentation) {
        if( this.presentation == presentation ) return;
        this.presentation = presentation;
        update(this.presentation == PRESENTATION_HIERARCHICAL);
    }

    public int getPresentation() {
        return presentation;
    }

    public void select(String objectFullName) {
        select(objectFullName, false, false);
    }

    /**
     * Selects the object of the given full name; with weak, listeners see isWeakSelection() while
     * the selection changes; with selectFirst, the first row is selected when no object matches.
     */
    public void select(String objectFullName, boolean weak, boolean selectFirst) {
        // The flag covers the whole selection change, so listeners that the tree calls
        // synchronously can read isWeakSelection(). The finally block clears it even if selecting
        // throws.
        weakSelecting = weak;
        try {
            // Row 0 is only a fallback, used when no node matched the name and the tree shows at
            // least one row.
            if (!selectObject(objectFullName) && selectFirst && tree.getRowCount() > 0) {
                tree.setSelectionRow(0);
            }
        } finally {
            weakSelecting = false;
        }
    }

    /**
     * Searches each top-level node in turn and stops at the first match; returns whether anything
     * was selected.
     */
    private boolean selectObject(String objectFullName) {
        ObjectTreeNode root = (ObjectTreeNode)tree.getModel().getRoot();
        for( int i=0; i < root.getChildCount(); i++ ) {
            ObjectTreeNode child = (ObjectTreeNode)root.getChildAt(i);
            if( select(child, objectFullName) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Folders are searched through all their children. An object node is compared by its full
     * name. A name that starts with this object's name followed by '$' or '[' names something
     * inside it, so the path is expanded and its children searched. For example, target "df$col"
     * against node "df" finds '$' at index 2 and descends. Target "df2" finds '2' and stops there.
     */
    private boolean select(ObjectTreeNode node, String objectFullName) {
        if( node.isRObject() == false ) {
            for( int i = 0; i < node.getChildCount(); i++ ) {
                if( select((ObjectTreeNode)node.getChildAt(i), objectFullName) ) {
                    return true;
                }
            }
            return false;
        }

        String objectName = node.getRObject().getFullName(true);
        TreePath path = new TreePath(node.getPath());
        if( objectFullName.equals(objectName) ) {
            tree.setSelectionPath(path);
            UIUtility.scrollPathToVisibleIncludingExpandControl(tree, path);
            return true;
        }
        else if( objectFullName.startsWith(objectName) ) {
            // The equal case has already been handled, so the target here is longer than
            // objectName and this index is in range.
            char c = objectFullName.charAt(objectName.length());
            if( c == '$' || c == '[' ) {
                // Expanding goes through ObjectTreeWillExpand, which fetches the children on first
                // expansion, so the loop below can see them.
                tree.expandPath(path);
                for( int i=0; i < node.getChildCount(); i++ ) {
                    if( select((ObjectTreeNode)node.getChildAt(i), objectFullName) ) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public void update(boolean expandAll) {
        update(OBJECT_LIMIT, expandAll);
    }

    /**
     * Picks the source: the supplier if one is set, an empty set when the R client is absent,
     * otherwise the client's children of the top object, capped at limit. A null set ends the
     * update with no rebuild. Only the model work is posted to the UI thread.
     */
    private void update(int limit, final boolean expandAll) {
        final RObjectSet objs = objectSetSupplier != null ? objectSetSupplier.get() : (r.client() == null ?
                RObjectSet.createEmptySet() : r.client().getObjects(
                        getTopObject(),
                        false,
                        limit));
        if( objs == null ) return;

        UIUtility.invokeLater(new Runnable() {
            public void run() {
                update(objs, expandAll);
            }
        });
    }

    /**
     * If rebuild throws, the flag is still reset, but updateFinished is skipped because the
     * exception propagates.
     */
    private void update(RObjectSet objs, boolean expandAll) {
        refreshing = true;
        try {
            rebuild(objs, expandAll);
        } finally {
            refreshing = false;
        }
        updateFinished();
    }

    /**
     * Expanded paths and selection are captured before the root is replaced, because afterwards
     * they refer to nodes of the old model.
     */
    private void rebuild(RObjectSet objs, boolean expandAll) {
        List<TreePath> paths = getExpandedPaths();
        TreePath[] selections = tree.getSelectionPaths();
        ((DefaultTreeModel)tree.getModel()).setRoot(createRoot(objs));
        // getExpandedPaths lists parents before their children. Expanding in that order lets a
        // parent's expansion load the children that the next mapped path must find.
        for( TreePath path : paths ) {
            path = getTreePath(path);
            if( path != null ) tree.expandPath(path);
        }
        // Only top-level nodes are expanded here: the group folders in hierarchical mode, or the
        // expandable objects in flat mode.
        if( expandAll ) {
            ObjectTreeNode root = (ObjectTreeNode)tree.getModel().getRoot();
            for( int i = 0; i < root.getChildCount(); i++ ) {
                ObjectTreeNode node = (ObjectTreeNode)root.getChildAt(i);
                tree.expandPath(new TreePath(node.getPath()));
            }
        }
        // Old selection paths are looked up in the new layout. ObjectNode and FolderNode compare
        // by user object, so an equal node yields its row. Paths with no visible match give -1 and
        // are dropped, and an empty list clears the selection.
        if( selections != null ) {
            List<Integer> rows = new ArrayList<Integer>();
            for( TreePath selection : selections ) {
                int row = tree.getRowForPath(selection);
                if (row >= 0) {
                    rows.add(row);
                }
            }
            // toPrimitive turns the boxed row list into the int[] that setSelectionRows takes.
            tree.setSelectionRows(ArrayUtils.toPrimitive(rows.toArray(new Integer[0])));
        }
    }

    /**
     * Flat mode puts every object, plus any "more" node, directly under a root named topName.
     * Hierarchical mode sorts objects by exact class string into three folders: data frames,
     * functions and other. The folders always appear in that order, even when empty.
     */
    private ObjectTreeNode createRoot(RObjectSet objects) {
        if (presentation == PRESENTATION_FLAT) {
            FolderNode root = new FolderNode(topName);
            addRObjectSet(root, objects);
            return root;
        }
        else {
            final int DATA_FRAME_GROUP_INDEX = 0;
            final int FUNCTION_GROUP_INDEX = 1;
            final int OTHER_GROUP_INDEX = 2;
            final int GROUP_COUNT = 3;

            List<List<ObjectTreeNode>> nodeGroups = new ArrayList<List<ObjectTreeNode>>();
            for (int i = 0; i < GROUP_COUNT; i++) {
                nodeGroups.add(new ArrayList<ObjectTreeNode>());
            }
            for (RObject child : objects.getObjects()) {
                if (child.getClas().equals("function")) {
                    nodeGroups.get(FUNCTION_GROUP_INDEX).add(new ObjectNode(child));
                }
                else if (child.getClas().equals("data.frame")) {
                    nodeGroups.get(DATA_FRAME_GROUP_INDEX).add(new ObjectNode(child));
                }
                else {
                    nodeGroups.get(OTHER_GROUP_INDEX).add(new ObjectNode(child));
                }
            }
            // In hierarchical mode the over-limit marker goes into the Other group, after the
            // objects.
            if (objects.isLimitExceeded()) {
                nodeGroups.get(OTHER_GROUP_INDEX).add(
                    new MoreObjectsNode(objects.getExceededCount()));
            }
            String[] labels = new String[GROUP_COUNT];
            labels[DATA_FRAME_GROUP_INDEX] = Messages.getString("View.object_browser.data_frame");
            labels[FUNCTION_GROUP_INDEX] = Messages.getString("View.object_browser.function");
            labels[OTHER_GROUP_INDEX] = Messages.getString("View.object_browser.other");

            List<ObjectTreeNode> folders = new ArrayList<ObjectTreeNode>();
            for (int i = 0; i < labels.length; i++) {
                folders.add(new FolderNode(labels[i], nodeGroups.get(i)));
            }
            return new FolderNode(topName, folders);
        }
    }

    /**
     * Adds one ObjectNode per object, then one "more" node carrying the exceeded count. A null set
     * adds nothing. No model events are fired, so callers either do this before the nodes are
     * shown or notify the model afterwards.
     */
    private void addRObjectSet(ObjectTreeNode node, RObjectSet objects) {
        if( objects == null ) return;
        for( RObject child : objects.getObjects() ) {
            node.add(new ObjectNode(child));
        }
        if( objects.isLimitExceeded() ) {
            node.add(new MoreObjectsNode(objects.getExceededCount()));
        }
    }

    /**
     * Breadth-first walk from the root that skips leaves. Only expanded nodes are queued, so nodes
     * inside a collapsed parent are not recorded even if they were expanded earlier.
     */
    private List<TreePath> getExpandedPaths() {
        List<TreePath> expandedPaths  = new ArrayList<TreePath>();
        Deque<DefaultMutableTreeNode> que = new ArrayDeque<DefaultMutableTreeNode>();
        que.add((DefaultMutableTreeNode)tree.getModel().getRoot());
        while( que.size() > 0 ) {
            DefaultMutableTreeNode node = que.poll();
            for( Enumeration enu = node.children(); enu.hasMoreElements(); ) {
                DefaultMutableTreeNode child = (DefaultMutableTreeNode)enu.nextElement();
                if( child.isLeaf() ) continue;
                TreePath path = new TreePath(child.getPath());
                if( tree.isExpanded(path) ) {
                    que.addLast(child);
                    expandedPaths.add(path);
                }
            }
        }
        return expandedPaths;
    }

    // Maps a path of the previous model onto the equal nodes of the current model
    private TreePath getTreePath(TreePath treePath) {
        DefaultMutableTreeNode parent = (DefaultMutableTreeNode)tree.getModel().getRoot();
        if( !parent.equals(treePath.getPathComponent(0)) ) return null;
        for( int i=1; i < treePath.getPathCount(); i++ ) {
            DefaultMutableTreeNode component = (DefaultMutableTreeNode)treePath.getPathComponent(i);
            int index = 0;
            for( Enumeration enu = parent.children(); enu.hasMoreElements();  ) {
                if( component.equals(enu.nextElement()) ) break;
                index++;
            }
            if( index >= parent.getChildCount() ) return null;
            parent = (DefaultMutableTreeNode)parent.getChildAt(index);
        }
        return new TreePath(parent.getPath());
    }

    /**
     * With onlySiblings the paths are rebuilt from the sorted selection rows, so objects come back
     * in display order. Otherwise they come in the selection model's order. If any selected node
     * is not an R object, the result is empty rather than partial.
     */
    public List<RObject> getSelectedObjects(boolean onlySiblings) {
        TreePath[] paths = tree.getSelectionPaths();
        List<RObject> objects = new ArrayList<RObject>();
        if( paths == null ) return objects;
        if( onlySiblings ) {
            int[] rows = tree.getSelectionRows();
            if( rows == null ) return objects;
            Arrays.sort(rows);
            paths = new TreePath[rows.length];
            for( int i=0; i < rows.length; i++ ) {
                paths[i] = tree.getPathForRow(rows[i]);
            }
        }
        for( TreePath path : paths ) {
            ObjectTreeNode node = (ObjectTreeNode)path.getLastPathComponent();
            if( !node.isRObject() ) return new ArrayList<RObject>(0);
            objects.add((RObject)node.getUserObject());
        }
        return objects;
    }

    /**
     * Loads an object's children just before its first expansion. Folders, and paths the tree has
     * already expanded, are skipped, so children are not appended twice. The fetch runs
     * synchronously on the thread that fires the expansion.
     */
    private class ObjectTreeWillExpand implements TreeWillExpandListener {
        public void treeWillCollapse(TreeExpansionEvent e) throws ExpandVetoException {
        }

        public void treeWillExpand(TreeExpansionEvent e) throws ExpandVetoException {
            JTree tree = (JTree)e.getSource();
            if( tree.hasBeenExpanded(e.getPath()) ) return;
            ObjectTreeNode parent = (ObjectTreeNode)e.getPath().getLastPathComponent();
            if( !parent.isRObject() ) return;
            RObject obj = parent.getRObject();
            RObjectSet children= r.client().getObjects(obj, false, OBJECT_LIMIT);
            addRObjectSet(parent, children);
        }
        
    }

    /**
     * Starts from the base rendering, then restyles object rows only. Unselected objects that the
     * client reports as new are drawn blue. Data frames get a table icon and other non-atomic
     * objects a list icon, while functions and atomic values keep the default icon.
     */
    private class ObjectTreeRenderer extends BasicTreeCellRenderer {
        private Icon dataFrameIcon = Icons.getIcon("16/table.png");
        private Icon listIcon = Icons.getIcon("16/text_list_bullets.png");

        public Component getTreeCellRendererComponent(
                JTree tree,
                Object value,
                boolean selected,
                boolean expanded,
                boolean leaf,
                int row,
                boolean hasFocus) {
            super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
            // Folders and "more" rows keep the base renderer's look.
            if( value instanceof ObjectTreeNode == false ) return this;

            ObjectTreeNode node = (ObjectTreeNode)value;
            if( node instanceof ObjectNode == false ) return this;

            String fullName = node.getRObject().getFullName(true);
            if( !selected && r.client().isNewItem(fullName)) {
                setForeground(Color.blue);
            }

            RObject obj = ((ObjectNode)node).getRObject();
            if( obj.getClas().equals("function") ) {
                // functions keep the default icon
            }
            else if( obj.getClas().equals("data.frame") ) {
                setIcon(dataFrameIcon);
            }
            else if( !obj.isAtomic() ) {
                setIcon(listIcon);
            }

            return this;
        }
    }

    /**
     * Common node type. Only ObjectNode returns an RObject, so isRObject is how callers tell
     * object rows from folders and "more" rows.
     */
    private abstract static class ObjectTreeNode extends DefaultMutableTreeNode {
        public ObjectTreeNode(Object object) {
            super(object);
        }
        public ObjectTreeNode(Object object, boolean allowsChildren) {
            super(object, allowsChildren);
        }
        public abstract RObject getRObject();
        public boolean isRObject() {
            return getRObject() != null;
        }

    }

    /**
     * Allows children, and reports itself as a non-leaf, only for non-atomic objects. That gives
     * them an expand handle before their children are loaded.
     */
    private class ObjectNode extends ObjectTreeNode {
        public ObjectNode(RObject object) {
            super(object, !object.isAtomic());
        }

        public RObject getRObject() {
            return (RObject)getUserObject();
        }

        public boolean isLeaf() {
            return ((RObject)getUserObject()).isAtomic();
        }

        /**
         * Equality and hash follow the wrapped RObject. Restoring expansion and selection after a
         * rebuild depends on this, because every rebuild creates new node instances.
         */
        @Override
        public int hashCode() {
            return getUserObject().hashCode();
        }

        @Override
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            }
            if (object == null || object instanceof ObjectNode == false) {
                return false;
            }
            return getUserObject().equals(((ObjectNode)object).getUserObject());
        }
    }

    /**
     * Always a non-leaf, so empty groups still show a handle. Equal by label, so a group's
     * expansion survives a rebuild.
     */
    private class FolderNode extends ObjectTreeNode {
        public FolderNode(String name) {
            super(name);
        }

        public FolderNode(String name, List<ObjectTreeNode> children) {
            super(name);
            for (ObjectTreeNode child : children) {
                add(child);
            }
        }

        public boolean getAllowsChildren() {
            return true;
        }

        public boolean isLeaf() {
            return false;
        }

        public RObject getRObject() {
            return null;
        }

        @Override
        public int hashCode() {
            return getUserObject().hashCode();
        }

        @Override
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            }
            if (object == null || object instanceof FolderNode == false) {
                return false;
            }
            return getUserObject().equals(((FolderNode)object).getUserObject());
        }

    }

    /**
     * Its label carries the count, e.g. 350 gives "350 more objects...". It uses identity
     * equality, so a selection on it is not carried across a rebuild.
     */
    private class MoreObjectsNode extends ObjectTreeNode {
        public MoreObjectsNode(int objectCount) {
            super((objectCount+" more objects..."));
        }
        public RObject getRObject() {
            return null;
        }
    }

    private class MouseHandler extends MouseAdapter {
        /**
         * Acts only on left double-clicks. A "more" row is selected and loaded, a folder row is
         * ignored, and an object runs its default action or, when it has none, toggles its
         * expansion.
         */
        public void mouseClicked(MouseEvent e) {
            if( e.getClickCount() != 2 ) return;
            if( !UIUtility.isLeftMouseButton(e) ) return;
            JTree tree = (JTree)e.getSource();
            Point point = e.getPoint();
            TreePath treePath = tree.getPathForLocation((int)point.getX(),(int)point.getY());
            if( treePath == null ) return;
            ObjectTreeNode treeNode = (ObjectTreeNode)treePath.getLastPathComponent();
            if( treeNode instanceof MoreObjectsNode ) {
                tree.setSelectionPath(treePath);
                actions.doAction(ObjectBrowserActions.OPEN_MORE_OBJECTS);
            }
            else if( !treeNode.isRObject() ) {
                return;
            }
            else {
                Action action = objectActions.getDefaultAction(r, treeNode.getRObject());
                if( action != null ) {
                    // The event's source is this handler and its command string is empty.
                    action.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, ""));
                }
                else if( tree.isExpanded(treePath) ) {
                    tree.collapsePath(treePath);
                }
                else {
                    tree.expandPath(treePath);
                }
            }
        }

        /**
         * Right-button release. Clicking empty space clears the selection, and clicking an
         * unselected row selects only that row. Clicking inside a multi-selection keeps it, so the
         * menu acts on all of it.
         */
        public void mouseReleased(MouseEvent e) {
            if( !UIUtility.isRightMouseButton(e) ) return;
            JTree tree = (JTree)e.getSource();
            Point point = e.getPoint();
            TreePath treePath = tree.getPathForLocation((int)point.getX(),(int)point.getY());

            if( treePath == null ) {
                tree.clearSelection();
            }
            else if( !tree.getSelectionModel().isPathSelected(treePath) ) {
                tree.setSelectionPath(treePath);
            }

            JPopupMenu menu;
            // A null array here marks a click on empty space, which gets a bare menu with only
            // presentation and refresh entries, as does a group row, which holds no objects.
            RObject[] selectedObjectLists = (treePath==null ? null : getSelectedObjects(false).toArray(new RObject[0]));
            // Row-ordered, and empty whenever a non-object row is selected. The object popup is
            // built only for a click on a row with object-only selections; anything else gets a
            // bare menu.
            RObject[] selectedObjects = getSelectedObjects(true).toArray(new RObject[0]);
            menu = (selectedObjectLists == null || selectedObjects.length == 0 ?
                        new JPopupMenu() :
                        objectActions.getPopupMenu(r, selectedObjects));
            // The PLOT action is prepared on every right-click, including ones that get a bare
            // menu. On an empty-space click it receives null.
            for( Object actionId : new Object[]{"PLOT"} ) {
                RObjectAction objectAction = (RObjectAction)objectActions.get(actionId);
                objectAction.prepare(r, selectedObjectLists);
            }
            // The separator is added only when the object popup already has entries.
            if( menu.getComponentCount() > 0 ) menu.addSeparator();

            if( treePath != null && treePath.getLastPathComponent() instanceof MoreObjectsNode ) {
                menu.add(actions.get(ObjectBrowserActions.OPEN_MORE_OBJECTS));
                menu.addSeparator();
            }

            // The radio items mirror the current presentation, and the ButtonGroup keeps only one
            // of them checked.
            JRadioButtonMenuItem miFlat = new JRadioButtonMenuItem(actions.get(ObjectBrowserActions.FLAT));
            miFlat.setSelected(presentation == PRESENTATION_FLAT);
            JRadioButtonMenuItem miHierarchical = new JRadioButtonMenuItem(actions.get(ObjectBrowserActions.HIERARCHICAL));
            miHierarchical.setSelected(presentation == PRESENTATION_HIERARCHICAL);
            ButtonGroup bg = new ButtonGroup();
            bg.add(miFlat);
            bg.add(miHierarchical);
            JMenu mPresentation = new JMenu(Messages.getString("View.object_browser.presentation"));
            mPresentation.add(miFlat);
            mPresentation.add(miHierarchical);
            menu.add(mPresentation);
            menu.add(new JMenuItem(actions.get(ObjectBrowserActions.UPDATE)));
            menu.show(tree, point.x, point.y);
        }
    }

    /**
     * Keyed table of the browser's own actions. COPY and REMOVE are delegated under the same ids
     * to the object actions; the rest act on the browser.
     */
    private class ObjectBrowserActions extends Actions {
        static final String REMOVE = "REMOVE";
        static final String UPDATE = "UPDATE";
        static final String COPY = "COPY";
        static final String FLAT = "PRESENTATION_FLAT";
        static final String HIERARCHICAL = "PRESENTATION_HIERARCHICAL";
        static final String OPEN_MORE_OBJECTS = "OPEN_MORE_OBJECTS";

        public ObjectBrowserActions() {
            put(REMOVE, new Remove());
            put(UPDATE, new Update());
            put(COPY, new Copy());
            put(FLAT, new Flat());
            put(HIERARCHICAL, new Hierarchical());
            put(OPEN_MORE_OBJECTS, new OpenMoreObjects());
        }

        /**
         * Works on the row-ordered selection. It does nothing when that is empty or includes a
         * non-object row, or when the object action reports itself disabled for these objects.
         */
        private void doObjectAction(Object actionId) {
            List<RObject> selectedObjectList = getSelectedObjects(true);
            if( selectedObjectList.isEmpty() ) return;
            RObject[] selectedObjectArray = selectedObjectList.toArray(new RObject[selectedObjectList.size()]);
            if( ((RObjectAction)objectActions.get(actionId)).isActionEnable(selectedObjectArray) ) {
                objectActions.doAction(actionId, r, selectedObjectArray);
            }
        }

        private class Copy extends LoggableAction {
            public Copy() {
                putValue(Action.NAME, Messages.getString("Action.copy"));
                putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_C, UIUtility.MENU_KEY_MASK));
            }

            public void action(ActionEvent e) {
                doObjectAction(COPY);
            }
        }

        private class Remove extends LoggableAction {
            public Remove() {
                putValue(Action.NAME, Messages.getString("Action.remove"));
                putValue(Action.ACCELERATOR_KEY, PlatformUtility.getDeleteKeyStroke());
            }

            public void action(ActionEvent e) {
                doObjectAction(REMOVE);
            }
        }

        private class Update extends LoggableAction {
            public Update() {
                putValue(Action.NAME, Messages.getString("Action.refresh_latest"));
                putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0));
            }

            /**
             * Refreshes without expanding everything; earlier expansions and selection are
             * restored by rebuild.
             */
            public void action(ActionEvent e) {
                update(false);
            }
        }

        private class Flat extends LoggableAction {
            public Flat() {
                putValue(Action.NAME, Messages.getString("View.object_browser.flat"));
            }

            public void action(ActionEvent event) {
                setPresention(PRESENTATION_FLAT);
            }
        }

        private class Hierarchical extends LoggableAction {
            public Hierarchical() {
                putValue(Action.NAME, Messages.getString("View.object_browser.hierarchical"));
            }

            public void action(ActionEvent event) {
                setPresention(PRESENTATION_HIERARCHICAL);
            }
        }

        private class OpenMoreObjects extends LoggableAction {
            public OpenMoreObjects() {
                putValue(Action.NAME, "Open "+OBJECT_LIMIT+" more objects");
            }

            /**
             * Only a "more" row whose parent is an object node is loaded; others return. The
             * parent's child count minus that row is the number already loaded. For example, 200
             * objects plus the marker gives 201, so 200 is passed along with the limit.
             */
            public void action(ActionEvent e) {
                TreePath treePath = tree.getSelectionPath();
                if( treePath == null ) return;
                if( !(treePath.getLastPathComponent() instanceof MoreObjectsNode) ) return;

                MoreObjectsNode ouNode = ((MoreObjectsNode)treePath.getLastPathComponent());
                ObjectTreeNode treeNode = (ObjectTreeNode)ouNode.getParent();
                if( !treeNode.isRObject() ) return;
                // number of objects already loaded, excluding the "more" node itself
                int current = treeNode.getChildCount() - 1;
                RObjectSet objs = r.client().getObjects(treeNode.getRObject(),
                                                        false,
                                                        OBJECT_LIMIT,
                                                        current);
                if( objs == null ) return;
                // The marker is removed before the batch is appended, so a fresh marker, if still
                // needed, ends up last. This keeps the next child-count calculation right, and
                // nodeStructureChanged then redraws the parent's children.
                getModel().removeNodeFromParent(ouNode);
                addRObjectSet(treeNode, objs);
                getModel().nodeStructureChanged(treeNode);
            }
        }
    }

    /**
     * Drag is copy-only. It carries the row-ordered selected objects, and no transfer starts when
     * that list is empty.
     */
    private class RObjectTransferHandler extends TransferHandler {
        public int getSourceActions(JComponent comp) {
            return COPY;
        }

        protected Transferable createTransferable(JComponent comp) {
            List<RObject> objects = getSelectedObjects(true);
            if( objects.isEmpty() ) return null;
            return new RObjectTransferable(r, objects);
        }
    }

}
