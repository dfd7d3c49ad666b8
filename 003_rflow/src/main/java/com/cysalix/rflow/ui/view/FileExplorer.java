/*
 * Shows a tree of file and folder nodes taken from the FileManager's tree model, next to a
 * FileViewer preview in a horizontal split pane. Popup menus, keys, double-clicks, drag and drop
 * and the clipboard all go through FileTreeActions, which caches the current sibling selection in
 * updateTarget, and every file operation ends in a refresh. Refreshes run in order on a one-thread
 * executor: RefreshWorker lists children off the event thread and applies them with invokeAndWait,
 * and a trailing RefreshFinishWorker restores the selection. The shared refreshing flag marks
 * selection events fired in the meantime as adjusting. External file changes are debounced per
 * folder through a scheduled executor, and selection changes go to local handlers, the global
 * EventManager and the preview.
 */
package com.cysalix.rflow.ui.view;

import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.core.app.base.App;
import com.cysalix.rflow.core.app.base.Apps;
import com.cysalix.rflow.core.app.file.FileInfo;
import com.cysalix.rflow.core.app.file.FileInfos;
import com.cysalix.rflow.core.app.file.FileUtility;
import com.cysalix.rflow.core.base.FileEdit;
import com.cysalix.rflow.core.base.FileEditManager;
import com.cysalix.rflow.core.base.FileManager;
import com.cysalix.rflow.core.base.RflowEventHandler;
import com.cysalix.rflow.core.base.Settings;
import com.cysalix.rflow.core.base.WorkingDirectory;
import com.cysalix.rflow.core.common.keyvalue.ValueChangeEvent;
import com.cysalix.rflow.core.common.keyvalue.ValueChangeEventHandler;
import com.cysalix.rflow.core.common.util.ThreadUtility;
import com.cysalix.rflow.core.common.util.Utility;
import com.cysalix.rflow.core.flow.FlowModel;
import com.cysalix.rflow.core.flow.FlowNode;
import com.cysalix.rflow.core.util.ReadException;
import com.cysalix.rflow.node.ui.OpPopupMenu;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.app.base.HasApp;
import com.cysalix.rflow.ui.app.file.FileTransferable;
import com.cysalix.rflow.ui.app.file.FileUIUtility;
import com.cysalix.rflow.ui.app.file.FileViewMap;
import com.cysalix.rflow.ui.app.file.FileViewer;
import com.cysalix.rflow.ui.base.Icons;
import com.cysalix.rflow.ui.base.UIColor;
import com.cysalix.rflow.ui.base.WindowSizeSetEvent;
import com.cysalix.rflow.ui.common.component.Actions;
import com.cysalix.rflow.ui.common.component.FileControl;
import com.cysalix.rflow.ui.common.component.LoggableAction;
import com.cysalix.rflow.ui.common.component.RflowScrollPane;
import com.cysalix.rflow.ui.common.component.RflowTree;
import com.cysalix.rflow.ui.common.component.TreeDnDMoveHandler;
import com.cysalix.rflow.ui.common.event.ChangeEvent;
import com.cysalix.rflow.ui.common.event.ChangeEventHandler;
import com.cysalix.rflow.ui.common.event.EventManager;
import com.cysalix.rflow.ui.common.event.EventSupport;
import com.cysalix.rflow.ui.common.event.FileEvent;
import com.cysalix.rflow.ui.common.event.SimpleEvent;
import com.cysalix.rflow.ui.common.event.SimpleEventHandler;
import com.cysalix.rflow.ui.common.item.Item;
import com.cysalix.rflow.ui.common.item.ItemEvent;
import com.cysalix.rflow.ui.common.item.ItemEventHandler;
import com.cysalix.rflow.ui.common.item.ItemSelectable;
import com.cysalix.rflow.ui.common.item.ItemSelectionEvent;
import com.cysalix.rflow.ui.common.item.ItemSelectionEventHandler;
import com.cysalix.rflow.ui.common.tree.BasicTreeCellRenderer;
import com.cysalix.rflow.ui.common.view.View;
import com.cysalix.rflow.ui.common.view.ViewOpenType;
import com.cysalix.rflow.ui.util.PlatformUtility;
import com.cysalix.rflow.ui.util.SwingXUtility;
import com.cysalix.rflow.ui.util.TreeUtils;
import com.cysalix.rflow.ui.util.UIUtility;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceAdapter;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Deque;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.ToolTipManager;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;
import net.miginfocom.swing.MigLayout;

import org.apache.commons.io.FilenameUtils;
import org.jdesktop.swingx.JXMultiSplitPane;

public class FileExplorer extends View implements ClipboardOwner, TreeWillExpandListener, SimpleEventHandler,
		ItemSelectable, TreeSelectionListener, ChangeEventHandler, ItemEventHandler, HasApp, RflowEventHandler {
	private static final Logger LOGGER = Logger.getLogger(FileExplorer.class.getName());

	/**
	 * Source of the tree model and of the File-to-node lookups (getNodes), which may return
	 * several nodes for one file.
	 */
	private FileManager fileManager;
	private JXMultiSplitPane splitPane;
	private FileViewer preview;
	private FileTree tree;
	private DragSourceHandler dragSourceHandler;
	private DropTargetHandler dropHandler;
	private final FileTreeActions fileActions = new FileTreeActions();
	private FileControl fileControl;

	/**
	 * A path painted with the weak-selection background while the tree itself has no selection;
	 * set by weakSelectPath, reset on every real selection change, and used by getSelectedPaths as
	 * a fallback.
	 */
	private TreePath weakSelection;
	/**
	 * Read as a threshold: onEvent skips working-directory refreshes above 1000, and
	 * RItemEventHandler refreshes only below 300.
	 */
	private long lastUpdateTimeSpan = 0l;
	/**
	 * Handlers registered through addItemEventHandler; dispatchItemSelectionEvent sends each
	 * selection event to them before the global EventManager.
	 */
	private EventSupport<ItemSelectionEvent, ItemSelectionEventHandler> eventSupport = new EventSupport<>();
	private RItemEventHandler rItemEventHandler = new RItemEventHandler();
	/**
	 * Core size 0, maximum 1 and an unbounded queue give at most one thread that runs tasks in
	 * submission order. RefreshFinishWorker and the selection workers depend on this to run after
	 * every refresh queued before them. The idle thread ends after one minute.
	 */
	private Executor executor = new ThreadPoolExecutor(0, 1, 1L, TimeUnit.MINUTES, new LinkedBlockingQueue<>(),
			ThreadUtility.threadFactory("FileExplorer-Refresh-%d", true));
	/**
	 * Runs the delayed, debounced refreshes scheduled by itemChanged; it is shut down in
	 * rflowWillShutdown, after which itemChanged schedules nothing.
	 */
	private ScheduledExecutorService externalRefreshExecutor = Executors.newScheduledThreadPool(0,
			ThreadUtility.threadFactory("FileExplorer-ExternalRefresh-%d", true));
	/**
	 * Pending external refresh per target folder, so a new event for the same folder can cancel
	 * the one still waiting.
	 */
	private Map<File, Future<?>> externalRefreshFutures = new HashMap<>();

	/**
	 * True from the start of the first queued RefreshWorker until RefreshFinishWorker.done; it is
	 * passed as the adjusting flag of selection events so the preview ignores them meanwhile.
	 */
	private boolean refreshing;
	/**
	 * True only while treeWillExpand's worker installs loaded children; the renderer then skips
	 * the icon lookup.
	 */
	private boolean refreshingFolder;

	/**
	 * Registers this view for file and window-size events, FileManager load and item events and
	 * application lifecycle events, then builds the tree, actions, drag and drop, renderer and
	 * split pane.
	 */
	public FileExplorer(FileManager fileManager) {
		super();
		this.fileManager = fileManager;
		setTitle(Messages.getString("Explorer.file"));
		setIcon(Icons.getIcon("16/folders.png"));
		setIconOnly(true);
		EventManager.getInstance().registerEventHandler(FileEvent.class, this);
		EventManager.getInstance().registerEventHandler(WindowSizeSetEvent.class, this);
		fileManager.addLoadEventHandler(this);
		fileManager.addItemEventHandler(this);
		Rflow.getInstance().addRflowEventHandler(this);
		fileControl = new FileControl(Rflow.settings().getValue(Settings.MAX_PATH), Rflow.getInstance().getMainFrame());
		// The tree shares FileManager's model, so nodes returned by fileManager.getNodes are the
		// same objects the tree shows.
		tree = new FileTree(fileManager.getTreeModel());
		tree.setRootVisible(false);
		tree.setShowsRootHandles(true);
		// MouseHandler consumes presses on already-selected rows; the tree's own handler then
		// leaves a multi-selection untouched, so a drag can start from it.
		UIUtility.insertMouseListener(tree, new MouseHandler());
		tree.getSelectionModel().addTreeSelectionListener(this);
		tree.addTreeWillExpandListener(this);
		// Installed for both input maps so accelerators such as Delete, copy, paste, F2 and F5
		// work whether the tree or one of its ancestors has focus.
		fileActions.installActions(tree, false, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		fileActions.installActions(tree, false, JComponent.WHEN_FOCUSED);
		DragSource ds = new DragSource();
		dragSourceHandler = new DragSourceHandler();
		// Drag gestures on the tree go to dragSourceHandler.dragGestureRecognized, which builds
		// the transferable from the selection.
		ds.createDefaultDragGestureRecognizer(tree, DnDConstants.ACTION_COPY_OR_MOVE | DnDConstants.ACTION_LINK,
				dragSourceHandler);
		dropHandler = new DropTargetHandler(tree);
		// Drops, whether from this tree or from outside, are handled by DropTargetHandler.
		new DropTarget(tree, DnDConstants.ACTION_COPY_OR_MOVE | DnDConstants.ACTION_LINK, dropHandler);
		tree.setCellRenderer(new FileTreeRenderer());
		setLayout(new BorderLayout());
		preview = new FileViewer();
		preview.setExplorer(this);
		// Split ratio saved in settings; rflowWillShutdown writes the current ratio back.
		double ratio = Rflow.settings().getRatio(Settings.SPLIT_FILE);
		splitPane = SwingXUtility.createHorizontalSplitPane(new RflowScrollPane(tree), preview, ratio);
		SwingXUtility.installWeightChanger(splitPane, 0.0, 1.0);
		add(splitPane);
		// With no selection yet this disables every action except ADD and REFRESH.
		fileActions.updateTarget();
		Rflow.settings().addEventHandler(new SettingsListener());
		// A stored value of "name" selects name order; any other value keeps type order. The
		// comparator is static on BasicFileNode, so it applies to every node.
		String value = Rflow.settings().getValue(Settings.FILE_TREE_SORT);
		Comparator<FileForSort> comparator = BasicFileNode.TYPE_COMPARATOR;
		if (value.equals("name")) {
			comparator = BasicFileNode.NAME_COMPARATOR;
		}
		BasicFileNode.setComparator(comparator);
	}

	/**
	 * The R client's item events can trigger working-directory refreshes, so the handler is
	 * attached only while the view is displayable.
	 */
	@Override
	protected void viewDidBecomeDisplayable() {
		com.cysalix.rflow.core.app.r.base.R.client().addItemEventHandler(rItemEventHandler);
	}

	@Override
	protected void viewDidBecomeUndisplayable() {
		com.cysalix.rflow.core.app.r.base.R.client().removeItemEventHandler(rItemEventHandler);
	}

	public Action removeFromList() {
		return fileActions.get(FileTreeActions.REMOVE_FROM_LIST);
	}

	/**
	 * Replaces a node's children and tells the model its structure changed; it touches the Swing
	 * model, so it belongs on the event thread.
	 */
	public void refreshed(FileNode p, List<FileNode> children) {
		p.setChildren(children);
		getModel().nodeStructureChanged(p);
	}

	/**
	 * Builds the path from the model root, so it also works for nodes under collapsed folders, and
	 * scrolls so the row and its expand control are visible.
	 */
	public void select(FileNode node) {
		TreePath tp = new TreePath(getModel().getPathToRoot(node));
		tree.setSelectionPath(tp);
		UIUtility.scrollPathToVisibleIncludingExpandControl(tree, tp);
	}

	private DefaultTreeModel getModel() {
		return (DefaultTreeModel) tree.getModel();
	}

	/**
	 * One file can appear under several nodes, and every one of them is refreshed.
	 */
	private void refresh(File file) {
		refresh(fileManager.getNodes(file));
	}

	/**
	 * Resets the root's state first, then re-lists the root and every expanded folder beneath it.
	 */
	private void refreshRoot() {
		((FileNode) getModel().getRoot()).refreshState();
		refresh((FileNode) getModel().getRoot());
	}

	/**
	 * Does nothing when the working directory has no node in the tree.
	 */
	private void refreshWorkingDirectory() {
		List<FileNode> nodes = fileManager.getNodes(WorkingDirectory.getWorkingDirectory());
		if (nodes != null) {
			refresh(nodes);
		}
	}

	private void refresh(Collection<FileNode> nodes) {
		refresh(nodes.toArray(new FileNode[nodes.size()]));
	}

	/**
	 * Snapshots the selection before queuing anything. For each node, getExpandedPaths lists the
	 * expanded folders at or below it, parents first. With none, one non-expanding worker re-lists
	 * the node itself. Otherwise each expanded path is re-listed and re-expanded. Example:
	 * refreshing /a while /a and /a/b are open queues workers for /a and then /a/b, so /a/b is
	 * re-expanded inside the new /a. The finish worker queued last restores the selection.
	 */
	private void refresh(FileNode... nodes) {
		TreePath[] selections = tree.getSelectionPaths();
		for (FileNode node : nodes) {
			List<TreePath> paths = getExpandedPaths(node);
			if (paths == null || paths.isEmpty()) {
				executor.execute(new RefreshWorker(TreeUtils.getPath(node), false));
			} else {
				for (TreePath path : paths) {
					executor.execute(new RefreshWorker(path, true));
				}
			}
		}
		executor.execute(new RefreshFinishWorker(selections));
	}

	/**
	 * Runs on the refresh executor thread, one folder per instance.
	 */
	private class RefreshWorker implements Runnable {
		private TreePath path;
		private boolean expand;

		public RefreshWorker(TreePath path, boolean expand) {
			this.path = path;
			this.expand = expand;
		}

		@Override
		public void run() {
			// Set before any node lookup so that selection events fired during the refresh are
			// flagged as adjusting; only RefreshFinishWorker clears it.
			refreshing = true;
			// An earlier worker may have replaced the nodes on this path, so the path is resolved
			// again against the current children; null means the folder is gone and it is skipped.
			path = getTreePath(path);
			if (path == null) {
				return;
			}
			FileNode node = (FileNode) path.getLastPathComponent();
			// The directory listing happens here, off the event thread; only the model update is
			// handed to the event thread.
			List<FileNode> children = node.retrieveChildren();
			try {
				// invokeAndWait blocks this worker until the model is updated, so the next queued
				// worker resolves its path against the new children.
				SwingUtilities.invokeAndWait(() -> {
					node.setChildren(children);
					getModel().nodeStructureChanged(node);
					if (expand) {
						// The listener is detached so this programmatic expansion does not start
						// treeWillExpand's separate asynchronous load; finally re-attaches it even
						// if expansion throws.
						tree.removeTreeWillExpandListener(FileExplorer.this);
						try {
							tree.expandPath(path);
						} finally {
							tree.addTreeWillExpandListener(FileExplorer.this);
						}
					}
				});
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Failed to refresh file tree", e);
			}
		}
	}

	/**
	 * Queued after the RefreshWorkers on the same one-thread executor: doInBackground does
	 * nothing, and done then runs on the event thread after every earlier invokeAndWait has
	 * finished.
	 */
	private class RefreshFinishWorker extends SwingWorker<Void, Void> {
		private TreePath[] paths;

		public RefreshFinishWorker(TreePath[] paths) {
			this.paths = paths;
		}

		@Override
		protected Void doInBackground() throws Exception {
			return null;
		}

		@Override
		protected void done() {
			if (paths == null || paths.length <= 0) {
				tree.clearSelection();
			} else {
				// Paths whose row is -1 are dropped because they are no longer in the tree or no
				// longer visible. Example: with /a/x and /a/y selected and y deleted, only x's row
				// is reselected; if none remains the selection is cleared.
				int[] rows = Arrays.stream(paths).mapToInt(tree::getRowForPath).filter(r -> r >= 0).toArray();
				if (rows.length > 0) {
					tree.setSelectionRows(rows);
				} else {
					tree.clearSelection();
				}
			}
			// Selecting rows above fires valueChanged while refreshing is still true, so those
			// events are adjusting; this final dispatch, after the flag is cleared, is the one
			// that updates the preview.
			refreshing = false;
			dispatchItemSelectionEvent();
		}
	}

	/**
	 * Breadth-first walk from the root that descends only into expanded folders on the target's
	 * branch, that is its ancestors, the target and its descendants. Only the target and its
	 * expanded descendants are collected, so parents come before children. For the hidden root
	 * itself every expanded path is returned, and the root is not in the list, so with nothing
	 * expanded the result is empty.
	 */
	private List<TreePath> getExpandedPaths(FileNode target) {
		List<TreePath> ret = new ArrayList<>();
		Deque<FileNode> treeDeque = new ArrayDeque<>();
		treeDeque.add((FileNode) tree.getModel().getRoot());
		TreePath targetPath = TreeUtils.getPath(target);
		while (treeDeque.size() > 0) {
			FileNode currentNode = treeDeque.poll();
			Enumeration<FileNode> children = Utility.cast(currentNode.children());
			while (children.hasMoreElements()) {
				FileNode node = children.nextElement();
				if (node.isLeaf()) {
					continue;
				}
				TreePath path = TreeUtils.getPath(node);
				if (tree.isExpanded(path)) {
					if (path.equals(targetPath) || path.isDescendant(targetPath) || targetPath.isDescendant(path)) {
						treeDeque.addLast(node);
						if (path.equals(targetPath) || targetPath.isDescendant(path)) {
							ret.add(path);
						}
					}
				}
			}
		}
		return ret;
	}

	/**
	 * Maps a path that may hold outdated node objects onto the current tree by walking down from
	 * the root and, at each level, finding the child equal to the old component. Example: for
	 * [root, A, B] it finds A among root's children, then B among A's current children. Returns
	 * null if the root differs or any level has no match, which happens when count runs up to the
	 * child count.
	 */
	private TreePath getTreePath(TreePath oldTreePath) {
		int count = 0;
		FileNode root = (FileNode) tree.getModel().getRoot();
		if (!root.equals(oldTreePath.getPathComponent(0))) {
			return null;
		}
		for (int i = 1; i < oldTreePath.getPathCount(); i++) {
			FileNode oldNode = (FileNode) oldTreePath.getPathComponent(i);
			count = 0;
			Enumeration<FileNode> nodes = Utility.cast(root.children());
			while (nodes.hasMoreElements()) {
				FileNode node = nodes.nextElement();
				if (oldNode.equals(node)) {
					break;
				}
				count++;
			}
			if (count >= root.getChildCount()) {
				return null;
			}
			root = (FileNode) root.getChildAt(count);
		}
		return TreeUtils.getPath(root);
	}

	/**
	 * Chooses what a drag started on node carries. With no selection, only the node. If the node
	 * is selected and the selection is siblings, the whole selection. If the node is selected but
	 * the selection spans levels, the selection is reduced to that node. If it is not selected,
	 * only the node, and the selection is left alone.
	 */
	private TreePath[] getSelectedPaths(TreePath node) {
		TreePath[] selections = tree.getSelectionPaths();
		if (selections == null || selections.length == 0) {
			return new TreePath[] { node };
		}
		boolean inSelection = tree.getSelectionModel().isPathSelected(node);
		if (inSelection && TreeUtils.isSiblings(selections)) {
			return selections;
		}
		if (inSelection) {
			tree.clearSelection();
			tree.setSelectionPath(node);
		}
		return new TreePath[] { node };
	}

	/**
	 * Opens only regular files; directories and files that fail checkFileExists do nothing. Unless
	 * alwaysAsk is set, a type stored in settings for the path is used; flow files and files with
	 * a supported viewer default to "tab". Otherwise a dialog offers tab, system application or
	 * chosen program.
	 */
	void open(File f, boolean alwaysAsk) {
		if (!fileControl.checkFileExists(f)) {
			return;
		}
		if (f.isFile()) {
			Path normalized = WorkingDirectory.toAbsolutePath(f).toPath();
			String type = null;
			if (!alwaysAsk) {
				// The saved choice is looked up by the absolute, normalized path, the same key
				// setFileOpenType receives below.
				type = Rflow.settings().getFileOpenType(normalized);
				if (type == null) {
					FileInfo fileInfo = FileInfos.getInstance().getFileInfo(f);
					if (FlowModel.isRflow(fileInfo.getFile().getName())
							|| FileViewMap.getInstance().hasSupportedView(fileInfo)) {
						type = "tab";
					}
				}
			}
			if (type == null) {
				JPanel optionPane = new JPanel(new MigLayout(new LC().insetsAll("0").fill()));
				ButtonGroup group = new ButtonGroup();
				String[] options = new String[] { Messages.getString("View.FileTree.new_tab"),
						Messages.getString("View.FileTree.sys_def_app"), Messages.getString("View.FileTree.choose_app") };
				CC cc;
				for (int i = 0; i < options.length; i++) {
					// The first option, new tab, is preselected.
					JRadioButton radio = new JRadioButton(options[i], i == 0);
					group.add(radio);
					cc = new CC().wrap();
					optionPane.add(radio, cc);
				}
				String name = f.getName();
				String ext = FilenameUtils.getExtension(name);
				// Example: "data.csv" shows ".csv"; a name without an extension shows the
				// localized "none" text.
				String extName = ext.isEmpty() ? Messages.getString("Message.none") : ("." + ext);
				// Preticked for the plain Open action and unticked for Open With, which always
				// asks.
				JCheckBox always = new JCheckBox(Messages.format("View.FileTree.always_open_option", extName),
						!alwaysAsk);
				cc = new CC();
				optionPane.add(always, cc);
				int ret = JOptionPane.showConfirmDialog(Rflow.mainFrame(), optionPane,
						Messages.getString("Action.open_with"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
				if (ret != JOptionPane.OK_OPTION) {
					return;
				}
				int index = UIUtility.getSelectedButtonIndex(group);
				switch (index) {
				case 0:
					type = "tab";
					break;
				case 1:
					type = "system";
					break;
				case 2:
					type = "choose";
					break;
				default:
					throw new RuntimeException("unknown 'openType'");
				}
				if (always.isSelected()) {
					Rflow.settings().setFileOpenType(normalized, type);
				}
			}
			// A stored type other than these three values opens nothing.
			switch (type) {
			case "tab":
				openFileInTab(f);
				break;
			case "system":
				openFileWithSystemEditor(f);
				break;
			case "choose":
				chooseProgramAndOpenFile(f);
				break;
			}
		}
	}

	/**
	 * Flow files open as flows and afp files are ignored. In devel mode natto files go to a
	 * launcher found by reflection, and a failure is only logged. Every other file opens in a new
	 * FileViewer in the default pane.
	 */
	private void openFileInTab(File f) {
		String name = f.getName();
		if (FlowModel.isRflow(name)) {
			Rflow.actions().openFlow(f, false);
		} else if (FilenameUtils.isExtension(name, "afp")) {
			// afp files are not opened in a tab
		} else if (Rflow.isDevel() && FilenameUtils.isExtension(name, "natto")) {
			try {
				Class<?> clazz = Class.forName("natto.NattoUtility");
				Method method = clazz.getMethod("launchNatto", String.class);
				method.invoke(null, f.getAbsolutePath());
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Failed to invoke class:natto.NattoUtility method:launchNatto", e);
			}
		} else {
			// Turns the current selection into a weak highlight, so the row stays marked while the
			// new tab takes over.
			weakSelectPath(tree.getSelectionPath());
			FileViewer viewer = new FileViewer();
			viewer.setExplorer(this);
			// Takes the first node of the file, so the file is expected to be in the tree.
			viewer.setFileNode((BasicFileNode) fileManager.getNodes(f).get(0));
			// Opening the file clears its new-item mark, which the renderer shows in blue.
			FileManager.getInstance().removeNewItem(f);
			Rflow.mainView().openViewAtDefaultObjectPane(viewer, ViewOpenType.OPEN_NEW, true);
		}
	}

	private void openFileWithSystemEditor(File f) {
		weakSelectPath(tree.getSelectionPath());
		FileUIUtility.openFileWithSystemEditor(Rflow.mainFrame(), f);
	}

	/**
	 * clearSelection fires valueChanged, which resets weakSelection, so the weak path must be
	 * stored after it. The dispatched event carries the weak flag, so dispatchItemSelectionEvent
	 * does not touch the preview for it.
	 */
	private void weakSelectPath(TreePath path) {
		if (path == null) {
			return;
		}
		tree.clearSelection();
		weakSelection = path;
		repaint();
		dispatchItemSelectionEvent();
	}

	/**
	 * Starts the chosen executable with the file's absolute path as its only argument and does not
	 * wait for it; a start failure shows an error dialog.
	 */
	private void chooseProgramAndOpenFile(File f) {
		File openWith = UIUtility.chooseFileAwt(Rflow.mainFrame(), Messages.getString("View.FileTree.choose_app"),
				JFileChooser.FILES_ONLY, null);
		if (openWith == null) {
			return;
		}
		ProcessBuilder processBuilder = new ProcessBuilder(openWith.getAbsolutePath(), f.getAbsolutePath());
		try {
			processBuilder.start();
		} catch (IOException e) {
			UIUtility.showErrorDialog(Rflow.mainFrame(), Messages.getString("Error.file.run_app"), e);
		}
	}

	/**
	 * Paths must be siblings. Top-level entries (path length 2, children of the hidden root) are
	 * only removed from the list. Deeper paths are deleted on disk.
	 */
	private void delete(TreePath[] paths) {
		if (!TreeUtils.isSiblings(paths)) {
			throw new RuntimeException("Invalid delete operation. Paths must be siblings.");
		}
		if (paths[0].getPathCount() != 2) {
			// Nodes without a file are skipped; if none are left nothing happens.
			List<File> files = Arrays.stream(paths)
					.map(p -> ((FileNode) p.getLastPathComponent()).getFile())
					.filter(Objects::nonNull)
					.collect(Collectors.toList());
			if (files.isEmpty()) {
				return;
			}
			// Groups the open edits by file, since one file can have several edits.
			Multimap<File, FileEdit> editMap = HashMultimap.<File, FileEdit> create();
			FileEditManager.getInstance().getFileEdits().stream().forEach(e -> editMap.put(e.getFile(), e));
			for (File f : files) {
				// Any unsaved edit on any of the files aborts the whole delete before the
				// confirmation dialog appears.
				if (editMap.get(f).stream().anyMatch(FileEdit::isDirty)) {
					JOptionPane.showMessageDialog(Rflow.mainFrame(), Messages.format("Error.editing", f.getName()),
							Messages.getString("Error.title.error"), JOptionPane.ERROR_MESSAGE);
					return;
				}
			}
			if (!UIUtility.confirmDelete(Rflow.mainFrame(), paths.length, files.get(0).getName())) {
				return;
			}
			// Parents of deleted nodes are collected so each folder is refreshed once at the end.
			Set<FileNode> checkNodes = new HashSet<>();
			for (TreePath path : paths) {
				FileNode node = (FileNode) path.getLastPathComponent();
				File file = node.getFile();
				if (file != null) {
					tree.removeSelectionPath(path);
					try {
						checkNodes.add((FileNode) node.getParent());
						editMap.get(file).stream().forEach(e -> {
							// Keys other than FlowNode are collected into a list first, so
							// unloading runs over a snapshot and not the live key collection; the
							// file's open tabs are then closed without prompting.
							e.getProtectKeys().stream()
									.filter(k -> !(k instanceof FlowNode))
									.collect(Collectors.toList())
									.stream()
									.forEach(k -> FileEditManager.getInstance().unload(e, k));
							Rflow.mainView().getViews(e).stream().forEach(v -> v.closeTab(true));
						});
						removeFile(file);
					} catch (Exception e2) {
						// The first failure shows an error and stops the loop; later files stay,
						// and the folders seen so far are still refreshed.
						UIUtility.showErrorDialog(FileExplorer.this, e2);
						break;
					}
				}
			}
			refresh(checkNodes.toArray(new FileNode[0]));
		} else {
			String name = ((FileNode) paths[0].getLastPathComponent()).getName();
			if (!UIUtility.confirmDelete(Rflow.mainFrame(), paths.length, name,
					Messages.getString("View.FileTree.confirm_delete_link.single"),
					Messages.getString("View.FileTree.confirm_delete_link.multiple"))) {
				return;
			}
			List<FileNode> selected = new ArrayList<>();
			for (int i = 0; i < paths.length; i++) {
				selected.add((FileNode) paths[i].getLastPathComponent());
			}
			fileManager.remove(selected);
			tree.clearSelection();
		}
	}

	/**
	 * Flow files are read and removed through FlowModel; other files go through FileUtility. A
	 * ReadException is wrapped so callers only handle IOException.
	 */
	@SuppressWarnings("deprecation")
	private void removeFile(File file) throws IOException {
		if (FlowModel.isRflow(file.getName())) {
			try {
				FlowModel flow = FlowModel.readFlowModel(file, file, null);
				flow.remove();
			} catch (ReadException e) {
				throw new IOException(e);
			}
		} else {
			FileUtility.removeFile(file);
		}
	}

	/**
	 * Puts the nodes on the system clipboard with this view as owner; lostOwnership does nothing.
	 */
	void copyToClipboard(TreePath[] paths) {
		Toolkit.getDefaultToolkit().getSystemClipboard()
				.setContents(new FileNodeTransferable(getLastComponents(paths).toArray(new FileNode[0])), this);
	}

	/**
	 * Skips length-1 paths, which hold only the hidden root.
	 */
	private List<FileNode> getLastComponents(TreePath[] paths) {
		List<FileNode> nodes = new ArrayList<>();
		for (int i = 0; i < paths.length; i++) {
			if (paths[i].getPathCount() > 1) {
				nodes.add((FileNode) paths[i].getLastPathComponent());
			}
		}
		return nodes;
	}

	/**
	 * Keeps only nodes whose isFile() holds; an empty list is returned when no path reaches past
	 * the root.
	 */
	private List<File> getFiles(TreePath[] paths) {
		List<File> files = new ArrayList<>();
		List<FileNode> nodes = getLastComponents(paths);
		if (nodes.isEmpty()) {
			return files;
		}
		for (FileNode node : nodes) {
			if (node.isFile()) {
				files.add(node.getFile());
			}
		}
		return files;
	}

	private boolean showHiddenFiles() {
		return Rflow.settings().getValue(Settings.SHOW_HIDDEN_FILES);
	}

	/**
	 * to is the destination folder. Flow files are copied through FlowModel.copyToDir; other files
	 * go to FileControl, which also gets the multi-selection flag. A false result makes callers
	 * stop copying the rest of a batch.
	 */
	@SuppressWarnings("deprecation")
	private boolean copyFile(File from, File to, boolean multiSelectCopy) {
		if (FlowModel.isRflow(from.getName())) {
			try {
				FlowModel flow = FlowModel.readFlowModel(from, from, null);
				flow.copyToDir(to);
				return true;
			} catch (ReadException | IOException e) {
				LOGGER.log(Level.SEVERE, "Failed to read file: " + from.getPath(), e);
				return false;
			}
		} else {
			return fileControl.copyFile(from, to, 2, multiSelectCopy);
		}
	}

	/**
	 * Unlike copyFile, to is the full destination path. Moving a file onto itself returns false,
	 * which also ends a caller's batch. For flow files an existing target needs overwrite
	 * confirmation, and a flow open in any editor is refused, whether or not it has unsaved
	 * changes.
	 */
	private boolean moveFile(File from, File to, boolean multiSelectCopy) {
		if (from.equals(to)) {
			return false;
		}
		if (FlowModel.isRflow(from.getName())) {
			if (to.exists() && !UIUtility.confirmOverwrite(to, Rflow.mainFrame())) {
				return false;
			}
			try {
				for (FlowModel f : FileEditManager.getInstance().getFlowModels()) {
					if (!from.equals(f.getWorkingFile())) {
						continue;
					}
					UIUtility.showErrorDialog(Rflow.mainFrame(), Messages.format("Error.editing", from.getPath()));
					return false;
				}
				FlowModel flow = FlowModel.readFlowModel(from, from, null);
				flow.move(to);
				return true;
			} catch (ReadException | IOException e) {
				LOGGER.log(Level.SEVERE, "Failed to move file: " + from.getPath(), e);
				return false;
			}
		} else {
			return fileControl.moveFile(from, to, 2, multiSelectCopy);
		}
	}

	/**
	 * Sets the shared comparator, persists it as "name" or "type" and re-lists the whole tree so
	 * every open folder is re-sorted.
	 */
	private void setSortOrder(Comparator<FileForSort> comparator) {
		BasicFileNode.setComparator(comparator);
		String type = "type";
		if (comparator.equals(BasicFileNode.NAME_COMPARATOR)) {
			type = "name";
		}
		Rflow.settings().putValue(Settings.FILE_TREE_SORT, type);
		refreshRoot();
	}

	/**
	 * Adds each file as a top-level link entry unless fileManager already has the same link, in
	 * which case the existing one is selected instead. Afterwards all the entries are selected and
	 * the first is scrolled into view.
	 */
	private void addFileLinks(List<File> files) {
		List<TreePath> addedFilePaths = new ArrayList<>(files.size());
		for (File file : files) {
			BasicFileNode fileNode = new BasicFileNode(file, showHiddenFiles());
			FileNode sameLink = fileManager.getSameLink(fileNode);
			if (sameLink == null) {
				fileManager.add(fileNode);
				addedFilePaths.add(TreeUtils.getPath(fileNode));
			} else {
				addedFilePaths.add(TreeUtils.getPath(sameLink));
			}
		}
		tree.setSelectionPaths(addedFilePaths.toArray(new TreePath[addedFilePaths.size()]));
		tree.scrollPathToVisible(addedFilePaths.get(0));
	}

	@Override
	public void addItemEventHandler(ItemSelectionEventHandler handler) {
		eventSupport.addEventHandler(handler);
	}

	@Override
	public void removeItemEventHandler(ItemSelectionEventHandler handler) {
		eventSupport.removeEventHandler(handler);
	}

	/**
	 * Shows a tooltip with the absolute path only for nodes that have a file and whose parent node
	 * has none; every other row gets no tooltip.
	 */
	@SuppressWarnings("serial")
	private class FileTree extends RflowTree {
		public FileTree(TreeModel model) {
			super(model);
			ToolTipManager.sharedInstance().registerComponent(this);
		}

		@Override
		public String getToolTipText(MouseEvent e) {
			TreePath path = getPathForLocation(e.getX(), e.getY());
			if (path == null) {
				return null;
			}
			FileNode node = (FileNode) path.getLastPathComponent();
			if (node.getFile() == null || node.getParent() == null) {
				return null;
			}
			if (((FileNode) node.getParent()).getFile() != null) {
				return null;
			}
			return node.getFile().getAbsolutePath();
		}
	}

	/**
	 * Maps action keys to actions. updateTarget caches the selected paths, the first path and its
	 * node, and the action handlers read those cached fields instead of querying the tree.
	 */
	@SuppressWarnings("serial")
	private class FileTreeActions extends Actions implements PopupMenuListener {
		static final String ADD = "ADD";
		static final String REMOVE_FROM_LIST = "REMOVE_FROM_LIST";
		static final String UP = "UP";
		static final String DOWN = "DOWN";
		static final String OPEN = "OPEN";
		static final String OPEN_WITH = "OPEN_WITH";
		static final String DELETE = "DELETE";
		static final String RENAME = "RENAME";
		static final String NEW_FOLDER = "NEW_FOLDER";
		static final String NEW_FILE = "NEW_FILE";
		static final String COPY = "COPY";
		static final String PASTE = "PASTE";
		static final String SORT_NAME = "SORT_NAME";
		static final String SORT_TYPE = "SORT_TYPE";
		static final String SET_WORKDIR = "SET_WORKDIR";
		static final String OPEN_PATH = "OPEN_PATH";
		static final String COPY_PATH = "COPY_PATH";
		static final String REFRESH = "REFRESH";

		/**
		 * Tracks the last value given to setActionEnabled, so actions are toggled only when it
		 * changes; showPopup uses it to pick the reduced menu.
		 */
		boolean actionEnabled = true;
		boolean isSingleSelection;

		private TreePath[] paths;
		private TreePath path;
		private FileNode node;

		public FileTreeActions() {
			put(ADD, new Add());
			put(REMOVE_FROM_LIST, new RemoveFromList());
			put(UP, new Up());
			put(DOWN, new Down());
			put(OPEN, new Open());
			put(OPEN_WITH, new OpenWith());
			put(DELETE, new Delete());
			put(COPY, new Copy());
			put(PASTE, new Paste());
			put(RENAME, new Rename());
			put(NEW_FOLDER, new NewFolder());
			put(NEW_FILE, new NewFile());
			put(SORT_NAME, new SortName());
			put(SORT_TYPE, new SortType());
			put(SET_WORKDIR, new SetWorkDir());
			put(COPY_PATH, new CopyPath());
			put(OPEN_PATH, new OpenPath());
			put(REFRESH, new Refresh());
		}

		private class Add extends LoggableAction {
			public Add() {
				putValue(NAME, Messages.getStringWithDots("Action.add_entry"));
			}

			@Override
			public void action(ActionEvent e) {
				JFileChooser fc = new JFileChooser(Rflow.getInstance().getDefaultDirForSelection());
				fc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
				int ret = fc.showDialog(Rflow.getInstance().getMainFrame(), Messages.getString("Button.ok"));
				if (ret != JFileChooser.APPROVE_OPTION) {
					return;
				}
				File selected = fc.getSelectedFile();
				addFileLinks(Lists.newArrayList(selected));
			}
		}

		private class RemoveFromList extends LoggableAction {
			public RemoveFromList() {
				putValue(NAME, Messages.getString("Action.remove_from_list"));
				putValue(SMALL_ICON, Icons.getIcon("16/delete.png"));
			}

			@Override
			public void action(ActionEvent e) {
				// The selection is siblings, so checking the first path covers all; only top-level
				// list entries can be removed.
				if (paths[0].getPathCount() != 2) {
					return;
				}
				List<FileNode> selected = new ArrayList<>();
				for (int i = 0; i < paths.length; i++) {
					selected.add((FileNode) paths[i].getLastPathComponent());
				}
				fileManager.remove(selected);
			}
		}

		private class Up extends LoggableAction {
			public Up() {
				putValue(NAME, Messages.getString("Action.up"));
			}

			@Override
			public void action(ActionEvent e) {
				// Reorders top-level entries only.
				if (paths[0].getPathCount() != 2) {
					return;
				}
				fileManager.moveUp(getLastComponents(paths));
			}
		}

		private class Down extends LoggableAction {
			public Down() {
				putValue(NAME, Messages.getString("Action.down"));
			}

			@Override
			public void action(ActionEvent e) {
				if (paths[0].getPathCount() != 2) {
					return;
				}
				fileManager.moveDown(getLastComponents(paths));
			}
		}

		private class Open extends LoggableAction {
			public Open() {
				putValue(NAME, Messages.getString("Action.open"));
			}

			@Override
			public void action(ActionEvent e) {
				// Acts on the node cached by the last updateTarget call.
				open(node.getFile(), false);
			}
		}

		private class OpenWith extends LoggableAction {
			public OpenWith() {
				putValue(NAME, Messages.getStringWithDots("Action.open_with"));
			}

			@Override
			public void action(ActionEvent e) {
				open(node.getFile(), true);
			}
		}

		private class Delete extends LoggableAction {
			public Delete() {
				putValue(NAME, Messages.getString("Action.remove"));
				putValue(ACCELERATOR_KEY, PlatformUtility.getDeleteKeyStroke());
			}

			@Override
			public void action(ActionEvent e) {
				delete(paths);
			}
		}

		private class Copy extends LoggableAction {
			public Copy() {
				putValue(NAME, Messages.getString("Action.copy"));
				putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_C, UIUtility.MENU_KEY_MASK));
			}

			@Override
			public void action(ActionEvent e) {
				copyToClipboard(paths);
			}
		}

		private class Paste extends LoggableAction {
			public Paste() {
				putValue(NAME, Messages.getString("Action.paste"));
				putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_V, UIUtility.MENU_KEY_MASK));
			}

			/**
			 * Needs a node with isFile() and a file list on the clipboard. A regular-file target
			 * is replaced by its folder. Files are copied one by one until the first failure; an
			 * unsupported flavour is ignored. A regular-file target refreshes its parent,
			 * otherwise the node itself.
			 */
			@Override
			public void action(ActionEvent e) {
				Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
				boolean pasteable = node.isFile()
						&& clipboard.isDataFlavorAvailable(DataFlavor.javaFileListFlavor);
				if (!pasteable) {
					return;
				}
				File to = node.getFile();
				if (to.isFile()) {
					to = to.getParentFile();
				}
				if (to == null) {
					return;
				}
				try {
					List<File> files = Utility.cast(clipboard.getData(DataFlavor.javaFileListFlavor));
					for (File from : files) {
						if (!copyFile(from, to, files.size() > 1)) {
							break;
						}
					}
				} catch (IOException e2) {
					UIUtility.showErrorDialog(FileExplorer.this, e2);
				} catch (UnsupportedFlavorException e3) {
				}
				if (node.isFile() && node.getFile().isFile()) {
					refresh((FileNode) node.getParent());
				} else {
					refresh(node);
				}
			}
		}

		private class Rename extends LoggableAction {
			public Rename() {
				putValue(NAME, Messages.getString("Action.rename"));
				putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0));
			}

			@Override
			public void action(ActionEvent e) {
				// Fixed nodes are never renamed. Link entries only get a new display name in the
				// list, with nothing renamed on disk.
				if (node.isFixedNode()) {
					return;
				}
				if (node.isLinkEntry()) {
					String name = UIUtility.showInputDialog(Rflow.getInstance().getMainFrame(),
							Messages.getString("Action.rename"), "", node.getName());
					if (name == null) {
						return;
					}
					fileManager.rename(node, name);
				} else {
					File oldFile = node.getFile();
					// A cancelled or unchanged name ends the action; an existing target shows an
					// error.
					File newFile = fileControl.renameName(oldFile);
					if (newFile == null || newFile.equals(oldFile)) {
						return;
					}
					if (newFile.exists()) {
						UIUtility.showErrorDialog(Rflow.mainFrame(),
								Messages.format("Error.already_exists", newFile.getPath()));
						return;
					}
					// Only when both names are flow names is the file moved through a FlowModel:
					// the open model if there is one, refused when it has unsaved changes,
					// otherwise one read from disk. Any other rename, including a flow name
					// changed to a non-flow name, is a plain file rename.
					if (FlowModel.isRflow(oldFile.getName()) && FlowModel.isRflow(newFile.getName())) {
						try {
							FlowModel flow = null;
							for (FlowModel f : FileEditManager.getInstance().getFlowModels()) {
								if (!oldFile.equals(f.getWorkingFile())) {
									continue;
								}
								flow = f;
								if (flow.isDirty()) {
									UIUtility.showErrorDialog(Rflow.mainFrame(),
											Messages.format("Error.editing", oldFile.getPath()));
									return;
								}
								break;
							}
							if (flow == null) {
								flow = FlowModel.readFlowModel(oldFile, oldFile, null);
							}
							flow.move(newFile);
						} catch (ReadException | IOException e2) {
							UIUtility.showErrorDialog(Rflow.mainFrame(), e2);
						}
					} else {
						fileControl.rename(oldFile, newFile);
					}
					refresh((FileNode) node.getParent());
				}
			}
		}

		private class NewFolder extends LoggableAction {
			public NewFolder() {
				putValue(NAME, Messages.getStringWithDots("Action.new_folder"));
			}

			@Override
			public void action(ActionEvent e) {
				// Asks for the folder name and creates it under the node's file, then re-lists the
				// node.
				fileControl.createFolderAskName(node.getFile());
				refresh(node);
			}
		}

		private class NewFile extends LoggableAction {
			public NewFile() {
				putValue(NAME, Messages.getStringWithDots("Action.new_file"));
			}

			@Override
			public void action(ActionEvent e) {
				// The node's path is resolved against the working directory; a directory is used
				// directly, a file is replaced by its parent, and with no parent nothing happens.
				Path absolute = WorkingDirectory.toAbsolutePath(node.getFile()).toPath();
				Path parent;
				if (Files.isDirectory(absolute)) {
					parent = absolute;
				} else {
					parent = absolute.getParent();
				}
				if (parent == null) {
					return;
				}
				try {
					String answer = UIUtility.showInputDialog(Rflow.mainFrame(), Messages.getString("Action.new_file"),
							Messages.getString("Message.name"), "");
					if (answer == null) {
						return;
					}
					// An empty name or an existing file becomes an IOException shown in the error
					// dialog below.
					if (answer.isEmpty()) {
						throw new IOException("File name is empty");
					}
					Path newFile = parent.resolve(answer);
					if (Files.exists(newFile)) {
						throw new IOException(Messages.format("Error.already_exists", answer));
					}
					Files.createFile(newFile);
					try {
						Thread.sleep(100l);
					} catch (InterruptedException e2) {
					}
					// Queued on the refresh executor, so done runs on the event thread after any
					// refresh queued earlier; it selects and reveals the new file's first node, or
					// nothing if the tree has no node for it yet.
					SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {
						@Override
						protected Void doInBackground() throws Exception {
							return null;
						}

						@Override
						protected void done() {
							List<FileNode> nodes = fileManager.getNodes(newFile.toFile());
							if (nodes.isEmpty()) {
								return;
							}
							FileNode newNode = nodes.iterator().next();
							TreePath newPath = new TreePath(getModel().getPathToRoot(newNode));
							tree.setSelectionPath(newPath);
							tree.scrollPathToVisible(newPath);
						}
					};
					executor.execute(worker);
				} catch (Exception e2) {
					UIUtility.showErrorDialog(Rflow.mainFrame(), e2);
				}
			}
		}

		private class SortName extends LoggableAction {
			public SortName() {
				putValue(NAME, Messages.getString("Action.sort_name"));
			}

			@Override
			public void action(ActionEvent e) {
				setSortOrder(BasicFileNode.NAME_COMPARATOR);
			}
		}

		private class SortType extends LoggableAction {
			public SortType() {
				putValue(NAME, Messages.getString("Action.sort_type"));
			}

			@Override
			public void action(ActionEvent e) {
				setSortOrder(BasicFileNode.TYPE_COMPARATOR);
			}
		}

		private class SetWorkDir extends LoggableAction {
			public SetWorkDir() {
				putValue(NAME, Messages.getString("Action.set_dir0"));
			}

			@Override
			public void action(ActionEvent e) {
				// Only an existing directory can become the working directory; a refusal shows the
				// failure message.
				File file = node.getFile();
				if (!file.isDirectory() || !file.exists()) {
					return;
				}
				if (!WorkingDirectory.setWorkingDirectory(file)) {
					Rflow.actions().showSettingRWorkingDirFailedMessage(false);
				}
			}
		}

		private class CopyPath extends LoggableAction {
			public CopyPath() {
				putValue(NAME, Messages.getString("Action.copy_path"));
			}

			@Override
			public void action(ActionEvent e) {
				// One file is copied without a newline; several are each followed by one. Example:
				// two files give "p1\np2\n".
				List<File> files = getFiles(paths);
				StringBuilder sb = new StringBuilder();
				if (files.size() == 1) {
					sb.append(files.get(0).getAbsolutePath());
				} else {
					for (File file : files) {
						sb.append(file.getAbsolutePath());
						sb.append('\n');
					}
				}
				UIUtility.copyToClipboard(sb.toString());
			}
		}

		private class OpenPath extends LoggableAction {
			public OpenPath() {
				putValue(NAME, Messages.getString("Action.open_path"));
			}

			@Override
			public void action(ActionEvent e) {
				FileUIUtility.openPath(node.getFile());
			}
		}

		private class Refresh extends LoggableAction {
			public Refresh() {
				putValue(NAME, Messages.getString("Action.refresh_latest"));
				putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0));
			}

			@Override
			public void action(ActionEvent e) {
				// With no node, as when the selection is empty or not siblings, the whole tree is
				// re-listed.
				if (node != null) {
					refresh(node);
				} else {
					refreshRoot();
				}
			}
		}

		/**
		 * Toggles every action only when the state flips; ADD and REFRESH stay enabled either way.
		 * When enabling, updateTarget then narrows the set.
		 */
		void setActionEnabled(boolean actionEnabled) {
			if (this.actionEnabled != actionEnabled) {
				Object[] keys = keys();
				for (Object k : keys) {
					get(k).setEnabled(actionEnabled);
				}
				get(ADD).setEnabled(true);
				get(REFRESH).setEnabled(true);
			}
			this.actionEnabled = actionEnabled;
		}

		/**
		 * An empty or non-sibling selection clears node and leaves only ADD and REFRESH. Path
		 * length 2 marks a top-level entry and longer paths mark items inside a folder. The
		 * list-editing actions need top-level entries, and sorting needs inner items. Open needs
		 * one regular file, and Open With follows it.
		 */
		void updateTarget() {
			paths = tree.getSelectionPaths();
			if (paths == null || paths.length == 0 || !TreeUtils.isSiblings(paths)) {
				node = null;
				setActionEnabled(false);
				return;
			}
			setActionEnabled(true);
			isSingleSelection = paths.length == 1;
			path = paths[0];
			node = (FileNode) path.getLastPathComponent();
			boolean fixLevel = path.getPathCount() == 2;
			boolean isInnerFile = path.getPathCount() > 2;
			get(OPEN).setEnabled(isSingleSelection && node.isFile() && node.getFile().isFile());
			get(RENAME).setEnabled(isSingleSelection && !node.isFixedNode());
			get(NEW_FOLDER).setEnabled(isSingleSelection);
			get(PASTE).setEnabled(isSingleSelection);
			get(REMOVE_FROM_LIST).setEnabled(fixLevel);
			get(UP).setEnabled(fixLevel);
			get(DOWN).setEnabled(fixLevel);
			get(DELETE).setEnabled(fixLevel || isInnerFile);
			get(SORT_NAME).setEnabled(isInnerFile);
			get(SORT_TYPE).setEnabled(isInnerFile);
			get(SET_WORKDIR).setEnabled(isSingleSelection && node.isFile() && node.getFile().isDirectory());
			get(OPEN_PATH).setEnabled(isSingleSelection);
			get(OPEN_WITH).setEnabled(get(OPEN).isEnabled());
		}

		/**
		 * Without valid targets the menu offers only Add, Collapse All and Refresh; the full menu
		 * also gets a submenu of operations for the selected item, disabled when it is empty.
		 */
		public void showPopup(Component c, int x, int y) {
			if (!actionEnabled) {
				JPopupMenu popup = new JPopupMenu();
				popup.add(get(ADD));
				popup.add(tree.getActionMap().get("ACTION_COLLAPSE_ALL"));
				popup.add(get(REFRESH));
				popup.show(c, x, y);
			} else {
				JPopupMenu popup = new JPopupMenu();
				popup.add(get(OPEN));
				popup.add(get(OPEN_WITH));
				popup.addSeparator();
				Item item = getSelectedItem();
				if (item != null) {
					JMenu menu = OpPopupMenu.createMenu(item, true);
					popup.add(menu).setEnabled(menu.getItemCount() > 0);
				}
				popup.addSeparator();
				popup.add(get(OPEN_PATH));
				popup.add(get(COPY_PATH));
				popup.add(get(RENAME));
				popup.addSeparator();
				popup.add(get(NEW_FOLDER));
				popup.add(get(NEW_FILE));
				popup.add(get(ADD));
				popup.addSeparator();
				popup.add(get(COPY));
				popup.add(get(PASTE));
				popup.add(get(REMOVE_FROM_LIST));
				popup.add(get(DELETE));
				popup.addSeparator();
				popup.add(get(SET_WORKDIR));
				popup.addSeparator();

				JRadioButtonMenuItem sortNameItem = new JRadioButtonMenuItem(get(SORT_NAME));
				sortNameItem.setSelected(BasicFileNode.getComparator().equals(BasicFileNode.NAME_COMPARATOR));
				JRadioButtonMenuItem sortTypeItem = new JRadioButtonMenuItem(get(SORT_TYPE));
				sortTypeItem.setSelected(BasicFileNode.getComparator().equals(BasicFileNode.TYPE_COMPARATOR));
				ButtonGroup sortGroup = new ButtonGroup();
				sortGroup.add(sortNameItem);
				sortGroup.add(sortTypeItem);
				JMenu sortMenu = new JMenu(Messages.getString("Menu.sort"));
				sortMenu.add(sortNameItem);
				sortMenu.add(sortTypeItem);
				sortMenu.add(get(UP));
				sortMenu.add(get(DOWN));
				popup.add(sortMenu);
				popup.add(tree.getActionMap().get("ACTION_COLLAPSE_ALL"));
				popup.add(get(REFRESH));
				UIUtility.cleanUpPopupMenu(popup);
				popup.addPopupMenuListener(this);
				popup.show(c, x, y);
			}
		}

		/**
		 * Runs each time the full menu opens. SET_WORKDIR is enabled here whenever the application
		 * isn't busy; the action itself still returns for non-directories. PASTE follows the
		 * clipboard's file-list flavour and is left enabled if the check throws, since Paste
		 * checks again.
		 */
		@Override
		public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
			UIUtility.clearUnabledMenuItem((Container) e.getSource());
			get(SET_WORKDIR).setEnabled(!Rflow.getInstance().isBusy());
			Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
			try {
				get(PASTE).setEnabled(clipboard.isDataFlavorAvailable(DataFlavor.javaFileListFlavor));
			} catch (Exception e2) {
				get(PASTE).setEnabled(true);
			}
		}

		@Override
		public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {

		}

		@Override
		public void popupMenuCanceled(PopupMenuEvent e) {

		}
	}

	/**
	 * Consuming a press on an already-selected row stops the tree's own handler from collapsing a
	 * multi-selection, so a drag can start from it.
	 */
	private class MouseHandler extends MouseAdapter {
		@Override
		public void mousePressed(MouseEvent e) {
			JTree table = (JTree) e.getSource();
			Point point = e.getPoint();
			TreePath path = table.getPathForLocation((int) point.getX(), (int) point.getY());
			if (path == null) {
				return;
			}
			if (table.isPathSelected(path)) {
				e.consume();
			}
		}

		/**
		 * A double left click opens the node's file; directories are ignored by open. A right
		 * click on an unselected row selects only that row, and on empty space the null path
		 * clears the selection, which gives the reduced menu.
		 */
		@Override
		public void mouseClicked(MouseEvent e) {
			JTree table = (JTree) e.getSource();
			Point point = e.getPoint();
			TreePath path = table.getPathForLocation((int) point.getX(), (int) point.getY());
			if (UIUtility.isLeftMouseButton(e)) {
				if (path == null) {
					return;
				}
				if (e.getClickCount() == 2) {
					FileNode node = (FileNode) path.getLastPathComponent();
					open(node.getFile(), false);
				}
			} else if (UIUtility.isRightMouseButton(e)) {
				if (!table.getSelectionModel().isPathSelected(path)) {
					table.setSelectionPath(path);
				}
				fileActions.showPopup(table, point.x, point.y);
			}
		}
	}

	/**
	 * dragNodeSet holds the nodes being dragged so the renderer paints them as selected until the
	 * drop ends.
	 */
	private class DragSourceHandler extends DragSourceAdapter implements DragGestureListener {
		private Set<FileNode> dragNodeSet = new HashSet<>();

		public Set<FileNode> getDragNodeSet() {
			return dragNodeSet;
		}

		@Override
		public void dragExit(DragSourceEvent dse) {
			dse.getDragSourceContext().setCursor(UIUtility.getInvalidCursor());
		}

		/**
		 * Runs whether or not the drop succeeded. Regular files refresh their parent folder and
		 * other nodes refresh themselves, which covers source folders after a move; moveDragNode
		 * refreshes only the target.
		 */
		@Override
		public void dragDropEnd(DragSourceDropEvent dsde) {
			Set<FileNode> refreshNodeSet = new HashSet<>();
			for (FileNode node : dragNodeSet) {
				if (node.isFile() && !node.getFile().isDirectory()) {
					refreshNodeSet.add((FileNode) node.getParent());
				} else {
					refreshNodeSet.add(node);
				}
			}
			refresh(refreshNodeSet);
			dragNodeSet.clear();
			tree.repaint();
		}

		@Override
		public void dragEnter(DragSourceDragEvent dsde) {
			setCursor(dsde);
		}

		@Override
		public void dragOver(DragSourceDragEvent dsde) {
			setCursor(dsde);
		}

		@Override
		public void dropActionChanged(DragSourceDragEvent dsde) {
			setCursor(dsde);
		}

		/**
		 * Picks the cursor from the proposed drop action; when the target accepts no action the
		 * invalid cursor is shown.
		 */
		private void setCursor(DragSourceDragEvent dsde) {
			if (dsde.getTargetActions() != DnDConstants.ACTION_NONE) {
				switch (dsde.getDropAction()) {
				case DnDConstants.ACTION_NONE:
					dsde.getDragSourceContext().setCursor(UIUtility.getInvalidCursor());
					break;
				case DnDConstants.ACTION_COPY:
					dsde.getDragSourceContext().setCursor(UIUtility.getCopyCursor());
					break;
				case DnDConstants.ACTION_MOVE:
					dsde.getDragSourceContext().setCursor(UIUtility.getMoveCursor());
					break;
				case DnDConstants.ACTION_LINK:
					dsde.getDragSourceContext().setCursor(UIUtility.getLinkCursor());
					break;
				}
			} else {
				dsde.getDragSourceContext().setCursor(UIUtility.getInvalidCursor());
			}
		}

		/**
		 * Only left-button gestures start a drag. getSelectedPaths picks the dragged nodes and may
		 * reduce the selection to the row under the cursor.
		 */
		@Override
		public void dragGestureRecognized(DragGestureEvent event) {
			if ((event.getTriggerEvent().getModifiers() & InputEvent.BUTTON1_MASK) == 0) {
				return;
			}
			Point point = event.getDragOrigin();
			TreePath treePath = tree.getPathForLocation(point.x, point.y);
			if (treePath == null) {
				return;
			}
			TreePath[] paths = getSelectedPaths(treePath);
			List<FileNode> nodes = getLastComponents(paths);
			if (nodes.isEmpty()) {
				return;
			}
			FileNodeTransferable dndTransferable = new FileNodeTransferable(nodes.toArray(new FileNode[0]));
			try {
				event.getDragSource().startDrag(event, Cursor.getDefaultCursor(), dndTransferable, this);
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Failed to start drag.", e);
			}
			dragNodeSet.clear();
			for (FileNode node : nodes) {
				dragNodeSet.add(node);
			}
		}
	}

	/**
	 * Drags from this tree go through the TreeDnDMoveHandler base class. External file lists are
	 * handled here.
	 */
	private class DropTargetHandler extends TreeDnDMoveHandler {
		public DropTargetHandler(JTree tree) {
			super(tree, false);
		}

		@Override
		public void dragOver(DropTargetDragEvent e) {
			// The row under the cursor is selected as drop feedback. An internal drag defers to
			// the base class. An external drag over empty space accepts only LINK, meaning add as
			// list entries, and over a row the proposed action is accepted.
			if (e.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
				Point pt = e.getLocation();
				TreePath path = tree.getPathForLocation(pt.x, pt.y);
				tree.setSelectionPath(path);
				if (e.isDataFlavorSupported(getNodeFlavor())) {
					super.dragOver(e);
				} else {
					if (path == null) {
						e.acceptDrag(DnDConstants.ACTION_LINK);
					} else {
						e.acceptDrag(e.getDropAction());
					}
				}
			} else {
				super.dragOver(e);
			}
		}

		/**
		 * A local transfer is handed to the base class, which ends in moveDragNode or
		 * copyDragNode. An external file list is accepted before its data is read. On empty space
		 * it becomes link entries, and on a row it is copied or moved into that folder, or into
		 * the row file's parent.
		 */
		@Override
		public void drop(DropTargetDropEvent e) {
			if (e.isLocalTransfer()) {
				super.drop(e);
			} else if (e.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
				e.acceptDrop(e.getDropAction());
				Transferable tr = e.getTransferable();
				@SuppressWarnings("unchecked")
				List<File> files = null;
				try {
					files = (List<File>) tr.getTransferData(DataFlavor.javaFileListFlavor);
				} catch (Exception ex) {
					LOGGER.log(Level.SEVERE, "Failed to get file transfer data.", ex);
					return;
				}
				Point pt = e.getLocation();
				TreePath path = tree.getPathForLocation(pt.x, pt.y);
				tree.setSelectionPath(path);
				if (path == null) {
					addFileLinks(files);
					e.dropComplete(true);
				} else {
					FileNode fromNode = (FileNode) path.getLastPathComponent();
					File dir = fromNode.getFile().isDirectory() ? fromNode.getFile()
							: fromNode.getFile().getParentFile();
					if (dir == null) {
						e.dropComplete(false);
						return;
					}
					switch (e.getDropAction()) {
					case DnDConstants.ACTION_COPY:
						for (File f : files) {
							if (!copyFile(f, dir, files.size() > 1)) {
								break;
							}
						}
						refresh(fromNode);
						e.dropComplete(true);
						break;
					case DnDConstants.ACTION_MOVE:
						// Only the first file's folder is compared; a move into that same folder
						// does nothing.
						File current = files.get(0).getParentFile();
						if (dir.equals(current)) {
							return;
						}
						for (File f : files) {
							// The destination is the target folder plus the same file name, and
							// the loop stops at the first failed move.
							if (!moveFile(f, new File(dir, f.getName()), files.size() > 1)) {
								break;
							}
						}
						refresh(fromNode.getFile().isDirectory() ? fromNode : (FileNode) fromNode.getParent());
						e.dropComplete(true);
						break;
					default:
						e.dropComplete(false);
						break;
					}
				}
			}
		}

		/**
		 * Moves the dragged nodes' files into the target node's folder. Nothing happens when the
		 * target is their own parent folder or doesn't exist. The loop stops at the first failure,
		 * and only the target is refreshed here.
		 */
		@Override
		protected void moveDragNode(DropTargetDropEvent dtde, MutableTreeNode[] nodes, MutableTreeNode node, int index) {
			File toDir = ((FileNode) node).getFile();
			File fromDir = ((FileNode) nodes[0].getParent()).getFile();
			if (toDir.equals(fromDir)) {
				return;
			}
			if (!toDir.exists()) {
				return;
			}
			for (MutableTreeNode n : nodes) {
				File from = ((FileNode) n).getFile();
				File to = new File(toDir, from.getName());
				if (!moveFile(from, to, nodes.length > 1)) {
					break;
				}
			}
			refresh((FileNode) node);
		}

		/**
		 * Nodes without a file are skipped, and the target is refreshed even when it is missing or
		 * nothing was copied.
		 */
		@Override
		protected void copyDragNode(DropTargetDropEvent dtde, MutableTreeNode[] nodes, MutableTreeNode node, int index) {
			File toDir = ((FileNode) node).getFile();
			if (toDir != null && toDir.exists()) {
				for (MutableTreeNode n : nodes) {
					File from = ((FileNode) n).getFile();
					if (from == null) {
						continue;
					}
					if (!copyFile(from, toDir, nodes.length > 1)) {
						break;
					}
				}
			}
			refresh((FileNode) node);
		}

		/**
		 * Rejects a move onto the folder that already holds the dragged nodes, comparing against
		 * the first node's parent; copies are always accepted here.
		 */
		@Override
		protected boolean checkDragAccept(DropTargetDragEvent e, MutableTreeNode[] nodes) {
			boolean ret = true;
			if (e.getDropAction() == DnDConstants.ACTION_MOVE) {
				if (getCurrentTargetParent().equals(nodes[0].getParent())) {
					ret = false;
				}
			}
			return ret;
		}
	}

	/**
	 * Adds drag highlighting, blue text for link entries and new items, the weak-selection
	 * background and file-type icons.
	 */
	private class FileTreeRenderer extends BasicTreeCellRenderer {
		private boolean weak;

		@Override
		public Color getBackgroundNonSelectionColor() {
			if (weak) {
				return UIColor.WEAK_SELECTION;
			}
			return super.getBackgroundNonSelectionColor();
		}

		@Override
		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
				boolean leaf, int row, boolean hasFocus) {
			// When the value is not the node at that row, only the text is set and the rest of the
			// renderer's state is left as it was.
			TreePath path = tree.getPathForRow(row);
			if (path == null || path.getLastPathComponent() == value) {
				super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
			} else {
				setText(tree.convertValueToText(value, sel, expanded, leaf, row, hasFocus));
				return this;
			}
			FileNode node = (FileNode) value;
			File file = node.getFile();
			// Dragged nodes are drawn as selected for the whole drag, even if the tree selection
			// changes.
			selected = selected || dragSourceHandler.getDragNodeSet().contains(node);
			if (!selected) {
				if (node.isLinkEntry()) {
					setForeground(Color.BLUE);
				}
			}
			if (file != null) {
				if (!selected && fileManager.isNewItem(file)) {
					setForeground(Color.BLUE);
				}
			}
			// Stored for getBackgroundNonSelectionColor, which swaps in the weak-selection colour
			// for that one row.
			weak = path != null && path.equals(weakSelection);
			// Cell sizing done inside treeWillExpand's nodeStructureChanged call skips the icon
			// lookup.
			if (refreshingFolder) {
				return this;
			}
			Icon icon = FileUIUtility.getIcon(node, getIcon());
			if (icon != null) {
				setIcon(icon);
			}
			return this;
		}
	}

	@Override
	public void treeWillCollapse(TreeExpansionEvent event) throws ExpandVetoException {

	}

	/**
	 * Expansion is never vetoed. Folders whose children are not ready expand at once and are
	 * filled when the background listing finishes; the listing runs on the refresh executor behind
	 * any queued refreshes.
	 */
	@Override
	public void treeWillExpand(TreeExpansionEvent event) throws ExpandVetoException {
		FileNode expanded = (FileNode) event.getPath().getLastPathComponent();
		if (expanded.areChildrenReady()) {
			return;
		}
		SwingWorker<List<FileNode>, Void> worker = new SwingWorker<List<FileNode>, Void>() {
			@Override
			protected List<FileNode> doInBackground() throws Exception {
				return expanded.retrieveChildren();
			}

			@Override
			protected void done() {
				refreshingFolder = true;
				try {
					List<FileNode> children = get();
					expanded.setChildren(children);
					getModel().nodeStructureChanged(expanded);
					tree.setCursor(Cursor.getDefaultCursor());
				} catch (InterruptedException | ExecutionException e) {
					LOGGER.log(Level.SEVERE, "Failed to refresh file tree", e);
				} finally {
					refreshingFolder = false;
				}
			}
		};
		// The wait cursor appears only if loading is still running after 200 ms. Example: a
		// listing that takes 50 ms never shows it.
		Timer timer = new Timer(200, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (!worker.isDone()) {
					tree.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				}
			}
		});
		timer.setRepeats(false);
		timer.start();
		executor.execute(worker);
	}

	/**
	 * Events are matched by exact class, so subclasses are ignored. File events re-list the
	 * working directory, and window-size events re-apply the saved split ratio.
	 */
	@Override
	public void onEvent(SimpleEvent event) {
		if (event.getClass().equals(FileEvent.class)) {
			if (lastUpdateTimeSpan > 1000) {
				return;
			}
			refreshWorkingDirectory();
		} else if (event.getClass().equals(WindowSizeSetEvent.class)) {
			double ratio = Rflow.settings().getRatio(Settings.SPLIT_FILE);
			SwingXUtility.setHorizontalSplit(splitPane, ratio);
		}
	}

	@Override
	public void lostOwnership(Clipboard clipboard, Transferable contents) {
	}

	/**
	 * Falls back to the weak selection when the tree has none; returns null when nothing applies
	 * or the paths are not siblings.
	 */
	private TreePath[] getSelectedPaths() {
		TreePath[] paths = tree.getSelectionPaths();
		if (paths == null || paths.length == 0) {
			if (weakSelection == null) {
				return null;
			}
			paths = new TreePath[] { weakSelection };
		}
		if (!TreeUtils.isSiblings(paths)) {
			return null;
		}
		return paths;
	}

	/**
	 * Wraps the selected nodes' files in a FileTransferable; returns null when there is no usable
	 * selection or no file in it.
	 */
	@Override
	public Item getSelectedItem() {
		TreePath[] paths = getSelectedPaths();
		if (paths == null) {
			return null;
		}
		List<File> selected = getFiles(paths);
		if (selected.isEmpty()) {
			return null;
		}
		return new FileTransferable(selected);
	}

	/**
	 * A real selection change always drops the weak selection before actions and listeners are
	 * updated.
	 */
	@Override
	public void valueChanged(TreeSelectionEvent e) {
		weakSelection = null;
		fileActions.updateTarget();
		dispatchItemSelectionEvent();
	}

	/**
	 * Every event goes to local handlers and to the global EventManager. Adjusting events, fired
	 * during a refresh, and weak ones stop there, so the preview is reloaded only for settled,
	 * real selections. It shows one BasicFileNode and is cleared for anything else.
	 */
	private void dispatchItemSelectionEvent() {
		ItemSelectionEvent syncEvent = new ItemSelectionEvent(getSelectedItem(), refreshing, weakSelection != null);
		eventSupport.dispatchEvent(syncEvent);
		EventManager.getInstance().dispatchEvent(syncEvent);
		if (syncEvent.isAdjusting() || syncEvent.isWeakSelection()) {
			return;
		}
		if (preview != null) {
			updateTabBusy(false);
			TreePath[] paths = getSelectedPaths();
			if (paths != null && paths.length == 1) {
				FileNode node = (FileNode) paths[0].getLastPathComponent();
				if (node instanceof BasicFileNode) {
					preview.setFileNode((BasicFileNode) node);
				} else {
					preview.clear();
				}
			} else {
				preview.clear();
			}
		}
	}

	/**
	 * After FileManager reports a change, the project home node and the first working-directory
	 * node are expanded when present.
	 */
	@Override
	public void handleChanged(ChangeEvent e) {
		if (fileManager.getProjectHomeFileNode() != null) {
			tree.expandPath(TreeUtils.getPath(fileManager.getProjectHomeFileNode(), null));
		}
		List<FileNode> working = fileManager.getNodes(WorkingDirectory.getWorkingDirectory());
		if (!working.isEmpty()) {
			tree.expandPath(TreeUtils.getPath(working.get(0), null));
		}
	}

	/**
	 * Type 0 only repaints. Other events name a file: focus events target the file itself, and the
	 * rest target its parent folder. A focus event selects that file if AUTO_SELECT_ITEM is on.
	 * Any other event schedules a debounced refresh of the folder.
	 */
	@Override
	public void itemChanged(final ItemEvent e) {
		if (e.getType() == 0) {
			repaint();
			return;
		}
		File file = FileManager.stringToFile(e.getName());
		if (file == null) {
			return;
		}
		final File targetFile = e.isFocusEventType() ? file : file.getParentFile();
		if (e.isFocusEventType()) {
			if (Rflow.settings().getValue(Settings.AUTO_SELECT_ITEM)) {
				// Queued on the refresh executor so the node lookup in done runs after pending
				// refreshes. Type 3 makes a real selection, and any other type a weak one.
				SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {
					@Override
					protected Void doInBackground() throws Exception {
						return null;
					}

					@Override
					protected void done() {
						List<FileNode> nodes = fileManager.getNodes(targetFile);
						if (nodes.isEmpty()) {
							return;
						}
						FileNode node = nodes.iterator().next();
						TreePath path = new TreePath(getModel().getPathToRoot(node));
						if (e.getType() == 3) {
							tree.setSelectionPath(path);
						} else {
							weakSelectPath(path);
						}
						toFront();
					}
				};
				executor.execute(worker);
			}
		} else {
			// Finished futures are pruned first, so the map holds only pending refreshes.
			for (Iterator<Map.Entry<File, Future<?>>> it = externalRefreshFutures.entrySet().iterator(); it
					.hasNext();) {
				if (it.next().getValue().isDone()) {
					it.remove();
				}
			}
			Future<?> existingRefresh = externalRefreshFutures.get(targetFile);
			if (existingRefresh != null && !existingRefresh.isDone()) {
				existingRefresh.cancel(false);
			}
			if (externalRefreshExecutor.isShutdown()) {
				return;
			}
			// Waits 200 ms, then refreshes on the event thread; a later event for the same folder
			// cancels this one first. Example: three events within 200 ms lead to a single
			// refresh. Type 2 events also mark the view's tab unread.
			ScheduledFuture<?> nextRefresh = externalRefreshExecutor.schedule(() -> SwingUtilities.invokeLater(() -> {
				refresh(targetFile);
				if (e.getType() == 2) {
					setUnread(true);
				}
			}), 200, TimeUnit.MILLISECONDS);
			externalRefreshFutures.put(targetFile, nextRefresh);
		}
	}

	@Override
	public App getApp() {
		return Apps.FILE;
	}

	/**
	 * Reacts only to type 1 events from the R client and re-lists the working directory when the
	 * threshold allows it.
	 */
	private class RItemEventHandler implements ItemEventHandler {
		@Override
		public void itemChanged(ItemEvent e) {
			if (e.getType() != 1) {
				return;
			}
			if (lastUpdateTimeSpan < 300l) {
				refreshWorkingDirectory();
			}
		}
	}

	/**
	 * Only a change of the hidden-files setting re-lists the tree; every other key is ignored.
	 */
	private class SettingsListener implements ValueChangeEventHandler {
		@Override
		public void valueChanged(ValueChangeEvent event) {
			if (!Settings.SHOW_HIDDEN_FILES.equals(event.getKey())) {
				return;
			}
			refreshRoot();
		}
	}

	/**
	 * Saves the split ratio when one can be read and shuts down the external-refresh scheduler,
	 * which makes itemChanged stop scheduling refreshes.
	 */
	@Override
	public void rflowWillShutdown() {
		Double ratio = SwingXUtility.getHorizontalRatio(splitPane);
		if (ratio != null) {
			Rflow.settings().putValue(Settings.SPLIT_FILE, ratio);
		}
		externalRefreshExecutor.shutdown();
	}

	@Override
	public void rflowProjectDidStart() {
		toFront();
	}

	@Override
	public void rflowProjectWillEnd() {
	}
}
