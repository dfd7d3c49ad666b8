/*
 * Shows an R data frame, matrix, array of at most two dimensions or plain atomic vector as a
 * scrollable Swing table with a separate row-header table beside it. objectChanged asks R for the
 * row count and installs an OnDemandTableModel. That model pulls rows lazily in 100-row blocks:
 * getRowRObject builds a row-slice RObject, and createTableModel evaluates it in R and turns the
 * result into an ObjectDataTableModel of column REXPs. The row-header table reads the same model
 * through column index -1. Mouse handlers switch the table between cell, row and column selection,
 * and copy() turns the current selection into tab-separated clipboard text.
 */
package com.cysalix.rcommons.ui.object;

import com.cysalix.rcommons.RCommons;
import com.cysalix.rcommons.r.RInterface;
import com.cysalix.rcommons.r.RObject;
import com.cysalix.rcommons.resource.Messages;
import com.cysalix.rcommons.ui.common.Actions;
import com.cysalix.rcommons.ui.common.LoggableAction;
import com.cysalix.rcommons.ui.common.RCommonsUI;
import com.cysalix.rcommons.ui.common.RowHeaderResizer;
import com.cysalix.rcommons.ui.common.ShowInvisibleTextRenderer;
import com.cysalix.rcommons.ui.common.UIUtility;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;

import org.rosuda.REngine.REXP;
import org.rosuda.REngine.REXPDouble;
import org.rosuda.REngine.REXPInteger;
import org.rosuda.REngine.REXPMismatchException;
import org.rosuda.REngine.REXPString;
import org.rosuda.REngine.RFactor;
import org.rosuda.REngine.RList;

/**
 * Viewer for a data frame, matrix, array or vector as a table.
 * 
 */
@SuppressWarnings("serial")
public class DataObjectView extends ObjectTypeView {

  /**
   * Data Table
   */
  protected JTable table;

  /**
   * Row header table
   */
  protected JTable rowHeaderTable;

  /**
   * Scroll pane that holds the data table, the row-header view and the corner header; updateTable
   * reads its scrollbar width and RowHeaderChangeListener reads its viewports.
   */
  private JScrollPane sp;

  /**
   * Row limit given to init; in the shown code this field is read only by getTitle, since
   * createTableModel has a parameter of the same name that hides it.
   */
  private int nrow;

  /**
   * One action set backs the key bindings on both tables and the popup menus, so a shortcut and
   * its menu item run the same Action object.
   */
  private DataTableActions actions;

  /**
   * Shows the model title, which is non-empty only for an array whose dimnames list has two
   * non-null names.
   */
  private JLabel titleLabel;

  public static boolean isViewable(RObject rObject) {
    // First test: class "data.frame" or "matrix", or flag 4 set with at most two dims; second
    // test: a one-dimensional object whose type is one of five atomic types, e.g. a character
    // vector with dim {5}; anything else, such as a list or a three-dimensional array, gives
    // false.
    if (rObject.getClas().equals("data.frame") || rObject.getClas().equals("matrix") || (rObject.isFlag(4) && rObject.getDim().length <= 2)) {
      // view object as a data table if this object is a data.frame or matrix
      // view object as a data table if this object is an array with at most 2 dimensions
      return true;
    } else if (rObject.getDim().length == 1 && (rObject.getType().equals("character") || rObject.getType().equals("double") || rObject.getType().equals("numeric") || rObject.getType().equals("logical") || rObject.getType().equals("integer"))) {
      // view object as a data table if this object is a vector
      return true;
    }
    return false;
  }

  /**
   * Constructor
   * 
   * @param r
   */
  public DataObjectView(RInterface r) {

    // The superclass constructor runs first, so the field used by the R calls is set before any
    // model is built.
    super(r);

    setLayout(new BorderLayout());

    // titleLabel
    titleLabel = new JLabel();

    // Horizontal box across the top that holds only the title label.
    Box boxNorth = Box.createHorizontalBox();
    boxNorth.add(titleLabel);

    // table
    table = new JTable();
    // The row height set by refreshRowHeight is measured with this font, so the font must be set
    // before that call.
    table.setFont(getCodeFont()); // font style and size
    table.getTableHeader().setFont(table.getFont());
    table.getTableHeader().setReorderingAllowed(false); // remove JTableHeader reordering
    // With auto-resize off each column keeps its own preferred width, so a wide frame scrolls
    // sideways instead of squeezing every column into the view.
    table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
    // JTable Row Selection
    table.setRowSelectionAllowed(false);
    table.setColumnSelectionAllowed(false);
    // mouse handler
    table.addMouseListener(new MouseHandler());
    table.getTableHeader().addMouseListener(new HeaderMouseHandler());
    // This renderer is the default only for String columns; Integer and Double columns from
    // getColumnClass use JTable's own number renderers.
    table.setDefaultRenderer(String.class, new StringCellRenderer());
    table.setGridColor(new Color(220, 220, 220));
    UIUtility.setAutoResizeSupport(table);

    // row header table
    rowHeaderTable = new JTable();
    rowHeaderTable.setFont(table.getFont());
    // The row header allows row selection; RowHeaderListSelectionHandler copies each header
    // selection into the data table's rows.
    rowHeaderTable.setRowSelectionAllowed(true);
    rowHeaderTable.setColumnSelectionAllowed(false);
    rowHeaderTable.setGridColor(table.getGridColor());
    rowHeaderTable.getTableHeader().setReorderingAllowed(false); // remove JTableHeader reordering
    // Registered for Object.class because RowHeaderDataTableModel reports Object as its only
    // column class.
    rowHeaderTable.setDefaultRenderer(Object.class, new RowHeaderRenderer());
    rowHeaderTable.addMouseListener(new RowHeaderMouseHandler());
    rowHeaderTable.getSelectionModel().addListSelectionListener(new RowHeaderListSelectionHandler());
    UIUtility.setAutoResizeSupport(rowHeaderTable);
    // Both tables must exist here, because refreshRowHeight gives them the same row height so the
    // header rows stay aligned with the data rows.
    refreshRowHeight();

    // scroll pane
    sp = new JScrollPane(table);
    // The row-header view scrolls vertically with the table, and the header's own JTableHeader
    // fills the upper-left corner above the row numbers.
    sp.setRowHeaderView(rowHeaderTable);
    sp.setCorner(JScrollPane.UPPER_LEFT_CORNER, rowHeaderTable.getTableHeader());
    RowHeaderResizer.install(sp);
    // Keeps the main viewport in step when the row header itself is scrolled.
    sp.getRowHeader().addChangeListener(new RowHeaderChangeListener());

    add(boxNorth, BorderLayout.NORTH);
    add(sp);

    // Action
    actions = new DataTableActions();
    // Bound on both tables with WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, so the shortcuts work
    // whichever table has focus.
    actions.installActions(table, false, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    actions.installActions(rowHeaderTable, false, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
  }

  protected Font getCodeFont() {
    // One font source for the data cells, the column header and the row header.
    return RCommonsUI.get().getCodeFont();
  }

  /**
   * RowHeaderの文字の行幅を設定する
   */
  protected void refreshRowHeight() {
    // A throwaway renderer holds a single space and the padded border, so its preferred height is
    // one text line plus the border insets.
    StringCellRenderer r = new StringCellRenderer();
    r.setFont(table.getFont());
    // 行の高さを設定
    table.setRowHeight(r.getPreferredSize().height);
    // Equal heights keep the row at index i of the header level with row i of the data table.
    rowHeaderTable.setRowHeight(table.getRowHeight());
  }

  /**
   * Rebuilds both table models for the current object; a null object closes the view and returns
   * before updateTab runs.
   */
  @Override
  protected void objectChanged() {

    RObject robj = getRObject();

    if (robj == null) {
      closeView();
      return;
    }

    // set table model
    try {
      // A null length is treated as zero rows; the model then fetches nothing and reports zero
      // rows.
      Integer rowCount = r.client().getLength(robj.getFullName());
      if (rowCount == null) {
        rowCount = 0;
      }
      // Constructing the model already fetches the first 100-row block from R, so column names and
      // classes are known before the table uses the model.
      OnDemandTableModel model = new OnDemandTableModel(robj, rowCount);
      table.setModel(model);
      // The header model wraps the same instance, so both tables read one block cache.
      rowHeaderTable.setModel(new RowHeaderDataTableModel(model));

      // Read right after construction, when only block 0 is cached, so the title comes from that
      // block.
      titleLabel.setText(model.getTitle());

      // always update Table
      updateTable();
    } catch (Exception e) {
      // Any failure while building the model is only logged; updateTab below still runs.
      RCommons.LOGGER.log(Level.WARNING, e.getMessage(), e);
    }

    updateTab();
  }

  @Override
  public String getTitle() {

    // A null object gives an empty title.
    RObject robj = getRObject();

    if (robj == null) {
      return "";
    }

    int row = robj.getDim()[0];

    // if nrow is specified (>0) add "head - row" string to the tab title
    if (nrow > 0 && row > nrow) {
      return robj.getName() + " " + robj.getDimString() + " : head " + nrow + " row";
    }

    return robj.getName() + " " + robj.getDimString();
  }

  /**
   * @param robj object
   * @param nrow if 0 then all data is viewed as a datatable, else just "head" data is viewed
   */
  public void init(RObject robj, int nrow) {
    // The limit is stored before the object is set, so any title built after setRObject already
    // sees it.
    this.nrow = nrow;
    setRObject(robj);
  }

  /**
   * Converts an R object (here always a row slice from getRowRObject) into a column-wise model;
   * returns null for a null object, an unsupported shape, a null or mistyped R result, or an
   * REXPMismatchException.
   */
  private ObjectDataTableModel createTableModel(RObject robj, int nrow) {

    if (robj == null) {
      return null;
    }

    try {

      REXP rexp = null;
      // Data frame branch: with nrow > 0 R's head() is used; otherwise format.data.frame turns
      // every column into trimmed, unjustified strings, and na.encode=FALSE leaves NA in character
      // columns as NA.
      if (robj.getClas().equals("data.frame")) {

        // a data.frame
        if (nrow > 0) {

          rexp = r.client().silentTimeoutEval("head(" + robj.getFullName() + ", n=" + nrow + ")");

        } else {

          // all data
          rexp = r.client().silentTimeoutEval("format.data.frame(" + robj.getFullName() + ", trim = TRUE, justify = \"none\", na.encode=FALSE)");

        }

        if (rexp == null || !rexp.isList()) {
          // null or not list exception
          return null;
        }

        RList v = rexp.asList();
        if (v == null) {
          // RList is null
          return null;
        }

        // Row names may come back as an integer or a string vector; ObjectDataTableModel handles
        // both, and treats any other type as missing.
        REXP rownames = rexp.getAttribute("row.names");

        // Classes come from the unformatted columns (the first class of each), so the renderer can
        // still right-align numeric columns that arrive as formatted strings.
        REXP colClass = r.client().silentTimeoutEval("sapply(" + robj.getFullName() + ", function(x){class(x)[1]})");
        if (colClass == null || !colClass.isString()) {
          //null or not string exception
          return null;
        }
        String[] colClassA = colClass.asStrings();
        if (colClassA == null) {
          // String[] is null
          return null;
        }

        // Column names are the list names of the returned frame.
        return new ObjectDataTableModel(v, v.names, new Vector<String>(Arrays.asList(colClassA)), rownames, null);

      }

      // Array branch, for objects with flag 4 set and one or two dims.
      if (robj.isFlag(4) && robj.getDim().length <= 2) {
        // an array except whose dim is more than 2
        if (nrow > 0) {
          rexp = r.client().silentTimeoutEval("head(" + robj.getFullName() + ", n=" + nrow + ")");
        } else {
          // format() on an array returns a character array of the same shape, so the later
          // isString branch splits it into columns.
          rexp = r.client().silentTimeoutEval("format(" + robj.getFullName() + ", trim = TRUE, justify = \"none\", na.encode=FALSE)");
        }

        // dim and dimnames are fetched separately because the values come back as one flat vector.
        REXP dimExp = r.client().silentTimeoutEval("dim(" + robj.getFullName() + ")");
        REXP dimnames = r.client().silentTimeoutEval("dimnames(" + robj.getFullName() + ")");
        if (rexp == null || dimExp == null || !dimExp.isInteger()) {
          // null or not integer exception
          return null;
        }

        // R stores the values column by column: row j of column i sits at i * nrows + j, e.g. in a
        // 3x2 array row 2 of column 1 is element 1*3+2 = 5.
        int[] dim = dimExp.asIntegers();
        Vector<REXP> v = new Vector<REXP>();
        // A one-dimensional array is shown as a single column.
        int ncol = dim.length > 1 ? dim[1] : 1;
        int nrows = dim[0];
        // Factors are tested first because in REngine a factor is also integer-coded and would
        // pass isInteger, which would show the level codes instead of the labels.
        if (rexp.isFactor()) {
          RFactor rf = rexp.asFactor();
          for (int i = 0; i < ncol; i++) {
            String s[] = new String[dim[0]];
            for (int j = 0; j < nrows; j++) {
              s[j] = rf.at(i * nrows + j);
            }
            v.add(new REXPString(s));
          }
        } else if (rexp.isInteger()) {
          int[] array = rexp.asIntegers();
          for (int i = 0; i < ncol; i++) {
            int s[] = new int[nrows];
            for (int j = 0; j < nrows; j++) {
              s[j] = array[i * nrows + j];
            }
            v.add(new REXPInteger(s));
          }
        } else if (rexp.isNumeric()) {
          double[] array = rexp.asDoubles();
          for (int i = 0; i < ncol; i++) {
            double s[] = new double[nrows];
            for (int j = 0; j < nrows; j++) {
              s[j] = array[i * nrows + j];
            }
            v.add(new REXPDouble(s));
          }
        } else if (rexp.isString()) {
          String[] array = rexp.asStrings();
          for (int i = 0; i < ncol; i++) {
            String s[] = new String[nrows];
            for (int j = 0; j < nrows; j++) {
              s[j] = array[i * nrows + j];
            }
            v.add(new REXPString(s));
          }
        }

        REXP rownames = null;
        Vector<String> colnames = null;
        Vector<String> dimTitles = null;
        // dimnames is a list whose first element holds row names and second holds column names;
        // the list's own names become the row and column titles.
        if (dimnames != null && !dimnames.isNull() && dimnames.isList()) {
          RList dimnamesV = dimnames.asList();
          dimTitles = dimnamesV.names;
          rownames = dimnamesV.at(0);
          if (dim.length > 1) {
            REXP colnamesExp = dimnamesV.at(1);
            if (colnamesExp != null && colnamesExp.isString()) {
              // colnames = dimnames[[2]] if dimnames[[2]] is string
              colnames = new Vector<>();
              for (String name : colnamesExp.asStrings()) {
                // An NA column name shows as "<NA>".
                colnames.add((name == null) ? "<NA>" : name);
              }
            }
          }
        }
        // Without usable dimnames the columns are named "1", "2", ... by 1-based position.
        if (colnames == null) {
          colnames = new Vector<>(v.size());
          for (int i = 0; i < v.size(); i++) {
            // column name is (col index + 1)
            colnames.add(Integer.toString(i + 1));
          }
        }

        // An array has one element type, so the single class of its values is repeated for every
        // column.
        REXP colClass = r.client().silentTimeoutEval("class(as.vector(" + robj.getFullName() + "))");
        if (colClass == null || !colClass.isString()) {
          //null or not string exception
          return null;
        }
        String s = colClass.asString();
        Vector<String> colClassV = new Vector<String>();
        for (int i = 0; i < colnames.size(); i++) {
          colClassV.add(s);
        }

        // Example: dimnames(x) = list(Sex = ..., Eye = ...) gives the title "Sex x Eye"; if either
        // name is null there is no title.
        String title = null;
        if (dimTitles != null && dimTitles.size() > 1) {
          // dimnames(x)=list(a,b)
          // a is row titles
          // b is column titles
          String rowTitle = dimTitles.get(0);
          String colTitle = dimTitles.get(1);
          if (rowTitle != null && colTitle != null) {
            title = rowTitle + " x " + colTitle;
          }
        }

        return new ObjectDataTableModel(v, colnames, colClassV, rownames, title);

      } else if (robj.getDim().length == 1 && (robj.getType().equals("character") || robj.getType().equals("double") || robj.getType().equals("numeric") || robj.getType().equals("logical") || robj
          .getType().equals("integer"))) {

        // A vector
        if (nrow > 0) {
          // Vector branch: the whole vector is one column named after the object.
          rexp = r.client().silentTimeoutEval("head(" + robj.getFullName() + ", n=" + nrow + ")");
        } else {
          rexp = r.client().silentTimeoutEval("format(" + robj.getFullName() + ", trim = TRUE, justify = \"none\", na.encode=FALSE)");
        }

        if (rexp == null) {
          // null exception
          return null;
        }

        Vector<REXP> v = new Vector<REXP>();
        v.add(rexp);
        Vector<String> name = new Vector<String>();
        name.add(robj.getName());

        // Element names serve as row names, with row.names as a fallback; if both are absent the
        // rows are numbered from 1.
        REXP rownames = rexp.getAttribute("names");
        if (rownames == null) {
          rownames = rexp.getAttribute("row.names");
        }

        Vector<String> colClass = new Vector<String>();
        // The column class is the object's class, which the renderer compares with "numeric",
        // "integer" and "logical".
        colClass.add(robj.getClas());

        return new ObjectDataTableModel(v, name, colClass, rownames, null);

      }

      // others
      return null;

    } catch (REXPMismatchException e) {
      // A type mismatch while reading the REXP ends in null, which callers treat as no data for
      // that block.
      return null;
    }

  }

  /**
   * Sets the view's preferred size from a width estimate: 30 for the row header, 70 per column,
   * the vertical scrollbar width and 2, capped at 800; e.g. 5 columns with a 15-pixel scrollbar
   * gives 30+350+15+2 = 397 by 400.
   */
  private void updateTable() {

    // set table width
    int w = 30; // initial w = header table row width
    rowHeaderTable.getColumnModel().getColumn(0).setPreferredWidth(30);

    for (int i = 0; i < table.getColumnCount(); i++) {
      table.getColumnModel().getColumn(i).setPreferredWidth(70);

      w += table.getColumnModel().getColumn(i).getPreferredWidth();
    }

    // scroll bar
    w += sp.getVerticalScrollBar().getPreferredSize().width;

    // other
    w += 2;

    if (w > 800) {
      w = 800;
    }

    setPreferredSize(new Dimension(w, 400));

    // After the fixed estimate, the columns and the row header are resized through UIUtility, and
    // the row-header viewport gets the header column's width but never less than 30.
    UIUtility.resizeColumns(table, 0);
    UIUtility.resizeColumns(rowHeaderTable.getTableHeader(), 0);
    int rowHeaderWidth = Math.max(30, rowHeaderTable.getColumnModel().getColumn(0).getPreferredWidth());
    UIUtility.setPreferredWidth(rowHeaderWidth, sp.getRowHeader());

    // Layout, revalidate and repaint make the new widths visible at once.
    table.doLayout();

    sp.revalidate();
    sp.repaint();
  }

  /**
   * Single-column model for the row header; every cell is read from the data model with column
   * index -1, which that model answers with row names or 1-based row numbers.
   */
  private class RowHeaderDataTableModel extends AbstractTableModel {

    private OnDemandTableModel model;

    public RowHeaderDataTableModel(OnDemandTableModel model) {
      this.model = model;
    }

    @Override
    public int getRowCount() {
      return model.getRowCount();
    }

    @Override
    public int getColumnCount() {
      return 1;
    }

    @Override
    public String getColumnName(int column) {
      // A space rather than an empty title, for the header cell in the upper-left corner; copy()
      // also writes it as the first header cell.
      return " ";
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
      return Object.class;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
      return model.getValueAt(rowIndex, -1);
    }

  }

  /**
   * Table model that loads rows in blocks of UNIT rows and caches at most CACHE_LIMIT blocks;
   * column names, classes and the column vectors used for class lookup all come from block 0 at
   * construction.
   */
  private class OnDemandTableModel extends AbstractTableModel implements ColClass {
    private static final int UNIT = 100;
    private static final int CACHE_LIMIT = 10;

    /**
     * Block index to block model; sized for one entry above the limit because a new block is added
     * before the oldest is evicted.
     */
    HashMap<Integer, ObjectDataTableModel> map = new HashMap<>(CACHE_LIMIT + 1);
    /**
     * Block indices in load order; eviction removes the head, so the first block loaded leaves
     * first even if it was read recently.
     */
    LinkedList<Integer> indexList = new LinkedList<>();

    private Vector<REXP> vector;
    int rowCount;
    private Vector<String> colNames;
    private Vector<String> colClass;

    OnDemandTableModel(RObject robj, int rowCount) {

      this.rowCount = rowCount;
      // Block 0 is rows 0 to 99; getRowRObject returns null for an object with no rows, and
      // createTableModel then returns null too.
      ObjectDataTableModel model = createTableModel(getRowRObject(0, UNIT), 0);
      if (model == null) {
        // Without a first block only the column names are fetched; vector and colClass stay null,
        // so column classes fall back to Object and "character".
        String[] names = r.client().names(robj.getFullName());
        if (names != null) {
          colNames = new Vector<>(names.length);
          for (String name : names) {
            colNames.add(name);
          }
        }
      } else {
        map.put(0, model);
        indexList.add(0);
        vector = model.vector;
        // A one-column object is titled with the original object's name rather than the name the
        // slice model got.
        if (robj.getDim().length == 1) {
          Vector<String> cnames = new Vector<>();
          cnames.add(robj.getName());
          colNames = cnames;
        } else {
          colNames = model.colNames;
        }
        colClass = model.colClass;
      }
    }

    public String getTitle() {
      // The first cached block supplies the title; this is block 0 when only that block is loaded.
      if (map.isEmpty()) {
        return "";
      }
      return map.entrySet().iterator().next().getValue().getTitle();
    }

    @Override
    public String getColClass(int col) {
      // A missing class list or an index past its end gives "character", which makes the renderer
      // left-align the column.
      if (colClass == null) {
        return "character";
      }
      if (colClass.size() <= col) {
        return "character";
      }
      return colClass.get(col);
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {

      // Column classes come from block 0 only, in the same factor-first order as
      // ObjectDataTableModel.
      if (vector == null) {
        return Object.class;
      }

      if (vector.size() <= columnIndex) {
        return Object.class;
      }

      REXP col = vector.get(columnIndex);

      if (col.isFactor()) {
        return String.class;
      }

      if (col.isInteger()) {
        return Integer.class;
      }

      if (col.isNumeric()) {
        return Double.class;
      }

      if (col.isString()) {
        return String.class;
      }

      return String.class;
    }

    @Override
    public String getColumnName(int column) {
      if (colNames == null) {
        return String.valueOf(column);
      }
      return colNames.get(column);
    }

    @Override
    public int getColumnCount() {
      if (colNames == null) {
        return 1;
      }
      return colNames.size();
    }

    @Override
    public int getRowCount() {
      // The row count is fixed at construction and doesn't depend on how many blocks are loaded;
      // it becomes 0 once the view has no object.
      RObject robj = getRObject();
      if (robj == null) {
        return 0;
      }
      return rowCount;
    }

    /**
     * One-entry memo of the last block used, so cells read one after another from the same block
     * skip the map lookup; it keeps its reference even after that block is evicted from the map.
     */
    private int lastUnitRowIndex = -1;
    private ObjectDataTableModel lastModel = null;

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
      // Example: row 250 is in block 2, which is fetched as the slice starting at row 200 with
      // length 100, i.e. R rows "201:300" or fewer near the end.
      int unitRowIndex = rowIndex / UNIT;
      ObjectDataTableModel model;
      if (lastUnitRowIndex == unitRowIndex) {
        model = lastModel;
      } else {
        model = map.get(unitRowIndex);
        if (model == null) {
          model = createTableModel(getRowRObject(unitRowIndex * UNIT, UNIT), 0);
          // A block that fails to load isn't cached and the cell is null, so the next read tries R
          // again.
          if (model == null) {
            return null;
          }
          map.put(unitRowIndex, model);
          indexList.addLast(unitRowIndex);
          // After the eleventh block arrives, the oldest index is polled from the list and its
          // model removed, so the map holds 10 blocks again.
          if (indexList.size() > CACHE_LIMIT) {
            map.remove(indexList.poll());
          }
        }
        lastUnitRowIndex = unitRowIndex;
        lastModel = model;
      }
      // The global 1-based number is computed here because the block model would number from its
      // own start: row 250 shows 251, not 51.
      if (columnIndex == -1 && model.rownames == null) {
        // 1 origin rowheader (index + 1)
        return rowIndex + 1;
      }
      // The block model is read with the row offset inside the block, e.g. 250 - 200 = 50.
      return model.getValueAt(rowIndex - unitRowIndex * UNIT, columnIndex);
    }

  }

  /**
   * TableModel for the data table
   */
  private class ObjectDataTableModel extends AbstractTableModel implements ColClass {

    /**
     * One REXP per column; factor, integer, numeric and string columns are read, anything else
     * yields null cells.
     */
    private Vector<REXP> vector;
    private Vector<String> colNames;
    private Vector<String> colClass;
    private REXP rownames;
    private String title;

    ObjectDataTableModel(Vector<REXP> vector, Vector<String> colNames, Vector<String> colClass, REXP rownames, String title) {
      this.vector = vector;
      this.colNames = colNames;
      this.colClass = colClass;
      this.rownames = rownames;
      this.title = title;
    }

    public String getTitle() {
      // A missing title is shown as an empty string.
      return (title == null) ? "" : title;
    }

    @Override
    public String getColClass(int col) {
      // An index past the class list falls back to "character".
      if (colClass.size() <= col) {
        return "character";
      }
      return colClass.get(col);
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
      if (vector.size() <= columnIndex) {
        return Object.class;
      }
      REXP col = vector.get(columnIndex);

      // Factors come first because a factor REXP also reports isInteger.
      if (col.isFactor()) {
        return String.class;
      }

      if (col.isInteger()) {
        return Integer.class;
      }

      if (col.isNumeric()) {
        return Double.class;
      }

      if (col.isString()) {
        return String.class;
      }

      return String.class;
    }

    @Override
    public String getColumnName(int column) {
      if (colNames == null) {
        return String.valueOf(column);
      }
      return colNames.get(column);
    }

    @Override
    public int getColumnCount() {
      // The column count is the number of column vectors, and the row count is the length of the
      // first column, or 0 when it isn't a vector.
      return vector.size();
    }

    @Override
    public int getRowCount() {
      REXP col = vector.get(0);
      try {
        if (!col.isVector()) {
          return 0;
        }
        return col.length();
      } catch (REXPMismatchException e) {
        return 0;
      }
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {

      try {

        // Column index -1 is the row-header contract: no row names gives index + 1, integer names
        // give the number, string names give the name or "<NA>" for NA, and an index past the
        // names gives an empty string.
        if (columnIndex == -1) {
          // Row Header Index
          if (rownames == null) {
            // 1 origin rowheader (index + 1)
            return rowIndex + 1;
          } else if (rownames.isInteger()) {
            int[] numbers = rownames.asIntegers();
            if (numbers.length <= rowIndex) {
              return "";
            } else {
              return numbers[rowIndex];
            }
          } else if (rownames.isString()) {
            String[] names = rownames.asStrings();
            if (names.length <= rowIndex) {
              return "";
            } else {
              String name = names[rowIndex];
              return (name == null) ? "<NA>" : name;
            }
          } else {
            // 1 origin rowheader (index + 1)
            return rowIndex + 1;
          }
        }

        // Data cells come back boxed as a String, Integer or Double; an index past the end gives
        // null, except string columns, which give "#READ_ERROR#".
        REXP col = vector.get(columnIndex);

        if (col == null) {
          return null;
        }

        if (col.isFactor()) {
          RFactor factor = col.asFactor();
          if (factor.size() <= rowIndex) {
            return null;
          }
          return factor.at(rowIndex);
        }

        if (col.isInteger()) {
          int[] array = col.asIntegers();
          if (array.length <= rowIndex) {
            return null;
          }
          return array[rowIndex];
        }

        if (col.isNumeric()) {

          double[] array = col.asDoubles();
          if (array.length <= rowIndex) {
            return null;
          }
          return array[rowIndex];

        }

        if (col.isString()) {

          String[] array = col.asStrings();
          if (array.length <= rowIndex) {
            return "#READ_ERROR#";
          }
          return array[rowIndex];

        }

        return null;

      } catch (REXPMismatchException e) {
        return null;
      }

    }

  }

  /**
   * Returns RObject for data at col
   * 
   * @param col
   * @return
   */
  public RObject getRObjectAt(int col) {

    // Builds the RObject for one column, used by the column-header popup; a null object gives
    // null.
    RObject robj = getRObject();

    if (robj == null) {
      return null;
    }

    if (robj.getClas().equals("data.frame")) {

      // data.frame
      RObject[] objects = r.client().getObjects(robj, false, 0);
      // A data frame's column is its child object at that position in the list returned by
      // getObjects.
      return objects[col];
    }

    if (robj.isFlag(4) && robj.getDim().length <= 2) {

      // Array
      return new RObject(robj, "[," + (col + 1) + "]", robj.getType(), "<unknown>", 0, new int[] { robj.getDim()[0] }, robj.getTip(), true, true, 0, true);

    }

    // others: the object itself
    return robj;
  }

  /**
   * Return RObject of rows formed at range row to (row + length - 1) <br>
   * If range is larger than rowCount then RObject formed at range row to (rowCount - 1) is returned <br>
   * The row index starts from 0
   * 
   * @param row
   * @param length
   * @return RObject
   */
  public RObject getRowRObject(int row, int length) {

    // Returns null for a negative row, a row at or past the row count, more than two dims, or no
    // object.
    RObject robj = getRObject();
    if (!(row < 0) && robj != null) {
      if (robj.getDim()[0] <= row) {
        return null;
      }

      // objects with more than 2 dimensions are not supported
      if (robj.getDim().length > 2) {
        return null;
      }

      // Example: 250 rows, row 200, length 100 gives len 50 and the R index "201:250"; len 1 gives
      // the single index "201".
      int len = robj.getDim()[0] >= row + length ? length : robj.getDim()[0] - row;
      // 1 origin R index: a single row ("10") or a range ("1:5")
      String rowIndex = len == 1 ? "" + (row + 1) : (row + 1) + ":" + (row + len);

      // drop=FALSE keeps even a one-row slice a data frame or matrix, so createTableModel still
      // sees the shape it expects; a data frame slice gives "[201:250,,drop=FALSE]".
      if (robj.getClas().equals("data.frame")) {

        // data.frame
        return new RObject(robj, "[" + rowIndex + ",,drop=FALSE]", robj.getType(), robj.getClas(), 1, new int[] { len, robj.getDim()[1] }, robj.getTip(), true, true, 0, true);
      }

      if (robj.isFlag(4) && robj.getDim().length <= 2) {
        // array
        int[] dim = robj.getDim().clone();
        dim[0] = len;
        // A two-dimensional array needs an empty column index (",,"); a one-dimensional array gets
        // just "," before drop=FALSE.
        String comma = dim.length > 1 ? ",," : ",";
        return new RObject(robj, "[" + rowIndex + comma + "drop=FALSE]", robj.getType(), robj.getClas(), 6, dim, robj.getTip(), true, true, 0, true);

      }

      // others
      return new RObject(robj, "[" + rowIndex + "]", robj.getType(), robj.getClas(), 0, new int[] { len }, robj.getTip(), true, true, 0, true);

    }

    return null;
  }

  /**
   * Get selected rows as a single RObject. The rows are sorted according to the original order
   * 
   * @param rows the indices of rows
   */
  public RObject getRowRObjects(int[] rows) {

    // An empty array gives null and a single row goes through getRowRObject with length 1.
    if (rows.length < 1) {
      return null;
    }

    if (rows.length == 1) {
      return getRowRObject(rows[0], 1);
    }

    RObject robj = getRObject();
    if (robj == null) {
      return null;
    }

    // sort a copy so that the indices are in ascending order
    rows = Arrays.copyOf(rows, rows.length);
    Arrays.sort(rows);

    ArrayList<String> rowIndices = new ArrayList<>();
    int last = rows[0];
    int seqStart = -1;
    // Runs of consecutive rows become "start:end" in 1-based R form. Example: {4,0,1,2,7} sorts to
    // {0,1,2,4,7}; the break at 4 adds "1:3", the break at 7 adds "5", and after the loop "8" is
    // added, giving "c(1:3, 5, 8)".
    for (int i = 1; i < rows.length; i++) {
      int row = rows[i];
      // The loop gives null as soon as it meets an index below 0 or at or past the row count.
      if (row < 0 || robj.getDim()[0] <= row) {
        // trying to get a non existing row -> return
        return null;
      }
      if (row == last + 1) {
        // consecutive row -> update trailing point
        if (seqStart < 0) {
          // set the head point of the consecutive row
          seqStart = last;
        }
      } else {
        // consecutive row is broken -> add current interval
        // if one element only, add the element. if more than two elements, add "start:end".
        if (seqStart < 0 || seqStart == last) {
          // A run of one row (seqStart still -1) is written as the single 1-based index.
          rowIndices.add(String.valueOf(last + 1));
        } else {
          rowIndices.add((seqStart + 1) + ":" + (last + 1));
        }
        // reset consecutive starting point
        seqStart = -1;
      }
      last = row;
    }
    // add the last element
    if (seqStart < 0 || seqStart == last) {
      rowIndices.add(String.valueOf(last + 1));
    } else {
      rowIndices.add((seqStart + 1) + ":" + (last + 1));
    }

    String rowIndex;
    // Several pieces are joined into c(...); a single piece such as "3:6" is used bare.
    if (rowIndices.size() > 1) {
      rowIndex = "c(";
      for (String s : rowIndices) {
        rowIndex += s + ", ";
      }
      // delete ", "
      rowIndex = rowIndex.substring(0, rowIndex.length() - 2);
      rowIndex += ")";
    } else {
      rowIndex = rowIndices.get(0);
    }
    // The slice's row count is the number of selected rows, not the span from the lowest to the
    // highest.
    int len = rows.length;
    if (robj.getClas().equals("data.frame")) {

      // data.frame
      return new RObject(robj, "[" + rowIndex + ",]", robj.getType(), robj.getClas(), 1, new int[] { len, robj.getDim()[1] }, robj.getTip(), true, true, 0, true);
    }

    if (robj.isFlag(4) && robj.getDim().length <= 2) {
      // array
      int[] dim = robj.getDim().clone();
      dim[0] = len;
      String comma = dim.length > 1 ? "," : "";
      return new RObject(robj, "[" + rowIndex + comma + "]", robj.getType(), robj.getClas(), 6, dim, robj.getTip(), true, true, 0, true);

    }

    // others
    return new RObject(robj, "[" + rowIndex + "]", robj.getType(), robj.getClas(), 0, new int[] { len }, robj.getTip(), true, true, 0, true);

  }

  /**
   * Copy selection to clipboard
   */
  public void copy(boolean colName, boolean rowName) {

    // Writes the selection to the system clipboard as tab-separated text with a newline after each
    // line; colName adds a header line and rowName adds the row-header value as the first field.
    int cols[] = table.getSelectedColumns();
    int rows[] = table.getSelectedRows();

    String sep = "\t";
    String nl = "\n";

    StringBuilder s = new StringBuilder();

    // handle column and row selection allowed
    if (!table.getRowSelectionAllowed()) {
      // JTable.getSelectedRows() returns row index [0,1,2,...] if row selection is not allowed.
      // So we set the row size = 0 so that it is not selected
      rows = new int[] {};
    }

    if (!table.getColumnSelectionAllowed()) {
      // JTable.getSelectedColumns() returns column index [0,1,2,...] if column selection is not allowed.
      // So we set the column size = 0 so that it is not selected
      cols = new int[] {};
    }

    if (cols.length == 0 && rows.length == 0) {
      return;
    }

    if (cols.length > 0 && rows.length == 0) {
      // only cols -- note different order loop so that output is in row major order

      if (colName) {
        if (rowName) {
          // put first column (dummy column)
          s.append(rowHeaderTable.getColumnName(0));
          s.append(sep);
        }

        for (int col = 0; col < cols.length; col++) {
          s.append(table.getColumnName(cols[col]));
          s.append(col == cols.length - 1 ? nl : sep);
        }
      }

      // Copying whole columns reads every row through the model, which loads every 100-row block
      // from R; with 10 blocks kept, the earlier blocks are evicted on the way.
      for (int row = 0; row < table.getRowCount(); row++) {
        if (rowName) {
          // put 1st column
          s.append(rowHeaderTable.getValueAt(row, 0));
          s.append(sep);
        }

        for (int col = 0; col < cols.length; col++) {
          s.append(table.getValueAt(row, cols[col]));
          s.append(col == cols.length - 1 ? nl : sep);
        }
      }
    } else if (cols.length == 0 && rows.length > 0) {
      // only rows

      if (colName) {
        if (rowName) {
          // put first column (dummy column)
          s.append(rowHeaderTable.getColumnName(0));
          s.append(sep);
        }

        for (int col = 0; col < table.getColumnCount(); col++) {
          s.append(table.getColumnName(col));
          s.append(col == table.getColumnCount() - 1 ? nl : sep);
        }
      }

      for (int row = 0; row < rows.length; row++) {
        if (rowName) {
          // put 1st column
          s.append(rowHeaderTable.getValueAt(rows[row], 0));
          s.append(sep);
        }

        for (int col = 0; col < table.getColumnCount(); col++) {
          s.append(table.getValueAt(rows[row], col));
          s.append(col == table.getColumnCount() - 1 ? nl : sep);
        }
      }
    } else if (cols.length > 0 && rows.length > 0) {
      // both rows and columns

      if (colName) {
        if (rowName) {
          // put first column (dummy column)
          s.append(rowHeaderTable.getColumnName(0));
          s.append(sep);
        }
        for (int col = 0; col < cols.length; col++) {
          s.append(table.getColumnName(cols[col]));
          s.append(col == cols.length - 1 ? nl : sep);
        }
      }

      for (int row = 0; row < rows.length; row++) {
        if (rowName) {
          // put 1st column
          s.append(rowHeaderTable.getValueAt(rows[row], 0));
          s.append(sep);
        }

        for (int col = 0; col < cols.length; col++) {
          s.append(table.getValueAt(rows[row], cols[col]));
          s.append(col == cols.length - 1 ? nl : sep);
        }
      }
    }

    // A single cell copied without names loses its trailing newline, so pasting it doesn't add a
    // line break.
    if (!rowName && !colName && rows.length == 1 && cols.length == 1) {
      // if only one element in place, remove "\n"
      if (s.charAt(s.length() - 1) == '\n') {
        s.deleteCharAt(s.length() - 1);
      }
    }

    Clipboard clip = Toolkit.getDefaultToolkit().getSystemClipboard();
    StringSelection selection = new StringSelection(s.toString());
    // The StringSelection is passed as both content and owner.
    clip.setContents(selection, selection);
  }

  private JMenu getCopyMenu() {
    // Copy menu used by the row and column header popups: plain copy, then a submenu of the copies
    // with names.
    JMenu menu = new JMenu(Messages.getString("Action.copy"));
    menu.add(actions.get(DataTableActions.COPY));
    menu.add(getCopyWithNameMenu());
    return menu;
  }

  private JMenu getCopyWithNameMenu() {
    JMenu menu = new JMenu(Messages.getString("Action.copy_with_names"));
    menu.add(actions.get(DataTableActions.COPY_WITH_COLNAME));
    menu.add(actions.get(DataTableActions.COPY_WITH_ROWNAME));
    menu.add(actions.get(DataTableActions.COPY_WITH_COL_AND_ROW_NAMES));
    return menu;
  }

  /**
   * Table Renderer
   */
  private class StringCellRenderer extends ShowInvisibleTextRenderer {

    /**
     * Colors for NA and for Inf or NaN values, and padding wrapped around the border on each
     * render.
     */
    private Color naColor = new Color(200, 0, 100);
    private Color infNanColor = new Color(0, 200, 150);
    private Border padding = new EmptyBorder(1, 2, 0, 2);

    StringCellRenderer() {
      super(false);
      // The border and the single-space text make getPreferredSize give the height that
      // refreshRowHeight uses for every row.
      setBorder(new CompoundBorder(noFocusBorder, padding));

      // dummy text to calculate height of cell
      setText(" ");
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

      // The superclass first sets the text, colors and focus border; the code below then adjusts
      // them.
      super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

      // The cast holds because this renderer is registered only for String columns.
      String text = (String) value;
      if (!isSelected) {
        // initial color
        setForeground(null);
      }

      if (table.getModel() instanceof ColClass) {
        ColClass c = (ColClass) table.getModel();
        String clas = c.getColClass(column);
        // Numeric classes are right-aligned; their values may be formatted strings, so NA is found
        // by suffix and shown as "<NA>", and a suffix of Inf (including "-Inf") or NaN only
        // changes the color.
        if (clas.equals("numeric") || clas.equals("integer") || clas.equals("logical")) {
          setHorizontalAlignment(RIGHT);
          if (text != null) {
            if (text.endsWith("NA")) {
              setText("<NA>");
              if (!isSelected) {
                setForeground(naColor);
              }
            } else if (text.endsWith("Inf") || text.endsWith("NaN")) {
              if (!isSelected) {
                setForeground(infNanColor);
              }
            }
          }
        } else {
          // For other classes a null value is an R NA and is shown as "<NA>".
          setHorizontalAlignment(LEFT);
          if (text == null) {
            setText("<NA>");
            if (!isSelected) {
              setForeground(naColor);
            }
          }
        }
      }

      // set border
      setBorder(new CompoundBorder(getBorder(), padding));

      return this;
    }

  }

  /**
   * Per-column R class lookup shared by both table models and read by StringCellRenderer.
   */
  private interface ColClass {
    String getColClass(int column);
  }

  private class RowHeaderRenderer extends DefaultTableCellRenderer {

    /**
     * Fixed gray backgrounds, darker when the row is selected.
     */
    private final Color background = new Color(240, 240, 240);
    private final Color selectedBackground = new Color(200, 200, 200);

    RowHeaderRenderer() {
      setHorizontalAlignment(CENTER);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

      super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

      setBackground(isSelected ? selectedBackground : background);

      return this;
    }

    @Override
    public Color getForeground() {
      // The foreground is always black, whether or not the row is selected.
      return Color.BLACK;
    }

  }

  /**
   * A mouse handler for the datatable.<br>
   * This handler makes cells selectable when the left mouse button is pressed.<br>
   * Menu for the selected region is displayed when the right mouse button is released.
   */
  private class MouseHandler extends MouseAdapter {

    /**
     * A left press on a cell turns on both selection flags (cell mode) and clears the row header;
     * JTable's own handler then updates the selection itself.
     */
    @Override
    public void mousePressed(MouseEvent e) {

      // if not left mouse button pressed then return.
      if (!SwingUtilities.isLeftMouseButton(e)) {
        return;
      }

      // get columns and rows
      JTable table = (JTable) e.getSource();
      int col = table.convertColumnIndexToModel(table.columnAtPoint(e.getPoint()));
      int row = table.rowAtPoint(e.getPoint());

      // if column or row is not selected, then return.
      if (col < 0 || row < 0) {
        return;
      }

      table.setColumnSelectionAllowed(true);
      table.setRowSelectionAllowed(true);
      rowHeaderTable.clearSelection();
    }

    @Override
    public void mouseReleased(MouseEvent e) {

      // A right release over a cell opens copy, copy-with-names and select-all without changing
      // the selection.
      if (!SwingUtilities.isRightMouseButton(e)) {
        return;
      }

      // mouse right button released
      JTable table = (JTable) e.getSource();
      int col = table.convertColumnIndexToModel(table.columnAtPoint(e.getPoint()));
      int row = table.rowAtPoint(e.getPoint());

      // return if column or row is not selected
      if (col < 0 || row < 0) {
        return;
      }

      // Show Popup Menu
      JPopupMenu popup = new JPopupMenu();
      popup.add(actions.get(DataTableActions.COPY));
      popup.add(getCopyWithNameMenu());
      popup.addSeparator();
      popup.add(actions.get(DataTableActions.SELECT_ALL));
      popup.show(table, e.getPoint().x, e.getPoint().y);
    }

  }

  /**
   * A mouse handler for the data table row header.<br>
   * This handler selects rows when the left mouse button is pressed.<br>
   * Menu for the selection is displayed when the right mouse button is released.
   */
  private class RowHeaderMouseHandler extends MouseAdapter {

    /**
     * A left press on the row header switches the data table to row mode and selects the same row
     * there.
     */
    @Override
    public void mousePressed(MouseEvent e) {

      if (!SwingUtilities.isLeftMouseButton(e)) {
        return;
      }

      int col = rowHeaderTable.convertColumnIndexToModel(rowHeaderTable.columnAtPoint(e.getPoint()));
      int row = rowHeaderTable.rowAtPoint(e.getPoint());
      if (col < 0 || row < 0) {
        return;
      }

      table.clearSelection();
      table.setColumnSelectionAllowed(false);
      table.setRowSelectionAllowed(true);
      // clearSelection has just run, so this is normally -1 and the anchor falls back to column 0.
      int sCol = Math.max(0, table.getSelectedColumn());
      // JTable.changeSelection scrolls to the cell only while autoscrolls is on, so switching it
      // off keeps the horizontal position.
      table.setAutoscrolls(false);
      table.changeSelection(row, sCol, false, false);
      table.setAutoscrolls(true);
      rowHeaderTable.changeSelection(row, col, false, false);
    }

    @Override
    public void mouseReleased(MouseEvent e) {

      if (!SwingUtilities.isRightMouseButton(e)) {
        return;
      }

      JTable headerTable = (JTable) e.getSource();

      int col = headerTable.convertColumnIndexToModel(headerTable.columnAtPoint(e.getPoint()));
      int row = headerTable.rowAtPoint(e.getPoint());
      // Only column 0 exists in the header, and a click below the last row gives -1.
      if (col != 0 || row < 0) {
        // col must be 0.
        // return if row is not selected
        return;
      }

      table.setColumnSelectionAllowed(false);
      table.setRowSelectionAllowed(true);

      // Row Header Right Click
      // Select
      if (!table.getSelectionModel().isSelectedIndex(row)) {
        table.changeSelection(row, col, false, false);
        rowHeaderTable.changeSelection(row, col, false, false);
      }

      // get RObject of the selected rows
      List<RObject> robjs = new ArrayList<RObject>();
      // All selected rows are wrapped into one RObject by getRowRObjects for the object action
      // menu.
      robjs.add(getRowRObjects(table.getSelectedRows()));
      if (robjs.size() == 0) {
        return;
      }

      JPopupMenu popup = RCommonsUI.get().getObjectActions().getPopupMenu(r, robjs.toArray(new RObject[0]));

      // Copy and a separator are put at the top of the object popup.
      popup.insert(getCopyMenu(), 0);
      popup.insert(new JPopupMenu.Separator(), 1);

      if (popup != null) {
        popup.show(table, e.getPoint().x, e.getPoint().y);
      }
    }

  }

  /**
   * Reflects the row header selection to the rows of the data table
   */
  private class RowHeaderListSelectionHandler implements ListSelectionListener {

    @Override
    public void valueChanged(ListSelectionEvent e) {
      // An empty header selection leaves the data table as it is.
      ListSelectionModel lsm = (ListSelectionModel) e.getSource();
      if (!lsm.isSelectionEmpty()) {

        int minIndex = lsm.getMinSelectionIndex();
        int maxIndex = lsm.getMaxSelectionIndex();

        // The table is cleared and put into row mode before the header's selected rows, which may
        // have gaps, are copied one index at a time.
        table.clearSelection();
        table.setRowSelectionAllowed(true);
        table.setColumnSelectionAllowed(false);
        for (int i = minIndex; i <= maxIndex; i++) {
          if (lsm.isSelectedIndex(i)) {
            table.addRowSelectionInterval(i, i);
          }
        }
      }
    }

  }

  private class RowHeaderChangeListener implements ChangeListener {

    @Override
    public void stateChanged(ChangeEvent e) {
      // Copies the row header's vertical position to the main viewport and keeps its horizontal
      // position; JScrollPane itself only syncs the header to the main view, not the other way.
      JViewport view = (JViewport) e.getSource();
      Point p = view.getViewPosition();

      JViewport mainView = sp.getViewport();
      Point p2 = mainView.getViewPosition();
      p2.y = p.y;
      mainView.setViewPosition(p2);
    }

  }

  private class HeaderMouseHandler extends MouseAdapter {

    @Override
    public void mouseClicked(MouseEvent e) {
      // Left click on a column header: column mode, the row header cleared, the table focused, and
      // the column selected at the current row or row 0; Ctrl toggles and Shift extends as in
      // JTable.changeSelection.
      if (SwingUtilities.isLeftMouseButton(e)) {
        JTableHeader tableHeader = (JTableHeader) e.getSource();

        // Column reordering is disabled, so the view index from the header and the model index are
        // the same.
        int col = table.convertColumnIndexToModel(tableHeader.columnAtPoint(e.getPoint()));

        // set colum selection allowed
        tableHeader.getTable().setColumnSelectionAllowed(true);
        tableHeader.getTable().setRowSelectionAllowed(false);

        int selectedRow = table.getSelectedRow();
        if (selectedRow < 0) {
          selectedRow = 0;
        }

        rowHeaderTable.clearSelection();

        table.requestFocusInWindow();

        table.setAutoscrolls(false);
        tableHeader.getTable().changeSelection(selectedRow, col, e.isControlDown(), e.isShiftDown());
        table.setAutoscrolls(true);

      } else if (SwingUtilities.isRightMouseButton(e)) {
        JTableHeader tableHeader = (JTableHeader) e.getSource();

        int col = table.convertColumnIndexToModel(tableHeader.columnAtPoint(e.getPoint()));

        // set colum selection allowed
        tableHeader.getTable().setColumnSelectionAllowed(true);
        tableHeader.getTable().setRowSelectionAllowed(false);

        // A right click on an unselected column selects only it; a right click on a selected one
        // keeps the multi-column selection.
        if (!table.getColumnModel().getSelectionModel().isSelectedIndex(col)) {
          table.setAutoscrolls(false);
          tableHeader.getTable().changeSelection(0, col, false, false);
          table.setAutoscrolls(true);
        }

        // get RObjects of the selected columns
        List<RObject> robjs = new ArrayList<RObject>();
        // Columns whose RObject is null are skipped; if none remain there is no popup.
        for (int selected : tableHeader.getColumnModel().getSelectedColumns()) {
          if (getRObjectAt(selected) != null) {
            robjs.add(getRObjectAt(selected));
          }
        }
        if (robjs.size() == 0) {
          return;
        }

        JPopupMenu popup = RCommonsUI.get().getObjectActions().getPopupMenu(r, robjs.toArray(new RObject[0]));
        popup.insert(getCopyMenu(), 0);
        popup.insert(new JPopupMenu.Separator(), 1);

        if (popup != null) {
          popup.show(tableHeader, e.getPoint().x, e.getPoint().y);
        }
      }
    }

  }

  private class DataTableActions extends Actions {

    /**
     * Keys of the five actions, looked up by the popup menus through get().
     */
    static final String COPY = "COPY";
    static final String COPY_WITH_COLNAME = "COPY_WITH_COLNAME";
    static final String COPY_WITH_ROWNAME = "COPY_WITH_ROWNAME";
    static final String COPY_WITH_COL_AND_ROW_NAMES = "COPY_WITH_COL_AND_ROW_NAMES";
    static final String SELECT_ALL = "SELECT_ALL";

    public DataTableActions() {
      put(COPY, new Copy());
      put(COPY_WITH_COLNAME, new CopyWithColName());
      put(COPY_WITH_ROWNAME, new CopyWithRowName());
      put(COPY_WITH_COL_AND_ROW_NAMES, new CopyWithColAndRowName());
      put(SELECT_ALL, new SelectAll());
    }

    private class Copy extends LoggableAction {

      public Copy() {
        putValue(Action.NAME, Messages.getString("Action.copy"));
        // Menu-key+C copies without names; menu-key+Shift+C copies with column names; the row-name
        // variants have no shortcut.
        putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_C, UIUtility.MENU_KEY_MASK));
      }

      @Override
      public void action(ActionEvent e) {
        copy(false, false);
      }

    }

    private class CopyWithColName extends LoggableAction {

      public CopyWithColName() {
        putValue(Action.NAME, Messages.getString("Action.copy_with_names_column"));
        putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_C, UIUtility.MENU_KEY_MASK | KeyEvent.SHIFT_MASK));
      }

      @Override
      public void action(ActionEvent e) {
        copy(true, false);
      }

    }

    private class CopyWithRowName extends LoggableAction {

      public CopyWithRowName() {
        putValue(Action.NAME, Messages.getString("Action.copy_with_names_row"));
      }

      @Override
      public void action(ActionEvent e) {
        copy(false, true);
      }

    }

    private class CopyWithColAndRowName extends LoggableAction {

      public CopyWithColAndRowName() {
        putValue(Action.NAME, Messages.getString("Action.copy_with_names_column_and_row"));
      }

      @Override
      public void action(ActionEvent e) {
        copy(true, true);
      }

    }

    private class SelectAll extends LoggableAction {

      public SelectAll() {
        putValue(Action.NAME, Messages.getString("Action.select_all"));
        putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_A, UIUtility.MENU_KEY_MASK));
      }

      @Override
      public void action(ActionEvent e) {
        table.requestFocusInWindow();
        // Both flags are turned on so copy() sees the whole table as one rectangle.
        table.setRowSelectionAllowed(true);
        table.setColumnSelectionAllowed(true);
        table.selectAll();
      }

    }

  }

}
