/*
 * Shows project bookmarks, bookmark folders and the files under them as a Swing tree, and edits
 * that tree through popup, keyboard, mouse and drag-and-drop. Each change to the structure (add,
 * remove, rename, move) goes to the ProjectsManager passed in, and the tree then shows the result.
 * Children load lazily: refresh runs node work on a background thread, then finishes on the event
 * thread and tells the model that the node's structure changed. ProjectActions owns every action
 * and recomputes which ones are enabled each time the selection changes. NewBookmark is the form
 * model behind the Add dialog.
 */
package com.cysalix.rflow.ui.base;

import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.RflowActions;
import com.cysalix.rflow.core.app.file.FileInfo;
import com.cysalix.rflow.core.app.file.FileInfos;
import com.cysalix.rflow.core.app.file.FileUtility;
import com.cysalix.rflow.core.base.Project;
import com.cysalix.rflow.core.base.ProjectsManager;
import com.cysalix.rflow.core.base.UserProjectFolderManager;
import com.cysalix.rflow.core.base.WorkingDirectory;
import com.cysalix.rflow.core.common.keyvalue.ChoiceKey;
import com.cysalix.rflow.core.common.keyvalue.FileKey;
import com.cysalix.rflow.core.common.keyvalue.Key;
import com.cysalix.rflow.core.common.keyvalue.StrKey;
import com.cysalix.rflow.core.common.keyvalue.ValueChangeEvent;
import com.cysalix.rflow.core.common.keyvalue.ValueChangeEventHandler;
import com.cysalix.rflow.core.common.keyvalue.ValueMap;
import com.cysalix.rflow.core.common.tree.TreeUtility;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.app.file.FileUIUtility;
import com.cysalix.rflow.ui.common.component.Actions;
import com.cysalix.rflow.ui.common.component.LoggableAction;
import com.cysalix.rflow.ui.common.component.OptionPane;
import com.cysalix.rflow.ui.common.component.RflowTree;
import com.cysalix.rflow.ui.common.component.SimpleTransferable;
import com.cysalix.rflow.ui.common.component.TreeIterator;
import com.cysalix.rflow.ui.common.keyvalue.WidgetFactory;
import com.cysalix.rflow.ui.common.tree.BasicTreeCellRenderer;
import com.cysalix.rflow.ui.common.tree.MutableTreeNodeFlavor;
import com.cysalix.rflow.ui.util.PlatformUtility;
import com.cysalix.rflow.ui.util.TreeUtils;
import com.cysalix.rflow.ui.util.UIUtility;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.DropMode;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingWorker;
import javax.swing.TransferHandler;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import net.miginfocom.layout.CC;
import net.miginfocom.swing.MigLayout;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.ArrayUtils;

public class ProjectTree extends RflowTree {
    /**
     * Keys that getAction and the popup use to look up the open, add and remove actions; the other
     * actions are keyed by their class.
     */
    public static final String ACTION_OPEN_PROJECT = "ACTION_OPEN_PROJECT";
    public static final String ACTION_ADD = "ACTION_ADD";
    public static final String ACTION_REMOVE = "ACTION_REMOVE";

    /**
     * Initialised after super(model) returns and before the rest of the constructor runs, so the
     * actions and their key bindings exist by the time refreshActionState is called at the end of
     * the constructor.
     */
    private ProjectActions actions = new ProjectActions();
    private ProjectsManager projectsManager;

    /**
     * The default model's root is an unnamed folder node that holds every top-level bookmark and
     * folder.
     */
    public ProjectTree(ProjectsManager projectsManager) {
        this(projectsManager, new DefaultTreeModel(new FolderProjectNode("")));
    }

    public ProjectTree(ProjectsManager projectsManager, DefaultTreeModel model) {
        super(model);
        this.projectsManager = projectsManager;

        // A toggle count of 3 keeps JTree from expanding or collapsing on a double-click.
        // MouseHandler handles double-clicks itself, opening a project first and toggling only
        // plain folders.
        setToggleClickCount(3);
        setEditable(false);
        setRootVisible(true);
        setShowsRootHandles(false);

        setCellRenderer(new ProjectRenderer());
        addMouseListener(new MouseHandler());
        addTreeWillExpandListener(new ProjectTreeWillExpandListener());

        // Drag and drop is for moving or copying nodes within this tree. ON_OR_INSERT lets a drop
        // land on a folder (append) or between rows (insert at an index), and importData handles
        // both cases.
        setDragEnabled(true);
        setTransferHandler(new ProjectTransferHandler());
        setDropMode(DropMode.ON_OR_INSERT);

        // Sets the enabled states for the initial empty selection: open and remove end up off, and
        // add and new-folder target the root.
        actions.refreshActionState();
    }

    @Override
    public DefaultTreeModel getModel() {
        // The cast requires the model to be a DefaultTreeModel, because insertNodeInto,
        // removeNodeFromParent and nodeStructureChanged are called through it.
        return (DefaultTreeModel) super.getModel();
    }

    @Override
    public void setModel(TreeModel newModel) {
        super.setModel(newModel);
        // Every model that is installed gets its root's children loaded in the background.
        refresh(new TreePath(new Object[]{ getModel().getRoot() }));
    }

    public Action getAction(Object key) {
        return actions.get(key);
    }

    /**
     * Empty selection yields the root, so "add" and "new folder" target the top level when nothing
     * is selected. Multiple selection yields null, which every caller treats as "do nothing".
     */
    private ProjectNode getSelectedNode() {
        if (isSelectionEmpty()) {
            return (ProjectNode) getModel().getRoot();
        } else {
            if (getSelectionCount() != 1) {
                return null;
            }
            return (ProjectNode) getSelectionPath().getLastPathComponent();
        }
    }

    /**
     * Returns the selected nodes in selection order, leaving out any path of length one (the
     * root). Remove and drag-export use it, so the root can never be removed or dragged.
     */
    private List<ProjectNode> getLastComponents(TreePath[] selectionPaths) {
        List<ProjectNode> nodeList = new ArrayList<ProjectNode>();

        for (int i = 0; i < selectionPaths.length; i++) {
            if (selectionPaths[i].getPathCount() <= 1) {
                // The root of this tree is excluded.
                continue;
            }
            nodeList.add((ProjectNode) selectionPaths[i].getLastPathComponent());
        }

        return nodeList;
    }

    /**
     * doInBackground runs off the event thread and must not touch the model. SwingWorker calls
     * done on the event thread even when the background work threw. So refreshChildrenDone always
     * runs before nodeStructureChanged makes the tree re-read the node's children.
     */
    private void refresh(final TreePath path) {
        final ProjectNode node = (ProjectNode) path.getLastPathComponent();

        new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                node.refreshChildrenWork();
                return null;
            }

            @Override
            protected void done() {
                node.refreshChildrenDone();
                getModel().nodeStructureChanged(node);
            }
        }.execute();
    }

    @Override
    public boolean isPathEditable(TreePath path) {
        // A file node whose parent is also a file node (for example a file listed inside a
        // project) is reported as not editable. Rename applies the same test but lets flow files
        // through.
        ProjectNode lastComponent = (ProjectNode) path.getLastPathComponent();
        if (lastComponent.isFile() && (! lastComponent.isRoot()) && lastComponent.getParent().isFile()) {
            return false;
        }
        return true;
    }

    /**
     * Opens what the single selected node stands for and then collapses the tree to show just that
     * node. It returns false for no or multiple selection, for a folder, for a flow file whose
     * parent isn't a project, and for a project that is new or fails to open. Other file nodes
     * open nothing but still return true.
     */
    public boolean openSelectedProject() {
        ProjectNode node = getSelectedNode();
        if (node == null || ! node.isFile()) {
            return false;
        }

        File file = node.getFile();
        FileInfo fileInfo = FileInfos.getInstance().getFileInfo(file);
        RflowActions rflowActions = Rflow.getInstance().getActions();
        boolean opened = true;

        if (fileInfo.isRflow()) {
            ProjectNode parent = node.getParent();
            if (! parent.isProject()) {
                return false;
            }
            File projectFile = parent.getFile();
            // A flow belongs to its parent project, so that project is made current first if it
            // isn't already.
            if (! Rflow.project().getLocation().equals(projectFile)) {
                opened = rflowActions.openProject(projectFile, true);
            }
            // Checked again after openProject: if opening the project failed or was declined, the
            // current location is still different and the flow is not opened into the wrong
            // project.
            if (Rflow.project().getLocation().equals(projectFile)) {
                rflowActions.openFlow(file, false);
            }
        } else if (node.isProject()) {
            // A project node that is still new has nothing to open, so the method reports failure
            // without calling openProject.
            if (! Project.isNewProject(file)) {
                opened = rflowActions.openProject(file, true);
            } else {
                opened = false;
            }
        }

        // collapse all rows, then reveal only the selected node
        for (int i = getRowCount() - 1; i >= 0; i--) {
            // Going from the last row upward keeps the indices of the rows not yet visited valid,
            // because collapsing a row only removes rows below it. For rows 0..5, row 5 is
            // collapsed first and row 0 last.
            collapseRow(i);
        }
        TreePath path = TreeUtils.getPath(node, null);
        expandPath(path);
        setSelectionPath(path);

        return opened;
    }

    /**
     * Shows the new-bookmark dialog and adds the chosen folder under the root or a top-level
     * folder. The choice list alternates an index string with its label, and folderEntries maps
     * that index back to a node. Example: root children [FolderA, FileX, FolderB] give values
     * ["0", default label, "1", "FolderA", "2", "FolderB"] and entries [root, FolderA, FolderB].
     * FileX is skipped because only FolderProjectNode children are offered. The entry equal to the
     * current add target is preselected.
     */
    public void addBookmark(String projectFolderPath) {
        ProjectNode nodeForAdd = actions.getNodeForAdd();
        ProjectNode rootNode = (ProjectNode) getModel().getRoot();

        List<String> regionValues = new ArrayList<String>();
        List<ProjectNode> folderEntries = new ArrayList<ProjectNode>();
        String defaultRegion = null;

        final String LOCATION_DEFAULT = "0";
        regionValues.add(LOCATION_DEFAULT);
        regionValues.add(Messages.getString("View.Bookmark.default_location"));
        folderEntries.add(rootNode);
        // When the add target is nested deeper than the top level, none of the offered entries
        // matches it, and defaultRegion stays null.
        if (rootNode == nodeForAdd) {
            defaultRegion = LOCATION_DEFAULT;
        }

        for (int i = 0; i < rootNode.getChildCount(); i++) {
            TreeNode child = rootNode.getChildAt(i);
            if (child instanceof FolderProjectNode) {
                if (child == nodeForAdd) {
                    defaultRegion = Integer.toString(folderEntries.size());
                }
                regionValues.add(Integer.toString(folderEntries.size()));
                regionValues.add(((FolderProjectNode) child).getName());
                folderEntries.add((ProjectNode) child);
            }
        }

        NewBookmark newBookmark = new NewBookmark(regionValues, defaultRegion);

        // A non-null path pre-fills the folder field. Add passes the current project's location
        // unless that project is new.
        if (projectFolderPath != null) {
            newBookmark.setProjectFolder(projectFolderPath);
        }

        Component view = WidgetFactory.getInstance().create(newBookmark);
        if (OptionPane.showOkCancelDialog(Rflow.mainFrame(), view, Messages.getString("View.Bookmark.title"), null) != JOptionPane.OK_OPTION) {
            return;
        }

        // The chosen location string is the index that was written into regionValues, so it
        // selects the matching node in folderEntries.
        ProjectNode parentNode = folderEntries.get(Integer.valueOf(newBookmark.getLocation()));
        FileProjectNode newNode = newBookmark.getProjectNode();

        // An empty folder path means no folder was chosen, so nothing is added.
        if (newNode.getFile().getPath().isEmpty()) {
            return;
        }

        projectsManager.addNode(newNode, parentNode);

        // newNode.getPath() only reaches the root if addNode has attached newNode under
        // parentNode. The new bookmark is then selected and scrolled into view.
        TreePath newPath = new TreePath(newNode.getPath());
        setSelectionPath(newPath);
        scrollPathToVisible(newPath);
    }

    /**
     * Hook for subclasses: when it returns false, refreshActionState keeps the new-flow action
     * disabled whatever the selection is.
     */
    protected boolean isFlowActionEnabled() {
        return true;
    }

    /**
     * A fresh menu is built on every right-click, so it reflects the enabled states current at
     * that moment. MouseHandler shows it only if it still has items after cleanUpPopupMenu.
     */
    protected JPopupMenu createPopup() {
        JPopupMenu popup = new JPopupMenu();
        popup.add(actions.get(ACTION_OPEN_PROJECT));
        popup.add(actions.get(ProjectActions.NewFolder.class));
        popup.add(actions.get(ACTION_ADD));
        popup.add(actions.get(ProjectActions.Rename.class));
        popup.addSeparator();
        popup.add(actions.get(ProjectActions.NewFlow.class));
        popup.addSeparator();
        popup.add(actions.get(ACTION_REMOVE));
        popup.addSeparator();
        popup.add(actions.get(ProjectActions.BookmarkProperties.class));
        popup.addSeparator();
        popup.add(actions.get(ProjectActions.Refresh.class));

        UIUtility.cleanUpPopupMenu(popup);

        return popup;
    }

    /**
     * Registry of every tree action, keyed by a string constant or by action class. As a selection
     * listener it re-enables or disables the actions on each selection change.
     */
    private class ProjectActions extends Actions implements TreeSelectionListener {
        public ProjectActions() {
            put(ACTION_OPEN_PROJECT, new OpenProject());
            put(new NewFolder());
            put(ACTION_ADD, new Add());
            put(ACTION_REMOVE, new Remove());
            put(new Rename());
            put(new Refresh());
            put(new NewFlow());
            put(new BookmarkProperties());

            // Binds the actions' keys while focus is anywhere inside the tree. Rename's
            // accelerator (F2) is also bound when the tree itself has focus. Remove and open start
            // disabled because nothing is selected yet.
            ProjectTree.this.addTreeSelectionListener(this);
            installActions(ProjectTree.this, false, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
            installAcceleratorKeys(ProjectTree.this, JComponent.WHEN_FOCUSED, Rename.class);

            get(ACTION_REMOVE).setEnabled(false);
            get(ACTION_OPEN_PROJECT).setEnabled(false);
        }

        private class OpenProject extends LoggableAction {
            public OpenProject() {
                putValue(NAME, Messages.getString("Action.open"));
            }

            @Override
            public void action(ActionEvent event) {
                openSelectedProject();
            }
        }

        /**
         * Returns the folder that new items go into. For a folder or the root, that is the node
         * itself. For a file, it is the file's parent, provided that parent isn't also a file. It
         * returns null for multiple selection or a file nested in a file (such as a flow listed
         * inside a project).
         */
        private ProjectNode getNodeForAdd() {
            ProjectNode node = getSelectedNode();
            if (node == null) {
                return null;
            }

            if (node.isFile()) {
                node = node.getParent();
                if (node == null || node.isFile()) {
                    return null;
                }
            }

            return node;
        }

        private class NewFolder extends LoggableAction {
            public NewFolder() {
                putValue(NAME, Messages.getString("Action.new_folder"));
            }

            @Override
            public void action(ActionEvent event) {
                ProjectNode nodeForAdd = getNodeForAdd();
                if (nodeForAdd == null) {
                    return;
                }

                // The new folder takes the action's own label as its initial name, and the user
                // can rename it afterwards.
                FolderProjectNode addNode = new FolderProjectNode((String) getValue(NAME));
                projectsManager.addNode(addNode, nodeForAdd);
            }
        }

        private class Add extends LoggableAction {
            public Add() {
                putValue(NAME, Messages.getStringWithDots("Action.add"));
                putValue(SMALL_ICON, Icons.getIcon("16/add.png"));
                putValue(Action.SHORT_DESCRIPTION, getValue(Action.NAME));
            }

            @Override
            public void action(ActionEvent event) {
                // Only an existing project's folder is offered as the default; for a new project
                // the folder field starts empty.
                String projectFolderPath = null;
                if (! Rflow.project().isNewProject()) {
                    projectFolderPath = Rflow.project().getLocation().getAbsolutePath();
                }
                addBookmark(projectFolderPath);
            }
        }

        private class NewFlow extends LoggableAction {
            public NewFlow() {
                putValue(NAME, Messages.getString("Action.new_flow"));
            }

            @Override
            public void action(ActionEvent event) {
                // Starts an empty flow in the application; it does not depend on the tree
                // selection.
                Rflow.getInstance().loadEmptyFlow(false);
            }
        }

        private class Remove extends LoggableAction implements HyperlinkListener {
            public Remove() {
                putValue(NAME, Messages.getString("Action.remove"));
                putValue(ACCELERATOR_KEY, PlatformUtility.getDeleteKeyStroke());
                putValue(SMALL_ICON, Icons.getIcon("16/delete.png"));
                putValue(Action.SHORT_DESCRIPTION, getValue(Action.NAME));
            }

            /**
             * Removes the selected non-root nodes after confirmation and can optionally delete
             * project data on disk. Every selected subtree is walked, so projects inside a removed
             * folder are also offered for data deletion. Deleting data needs a second,
             * warning-level confirmation. Per-node failures are reported one at a time and do not
             * stop the remaining nodes.
             */
            @Override
            public void action(ActionEvent event) {
                TreePath[] paths = getSelectionPaths();
                List<ProjectNode> nodeList = getLastComponents(paths);
                if (nodeList.isEmpty()) {
                    return;
                }

                List<ProjectNode> folderNodes = new ArrayList<ProjectNode>();
                for (ProjectNode node : nodeList) {
                    TreeIterator it = new TreeIterator(node);
                    while (it.hasNext()) {
                        ProjectNode iteratedNode = (ProjectNode) it.next();
                        if (iteratedNode.isProject()) {
                            folderNodes.add(iteratedNode);
                        }
                    }
                }

                String msgName;
                // One node is named in quotes; several are summarised by count, for example "3"
                // passed to the n_items message.
                if (nodeList.size() == 1) {
                    msgName = "\"" + nodeList.get(0).getName() + "\"";
                } else {
                    msgName = Messages.format("StartPage.n_items", Integer.toString(nodeList.size()));
                }
                String msg = Messages.format("StartPage.confirm_remove_project", msgName);

                JCheckBox removeDataCheckBox = new JCheckBox(Messages.getString("StartPage.remove_project_data"));
                StringBuilder fileListHtml = new StringBuilder();
                fileListHtml.append("<html><body>");
                for (ProjectNode node : folderNodes) {
                    // Only project nodes that carry a file have a folder to list; any others are
                    // left out of the link list.
                    if (! node.isFile()) {
                        continue;
                    }
                    String projectFolderPath = node.getFile().getAbsolutePath();
                    // The href holds the raw absolute path, and hyperlinkUpdate reads it back
                    // through getDescription to open that folder.
                    fileListHtml.append("<a href=\"" + projectFolderPath + "\">");
                    fileListHtml.append(projectFolderPath);
                    fileListHtml.append("</a><br>");
                }
                fileListHtml.append("</body></html>");

                JEditorPane fileList = new JEditorPane();
                fileList.setOpaque(false);
                fileList.setContentType("text/html");
                fileList.setEditable(false);
                // Makes the HTML use the component's own font, which the next line sets to the
                // standard label font, so the list matches the dialog text.
                fileList.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
                fileList.setFont(new JLabel().getFont());
                fileList.addHyperlinkListener(this);
                fileList.setText(fileListHtml.toString());

                JScrollPane fileListScroll = new JScrollPane(fileList);
                fileListScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

                JPanel panel = new JPanel(new MigLayout());

                panel.add(new JLabel(msg), new CC().wrap());
                panel.add(removeDataCheckBox, new CC().gapTop("10").wrap());
                // Fixed 500 by 70 box, indented 30 to sit under the checkbox; the vertical scroll
                // bar appears when many folders are listed.
                panel.add(fileListScroll, new CC().width("500").height("70").growX().gapLeft("30").wrap());

                if (JOptionPane.showConfirmDialog(Rflow.mainFrame(), panel,
                        Messages.getString("Message.confirm"), JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE) != JOptionPane.YES_OPTION) {
                    return;
                }

                // A "no" on the second prompt cancels the whole removal, not just the data
                // deletion.
                if (removeDataCheckBox.isSelected()) {
                    if (JOptionPane.showConfirmDialog(Rflow.mainFrame(),
                            Messages.getString("Message.confirm_delete"),
                            Messages.getString("Message.confirm"),
                            JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) {
                        return;
                    }
                }

                // The nodes leave the manager's structure first; removeFlow is then tried for each
                // one, and each failure gets its own error dialog.
                projectsManager.removeNode(nodeList);
                for (ProjectNode node : nodeList) {
                    try {
                        projectsManager.removeFlow(node);
                    } catch (Exception ex) {
                        UIUtility.showErrorDialog(Rflow.mainFrame(), Messages.getString("Error.file.delete") + ": " + node.getFile(), ex);
                    }
                }

                if (removeDataCheckBox.isSelected()) {
                    // Runs only after the tree update. If deleting a folder throws, that folder is
                    // not removed from UserProjectFolderManager, and the loop continues with the
                    // next one.
                    for (ProjectNode node : folderNodes) {
                        try {
                            FileUtility.removeFile(node.getFile());
                            UserProjectFolderManager.getInstance().remove(node.getFile());
                        } catch (IOException ex) {
                            UIUtility.showErrorDialog(Rflow.mainFrame(), Messages.getString("Error.file.delete") + ": " + node.getFile(), ex);
                        }
                    }
                }
            }

            @Override
            public void hyperlinkUpdate(HyperlinkEvent event) {
                // Only clicks (ACTIVATED) open a folder; hover enter and exit events are ignored.
                if (event.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                    FileUIUtility.openPath(event.getDescription());
                }
            }
        }

        private class Rename extends LoggableAction {
            public Rename() {
                putValue(NAME, Messages.getString("Action.rename"));
                putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0));
            }

            @Override
            public void action(ActionEvent event) {
                ProjectNode node = getSelectedNode();
                if (node == null) {
                    return;
                }

                // Files listed inside a file node cannot be renamed unless they are flow files,
                // which matches isPathEditable apart from that exception.
                if ((! node.isFlowFile()) && node.isFile() && (! node.isRoot()) && node.getParent().isFile()) {
                    return;
                }

                // Flow files are edited without their extension: a file named "plan.txt" would be
                // offered as "plan". Other nodes show their user object text.
                String oldName = node.isFlowFile() ? FilenameUtils.removeExtension(node.getFile().getName()) : node.getUserObject().toString();
                String shortName = UIUtility.showInputDialog(Rflow.mainFrame(), Messages.getString("Action.rename"), "", oldName);

                // A null result means the dialog was cancelled; errors from the manager's rename
                // are shown rather than thrown.
                if (shortName == null) {
                    return;
                }

                try {
                    projectsManager.rename(node, shortName);
                } catch (Exception ex) {
                    UIUtility.showErrorDialog(Rflow.mainFrame(), ex);
                }
            }
        }

        private class BookmarkProperties extends LoggableAction {
            public BookmarkProperties() {
                putValue(NAME, Messages.getStringWithDots("Action.bookmark_properties"));
            }

            @Override
            public void action(ActionEvent event) {
                ProjectNode node = getSelectedNode();
                // Only project bookmarks have properties, and refreshActionState enables this
                // action only for a single selected project.
                if (node == null || ! node.isProject()) {
                    return;
                }

                StrKey name = StrKey.builder("bname", Messages.getString("StartPage.bookmark_name")).build();
                // The path is shown fixed, for information only, so the only change this dialog
                // can make is the bookmark name passed to rename.
                StrKey folder = StrKey.builder("path", Messages.getString("StartPage.path")).setFixed(true).build();
                ValueMap valueMap = new ValueMap();
                valueMap.putValueQuietly(name, node.getUserObject().toString());
                valueMap.putValueQuietly(folder, node.getFile().getAbsolutePath());

                Component view = WidgetFactory.getInstance().create(valueMap);
                if (JOptionPane.showConfirmDialog(Rflow.mainFrame(), view,
                        Messages.getString("Action.bookmark_properties"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) {
                    return;
                }

                try {
                    projectsManager.rename(node, valueMap.getValue(name));
                } catch (Exception ex) {
                    UIUtility.showErrorDialog(Rflow.mainFrame(), ex);
                }
            }
        }

        private class Refresh extends LoggableAction {
            public Refresh() {
                putValue(NAME, Messages.getString("Action.refresh_latest"));
                putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0));
            }

            @Override
            public void action(ActionEvent event) {
                TreePath[] paths = getSelectionPaths();
                // ArrayUtils.isEmpty also covers null, which getSelectionPaths returns when
                // nothing is selected; each selected path is reloaded in the background.
                if (ArrayUtils.isEmpty(paths)) {
                    return;
                }

                for (int i = 0; i < paths.length; i++) {
                    refresh(paths[i]);
                }
            }
        }

        /**
         * First gives every action a base state, then overrides specific ones. The base is true
         * for an empty selection or for paths that are all siblings. Example: two nodes under
         * different parents disable every action, including refresh and rename. Open, properties,
         * new folder, add and remove are then refined, while rename and refresh keep the base
         * value.
         */
        public void refreshActionState() {
            ProjectTree tree = ProjectTree.this;

            boolean enabled = tree.isSelectionEmpty() || TreeUtility.isSiblings(getSelectionPaths());

            for (Object key : keys()) {
                get(key).setEnabled(enabled);
            }

            if (! isFlowActionEnabled()) {
                get(NewFlow.class).setEnabled(false);
            }

            // Only a single selection is inspected, so rflowFileSelected and the node-type flags
            // stay false for multiple selection.
            boolean singleSelection = tree.getSelectionCount() == 1;
            ProjectNode selectionNode = null;
            boolean rflowFileSelected = false;
            if (singleSelection) {
                selectionNode = (ProjectNode) tree.getSelectionPath().getLastPathComponent();;
                if (selectionNode.isFile()) {
                    FileInfo fileInfo = FileInfos.getInstance().getFileInfo(selectionNode.getFile());
                    rflowFileSelected = fileInfo.isRflow();
                }
            }
            // selectionNode is non-null whenever singleSelection is true, so the && short-circuit
            // keeps these tests from dereferencing null.
            boolean projectSelected = singleSelection && selectionNode.isProject();
            boolean rootSelected = singleSelection && selectionNode.isRoot();
            // Add and new-folder follow getNodeForAdd, so they are on for an empty selection (root
            // target) and off for files nested in files.
            boolean insertEnabled = getNodeForAdd() != null;

            get(ACTION_OPEN_PROJECT).setEnabled(projectSelected || rflowFileSelected);
            get(BookmarkProperties.class).setEnabled(projectSelected);
            get(NewFolder.class).setEnabled(insertEnabled);
            get(ACTION_ADD).setEnabled(insertEnabled);
            get(ACTION_REMOVE).setEnabled(! tree.isSelectionEmpty() && enabled && !rootSelected);
        }

        @Override
        public void valueChanged(TreeSelectionEvent event) {
            refreshActionState();
        }
    }

    /**
     * Root always gets the star icon; other nodes use their own icon or fall back to the default
     * one set by the super call. A file node whose file is missing gets a cross overlaid on its
     * icon.
     */
    private static class ProjectRenderer extends BasicTreeCellRenderer {
        public ProjectRenderer() {}

        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value,
                boolean isSelected, boolean isExpanded, boolean isLeaf, int row,
                boolean hasFocus) {
            super.getTreeCellRendererComponent(tree, value, isSelected, isExpanded, isLeaf, row, hasFocus);

            ProjectNode node = (ProjectNode) value;

            Icon icon = node.getIcon();
            if (node.isRoot()) {
                icon = Icons.getIcon("16/star.png");
            }
            if (icon == null) {
                icon = getIcon();
            }
            if (node.isFile() && ! node.fileExists()) {
                if (icon != null) {
                    icon = Icons.getOverlaidIcon(icon, "16/cross.png");
                }
            }

            setIcon(icon);

            return this;
        }
    }

    /**
     * Children load the first time a path is expanded. Later expansions reuse what was loaded; the
     * Refresh action reloads on demand.
     */
    private class ProjectTreeWillExpandListener implements TreeWillExpandListener {
        @Override
        public void treeWillExpand(TreeExpansionEvent event) throws ExpandVetoException {
            ProjectTree tree = (ProjectTree) event.getSource();
            if (! tree.hasBeenExpanded(event.getPath())) {
                refresh(event.getPath());
            }
        }

        @Override
        public void treeWillCollapse(TreeExpansionEvent event) throws ExpandVetoException {}
    }

    /**
     * Drag and drop of nodes inside this tree. Export wraps the selected non-root nodes; import
     * inserts copies at the drop point and removes the originals on a move.
     */
    private class ProjectTransferHandler extends TransferHandler {
        @Override
        public int getSourceActions(JComponent component) {
            return MOVE | COPY;
        }

        @Override
        protected Transferable createTransferable(JComponent component) {
            // Returning null when only the root is selected means no drag starts.
            ProjectTree tree = (ProjectTree) component;

            TreePath[] paths = tree.getSelectionPaths();

            List<ProjectNode> nodeList = getLastComponents(paths);
            if (nodeList.isEmpty()) {
                return null;
            }

            return new SimpleTransferable(nodeList.toArray(new ProjectNode[0]), MutableTreeNodeFlavor.getInstance());
        }

        @Override
        protected void exportDone(JComponent component, Transferable transferable, int action) {}

        @Override
        public boolean canImport(TransferSupport support) {
            if (! support.isDrop()) {
                return false;
            }

            if (! support.isDataFlavorSupported(MutableTreeNodeFlavor.getInstance())) {
                return false;
            }

            JTree.DropLocation loc = (JTree.DropLocation) support.getDropLocation();
            // Drops are accepted only on folder-type nodes, never on files.
            ProjectNode dest = (ProjectNode) loc.getPath().getLastPathComponent();

            if (dest.isFile()) {
                return false;
            }

            ProjectNode[] nodes = null;
            try {
                Transferable t = support.getTransferable();
                nodes = (ProjectNode[]) t.getTransferData(MutableTreeNodeFlavor.getInstance());
            } catch (Exception ex) {
                return false;
            }

            for (ProjectNode node : nodes) {
                // isNodeDescendant is also true when dest is the node itself, so dropping a node
                // onto itself or into its own subtree is refused because it would cut the subtree
                // out of the tree.
                if (node.isNodeDescendant(dest)) {
                    return false;
                }
                // A file listed inside a file node (such as a flow in a project) is only copied,
                // so the original stays under its project. Once any such node forces COPY, the
                // whole drop is a copy.
                if (node.isFile() && node.getParent().isFile()) {
                    support.setDropAction(COPY);
                }
            }

            return true;
        }

        @Override
        public boolean importData(TransferSupport support) {
            if (! canImport(support)) {
                return false;
            }

            ProjectNode[] nodes = null;
            try {
                Transferable t = support.getTransferable();
                nodes = (ProjectNode[]) t.getTransferData(MutableTreeNodeFlavor.getInstance());
            } catch (Exception ex) {
                return false;
            }

            JTree.DropLocation loc = (JTree.DropLocation) support.getDropLocation();
            ProjectNode dest = (ProjectNode) loc.getPath().getLastPathComponent();
            int childIndex = loc.getChildIndex();
            // Index -1 means the drop is onto dest itself rather than between rows, so the nodes
            // are appended after its last child.
            if (childIndex == -1) {
                childIndex = dest.getChildCount();
            }

            // The nodes are inserted in reverse at the same index, so they end up in their
            // original order. Each inserted node is a copy, and on a move the original is then
            // removed. If the original sits under dest before childIndex, removing it shifts the
            // positions, so childIndex is lowered by one.
            for (int i = nodes.length - 1; i >= 0; --i) {
                getModel().insertNodeInto(nodes[i].copy(), dest, childIndex);
                if (support.getDropAction() == MOVE) {
                    // Example: dest has [A, B, C] and A is moved to the end (index 3). The copy
                    // goes in at 3, giving [A, B, C, A']. A is under dest at index 0 < 3, so
                    // childIndex drops to 2, and removing A leaves [B, C, A'].
                    if (nodes[i].getParent() == dest && dest.getIndex(nodes[i]) < childIndex) {
                        --childIndex;
                    }
                    getModel().removeNodeFromParent(nodes[i]);
                }
            }

            support.getComponent().repaint();
            // Tells the manager the structure changed. The model edits above do not go through the
            // manager's add or remove calls.
            projectsManager.projectNodeMoved();

            return true;
        }
    }

    /**
     * Handles clicks on mouse release. Right-click selects the clicked row unless it is already
     * part of the selection, which keeps a multi-selection, and then shows a freshly built popup.
     * A left double-click selects the row, opens it if it can be opened, and toggles plain folders
     * open or closed.
     */
    private class MouseHandler extends MouseAdapter {
        @Override
        public void mouseReleased(MouseEvent event) {
            ProjectTree tree = (ProjectTree) event.getSource();
            Point point = event.getPoint();
            TreePath path = tree.getPathForLocation((int) point.getX(), (int) point.getY());

            if (UIUtility.isRightMouseButton(event)) {
                if (path != null && ! tree.getSelectionModel().isPathSelected(path)) {
                    tree.setSelectionPath(path);
                }
                JPopupMenu popup = createPopup();
                if (popup.getComponentCount() > 0) {
                    popup.show((Component) event.getSource(), event.getPoint().x, event.getPoint().y);
                }
            } else if (UIUtility.isLeftMouseButton(event)) {
                if (path != null && event.getClickCount() == 2) {
                    tree.setSelectionPath(path);

                    if (actions.get(ACTION_OPEN_PROJECT).isEnabled()) {
                        // The old cursor is restored in finally, so a failure while opening cannot
                        // leave the wait cursor in place.
                        Cursor oldCursor = tree.getCursor();
                        tree.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                        try {
                            openSelectedProject();
                        } finally {
                            tree.setCursor(oldCursor);
                        }
                    }

                    ProjectNode node = getSelectedNode();
                    // Projects and leaves are not toggled here. A double-click on a project opens
                    // it instead, and because the toggle count is 3 Swing would not toggle it
                    // either.
                    if (node == null || node.isLeaf() || node.isProject()) {
                        return;
                    }

                    if (tree.isExpanded(path)) {
                        tree.collapsePath(path);
                    } else {
                        tree.expandPath(path);
                    }
                }
            }
        }
    }

    /**
     * Form model for the new-bookmark dialog: folder, name and target location. The name default
     * follows the folder. It is the project's own name when the folder holds a loadable project
     * with a non-empty name; otherwise it is the folder's last path segment. Example:
     * "/work/alpha" with no project gives "alpha".
     */
    private static class NewBookmark extends ValueMap implements ValueChangeEventHandler {
        private FileKey projectFolder = FileKey.builder("project", Messages.getString("View.Bookmark.project_folder"))
                .setMode(1)
                .setAbstractPathEnabled(false)
                .setDefaultDirectory(":projects_home")
                .build();
        private StrKey name = StrKey.builder("bookmark_name", Messages.getString("View.Bookmark.bookmark_name")).setDynamicDefault(true).build();
        private ChoiceKey location;
        private Project project;

        public NewBookmark(List<String> locationValues, String defaultLocation) {
            location = ChoiceKey.builder("location", Messages.getString("View.Bookmark.location"))
                    .setValuesAndLabels(locationValues.toArray(new String[locationValues.size()]))
                    .build();

            registerKeys(new Key<?>[] { projectFolder, name, location });

            // With no matching add target, no location is preselected here.
            if (defaultLocation != null) {
                putValue(location, defaultLocation);
            }

            addEventHandler(this);
        }

        public void setProjectFolder(String path) {
            putValue(projectFolder, path);
        }

        public FileProjectNode getProjectNode() {
            // Relative paths are resolved against the working directory. The name falls back to
            // the dynamic default when the user left it blank.
            FileProjectNode fileNode = new FileProjectNode(WorkingDirectory.toAbsolutePath(new File(getValue(projectFolder))));
            fileNode.setName(getValueOrDefault(name));
            return fileNode;
        }

        public String getLocation() {
            return getValue(location);
        }

        @Override
        public Object getDynamicDefaultValue(Key<?> key) {
            if (key == name) {
                if (project != null) {
                    String projectName = project.getName();
                    if (! projectName.isEmpty()) {
                        return projectName;
                    }
                }
                // Also used when the project's name is empty or no project could be loaded.
                return FilenameUtils.getName(getValue(projectFolder));
            }
            return super.getDynamicDefaultValue(key);
        }

        @Override
        public void valueChanged(ValueChangeEvent event) {
            // Runs on each folder change and caches the project (or null), so the name default
            // looks it up without touching the disk again.
            if (event.getKey() == projectFolder) {
                File folder = WorkingDirectory.toAbsolutePath(new File(getValue(projectFolder)));
                project = null;
                if (Project.isProject(folder)) {
                    project = Project.createProject(folder);
                    if (! project.isNewProject()) {
                        File f = project.getProjectFile();
                        // A project file that is missing or empty is not loaded. If loading fails,
                        // project is set back to null, so the name falls back to the folder name.
                        if (f.exists() && f.length() > 0) {
                            try {
                                project.loadProjectFile();
                            } catch (IOException ex) {
                                project = null;
                            }
                        }
                    }
                }
            }
        }
    }
}
