/*
 * Serves as a fixed-order row header. install puts it in a scroll pane's row header with its own
 * header in the upper-left corner, and copies the main table's font and row height so the rows
 * line up.
 */
package com.cysalix.rflow.ui.common.table;

import java.awt.Dimension;

import javax.swing.JScrollPane;
import javax.swing.JTable;

public class RowHeaderTable extends JTable {

  public RowHeaderTable() {
    getTableHeader().setReorderingAllowed(false);
  }

  public void install(JScrollPane scrollPane, JTable table, int width) {
    scrollPane.setRowHeaderView(this);
    scrollPane.setCorner(
      JScrollPane.UPPER_LEFT_CORNER,
      getTableHeader()
    );
    Dimension dim = new Dimension(width, table.getPreferredSize().height);
    scrollPane.getRowHeader().setPreferredSize(dim);
    getColumnModel().getColumn(0).setResizable(false);
    setFont(table.getFont());
    setRowHeight(table.getRowHeight());
  }

}
