/*
 * Shows a DataTableModel one block of rows at a time, with a toolbar for first, previous, next and
 * last and an optional refresh button. Button clicks go through actionPerformed to showPage for
 * models that can jump to any row, or to showNext for forward-only models. Both load the block
 * into the model and then call the private setRange, which updates the row label and enables or
 * disables the buttons. The current block index lives in the page field, and setModel resets it
 * for each new model.
 */
package com.cysalix.rflow.ui.common.table;

import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.base.Icons;
import com.cysalix.rflow.ui.common.util.DataTable;
import com.cysalix.rflow.ui.common.util.Refreshable;
import com.cysalix.rflow.ui.util.UIUtility;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.table.AbstractTableModel;

public class DataTablePanel extends JPanel implements ActionListener {
  private static final Logger LOGGER = Logger
      .getLogger(DataTablePanel.class.getName());

  private DataTableModel model;
  private DataTable dataTable;
  private JButton first;
  private JButton back;
  private JButton next;
  private JButton last;
  private JLabel rowLabel;
  private JButton refresh;
  /**
   * Zero-based index of the shown block. Forward-only models start at -1 so that the increment in
   * showNext yields block 0.
   */
  private int page;
  private JToolBar toolBar;
  private Refreshable refreshable;

  public DataTablePanel(Refreshable refreshable) {
    this.refreshable = refreshable;

    setLayout(new BorderLayout());

    dataTable = new DataTable();
    dataTable.getTable().setFont(new Font("Monospaced", Font.PLAIN, 12));
    dataTable.getRowHeaderTable().setFont(dataTable.getTable().getFont());
    add(dataTable);

    first = createButton(
      "16/resultset_first.png", 
      "first", 
      Messages.getString("Action.first")
    );
    back = createButton(
      "16/resultset_previous.png", 
      "back", 
      Messages.getString("Action.previous")
    );
    next = createButton(
      "16/resultset_next.png",
      "next",
      Messages.getString("Action.next")
    );
    last = createButton( 
      "16/resultset_last.png", 
      "last", 
      Messages.getString("Action.last")
    );
    // The refresh button exists only when a Refreshable is supplied. The toolbar and
    // actionPerformed both rely on it staying null otherwise.
    if (refreshable != null) {
      refresh = createButton(
        "16/update.png", 
        "refresh",
        Messages.getString("Action.refresh")
      );
    }

    rowLabel = new JLabel();

    toolBar = new JToolBar();
    toolBar.add(first);
    toolBar.add(back);
    toolBar.add(next);
    toolBar.add(last);
    toolBar.add(Box.createHorizontalStrut(5));
    toolBar.add(rowLabel);
    if (refresh != null) {
      toolBar.add(Box.createHorizontalStrut(5));
      toolBar.add(refresh);
    }
    toolBar.setFloatable(false);
    add(toolBar, BorderLayout.NORTH);

    // Installs the empty NullDataTableModel, so the buttons and label start in a consistent state.
    // At this point this.model is still null, so nothing is disposed.
    setModel(null);
  }

  private JButton createButton(
      String iconPath,
      String command,
      String toolTipText) {
    JButton button = new JButton(Icons.getIcon(iconPath));
    button.setActionCommand(command);
    button.setToolTipText(toolTipText);
    button.addActionListener(this);
    button.setFocusable(false);
    return button;
  }

  private JTable getTable() {
    return dataTable.getTable();
  }

  private JTable getRowHeaderTable() {
    return dataTable.getRowHeaderTable();
  }

  public void setModel(DataTableModel model) {
    // The outgoing model is disposed before it is replaced, so its resources are released even
    // when the new model is the same placeholder type.
    if (this.model != null) {
      this.model.dispose();
    }
    if (model == null) {
      model = new NullDataTableModel();
    }
    this.model = model;
    getTable().setModel(model);
    getRowHeaderTable().setModel(new RowHeaderDataTableModel(model));

    first.setEnabled(false);
    back.setEnabled(!model.isForwardOnly());
    if (model.isForwardOnly()) {
      // Set to -1 because showNext increments first. The first block therefore covers offset 0 and
      // the label shows "1 - n".
      this.page = -1;
      showNext();
    } else {
      this.page = 0;
      showPage(page);
    }

    UIUtility.resizeColumns(getTable().getTableHeader(), 100);
    UIUtility.resizeColumn(getRowHeaderTable().getTableHeader(), 0, 100);
    UIUtility.setPreferredWidth(
      getRowHeaderTable().getPreferredSize().width,
      dataTable.getRowHeader()
    );

    dataTable.revalidate();
  }

  /**
   * The last page is detected when the model returns fewer rows than its page size, or when the
   * end offset equals a known total. For example, block 2 with page size 1000 and 400 loaded rows
   * gives "2001 - 2400". With a total of 3000 and a full block at offset 2000, the end is 3000 and
   * equals the total.
   */
  private void setRange(int offset, int pageSize) {
    boolean lastPageReached = false;
    int last = offset + pageSize;
    if (model.getRowCount() < model.getPageSize()) {
      last = offset + model.getRowCount();
      lastPageReached = true;
    }
    String rowText = (offset + 1) + " - " + last;
    if (model.isTotalRow()) {
      rowText = rowText + " / " + model.getTotalRow();
      // getTotalRow is an Integer that unboxes here, so this is a numeric comparison with last.
      if (model.getTotalRow() == last) {
        lastPageReached = true;
      }
    }
    rowLabel.setText(rowText);

    // Going to the start needs a nonzero offset, and forward-only models must also report that
    // they can rewind.
    first.setEnabled(
        offset != 0 && (!model.isForwardOnly() || model.canGoFirst()));
    back.setEnabled(!model.isForwardOnly() && offset != 0);
    next.setEnabled(model.hasNext() && lastPageReached == false);
    this.last.setEnabled(model.hasNext() && lastPageReached == false);
  }

  private void scrollToTop() {
    getTable().scrollRectToVisible(getTable().getCellRect(0, 0, true));
  }

  public void goFirst() {
    try {
      if (model.isForwardOnly()) {
        if (model.canGoFirst()) {
          model.first();
          page = -1;
          showNext();
        }
      } else {
        page = 0;
        showPage(page);
      }
      scrollToTop();
    } catch (Exception e) {
      LOGGER.log(Level.SEVERE, "Failed to move to first.", e);
    }
  }

  public void goLast() {
    if (model.isForwardOnly() == false) {
      if (model.isTotalRow() && model.getTotalRow() > 0) {
        // Jumps straight to the block holding the last row. A total of 2500 with page size 1000
        // gives (2499)/1000 = 2, the block at offset 2000.
        page = (model.getTotalRow() - 1) / model.getPageSize();
        showPage(page);
      } else {
        // With no known total, the loop steps one block at a time. next is disabled before each
        // step, and only setRange re-enables it while more rows remain. If a step fails, it stays
        // disabled and the loop ends.
        while (next.isEnabled()) {
          next.setEnabled(false);
          showPage(++page);
        }
      }
    } else {
      while (next.isEnabled()) {
        next.setEnabled(false);
        showNext();
      }
    }
    getTable()
        .scrollRectToVisible(
            getTable().getCellRect(model.getRowCount() - 1, 0, true));
  }

  public void showPage(int page) {
    try {
      if (page < 0) {
        return;
      }
      int pageSize = model.getPageSize();
      // The model is loaded first, because setRange reads the new row count to build the label and
      // button states.
      model.setRange(pageSize * page, pageSize);
      setRange(page * pageSize, pageSize);
      scrollToTop();
    } catch (Exception e) {
      LOGGER.log(
        Level.SEVERE,
        "Failed to move to page " + page + "." , e
      );
    }
  }

  public void showNext() {
    try {
      int pageSize = model.getPageSize();
      page++;
      model.next(pageSize);
      setRange(page * pageSize, pageSize);
      scrollToTop();
    } catch (Exception e) {
      LOGGER.log(Level.SEVERE, "Failed to move to next page .", e);
    }
  }

  public void dispose() {
    if (model != null) {
      model.dispose();
    }
  }

  public void actionPerformed(ActionEvent ev) {
    if (model == null) {
      return;
    }
    String cmd = ev.getActionCommand();
    if (cmd.equals("back")) {
      // Going back is possible only for models that allow any row to be read, and only after the
      // first block.
      if (model.isForwardOnly() == false && page > 0) {
        showPage(--page);
      }
    } else if (cmd.equals("next")) {
      if (model.isForwardOnly()) {
        showNext();
      } else {
        showPage(++page);
      }
    } else if (cmd.equals("first")) {
      goFirst();
    } else if (cmd.equals("last")) {
      goLast();
    } else if (cmd.equals("refresh") && refreshable != null) {
      refreshable.refresh();
    }
  }

  /**
   * A one-column table whose row count follows the main model. Its cells come from
   * getRowHeaderValueAt, which by default numbers the loaded rows from 1 within the current block.
   */
  private class RowHeaderDataTableModel extends AbstractTableModel {
    private DataTableModel model;

    public RowHeaderDataTableModel(DataTableModel model) {
      this.model = model;
    }

    public int getRowCount() {
      return model.getRowCount();
    }

    public int getColumnCount() {
      return 1;
    }

    public String getColumnName(int column) {
      return " ";
    }

    public Class<?> getColumnClass(int column) {
      return model.getRowHeaderClass();
    }

    public Object getValueAt(int rowIndex, int columnIndex) {
      return model.getRowHeaderValueAt(rowIndex);
    }
  }
}
