/*
 * Shows a JTable in a scroll pane with a second table as its row header, and copies the selected
 * part of it, with or without column and row names, to the system clipboard. The mouse handlers
 * for the cells, the column header and the row header switch the main table between cell,
 * whole-column and whole-row selection by setting its rowSelectionAllowed and
 * columnSelectionAllowed flags. The copy methods read those same flags to decide which rows and
 * columns to export. Selection made in the row header is copied into the main table, and the row
 * header repaints whenever the main table's selection or row-selection flag changes, so its
 * highlight follows. Keyboard shortcuts and menu items share one Actions map, installed on both
 * tables.
 */
package com.cysalix.rflow.ui.common.util;

import com.cysalix.rflow.ui.common.component.Actions;
import com.cysalix.rflow.ui.common.component.RowHeaderResizer;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.common.table.TableDataTransferable;
import com.cysalix.rflow.ui.util.UIUtility;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.ToolTipManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

import org.apache.commons.lang3.ArrayUtils;
import org.pushingpixels.substance.api.ColorSchemeAssociationKind;
import org.pushingpixels.substance.api.ComponentState;
import org.pushingpixels.substance.api.SubstanceLookAndFeel;
import org.pushingpixels.substance.api.renderers.SubstanceDefaultTableCellRenderer;
import org.pushingpixels.substance.internal.utils.SubstanceColorSchemeUtilities;
import org.pushingpixels.substance.internal.utils.SubstanceColorUtilities;

/**
 * 基礎的なデータテーブル
 */
public class DataTable extends JScrollPane {

  /**
   * Keys that DataTableActions registers and that the menu builders look up, so each key must
   * match between put and get.
   */
  private static final String ACTION_COPY = "COPY";
  private static final String ACTION_COPY_WITH_COLNAME = "COPY_WITH_COLNAME";
  private static final String ACTION_COPY_WITH_ROWNAME = "COPY_WITH_ROWNAME";
  private static final String ACTION_COPY_WITH_COL_AND_ROW_NAMES = "COPY_WITH_COL_AND_ROW_NAMES";
  private static final String ACTION_SELECT_ALL = "SELECT_ALL";
  private static final String ACTION_COPY_COLUMN_NAMES = "COPY_COLUMN_NAMES";
  private static final String ACTION_COPY_ROW_NAMES = "COPY_ROW_NAMES";

  /**
   * Initialized before the constructor body runs, which matters because the RowHeaderTable
   * constructor reads this field to attach its listeners.
   */
  private JTable table = new TableImpl();
  /**
   * Row names are read from column 0 of this table, both for copying and for the corner header
   * name.
   */
  private JTable rowHeaderTable;
  private DataTableActions actions;

  public DataTable() {
    // TableImpl only supplies tooltip text, and Swing shows it only for components registered with
    // the shared ToolTipManager.
    ToolTipManager.sharedInstance().registerComponent(table); // register a table to display tooltips.
    // With auto resize off, columns keep their widths and the pane scrolls horizontally instead of
    // squeezing every column into the visible width.
    table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
    // Turns on both row and column selection, which is the "cell mode" that the mouse handlers and
    // SelectAll return the table to.
    table.setCellSelectionEnabled(true);
    table.addMouseListener(new TableMouseHandler());
    table.setTableHeader(new DataTableHeader(table.getColumnModel()));
    table.getTableHeader().setReorderingAllowed(false); // Disables changing of column orders.
    table.getTableHeader().addMouseListener(new HeaderMouseHandler());

    // Timestamp and Time extend java.util.Date, so without these entries JTable would use its date
    // renderer, which formats only the date part; a plain label renderer shows each value's
    // toString, time included.
    if (SubstanceLookAndFeel.isCurrentLookAndFeel()) {
      table.setDefaultRenderer(Timestamp.class, new SubstanceDefaultTableCellRenderer());
      table.setDefaultRenderer(Time.class, new SubstanceDefaultTableCellRenderer());
      table.putClientProperty("substancelaf.tableLeadingVerticalLine", false);
    } else {
      table.setDefaultRenderer(Timestamp.class, new DefaultTableCellRenderer());
      table.setDefaultRenderer(Time.class, new DefaultTableCellRenderer());
    }

    UIUtility.setAutoResizeSupport(table);

    // Created only after table is set up, because its constructor copies the row height and grid
    // color from table and listens to table's selection.
    rowHeaderTable = new RowHeaderTable();
    if (SubstanceLookAndFeel.isCurrentLookAndFeel()) {
      rowHeaderTable.putClientProperty("substancelaf.tableLeadingVerticalLine", false);
    }

    this.setViewportView(table);

    this.setRowHeaderView(rowHeaderTable);
    // Puts the row header's own column header in the upper-left corner, so that cell lines up with
    // the column header row.
    this.setCorner(ScrollPaneConstants.UPPER_LEFT_CORNER, rowHeaderTable.getTableHeader());

    RowHeaderResizer.install(this);
    // When the row header viewport scrolls by itself, this listener moves the main viewport to the
    // same vertical position.
    this.getRowHeader().addChangeListener(new RowHeaderChangeListener());

    actions = new DataTableActions();
    // Installed on both tables so the copy and select-all shortcuts work whichever of them holds
    // the focus.
    actions.installActions(table, false, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    actions.installActions(rowHeaderTable, false, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
  }

  public JTable getTable() {
    return table;
  }

  public JTable getRowHeaderTable() {
    return rowHeaderTable;
  }

  public Actions getActions() {
    return actions;
  }

  /**
   * Picks the area to copy from the selection mode. In column mode (row selection off) it copies
   * every row of the selected columns, in row mode (column selection off) every column of the
   * selected rows, and in cell mode the selected rows crossed with the selected columns. Example:
   * in column mode with view columns 1 and 3 selected in a 4-row table, withColumnNames gives 5
   * rows of 2 values.
   */
  public void copy(boolean withColumnNames, boolean withRowNames) {
    int[] cols = table.getSelectedColumns();
    int[] rows = table.getSelectedRows();
    // A disabled axis counts as "nothing chosen" on that axis, which routes the call to the
    // column-only or row-only branch below. If both axes end up empty, the method returns and the
    // clipboard is left unchanged.
    if (!table.getRowSelectionAllowed())
      rows = new int[0];
    if (!table.getColumnSelectionAllowed())
      cols = new int[0];
    if (cols.length == 0 && rows.length == 0) {
      return;
    }
    // Only an initial capacity for the list; the +1 leaves room for the optional name row.
    int rowsSize;
    if (table.getRowSelectionAllowed()) {
      rowsSize = rows.length + 1;
    } else {
      rowsSize = table.getRowCount() + 1;
    }

    List<List<String>> rowList = new ArrayList<List<String>>(rowsSize);

    // Column mode: an optional header line, then every table row restricted to the selected
    // columns.
    if (cols.length > 0 && rows.length == 0) {
      if (withColumnNames) {
        List<String> row = new ArrayList<String>(cols.length + 1);
        if (withRowNames) {
          // The row header's column name becomes the corner cell, so the name row stays aligned
          // with the data rows that start with a row name.
          row.add(stringValue(rowHeaderTable.getColumnName(0)));
        }
        for (int iCol = 0; iCol < cols.length; ++iCol) {
          row.add(stringValue(table.getColumnName(cols[iCol])));
        }
        rowList.add(row);
      }
      for (int iRow = 0; iRow < table.getRowCount(); ++iRow) {
        List<String> row = new ArrayList<String>(cols.length + 1);
        if (withRowNames) {
          row.add(stringValue(rowHeaderTable.getValueAt(iRow, 0)));
        }
        for (int iCol = 0; iCol < cols.length; ++iCol) {
          row.add(stringValue(table.getValueAt(iRow, cols[iCol])));
        }
        rowList.add(row);
      }
    } else if (cols.length == 0 && rows.length > 0) {
      // Row mode: the header line and the data both span every column of the table.
      if (withColumnNames) {
        List<String> row = new ArrayList<String>(table.getColumnCount() + 1);
        if (withRowNames) {
          row.add(stringValue(rowHeaderTable.getColumnName(0)));
        }
        for (int iCol = 0; iCol < table.getColumnCount(); ++iCol) {
          row.add(stringValue(table.getColumnName(iCol)));
        }
        rowList.add(row);
      }
      for (int iRow_ = 0; iRow_ < rows.length; ++iRow_) {
        List<String> row = new ArrayList<String>(table.getColumnCount() + 1);
        if (withRowNames) {
          row.add(stringValue(rowHeaderTable.getValueAt(rows[iRow_], 0)));
        }
        for (int iCol = 0; iCol < table.getColumnCount(); ++iCol) {
          row.add(stringValue(table.getValueAt(rows[iRow_], iCol)));
        }
        rowList.add(row);
      }
    } else if (cols.length > 0 && rows.length > 0) {
      // Cell mode: the name row and each selected row are limited to the selected columns, taken
      // in the order getSelectedColumns returns them.
      if (withColumnNames) {
        List<String> row = new ArrayList<String>(cols.length + 1);
        if (withRowNames) {
          row.add(stringValue(rowHeaderTable.getColumnName(0)));
        }
        for (int iCol_ = 0; iCol_ < cols.length; ++iCol_) {
          row.add(stringValue(table.getColumnName(cols[iCol_])));
        }
        rowList.add(row);
      }
      for (int iRow_ = 0; iRow_ < rows.length; ++iRow_) {
        List<String> row = new ArrayList<String>(cols.length + 1);
        if (withRowNames) {
          row.add(stringValue(rowHeaderTable.getValueAt(rows[iRow_], 0)));
        }
        for (int iCol_ = 0; iCol_ < cols.length; ++iCol_) {
          row.add(stringValue(table.getValueAt(rows[iRow_], cols[iCol_])));
        }
        rowList.add(row);
      }
    }

    // Hands the nested list to TableDataTransferable, which decides the clipboard format; no owner
    // is passed, so this class is not notified when the clipboard content is replaced.
    Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new TableDataTransferable(rowList), null);
  }

  /**
   * Maps null cells to an empty string, so missing values copy as blanks rather than the text
   * "null".
   */
  private String stringValue(Object o) {
    return o == null ? "" : o.toString();
  }

  /**
   * In cell or column mode it copies the selected column names; in row mode, or when nothing is
   * selected, it copies every column name. Example: columns A, B, C with B and C selected gives
   * "B\tC", with no trailing tab.
   */
  public void copyColumnNames() {
    int[] indices = table.getSelectedColumns();
    if (!table.getColumnSelectionAllowed()) {
      indices = new int[0];
    }

    StringBuilder buf = new StringBuilder();

    boolean all = indices.length == 0;
    int size = all ? table.getColumnCount() : indices.length;
    for (int i = 0; i < size; i++) {
      int ix = all ? i : indices[i];
      buf.append(table.getColumnName(ix));
      if (i != size - 1) {
        buf.append('\t');
      }
    }
    UIUtility.copyToClipboard(buf.toString());
  }

  /**
   * Same rule as copyColumnNames but for rows, joining each row's column-0 row header value with
   * newlines; in column mode, or with no selection, every row is copied.
   */
  public void copyRowNames() {
    int[] indices = table.getSelectedRows();
    if (!table.getRowSelectionAllowed()) {
      indices = new int[0];
    }

    StringBuilder buf = new StringBuilder();

    boolean all = indices.length == 0;
    int size = all ? table.getRowCount() : indices.length;
    for (int i = 0; i < size; i++) {
      int ix = all ? i : indices[i];
      buf.append(rowHeaderTable.getValueAt(ix, 0));
      if (i != size - 1) {
        buf.append('\n');
      }
    }
    UIUtility.copyToClipboard(buf.toString());
  }

  /**
   * Builds a new menu on each call, but its items share the Action instances from the actions map.
   */
  public JMenu getCopyMenu() {
    JMenu copyMenu = new JMenu(Messages.getString("Action.copy"));

    copyMenu.add(actions.get(ACTION_COPY));
    copyMenu.add(getCopyWithNameMenu());

    return copyMenu;
  }

  public JMenu getCopyWithNameMenu() {
    JMenu copyWithNameMenu = new JMenu(Messages.getString("Action.copy_with_names"));

    copyWithNameMenu.add(actions.get(ACTION_COPY_WITH_COLNAME));
    copyWithNameMenu.add(actions.get(ACTION_COPY_WITH_ROWNAME));
    copyWithNameMenu.add(actions.get(ACTION_COPY_WITH_COL_AND_ROW_NAMES));
    return copyWithNameMenu;
  }

  /**
   * Reads the table from the event source, so these helpers work for events on both the main table
   * and the row header. columnAtPoint and rowAtPoint return -1 when the point is outside any cell.
   */
  private static int getColumn(MouseEvent e) {
    JTable table = (JTable) e.getSource();
    return table.convertColumnIndexToModel(table.columnAtPoint(e.getPoint()));
  }

  private static int getRow(MouseEvent e) {
    JTable table = (JTable) e.getSource();
    return table.convertRowIndexToModel(table.rowAtPoint(e.getPoint()));
  }

  /**
   * True only when the point lies over an actual cell, not the empty area below the last row or
   * past the last column.
   */
  private static boolean isInsideTable(MouseEvent e) {
    int col = getColumn(e);
    int row = getRow(e);
    return col >= 0 && row >= 0;
  }

  /**
   * A new menu is built on each call. The three create*PopupMenu hooks below let subclasses supply
   * a different menu per area, and returning null from a hook makes the handlers show no menu.
   */
  protected JPopupMenu createDefaultPopupMenu() {
    JPopupMenu menu = new JPopupMenu();

    menu.add(actions.get(ACTION_COPY));
    menu.add(getCopyWithNameMenu());
    menu.add(actions.get(ACTION_COPY_COLUMN_NAMES));
    menu.add(actions.get(ACTION_COPY_ROW_NAMES));
    menu.addSeparator();
    menu.add(actions.get(ACTION_SELECT_ALL));

    return menu;
  }

  protected JPopupMenu createTablePopupMenu() {
    return createDefaultPopupMenu();
  }

  protected JPopupMenu createColumnHeaderPopupMenu() {
    return createDefaultPopupMenu();
  }

  protected JPopupMenu createRowHeaderPopupMenu() {
    return createDefaultPopupMenu();
  }

  /**
   * Hook for subclasses: when it returns false, header clicks no longer switch to column
   * selection, but a right-click still opens the header menu.
   */
  protected boolean columnSelectionEnabled() {
    return true;
  }

  private static class TableImpl extends JTable {

    public String getToolTipText(MouseEvent e) {
      return UIUtility.getTableToolTip(e);
    }
  }

  /**
   * Column header whose tooltip text comes from UIUtility for the mouse position.
   */
  private static class DataTableHeader extends JTableHeader {

    public DataTableHeader(TableColumnModel cm) {
      super(cm);
    }

    public String getToolTipText(MouseEvent e) {
      return UIUtility.getTableHeaderToolTip(e);
    }
  }

  /**
   * Left press on a cell returns to cell mode and clears the row header; JTable's own mouse
   * handling then selects the cell.
   */
  private class TableMouseHandler extends MouseAdapter {

    public void mousePressed(MouseEvent e) {
      if (UIUtility.isLeftMouseButton(e)) { // 左-->items select
        if (isInsideTable(e)) {
          table.setColumnSelectionAllowed(true);
          table.setRowSelectionAllowed(true);
          rowHeaderTable.clearSelection();
        }
      } else if (UIUtility.isRightMouseButton(e)) { // 右-->Menu
        if (isInsideTable(e)) {

          // An axis whose selection is turned off counts as already covering the click. Example:
          // in column mode with column 2 selected, a right-click at row 5, column 2 keeps the
          // column selection, so Copy still exports the whole column.
          boolean colSelected = !table.getColumnSelectionAllowed()
              || ArrayUtils.contains(table.getSelectedColumns(), getColumn(e));
          boolean rowSelected = !table.getRowSelectionAllowed()
              || ArrayUtils.contains(table.getSelectedRows(), getRow(e));
          // The click is outside the current selection, so switch to cell mode and select just the
          // clicked cell, so the menu acts on what was clicked.
          if (!(colSelected && rowSelected)) {
            table.setColumnSelectionAllowed(true);
            table.setRowSelectionAllowed(true);
            rowHeaderTable.clearSelection();
            table.changeSelection(getRow(e), getColumn(e), false, false);
          }
          JPopupMenu menu = createTablePopupMenu();
          if (menu != null) {
            menu.show(table, e.getPoint().x, e.getPoint().y);
          }
        }
      }
    }
  }

  /**
   * A header press puts the table in column mode: row selection off, column selection on, and the
   * pressed column selected (extended with Ctrl or Shift).
   */
  private class HeaderMouseHandler extends MouseAdapter {

    public void mousePressed(MouseEvent e) {
      // Leaves alone events that an earlier listener has already consumed.
      if (e.isConsumed()) {
        return;
      }

      JTableHeader header = (JTableHeader) e.getSource();
      int column = table.convertColumnIndexToModel(header.columnAtPoint(e.getPoint()));
      if (column >= 0) {
        if (columnSelectionEnabled()) {
          table.setColumnSelectionAllowed(true);
          table.setRowSelectionAllowed(false);
          // changeSelection needs a row index, so the current lead row is reused, or row 0 when
          // nothing is selected.
          int row = table.getSelectedRow();
          if (row < 0) {
            row = 0;
          }
          rowHeaderTable.clearSelection();
          table.requestFocusInWindow();
          // A right-click on a column that is already selected keeps a multi-column selection, so
          // the popup menu acts on all of those columns.
          if (!UIUtility.isRightMouseButton(e) || !ArrayUtils.contains(table.getSelectedColumns(), column)) {
            // changeSelection scrolls to the changed cell while autoscrolls is on; turning it off
            // briefly stops the view from jumping to that row when a column is clicked.
            table.setAutoscrolls(false);
            table.changeSelection(row, column, e.isControlDown(), e.isShiftDown());
            table.setAutoscrolls(true);
          }
        }
      }
      // The popup opens on any right press on the header, even outside a column or with column
      // selection disabled.
      if (UIUtility.isRightMouseButton(e)) {
        JPopupMenu menu = createColumnHeaderPopupMenu();
        if (menu != null) {
          menu.show(header, e.getPoint().x, e.getPoint().y);
        }
      }
    }
  }

  /**
   * Its row indices are used directly as main-table row indices, both when copying its selection
   * into the main table and when its renderer reads the main table's selection.
   */
  private class RowHeaderTable extends JTable {

    private TableCellRenderer renderer;

    public RowHeaderTable() {

      RowHeaderHandler handler = new RowHeaderHandler();
      // Two listeners on the main table drive repaints of the row header, so its highlight follows
      // the main table's selection and mode.
      table.getSelectionModel().addListSelectionListener(handler);
      table.addPropertyChangeListener("rowSelectionAllowed", handler);

      renderer = new RowHeaderRenderer();
      setRowSelectionAllowed(true);
      // Copied once here so header rows line up with table rows and share the same grid color.
      setRowHeight(table.getRowHeight());
      setGridColor(table.getGridColor());
      addMouseListener(handler);
      getTableHeader().setReorderingAllowed(false);
      getSelectionModel().addListSelectionListener(handler);

      UIUtility.setAutoResizeSupport(this);
    }

    /**
     * Every cell of the row header uses the one RowHeaderRenderer.
     */
    public TableCellRenderer getCellRenderer(int row, int column) {
      return renderer;
    }

    private class RowHeaderHandler implements ListSelectionListener, MouseListener, PropertyChangeListener {

      /**
       * Handles two sources. A change in the main table's selection only repaints the header. A
       * change in the header's own selection clears the main table, switches it to row mode and
       * selects the same rows there, skipping gaps. Example: header rows 2 and 5 selected gives
       * main rows 2 and 5 only, and Copy then exports all their columns.
       */
      @Override
      public void valueChanged(ListSelectionEvent e) {
        if (e.getSource() == table.getSelectionModel()) {
          repaint();
        } else if (e.getSource() == getSelectionModel()) {
          ListSelectionModel lsm = (ListSelectionModel) e.getSource();
          // Returns when the header selection is empty; otherwise clearing the header (as the cell
          // and column header handlers do) would also wipe the new selection in the main table.
          if (lsm.isSelectionEmpty()) {
            return;
          }

          table.clearSelection();
          table.setRowSelectionAllowed(true);
          table.setColumnSelectionAllowed(false);
          int min = lsm.getMinSelectionIndex();
          int max = lsm.getMaxSelectionIndex();
          // Walks from the lowest to the highest selected index and adds only the indices that are
          // selected, so a non-contiguous header selection stays non-contiguous in the main table.
          for (int i = min; i <= max; ++i) {
            if (lsm.isSelectedIndex(i)) {
              table.addRowSelectionInterval(i, i);
            }
          }
        }

      }

      public void mouseClicked(MouseEvent e) {
      }

      /**
       * A left press is left to JTable's own selection handling, which then reaches valueChanged.
       * A right press on a row that is not selected in the main table selects it in the header
       * first, so the menu acts on that row.
       */
      public void mousePressed(MouseEvent e) {
        int column = DataTable.getColumn(e);
        int row = getRow(e);
        if (column == 0 && row >= 0) {
          // Select the clicked row if it is not already selected in the table
          if (UIUtility.isRightMouseButton(e) && !ArrayUtils.contains(table.getSelectedRows(), row)) {
            rowHeaderTable.changeSelection(row, column, e.isControlDown(), e.isShiftDown());
          }
        }
        // The popup is skipped when the press is below the last row.
        if (UIUtility.isRightMouseButton(e)) {

          if (!isInsideTable(e)) {
            return;
          }
          JPopupMenu menu = createRowHeaderPopupMenu();
          if (menu != null) {
            menu.show(table, e.getPoint().x, e.getPoint().y);
          }
        }
      }

      public void mouseReleased(MouseEvent e) {
      }

      public void mouseEntered(MouseEvent e) {
      }

      public void mouseExited(MouseEvent e) {
      }

      /**
       * The renderer highlights header rows only while the main table allows row selection, so a
       * change of that flag needs a repaint.
       */
      @Override
      public void propertyChange(PropertyChangeEvent e) {
        if ("rowSelectionAllowed".equals(e.getPropertyName())) {
          rowHeaderTable.repaint();
        }
      }

    }
  }

  private class RowHeaderChangeListener implements ChangeListener {
    public void stateChanged(ChangeEvent e) {
      // Keeps the main view's x and takes only the row header's y. Example: row header at y=120
      // and main view at (300, 40) gives a main view position of (300, 120).
      Point rhPosition = ((JViewport) e.getSource()).getViewPosition();
      JViewport jvp = getViewport();
      Point position = jvp.getViewPosition();
      position.y = rhPosition.y;
      jvp.setViewPosition(position);
    }
  }

  /**
   * Highlights a header row from the main table's selection rather than from the header's own
   * isSelected, so rows that hold selected cells show as selected in cell mode too.
   */
  private class RowHeaderRenderer extends DefaultTableCellRenderer {

    /**
     * Colors used when the current look and feel is not Substance.
     */
    private final Color background = new Color(240, 240, 240);
    private Color selectedBackground = new Color(200, 200, 200);

    public RowHeaderRenderer() {
      setHorizontalAlignment(JLabel.CENTER);

      // Under Substance, the selected color is taken from the main table header's highlight color
      // scheme so it matches the look and feel.
      if (SubstanceLookAndFeel.isCurrentLookAndFeel()) {
        selectedBackground =
            SubstanceColorUtilities.getTopShineColor(SubstanceColorSchemeUtilities
                .getColorScheme(table.getTableHeader(), ColorSchemeAssociationKind.HIGHLIGHT, ComponentState.SELECTED));
      }

    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
        int row, int column) {
      super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

      // getTable() is the outer DataTable's main table, not the renderer's table parameter. In
      // column mode no header row is highlighted, because row selection is off there.
      setBackground((getTable().getRowSelectionAllowed() && getTable().getSelectionModel().isSelectedIndex(row))
          ? selectedBackground : background);
      return this;
    }

    /**
     * The foreground is fixed to black, so the label text keeps one color whatever the look and
     * feel or selection state passes in.
     */
    public Color getForeground() {
      return Color.BLACK;
    }
  }

  /**
   * Actionの提供
   */
  private class DataTableActions extends Actions {
    /**
     * Copy and copy-with-column-names use Ctrl/Cmd+C and Ctrl/Cmd+Shift+C (the menu shortcut mask
     * from UIUtility), Select All uses the same mask with A, and the other actions have no
     * shortcut.
     */
    public DataTableActions() {
      this.put(ACTION_COPY, new Copy());
      this.put(ACTION_COPY_WITH_COLNAME, new CopyWithColName());
      this.put(ACTION_COPY_WITH_ROWNAME, new CopyWithRowName());
      this.put(ACTION_COPY_WITH_COL_AND_ROW_NAMES, new CopyWithColAndRowName());
      this.put(ACTION_SELECT_ALL, new SelectAll());
      this.put(ACTION_COPY_COLUMN_NAMES, new CopyColNames());
      this.put(ACTION_COPY_ROW_NAMES, new CopyRowNames());
    }

    private class Copy extends LoggableAction {

      public Copy() {
        this.putValue(Action.NAME, Messages.getString("Action.copy"));
        this.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_C, UIUtility.MENU_KEY_MASK));
      }

      @Override
      public void action(ActionEvent ev) {
        copy(false, false);
      }
    }

    private class CopyWithColName extends LoggableAction {

      public CopyWithColName() {
        this.putValue(Action.NAME, Messages.getString("Action.copy_with_names_column"));
        this.putValue(Action.ACCELERATOR_KEY,
            KeyStroke.getKeyStroke(KeyEvent.VK_C, UIUtility.MENU_KEY_MASK | InputEvent.SHIFT_MASK));
      }

      @Override
      public void action(ActionEvent ev) {
        copy(true, false);
      }
    }

    private class CopyWithRowName extends LoggableAction {

      public CopyWithRowName() {
        this.putValue(Action.NAME, Messages.getString("Action.copy_with_names_row"));
      }

      @Override
      public void action(ActionEvent ev) {
        copy(false, true);
      }
    }

    private class CopyWithColAndRowName extends LoggableAction {
      public CopyWithColAndRowName() {
        this.putValue(Action.NAME, Messages.getString("Action.copy_with_names_column_and_row"));
      }

      @Override
      public void action(ActionEvent ev) {
        copy(true, true);
      }
    }

    private class CopyColNames extends LoggableAction {

      public CopyColNames() {
        this.putValue(Action.NAME, "Copy Column Names");
      }

      @Override
      public void action(ActionEvent ev) {
        copyColumnNames();
      }
    }

    private class CopyRowNames extends LoggableAction {

      public CopyRowNames() {
        this.putValue(Action.NAME, "Copy Row Names");
      }

      @Override
      public void action(ActionEvent ev) {
        copyRowNames();
      }
    }

    private class SelectAll extends LoggableAction {

      public SelectAll() {
        this.putValue(Action.NAME, Messages.getString("Action.select_all"));
        this.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_A, UIUtility.MENU_KEY_MASK));
      }

      @Override
      public void action(ActionEvent ev) {
        // Select All first returns to cell mode, so every cell is selected and Copy takes the
        // branch for both rows and columns, exporting the whole grid.
        getTable().requestFocusInWindow();
        getTable().setRowSelectionAllowed(true);
        getTable().setColumnSelectionAllowed(true);
        getTable().selectAll();
      }
    }
  }
}
