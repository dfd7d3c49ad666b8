/*
 * Keeps the single task history for the current project. This is a Swing tree model over a root
 * task group, a tree-table model built over the same root's tree-table node, and a second tree of
 * saved sessions. As a TreeModelListener on the live model, it registers or unregisters itself as
 * task event handler on every task in an inserted or removed subtree. It then forwards each change
 * to the tree table by mapping the parent task to its tree-table node. On project start it lists
 * saved logs from the log directory; on project end it saves the live tree to YAML, empties it and
 * resets the saved tree.
 */
package com.cysalix.rflow.core.feature.history;

import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.core.base.RflowEventHandler;
import com.cysalix.rflow.core.task.SavedTaskGroup;
import com.cysalix.rflow.core.task.Task;
import com.cysalix.rflow.core.task.TaskEvent;
import com.cysalix.rflow.core.task.TaskEventHandler;
import com.cysalix.rflow.core.task.TaskGroup;
import com.cysalix.rflow.ui.common.component.TreeIterator;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.apache.commons.io.FilenameUtils;
import org.jdesktop.swingx.tree.TreeModelSupport;
import org.jdesktop.swingx.treetable.DefaultTreeTableModel;
import org.jdesktop.swingx.treetable.TreeTableNode;

public class HistoryManager implements RflowEventHandler, TaskEventHandler, TreeModelListener {
  private static final Logger LOGGER =
    Logger.getLogger(HistoryManager.class.getName());
  private DefaultTreeModel treeModel;
  private Task root = new TaskGroup(null, "Root");
  private DefaultTreeModel oldTreeModel;
  private Task oldRoot;
  private TaskTreeTableModel treeTableModel;
  private static HistoryManager instance;

  static {
    instance = new HistoryManager();
  }

  private static final TimeZone UTC = TimeZone.getTimeZone("UTC");
  private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS");
  /**
   * Both formats use the same pattern. DATE_FORMAT is switched to UTC in the static block below,
   * while LOCAL_DATE_FORMAT keeps the default zone. Parsing with one and formatting with the other
   * therefore converts a UTC file name into local time.
   */
  private static final SimpleDateFormat LOCAL_DATE_FORMAT = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS");

  static {
    DATE_FORMAT.setTimeZone(UTC);
  }

  private HistoryManager() {
    treeModel = new DefaultTreeModel(root, true);
    // The listener is attached before any task is added, so every later insertion through
    // treeModel reaches treeNodesInserted.
    treeModel.addTreeModelListener(this);

    oldRoot = new TaskGroup(null, "Root");
    oldTreeModel = new DefaultTreeModel(oldRoot, true);

    // The tree table shares the root task's tree-table node. The three column names match the
    // three columns that TaskTreeTableNode reports.
    treeTableModel = new TaskTreeTableModel(root.getTreeTableNode(),
      Lists.newArrayList("Title", " ", "Result"));

    Rflow.getInstance().addRflowEventHandler(this);
  }

  public static HistoryManager getInstance() {
    return instance;
  }

  public Task getRoot() {
    return root;
  }

  public DefaultTreeModel getTreeModel() {
    return treeModel;
  }

  public DefaultTreeModel getOldTreeModel() {
    return oldTreeModel;
  }

  public DefaultTreeTableModel getTreeTableModel() {
    return treeTableModel;
  }

  public void add(Task task) {
    // Inserting through the tree model rather than the node itself fires treeNodesInserted, which
    // registers handlers and updates the tree table. The task becomes the last child.
    treeModel.insertNodeInto(task, root, root.getChildCount());
  }

  public void remove(int index) {
    treeModel.removeNodeFromParent((Task) root.getChildAt(index));
  }

  public void remove(Task task) {
    treeModel.removeNodeFromParent(task);
  }

  @Override
  public void rflowProjectDidStart() {
    // Load saved history logs; file names are UTC timestamps.
    File[] list = Rflow.project().getLogDir().listFiles();
    if (list == null) {
      return;
    }
    for (File f : list) {
      try {
        // Once the extension is stripped, the name is parsed as UTC and re-formatted in the local
        // zone as the group's title. A file whose name does not parse is logged and skipped, and
        // the remaining files still load.
        Date d = DATE_FORMAT.parse(FilenameUtils.removeExtension(f.getName()));
        String timestamp = LOCAL_DATE_FORMAT.format(d);
        SavedTaskGroup historyTaskGroup = new SavedTaskGroup(timestamp, f);
        oldRoot.add(historyTaskGroup);
      } catch (Exception e) {
        LOGGER.log(Level.SEVERE, e.getMessage(), e);
      }
    }

    // oldRoot.add fires no model events, so a single reload after the loop makes views pick up the
    // new groups.
    oldTreeModel.reload();
  }

  @Override
  public void rflowProjectWillEnd() {
    // Save the current history as a timestamped YAML log.
    if (root.getChildCount() > 0) {
      // The name is the current UTC time in the same pattern that rflowProjectDidStart parses, so
      // the saved file is listed again on the next project start.
      String timestamp = DATE_FORMAT.format(Calendar.getInstance(UTC).getTime());
      try {
        root.storeToYaml(new File(Rflow.project().getLogDir(), timestamp + ".yaml"));
      } catch (IOException e) {
        LOGGER.log(Level.SEVERE, e.getMessage(), e);
      }
    }

    // Removing from the last index down keeps the remaining indices valid. Each removal fires
    // treeNodesRemoved, which unregisters the handlers and updates the tree table.
    for (int i = root.getChildCount() - 1; i >= 0; --i) {
      remove(i);
    }
 
    // A fresh root drops the saved-session groups loaded for the project that is ending.
    oldRoot = new TaskGroup(null, "Root");
    oldTreeModel.setRoot(oldRoot);
    oldTreeModel.reload();
  }

  @Override
  public void rflowWillShutdown() {
  }

  @Override
  public void taskStateChanged(TaskEvent e) {
    // The update is queued onto the Swing event thread, whatever thread reports the change.
    // nodeChanged then fires treeNodesChanged, which is forwarded to the tree table.
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        treeModel.nodeChanged(e.getTask());
      }
    });
  }
  
  private TreePath getTreeTableModelPath(TreeModelEvent e) {
    // The event path ends at the parent of the affected children. That parent's tree-table node,
    // traced to its root, gives the matching path in the tree-table model.
    Task parent = (Task) e.getTreePath().getLastPathComponent();
    return new TreePath(treeTableModel.getPathToRoot(parent.getTreeTableNode()));
  }

  @Override
  public void treeNodesChanged(TreeModelEvent e) {
    treeTableModel.getModelSupport().fireChildrenChanged(getTreeTableModelPath(e),
      e.getChildIndices(), e.getChildren());
  }

  @Override
  public void treeNodesInserted(TreeModelEvent e) {
    Object[] children = e.getChildren();
    // An event without children registers nothing and sends no event to the tree table.
    if (children == null) {
      return;
    }

    for (Object child : children) {
      Task task = (Task) child;

      TreeIterator it = new TreeIterator(task);
      while (it.hasNext()) {
        Task t = (Task) it.next();
        // The iterator walks the subtree of each inserted task, so a whole inserted group gets the
        // handler. The contains check avoids adding it twice.
        if (!t.containsTaskEventHandler(this)) {
          t.addTaskEventHandler(this);
        }
      }
    }

    treeTableModel.getModelSupport().fireChildrenAdded(getTreeTableModelPath(e),
      e.getChildIndices(), e.getChildren());
  }

  @Override
  public void treeNodesRemoved(TreeModelEvent e) {
    Object[] children = e.getChildren();
    if (children == null) {
      return;
    }

    for (Object child : children) {
      Task task = (Task) child;

      TreeIterator it = new TreeIterator(task);
      while (it.hasNext()) {
        Task t = (Task) it.next();
        // This undoes the registration done on insertion, so removed tasks no longer trigger node
        // updates here.
        t.removeTaskEventHandler(this);
      }
    }

    treeTableModel.getModelSupport().fireChildrenRemoved(getTreeTableModelPath(e),
      e.getChildIndices(), e.getChildren());
  }

  @Override
  public void treeStructureChanged(TreeModelEvent e) {
    treeTableModel.getModelSupport().fireTreeStructureChanged(getTreeTableModelPath(e));
  }

  /**
   * Exposes the protected modelSupport so this manager can fire fine-grained tree-table events for
   * changes made through treeModel.
   */
  private static class TaskTreeTableModel extends DefaultTreeTableModel {
    public TaskTreeTableModel(TreeTableNode root, List<?> columnNames) {
      super(root, columnNames);
    }

    public TreeModelSupport getModelSupport() {
      return modelSupport;
    }
  }
}
