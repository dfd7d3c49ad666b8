/*
 * Shows the data of an R object (a data frame, a matrix or a plain vector) in a Swing table, with
 * values fetched by evaluating R expressions through RCommand. update stores the object and a row
 * limit, then either builds a complete table model with createTableModel or, in on-demand mode, an
 * OnDemandTableModel that builds 20-row blocks through getRowRObject and createTableModel only
 * when they are first read. Every model puts row labels in column 0 and the data columns after it.
 * The mouse handlers switch between row and column selection and turn the selected rows or columns
 * into RObjects that name them in R, which feed an ObjectActionManager popup menu. Ctrl+C copies
 * the selected cells as tab-separated text.
 */
package com.cysalix.rflow.object;

import com.cysalix.rflow.RCommand;
import com.cysalix.rflow.resource.Messages;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;

import org.rosuda.JRI.REXP;
import org.rosuda.JRI.RFactor;
import org.rosuda.JRI.RVector;

//[オブジェクトデータビュー]
public class ObjectDataTable extends JPanel {
  private JTable table;
  private JScrollPane sp;
  /**
   * Last object given to update; reused by the no-argument update, by getTitle and by the row and
   * column selection methods, and read by OnDemandTableModel through getRowRObject.
   */
  private RObject robj;
  /**
   * Row limit: a positive value shows only head(n) rows, while zero or less shows the whole object
   * through format.
   */
  private int nrow;
  /**
   * Chosen before update is called; when true, update builds the lazily filled block model instead
   * of reading everything at once.
   */
  private boolean isOnDemand = false;

  /**
   * Lays out the update button above a scrolled table; both kinds of selection start disabled and
   * are switched on by the mouse handlers, depending on where the user clicks.
   */
  public ObjectDataTable() {
    setLayout(new BorderLayout());

    JButton updateButton = new JButton(Messages.getString("Object.ObjectDataTable.update")); //$NON-NLS-1$
    updateButton.setPreferredSize(new Dimension(100, 20));
    updateButton.setMaximumSize(updateButton.getPreferredSize());
    updateButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        update();
      }
    });

    Box boxNorth = Box.createHorizontalBox();
    boxNorth.add(updateButton);
    boxNorth.add(Box.createHorizontalGlue());

    table = new JTable();
    // Column reordering is off, so view and model column indexes stay equal; the handlers and the
    // renderer pass view indexes as model ones and depend on this.
    table.getTableHeader().setReorderingAllowed(false);
    // Auto-resize is off so that the widths set in updateTable are kept and wide tables scroll
    // sideways.
    table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
    table.setRowSelectionAllowed(false);
    table.setColumnSelectionAllowed(false);
    table.addMouseListener(new MouseHandler());
    table.getTableHeader().addMouseListener(new HeaderMouseHandler());
    table.setDefaultRenderer(String.class, new StringCellRenderer());
    table.addKeyListener(new KeyHandler());

    sp = new JScrollPane(table);

    add(boxNorth, BorderLayout.NORTH);
    add(sp);
  }

  public void setOnDemand(boolean isOnDemand) {
    this.isOnDemand = isOnDemand;
  }

  /**
   * Re-reads the stored object with the stored limit; returns false when update has never been
   * given an object.
   */
  public boolean update() {
    return update(robj, nrow);
  }

  // 更新
  public boolean update(RObject robj, int nrow) {
    if (robj == null) {
      return false;
    }

    this.robj = robj;
    this.nrow = nrow;

    // In on-demand mode the row count comes from R first; any exception, including the one
    // OnDemandTableModel throws when its first block fails, leaves the old model in place and
    // returns false.
    if (isOnDemand) {
      try {
        Integer rowCount = RCommand.getLength(robj.getFullName());
        if (rowCount == null) {
          return false;
        }
        // robj has already been stored above, which matters because the model's constructor reads
        // it through getRowRObject.
        table.setModel(new OnDemandTableModel(robj, rowCount));
        updateTable();
        return true;
      } catch (Exception e) {
        return false;
      }
    } else {
      ObjectDataTableModel model = createTableModel(robj, nrow);
      if (model == null) {
        return false;
      }
      // updateTable must run after setModel, because the JTable builds new columns for the new
      // model and drops earlier widths and renderers.
      table.setModel(model);
      updateTable();
      return true;
    }
  }

  /**
   * Picks a branch by the object's class ("data.frame" or "matrix") and otherwise by its R type,
   * and returns null as soon as any R evaluation gives nothing, so update can report false.
   */
  private ObjectDataTableModel createTableModel(RObject robj, int nrow) {
    if (robj.getClas().equals("data.frame")) { //$NON-NLS-1$
      REXP rexp = null;
      if (nrow > 0) {
        // head
        rexp = RCommand.silentIdleEval("head(" + robj.getFullName() + ", n=" + nrow + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
      } else {
        // g列フォーマット
        rexp = RCommand.silentIdleEval("format.data.frame(" + robj.getFullName() + ")"); //$NON-NLS-1$ //$NON-NLS-2$
      }
      if (rexp == null) {
        return null;
      }
      RVector v = rexp.asVector();
      if (v == null) {
        return null;
      }

      // The row.names attribute of the evaluated result becomes the labels in column 0.
      REXP rownames = rexp.getAttribute("row.names"); //$NON-NLS-1$

      // Column classes are taken from the full object rather than from the formatted result, so
      // numeric columns keep their class even when format has turned them into text;
      // StringCellRenderer uses this to right-align them.
      REXP colClass = RCommand.silentIdleEval("sapply(" + robj.getFullName() + ", class)"); //$NON-NLS-1$ //$NON-NLS-2$
      if (colClass == null) {
        return null;
      }

      String[] colClassA = colClass.asStringArray();
      if (colClassA == null) {
        return null;
      }

      return new ObjectDataTableModel(v, v.getNames(),
          new Vector<String>(Arrays.asList(colClassA)), rownames);

    } else if (robj.getClas().equals("matrix")) { //$NON-NLS-1$
      REXP rexp = null;
      if (nrow > 0) {
        // head
        rexp = RCommand.silentIdleEval("head(" + robj.getFullName() + ", n=" + nrow + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
      } else {
        // g列フォーマット 
        rexp = RCommand.silentIdleEval("format(" + robj.getFullName() + ")"); //$NON-NLS-1$ //$NON-NLS-2$
      }

      // dim and dimnames are read from the full object, and the row count is then cut down to the
      // head size.
      REXP dimExp = RCommand.silentIdleEval("dim(" + robj.getFullName() + ")"); //$NON-NLS-1$ //$NON-NLS-2$
      REXP dimnames = RCommand.silentIdleEval("dimnames(" + robj.getFullName() + ")"); //$NON-NLS-1$ //$NON-NLS-2$
      if (rexp == null || dimExp == null || dimExp.asIntArray() == null) {
        return null;
      }

      int[] dim = dimExp.asIntArray();
      // Example: a 100x3 matrix with nrow 10 becomes dim {10, 3}, which matches the 10 rows that
      // head returned.
      if (nrow > 0) dim[0] = Math.min(dim[0], nrow);

      // Splits the column-major flat result into one REXP per column: column i, row j sits at
      // index i*dim[0]+j, so with 10 rows column 2, row 4 is element 24. Factor is tested first,
      // then int, double and string; the first type that matches wins.
      Vector<REXP> v = new Vector<REXP>();
      if (rexp.asFactor() != null) {
        RFactor rf = rexp.asFactor();
        for (int i = 0; i < dim[1]; i++) {
          String[] s = new String[dim[0]];
          for (int j = 0; j < dim[0]; j++) {
            s[j] = rf.at(i * dim[0] + j);
          }
          v.add(new REXP(s));
        }
      } else if (rexp.asIntArray() != null) {
        int[] array = rexp.asIntArray();
        for (int i = 0; i < dim[1]; i++) {
          int[] s = new int[dim[0]];
          for (int j = 0; j < dim[0]; j++) {
            s[j] = array[i * dim[0] + j];
          }
          v.add(new REXP(s));
        }
      } else if (rexp.asDoubleArray() != null) {
        double[] array = rexp.asDoubleArray();
        for (int i = 0; i < dim[1]; i++) {
          double[] s = new double[dim[0]];
          for (int j = 0; j < dim[0]; j++) {
            s[j] = array[i * dim[0] + j];
          }
          v.add(new REXP(s));
        }
      } else if (rexp.asStringArray() != null) {
        String[] array = rexp.asStringArray();
        for (int i = 0; i < dim[1]; i++) {
          String[] s = new String[dim[0]];
          for (int j = 0; j < dim[0]; j++) {
            s[j] = array[i * dim[0] + j];
          }
          v.add(new REXP(s));
        }
      }

      REXP rownames = null;
      Vector<String> colnames = null;
      // A matrix without dimnames has an R NULL here; row labels and column names then stay null,
      // and the model shows row positions and column numbers instead.
      if (dimnames != null && dimnames.rtype != REXP.XT_NULL) {
        RVector dimnamesV = dimnames.asVector();
        if (dimnamesV == null) {
          return null;
        }
        // The first element of dimnames holds the row names and the second the column names; if
        // the row entry is itself NULL, getValueAt falls back to 1-based positions.
        rownames = dimnamesV.at(0);

        REXP colnamesExp = dimnamesV.at(1);
        if (colnamesExp != null && colnamesExp.asStringArray() != null) {
          colnames = new Vector<String>();
          for (String name : colnamesExp.asStringArray()) {
            colnames.add(name);
          }
        }
      }

      // A matrix has one class for all its cells, so that single class is repeated once for each
      // column counted by getLength()[1].
      REXP colClass = RCommand.silentIdleEval("class(as.vector(" + robj.getFullName() + "))"); //$NON-NLS-1$ //$NON-NLS-2$
      String s = null;
      if (colClass == null || (s = colClass.asString()) == null) {
        return null;
      }

      Vector<String> colClassV = new Vector<String>();
      for (int i = 0; i < robj.getLength()[1]; i++) {
        colClassV.add(s);
      }

      return new ObjectDataTableModel(v, colnames, colClassV, rownames);

    } else if (robj.getType().equals(RType.STRSXP) || robj.getType().equals(RType.REALSXP)
        || robj.getType().equals(RType.REALSXPa) || robj.getType().equals(RType.LGLSXP)
        || robj.getType().equals(RType.INTSXP)) {
      // Only logical, character, numeric and integer vectors reach here; the vector becomes a
      // single column named after the object.
      REXP rexp = null;
      // ベクトルはbool値，文字列，数値のみ扱う
      if (nrow > 0) {
        // head
        rexp = RCommand.silentIdleEval("head(" + robj.getFullName() + ", n=" + nrow + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
      } else {
        rexp = RCommand.silentIdleEval("format(" + robj.getFullName() + ")"); //$NON-NLS-1$ //$NON-NLS-2$
      }
      if (rexp == null) {
        return null;
      }

      Vector<REXP> v = new Vector<REXP>();
      v.add(rexp);
      Vector<String> name = new Vector<String>();
      name.add(robj.getName());

      // 行のラベルは"names"属性，なければ"row.names"属性から取得する
      REXP rownames = rexp.getAttribute("names"); //$NON-NLS-1$
      if (rownames == null) {
        rownames = rexp.getAttribute("row.names"); //$NON-NLS-1$
      }

      Vector<String> colClass = new Vector<String>();
      colClass.add(robj.getClas());

      return new ObjectDataTableModel(v, name, colClass, rownames);
    } else {
      return null;
    }
  }

  /**
   * Gives the row-label column the header look and 30 px, and each data column 70 px. The panel's
   * preferred width is their sum plus the scroll bar and a 2 px border, capped at 800. Example: 3
   * data columns give 30+210 = 240, plus the scroll bar width, plus 2.
   */
  private void updateTable() {
    int w = 30;

    table.getColumnModel().getColumn(0).setCellRenderer(new RowHeaderRenderer());
    table.getColumnModel().getColumn(0).setPreferredWidth(30);

    for (int i = 1; i < table.getColumnCount(); i++) {
      table.getColumnModel().getColumn(i).setPreferredWidth(70);
      w += table.getColumnModel().getColumn(i).getPreferredWidth();
    }

    w += sp.getVerticalScrollBar().getPreferredSize().width;
    w += 2; // 罫線の幅(2[pix])
    if (w > 800) w = 800;

    setPreferredSize(new Dimension(w, 400));
  }

  /**
   * The head note appears only when a positive limit actually cut rows off; for example, 150 rows
   * with nrow 20 adds " : head 20 row".
   */
  public String getTitle() {
    if (robj == null) {
      return ""; //$NON-NLS-1$
    }

    int row = robj.getLength()[0];
    if (nrow > 0 && row > nrow) {
      return robj.getName() + " " + robj.getTip() + " : head " + nrow + " row"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    } else {
      return robj.getName() + " " + robj.getTip(); //$NON-NLS-1$
    }
  }


  // [selectionモード]
  // 指定された列のRObjectを返す。
  public RObject getRObjectAt(int col) {
    if (robj == null) {
      return null;
    }

    if (robj.getClas().equals("data.frame")) { //$NON-NLS-1$
      // 列はvector

      RObject[] objects = RCommand.getObjects(robj, false, 0);
      return objects[col];
    } else if (robj.getClas().equals("matrix")) { //$NON-NLS-1$
      // 列はvector
      return new RObject(robj, "[," + (col + 1) + "]", robj.getType(), //$NON-NLS-1$ //$NON-NLS-2$
          "<unknown>", String.valueOf(robj.getLength()[0]), //$NON-NLS-1$
          true, true, true);

    } else {
      return robj;
    }
  }

  // [selectionモード]
  // 指定された行のRObjectを返す。
  public RObject getRowRObject(int row, int length) {
    if (row < 0 || robj == null) {
      return null;
    }

    // rowは存在しないかも。
    if (robj.getLength()[0] <= row) {
      return null;
    }

    int len;
    String rowIndex;
    // Example: an object with 45 rows, row 40 and length 20 gives len 5 and, below, the index
    // "41:45".
    len = robj.getLength()[0] >= row + length ? length : robj.getLength()[0] - row;

    if (len == 1) {
      rowIndex = new StringBuilder().append(row + 1).toString();
    } else {
      rowIndex = new StringBuilder().append(row + 1).append(":").append(row + len).toString(); //$NON-NLS-1$
    }

    // drop=FALSE keeps a one-row slice two-dimensional, so createTableModel still handles it as a
    // data frame or matrix.
    if (robj.getClas().equals("data.frame")) { //$NON-NLS-1$
      // 行はdata frame
      return new RObject(robj,
          "[" + rowIndex + ",,drop=FALSE]", robj.getType(), //$NON-NLS-1$ //$NON-NLS-2$
          robj.getClas(),
          "[" + len + "," + robj.getLength()[1] + "]", //$NON-NLS-1$ //$NON-NLS-2$
          true, true, true);
    } else if (robj.getClas().equals("matrix")) { //$NON-NLS-1$

      return new RObject(robj,
          "[" + rowIndex + ",,drop=FALSE]", robj.getType(), //$NON-NLS-1$ //$NON-NLS-2$
          "matrix",
          "[" + len + "," + robj.getLength()[1] + "]", //$NON-NLS-1$ //$NON-NLS-2$
          true, true, true);

    } else {
      return new RObject(robj,
          "[" + rowIndex + "]", robj.getType(), //$NON-NLS-1$ //$NON-NLS-2$
          robj.getClas(),
          "[" + len + "]",  //$NON-NLS-1$ //$NON-NLS-2$
          true, true, true);
    }
  }

  // [selectionモード]
  // 指定された行のRObjectを返す。
  public RObject getRowRObjects(int rows[]) {
    if (rows.length < 1) {
      return null;
    }
    if (rows.length == 1) {
      return getRowRObject(rows[0], 1);
    }
    if (robj == null) {
      return null;
    }

    // 連続する行番号は a:b の形にまとめる
    rows = Arrays.copyOf(rows, rows.length);
    Arrays.sort(rows);

    ArrayList<String> rowIndices = new ArrayList<String>();

    int last = rows[0];
    int seqStart = -1;
    // Extends a run while each row is the previous one plus one. At a gap it writes the finished
    // run as a single 1-based index or as a:b. Example: {5,2,3,4,9} sorts to 2,3,4,5,9 and gives
    // "3:6" and "10". Each later row that is negative or past the object's length makes the result
    // null.
    for (int i = 1; i < rows.length; i++) {
      int row = rows[i];
      if (row < 0) {
        return null;
      }
      if (robj.getLength()[0] <= row) {
        return null;
      }

      if (row == last + 1) {
        if (seqStart < 0) {
          seqStart = last;
        }
      } else {
        if (seqStart < 0 || seqStart == last) {
          rowIndices.add(String.valueOf(last + 1));
        } else {
          rowIndices.add(new StringBuilder().append(seqStart + 1).append(":").append(last + 1).toString());  //$NON-NLS-1$
        }
        seqStart = -1;
      }

      last = row;
    }
    // Writes the run still open when the loop ends.
    if (seqStart < 0 || seqStart == last) {
      rowIndices.add(String.valueOf(last + 1));
    } else {
      rowIndices.add(new StringBuilder().append(seqStart + 1).append(":").append(last + 1).toString());  //$NON-NLS-1$
    }

    String rowIndex = null;
    // Several pieces are joined as c(...); in the example above this gives "c(3:6, 10)".
    if (rowIndices.size() > 1) {
      rowIndex = "c("; //$NON-NLS-1$
      for (String s : rowIndices) {
        rowIndex += s + ", "; //$NON-NLS-1$
      }
      // Removes the ", " left after the last piece.
      rowIndex = rowIndex.substring(0, rowIndex.length() - 2);
      rowIndex += ")"; //$NON-NLS-1$

    } else {
      rowIndex = rowIndices.get(0);
    }

    int len = rows.length;
    if (robj.getClas().equals("data.frame")) { //$NON-NLS-1$
      // 行はdata frame
      return new RObject(robj,
          "[" + rowIndex + ",]", robj.getType(), //$NON-NLS-1$ //$NON-NLS-2$
          robj.getClas(),
          "[" + len + "," + robj.getLength()[1] + "]", //$NON-NLS-1$ //$NON-NLS-2$
          true, true, true);

    } else if (robj.getClas().equals("matrix")) { //$NON-NLS-1$

      return new RObject(robj,
          "[" + rowIndex + ",]", robj.getType(), //$NON-NLS-1$ //$NON-NLS-2$
          "matrix", //$NON-NLS-1$
          "[" + len + "," + robj.getLength()[1] + "]", //$NON-NLS-1$ //$NON-NLS-2$
          true, true, true);

    } else {
      return new RObject(robj,
          "[" + rowIndex + "]", robj.getType(), //$NON-NLS-1$ //$NON-NLS-2$
          robj.getClas(),
          "[" + len + "]",  //$NON-NLS-1$ //$NON-NLS-2$
          true, true, true);
    }
  }

  // コピー
  public void copy() {
    int[] cols = table.getSelectedColumns();
    int[] rows = table.getSelectedRows();
    String sep = "\t"; //$NON-NLS-1$
    String nl = "\n"; //$NON-NLS-1$
    String s = ""; //$NON-NLS-1$

    if (cols.length == 0 && rows.length == 0) {
      return;
    } else if (cols.length > 0 && rows.length == 0) {
      for (int row = 0; row < table.getRowCount(); row++) {
        for (int col = 0; col < cols.length; col++) {
          s += table.getValueAt(row, cols[col]);
          s += col == cols.length - 1 ? nl : sep;
        }
      }
    } else if (cols.length == 0 && rows.length > 0) {
      for (int row = 0; row < rows.length; row++) {
        for (int col = 0; col < table.getColumnCount(); col++) {
          s += table.getValueAt(rows[row], col);
          s += col == table.getColumnCount() - 1 ? nl : sep;
        }
      }
    } else if (cols.length > 0 && rows.length > 0) {
      for (int row = 0; row < rows.length; row++) {
        for (int col = 0; col < cols.length; col++) {
          s += table.getValueAt(rows[row], cols[col]);
          s += col == cols.length - 1 ? nl : sep;
        }
      }
    }

    Clipboard clip = Toolkit.getDefaultToolkit().getSystemClipboard();
    StringSelection selection = new StringSelection(s);
    clip.setContents(selection, selection);
  }

  /**
   * Lets StringCellRenderer ask either model for a column's R class; column 0 always reports
   * "character".
   */
  private interface ColClass {
    String getColClass(int col);
  }

  /**
   * Holds one REXP per data column; table column k shows vector element k-1, because column 0 is
   * reserved for row labels.
   */
  private class ObjectDataTableModel extends AbstractTableModel implements ColClass {
    private Vector<REXP> vector;
    private Vector<String> colNames;
    private Vector<String> colClass;
    private REXP rownames;

    ObjectDataTableModel(Vector<REXP> vector, Vector<String> colNames, Vector<String> colClass, REXP rownames) {
      this.vector = vector;
      this.colNames = colNames;
      this.colClass = colClass;
      this.rownames = rownames;
    }

    public String getColClass(int col) {
      if (col == 0) {
        return "character"; //$NON-NLS-1$
      } else {
        return colClass.get(col - 1);
      }
    }

    /**
     * The Java class chooses the JTable renderer: factors and strings go to StringCellRenderer,
     * while ints and doubles use the table's number renderers.
     */
    @Override
    public Class<?> getColumnClass(int columnIndex) {
      if (columnIndex == 0) {
        return Object.class;
      } else {
        REXP col = vector.get(columnIndex - 1);
        if (col.asFactor() != null) {
          return String.class;
        } else if (col.asIntArray() != null) {
          return Integer.class;
        } else if (col.asDoubleArray() != null) {
          return Double.class;
        } else if (col.asStringArray() != null) {
          return String.class;
        } else {
          return String.class;
        }
      }
    }

    @Override
    public String getColumnName(int column) {
      if (column == 0) {
        return " ";
      } else {
        if (colNames == null) {
          return String.valueOf(column);
        } else {
          return colNames.get(column - 1);
        }
      }
    }

    @Override
    public int getColumnCount() {
      return vector.size() + 1;
    }

    @Override
    public int getRowCount() {
      // The row count is taken from the first data column only, so at least one column is
      // required.
      REXP col = vector.get(0);
      if (col.asFactor() != null) {
        return col.asFactor().size();
      } else if (col.asIntArray() != null) {
        return col.asIntArray().length;
      } else if (col.asDoubleArray() != null) {
        return col.asDoubleArray().length;
      } else if (col.asStringArray() != null) {
        return col.asStringArray().length;
      } else {
        return 0;
      }
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
      // Row labels: integer or string row names are shown as they are; otherwise the label is the
      // 1-based row position.
      if (columnIndex == 0) {
        if (rownames == null) {
          return rowIndex + 1;
        } else if (rownames.asIntArray() != null) {
          return rownames.asIntArray()[rowIndex];
        } else if (rownames.asStringArray() != null) {
          return rownames.asStringArray()[rowIndex];
        } else {
          return rowIndex + 1;
        }
      } else {
        REXP col = vector.get(columnIndex - 1);
        if (col == null) {
          return null;
        }
        if (col.asFactor() != null) {
          return col.asFactor().at(rowIndex);
        } else if (col.asIntArray() != null) {
          return col.asIntArray()[rowIndex];
        } else if (col.asDoubleArray() != null) {
          return col.asDoubleArray()[rowIndex];
        } else if (col.asStringArray() != null) {
          return col.asStringArray()[rowIndex];
        } else {
          return null;
        }
      }
    }
  }

  /**
   * Splits the rows into blocks of UNIT rows, where block b covers rows 20b to 20b+19. Each block
   * is its own ObjectDataTableModel, built from R the first time one of its cells is read. At most
   * CACHE_LIMIT blocks are kept, and the block cached earliest is dropped first; reading a cached
   * block does not change its place in that order.
   */
  private class OnDemandTableModel extends AbstractTableModel implements ColClass {
    private static final int UNIT = 20;
    private static final int CACHE_LIMIT = 15;

    HashMap<Integer, ObjectDataTableModel> map = new HashMap<Integer, ObjectDataTableModel>(CACHE_LIMIT + 1);
    /**
     * Block indexes in the order they were cached; the head is the next one evicted.
     */
    LinkedList<Integer> indexList = new LinkedList<Integer>();
    private Vector<REXP> vector;
    int rowCount;
    private Vector<String> colNames;
    private Vector<String> colClass;

    /**
     * Builds block 0 at once to learn the column layout, and throws when it cannot be built;
     * update catches this. For a one-dimensional object, the object's own name is used as the
     * column title rather than the block's.
     */
    OnDemandTableModel(RObject robj, int rowCount) {
      this.rowCount = rowCount;

      ObjectDataTableModel model = createTableModel(getRowRObject(0, UNIT), 0);
      if (model == null) {
        throw new RuntimeException();
      }
      map.put(0, model);
      indexList.add(0);

      // The types of block 0's columns set the Java class of every column for all rows.
      this.vector = model.vector;
      if (robj.getLength().length == 1) {
        Vector<String> cnames = new Vector<String>();
        cnames.add(robj.getName());
        this.colNames = cnames;
      } else {
        this.colNames = model.colNames;
      }
      this.colClass = model.colClass;
    }

    public String getColClass(int col) {
      if (col == 0) {
        return "character"; //$NON-NLS-1$
      } else {
        return colClass.get(col - 1);
      }
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
      if (columnIndex == 0) {
        return Object.class;
      } else {
        REXP col = vector.get(columnIndex - 1);
        if (col.asFactor() != null) {
          return String.class;
        } else if (col.asIntArray() != null) {
          return Integer.class;
        } else if (col.asDoubleArray() != null) {
          return Double.class;
        } else if (col.asStringArray() != null) {
          return String.class;
        } else {
          return String.class;
        }
      }
    }

    @Override
    public String getColumnName(int column) {
      if (column == 0) {
        return " ";
      } else {
        if (colNames == null) {
          return String.valueOf(column);
        } else {
          return colNames.get(column - 1);
        }
      }
    }

    @Override
    public int getColumnCount() {
      // The column count comes from the names when there are any, so a single-column
      // vector still shows one column; otherwise it comes from the data vector.
      return  (colNames == null ? vector.size() : colNames.size()) + 1;
    }

    /**
     * rowCount comes from R through update; the panel's own robj is checked here, not the
     * constructor's argument.
     */
    @Override
    public int getRowCount() {
      if (robj == null) {
        return 0;
      }
      return rowCount;
    }

    /**
     * Example: row 47 lies in block 2 at local row 7. If block 2 is not cached, rows "41:60" are
     * fetched, and adding a sixteenth block evicts the oldest one.
     */
    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
      int unitRowIndex = rowIndex / UNIT;

      ObjectDataTableModel model = map.get(unitRowIndex);

      if (model == null) {
        model = createTableModel(getRowRObject(unitRowIndex * UNIT, UNIT), 0);
        if (model == null) {
          return null;
        }
        map.put(unitRowIndex, model);
        indexList.addLast(unitRowIndex);

        if (indexList.size() > CACHE_LIMIT) {
          map.remove(indexList.poll());
        }
      }

      // Without row names, a block model would number its rows from 1 again, so the absolute
      // position is returned; row 47 shows 48, not 8.
      if (columnIndex == 0 && model.rownames == null) {
        return rowIndex + 1;
      }
      return model.getValueAt(rowIndex - unitRowIndex * UNIT, columnIndex);
    }
  }

  // 行ヘッダーのセルレンダラー
  private class RowHeaderRenderer extends DefaultTableCellRenderer {
    RowHeaderRenderer() {
      this.setHorizontalAlignment(DefaultTableCellRenderer.CENTER);
    }

    @Override
    public Color getBackground() {
      return table.getTableHeader().getBackground();
    }

    @Override
    public Color getForeground() {
      return table.getTableHeader().getForeground();
    }

  }

  // 左クリックで選択モードを切り替え，行ヘッダーの右クリックで行のポップアップメニューを表示
  private class MouseHandler extends MouseAdapter {
    /** アクションを管理するクラス */
    private ObjectActionManager objActionManager = new ObjectActionManager();

    /**
     * A left press in column 0 allows row selection only; a press on a data cell allows both,
     * which gives cell selection.
     */
    @Override
    public void mousePressed(MouseEvent e) {
      if (SwingUtilities.isLeftMouseButton(e)) {
        JTable table = (JTable) e.getSource();
        int col = table.convertColumnIndexToModel(table.columnAtPoint(e.getPoint()));
        int row = table.rowAtPoint(e.getPoint());

        if (col >= 0 && row >= 0) {
          if (col == 0) {
            // 列不可，行可
            table.setColumnSelectionAllowed(false);
            table.setRowSelectionAllowed(true);
          } else {
            // 列可，行可
            table.setColumnSelectionAllowed(true);
            table.setRowSelectionAllowed(true);
          }
        }
      }
    }


    /**
     * A right click in column 0 opens a popup for one RObject that covers all selected rows, built
     * by getRowRObjects.
     */
    @Override
    public void mouseReleased(MouseEvent e) {
      if (SwingUtilities.isRightMouseButton(e)) {
        JTable table = (JTable) e.getSource();
        int col = table.convertColumnIndexToModel(table.columnAtPoint(e.getPoint()));
        int row = table.rowAtPoint(e.getPoint());
        if (col == 0 && row >= 0) {
          table.setColumnSelectionAllowed(false);
          table.setRowSelectionAllowed(true);

          // Right-clicking a row that is already selected keeps a multi-row selection, so the
          // popup covers all of it; an unselected row replaces the selection.
          if (!table.getSelectionModel().isSelectedIndex(row)) {
            // 現在選択されていない場合は，その行を選択する。
            table.changeSelection(row, col, false, false);
          }

          List<RObject> robjs = new ArrayList<RObject>();
          robjs.add(getRowRObjects(table.getSelectedRows()));

          if (robjs.size() == 0) return;
          JPopupMenu popup = objActionManager.getPopupMenu(robjs.toArray(new RObject[0]));

          if (popup != null) {
            popup.show(table, e.getPoint().x, e.getPoint().y);
          }
        }
      }
    }
  }

  // ヘッダーの左クリックで列を選択，右クリックで列のポップアップメニューを表示
  private class HeaderMouseHandler extends MouseAdapter {
    /** アクションを管理するクラス */
    private ObjectActionManager objActionManager = new ObjectActionManager();

    /**
     * A left click on a data column header switches to column selection and selects that column at
     * the current row (row 0 if none), with Ctrl and Shift passed on to changeSelection. A right
     * click makes sure the column is selected and builds a popup from every selected data column.
     */
    @Override
    public void mouseReleased(MouseEvent e) {
      if (SwingUtilities.isLeftMouseButton(e)) {
        JTableHeader tableHeader = (JTableHeader) e.getSource();
        int col = table.convertColumnIndexToModel(tableHeader.columnAtPoint(e.getPoint()));

        if (col > 0) {
          tableHeader.getTable().setColumnSelectionAllowed(true);
          tableHeader.getTable().setRowSelectionAllowed(false);

          int selectedRow = table.getSelectedRow();
          if (selectedRow < 0) {
            selectedRow = 0;
          }
          tableHeader.getTable().changeSelection(selectedRow, col, e.isControlDown(), e.isShiftDown());
        }

      } else if (SwingUtilities.isRightMouseButton(e)) {
        JTableHeader tableHeader = (JTableHeader) (e.getSource());
        int col = table.convertColumnIndexToModel(tableHeader.columnAtPoint(e.getPoint()));

        if (col > 0) {
          tableHeader.getTable().setColumnSelectionAllowed(true);
          tableHeader.getTable().setRowSelectionAllowed(false);

          if (!table.getColumnModel().getSelectionModel().isSelectedIndex(col)) {
            // 現在選択されていない場合は，その列を選択する。
            tableHeader.getTable().changeSelection(0, col, false, false);
          }
          List<RObject> robjs = new ArrayList<RObject>();
          // Selected view columns are used as model columns, which holds because reordering is
          // disabled; each one minus 1 is the data column index getRObjectAt expects.
          for (int selected : tableHeader.getColumnModel().getSelectedColumns()) {
            if (selected != 0) {
              if (getRObjectAt(selected - 1) != null) {
                robjs.add(getRObjectAt(selected - 1));
              }
            }
          }
          if (robjs.size() == 0) return;
          JPopupMenu popup = objActionManager.getPopupMenu(robjs.toArray(new RObject[0]));

          if (popup != null) {
            popup.show(tableHeader, e.getPoint().x, e.getPoint().y);
          }
        }
      }
    }
  }

  /**
   * Formatted numbers arrive as strings, so alignment follows the R class instead: numeric and
   * integer columns align right and all others left. Both branches set the alignment because one
   * renderer instance is reused for every cell.
   */
  private class StringCellRenderer extends DefaultTableCellRenderer {
    StringCellRenderer() {}

    @Override
    public Component getTableCellRendererComponent(
        JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
      super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

      if (table.getModel() instanceof ColClass) {
        ColClass c = (ColClass) table.getModel();
        String clas = c.getColClass(column);
        if (clas.equals("numeric") || clas.equals("integer")) { //$NON-NLS-1$ //$NON-NLS-2$
          this.setHorizontalAlignment(DefaultTableCellRenderer.RIGHT);
        } else {
          this.setHorizontalAlignment(DefaultTableCellRenderer.LEFT);
        }
      }

      return this;
    }
  }

  /**
   * Ctrl+C copies the current selection through copy.
   */
  private class KeyHandler extends KeyAdapter {
    @Override
    public void keyPressed(KeyEvent e) {
      if (e.isControlDown()) {
        switch(e.getKeyCode()) {
          case KeyEvent.VK_C: { // コピー
            copy();
            break;
          }
        }
      }
    }
  }

}
