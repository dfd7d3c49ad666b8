/*
 * Shows an R object as a Swing table whose rows are fetched from R in blocks of one hundred as
 * they are drawn. refreshWorkDone asks R for the object's length and installs an
 * OnDemandTableModel. That model builds an ObjectDataTableModel per block by evaluating R
 * expressions on a row-slice RObject made by getRowRObject, and a RowHeaderDataTableModel reads
 * the same model through column -1 to show row names. Data frames, objects for which isFlag(4)
 * holds with at most two dimensions, and one-dimensional atomic vectors each take their own path
 * for columns, column selections and row selections. Header popups turn selections into derived
 * RObjects for the shared action menu, and a settings listener refreshes fonts while the view is
 * displayable.
 */
package com.cysalix.rflow.ui.app.r.object;

import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.core.app.r.base.RClient;
import com.cysalix.rflow.core.app.r.base.RInterface;
import com.cysalix.rflow.core.app.r.base.RObject;
import com.cysalix.rflow.core.base.Settings;
import com.cysalix.rflow.core.common.keyvalue.ValueChangeEvent;
import com.cysalix.rflow.core.common.keyvalue.ValueChangeEventHandler;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.common.util.DataTable;
import com.cysalix.rflow.ui.common.util.ShowInvisibleTextRenderer;
import com.cysalix.rflow.ui.util.FontSupport;
import com.cysalix.rflow.ui.util.UIUtility;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;

import org.apache.commons.lang3.ArrayUtils;
import org.rosuda.REngine.REXP;
import org.rosuda.REngine.REXPDouble;
import org.rosuda.REngine.REXPInteger;
import org.rosuda.REngine.REXPMismatchException;
import org.rosuda.REngine.REXPString;
import org.rosuda.REngine.RFactor;
import org.rosuda.REngine.RList;

public class RDataObjectView extends RObjectView {

  private final static Logger LOGGER = Logger.getLogger(RDataObjectView.class.getName());

  /**
   * Created in loadContent and null until then; every font, model and layout method dereferences
   * it.
   */
  protected DataTable dataTable;

  /**
   * Non-null only while registered with the settings, from becoming displayable until becoming
   * undisplayable.
   */
  private SettingsListener settingsListener;

  /**
   * Accepts any data.frame, and one-dimensional objects of the five atomic types named below
   * unless isFlag(4) holds for them. Any other object is rejected, including one with an empty or
   * longer dim array that is not a data.frame.
   */
  public static boolean isViewable(RObject object) {

    if (object.inherits("data.frame")) {
      return true;
    }
    if (object.getDim().length == 1) {
      if (object.isFlag(4)) {
        return false;
      }
      if (object.getType().equals("character") || object.getType().equals("double")
          || object.getType().equals("numeric") || object.getType().equals("logical")
          || object.getType().equals("integer")) {
        return true;
      }
    }

    return false;
  }

  public RDataObjectView(RInterface r, RObjectBrowser browser) {
    super(r, browser);
    this.setTitle(Messages.getString("R.Object.Table.title")); //$NON-NLS-1$
  }

  /**
   * refreshFont dereferences dataTable, so it has to run after createDataTable has assigned it.
   */
  @Override
  protected void loadContent() {
    dataTable = createDataTable();
    setLayout(new BorderLayout());
    add(dataTable);
    refreshFont();
  }

  protected Font getCodeFont() {
    return FontSupport.getDataFont();
  }

  /**
   * Applies the data font to the cells, the column header and the row header, then recomputes the
   * row height, since a new font changes the height a cell needs.
   */
  protected void refreshFont() {

    JTable table = dataTable.getTable();
    table.setFont(getCodeFont());
    table.getTableHeader().setFont(getCodeFont());
    dataTable.getRowHeaderTable().setFont(getCodeFont());

    refreshRowHeight();
  }

  /**
   * Overridable factory; loadContent installs whatever it returns.
   */
  protected DataTable createDataTable() {
    return new RObjectDataTable();
  }

  /**
   * Measures a throwaway renderer that holds a single space in the current table font, so the row
   * height follows the font. The row header copies the height so its rows stay level with the data
   * rows.
   */
  protected void refreshRowHeight() {
    StringCellRenderer renderer = new StringCellRenderer();
    renderer.setFont(dataTable.getTable().getFont());

    dataTable.getTable().setRowHeight(renderer.getPreferredSize().height);
    dataTable.getRowHeaderTable().setRowHeight(dataTable.getTable().getRowHeight());
  }

  /**
   * The row header wraps the same model, so both tables read one block cache. updateTable then
   * resizes the columns for the new column count.
   */
  protected void setModel(OnDemandTableModel model) {
    dataTable.getTable().setModel(model);
    dataTable.getRowHeaderTable().setModel(new RowHeaderDataTableModel(model));
    updateTable();
  }

  /**
   * A null length from R is treated as 0, so a model with no rows is still built. Any exception
   * while asking R or building the model is logged and the previous model stays in place, but the
   * tab is updated either way.
   */
  @Override
  protected void refreshWorkDone(Object data) {
    RObject object = getRObject();
    Integer length = null;

    try {
      length = r.client().getLength(object.getFullName());
      if (length == null) {
        length = 0;
      }
      setModel(new OnDemandTableModel(object, length));
    } catch (Exception e) {
      LOGGER.log(Level.WARNING, "Failed to load object table.", e);
    }

    this.updateTab();
  }

  protected JTable getTable() {
    return this.dataTable.getTable();
  }

  protected JTable getRowHeaderTable() {
    return this.dataTable.getRowHeaderTable();
  }

  /**
   * Fetches one block of an object from R and wraps it as an ObjectDataTableModel with one REXP
   * per column. Returns null for a null object, a kind none of the three branches handles, a
   * failed evaluation or a type mismatch. A positive trimmedRows takes the first rows with head;
   * otherwise values are formatted into strings with trim = TRUE and na.encode = FALSE. Every call
   * in this class passes 0, so the formatted path is the one used.
   */
  private ObjectDataTableModel createTableModel(RObject rObject, int trimmedRows) {
    if (rObject == null) {
      return null;
    }

    try {
      REXP rexp;
      if (rObject.inherits("data.frame")) {
        RList list = null;
        String[] names = null;
        if (trimmedRows > 0) {
          rexp = r.client().silentTimeoutEvalGet("head(" + rObject.getFullName() + ", n=" + trimmedRows + ")");
        } else {
          rexp = r.client().silentTimeoutEvalGet("format.data.frame(" + rObject.getFullName()
              + ", trim = TRUE, justify = \"none\", na.encode=FALSE)");
        }
        // A data frame comes back as a list whose elements are its columns. Names that start with
        // structure( are blanked to a single space for the header.
        if (rexp != null && rexp.isList()) {
          list = rexp.asList();
          if (list == null) {
            return null;
          }
          names = RClient.rexpToStrings(rexp.getAttribute("names"), ArrayUtils.EMPTY_STRING_ARRAY);
          for (int i = 0; i < names.length; i++) {
            if (names[i].startsWith("structure(")) {
              names[i] = " ";
            }
          }

          REXP rownames = rexp.getAttribute("row.names");

          // Classes, list indices and matrix columns are computed on the unformatted object, and
          // each matrix element expands to ncol entries so that every matrix column gets its own
          // entry. Take a frame with a numeric column a and a two-column matrix m: classes are
          // numeric followed by mode(m) twice, listIndices are 1, 2, 2, and matrixColumns are -1,
          // 1, 2.
          String[] classes = RClient.rexpToStrings(r.client().silentTimeoutEvalGet(
              "unlist(lapply(" + rObject.getFullName() + ", function(x){ if (is.matrix(x)) { rep(mode(x), ncol(x)) } else { class(x)[1] }}))"), null);
          if (classes == null) {
            return null;
          }
          int[] listIndices = RClient.rexpToIntegers(r.client().silentTimeoutEvalGet("unlist(lapply(seq_along("
              + rObject.getFullName() + "), function(i){x <- " + rObject.getFullName() + "[[i]]; if (is.matrix(x)) { rep(i, ncol(x)) } else { i }}))"),
              null);
          if (listIndices == null) {
            return null;
          }
          int[] matrixColumns = RClient.rexpToIntegers(r.client().silentTimeoutEvalGet(
              "unlist(lapply(" + rObject.getFullName() + ", function(x){ if (is.matrix(x)) { seq(ncol(x)) } else { -1L }}))"), null);
          if (matrixColumns == null) {
            return null;
          }

          return new ObjectDataTableModel(list, new Vector<String>(Arrays.asList(names)), new Vector<String>(Arrays.asList(classes)), rownames, listIndices,
              matrixColumns);
        }
      } else if (rObject.isFlag(4) && rObject.getDim().length <= 2) {
        // In the matrix-like branch, R returns the values as one column-major vector, which is cut
        // into one REXP per column below.
        if (trimmedRows > 0) {
          rexp = r.client().silentTimeoutEvalGet("head(" + rObject.getFullName() + ", n=" + trimmedRows + ")");
        } else {
          rexp = r.client()
              .silentTimeoutEvalGet("format(" + rObject.getFullName() + ", trim = TRUE, justify = \"none\", na.encode=FALSE)");
        }
        // dim and dimnames come from the object itself, not from the formatted result. A missing
        // or non-integer dim aborts the block.
        REXP rexpDim = r.client().silentTimeoutEvalGet("dim(" + rObject.getFullName() + ")");
        REXP dimnames = r.client().silentTimeoutEvalGet("dimnames(" + rObject.getFullName() + ")");
        if (rexp == null || rexpDim == null || !rexpDim.isInteger()) {
          return null;
        }
        int[] dim = rexpDim.asIntegers();
        Vector<REXP> table = new Vector<REXP>();
        // A one-element dim is treated as a single column. The element at row j of column i sits
        // at i * rowSize + j, so with a dim of 3 x 2, column 1 takes positions 3, 4 and 5.
        int columnSize = (dim.length > 1) ? dim[1] : 1;
        int rowSize = dim[0];

        // Only factor, integer, numeric and string results produce columns. Any other result
        // leaves the table empty, so this model has no columns.
        if (rexp.isFactor()) {
          RFactor factor = rexp.asFactor();
          for (int i = 0; i < columnSize; i++) {
            String[] array = new String[dim[0]];
            for (int j = 0; j < rowSize; j++) {
              array[j] = factor.at(i * rowSize + j);
            }
            table.add(new REXPString(array));
          }
        } else if (rexp.isInteger()) {
          int[] ints = rexp.asIntegers();
          for (int i = 0; i < columnSize; i++) {
            int[] array = new int[rowSize];
            for (int j = 0; j < rowSize; j++) {
              array[j] = ints[i * rowSize + j];
            }
            table.add(new REXPInteger(array));
          }
        } else if (rexp.isNumeric()) {
          double[] doubles = rexp.asDoubles();
          for (int i = 0; i < columnSize; i++) {
            double[] array = new double[rowSize];
            for (int j = 0; j < rowSize; j++) {
              array[j] = doubles[i * rowSize + j];
            }
            table.add(new REXPDouble(array));
          }
        } else if (rexp.isString()) {
          String[] string = rexp.asStrings();
          for (int i = 0; i < columnSize; i++) {
            String[] array = new String[rowSize];
            for (int j = 0; j < rowSize; j++) {
              array[j] = string[i * rowSize + j];
            }
            table.add(new REXPString(array));
          }
        }
        Vector<String> colNames = null;
        REXP rowNames = null;
        // The first dimnames entry supplies the row names. Column names come from the second entry
        // only when it is a character vector, and NA names show as <NA>. Without them, columns are
        // numbered from 1, so three columns are headed 1, 2 and 3.
        RList list = RClient.rexpToRList(dimnames);
        if (list != null) {
          rowNames = list.at(0);
          if (dim.length > 1) {
            REXP colRexp = list.at(1);
            if (colRexp != null && colRexp.isString()) {
              colNames = new Vector<String>();
              for (String s : colRexp.asStrings()) {
                colNames.add(s == null ? "<NA>" : s);
              }
            }
          }
        }
        if (colNames == null) {
          colNames = new Vector<String>(table.size());
          for (int i = 0; i < table.size(); i++) {
            colNames.add(Integer.toString(i + 1));
          }
        }

        // One class, that of the object flattened by as.vector, is applied to every column, and
        // the renderer uses it to pick alignment and colours. A result that is not a string aborts
        // the block.
        REXP classRexp = r.client().silentTimeoutEvalGet("class(as.vector(" + rObject.getFullName() + "))");
        if (classRexp == null || !classRexp.isString()) {
          return null;
        }
        String theClass = classRexp.asString();
        Vector<String> colClass = new Vector<String>();
        for (int i = 0; i < colNames.size(); i++) {
          colClass.add(theClass);
        }

        return new ObjectDataTableModel(table, colNames, colClass, rowNames, null, null);
      } else if (rObject.getDim().length == 1
          && (rObject.getType().equals("character") || rObject.getType().equals("double") || rObject.getType().equals("numeric")
              || rObject.getType().equals("logical") || rObject.getType().equals("integer"))) {
        // A one-dimensional atomic vector becomes a single column headed by its display name.
        if (trimmedRows > 0) {
          rexp = r.client().silentTimeoutEvalGet("head(" + rObject.getFullName() + ", n=" + trimmedRows + ")");
        } else {
          rexp = r.client()
              .silentTimeoutEvalGet("format(" + rObject.getFullName() + ", trim = TRUE, justify = \"none\", na.encode=FALSE)");
        }
        if (rexp == null) {
          return null;
        }
        Vector<REXP> list = new Vector<REXP>();
        list.add(rexp);

        Vector<String> header = new Vector<String>();
        header.add(rObject.getDisplayName());

        // Element names serve as row names when present; otherwise the row.names attribute is
        // tried. With neither, the row header shows row positions.
        REXP rownames = rexp.getAttribute("names");
        if (rownames == null) {
          rownames = rexp.getAttribute("row.names");
        }

        Vector<String> colClass = new Vector<String>();
        // The column class is the object's own class, not the class of the formatted result.
        colClass.add(rObject.getClas());

        return new ObjectDataTableModel(list, header, colClass, rownames, null, null);
      }
    } catch (REXPMismatchException e) {
      return null;
    }
    return null;
  }

  /**
   * Sizes the view at 30 pixels for the row header, plus 70 per column, plus the vertical scroll
   * bar and 2 more. The width is capped at 800 and the height is fixed at 400, so three columns
   * with a 15-pixel scroll bar give 30 + 210 + 15 + 2 = 257. Columns and the row header are then
   * fitted to their content, with the row header kept at least 30 wide.
   */
  private void updateTable() {
    int preferredWidth = 30;
    this.dataTable.getRowHeaderTable().getColumnModel().getColumn(0).setPreferredWidth(30);
    for (int i = 0; i < this.getTable().getColumnCount(); i++) {
      this.getTable().getColumnModel().getColumn(i).setPreferredWidth(70);
      preferredWidth += this.getTable().getColumnModel().getColumn(i).getPreferredWidth();
    }

    preferredWidth += this.dataTable.getVerticalScrollBar().getPreferredSize().width;
    preferredWidth += 2;
    if (preferredWidth > 800) {
      preferredWidth = 800;
    }
    this.setPreferredSize(new Dimension(preferredWidth, 400));

    UIUtility.resizeColumns(this.getTable(), 0);
    UIUtility.resizeColumns(this.getRowHeaderTable().getTableHeader(), 0);
    int width = Math.max(30, this.getRowHeaderTable().getColumnModel().getColumn(0).getPreferredWidth());
    UIUtility.setPreferredWidth(width, this.dataTable.getRowHeader());

    this.getTable().doLayout();
    this.dataTable.revalidate();
    this.dataTable.repaint();
  }

  /**
   * Maps a view column to an RObject for the action menu. For a data frame, the model's list index
   * picks the child fetched from R, and a matrix column becomes a child named with [,k] carrying
   * that column's class. For an isFlag(4) object, a [,column+1] selector is built; anything else
   * returns the object itself.
   */
  public RObject getRObjectAt(int column) {
    RObject object = this.getRObject();
    if (object == null) {
      return null;
    }
    if (object.inherits("data.frame")) {
      OnDemandTableModel model = (OnDemandTableModel) this.getTable().getModel();
      int listIndex = model.getListIndex(column);
      int matrixColumn = model.getMatrixColumn(column);

      // The list index comes from R's seq_along and is 1-based, hence the - 1.
      RObject rObject = r.client().getObjects(object, false, 0).getObjects().get(listIndex - 1);
      if (matrixColumn < 0) {
        return rObject;
      } else {
        return new RObject(object, rObject.getName() + "[," + matrixColumn + "]", rObject.getType(), new String[] { model.getColClass(column) }, 0,
            new int[] { rObject.getDim()[0] }, "", true, false, 0);
      }
    }
    if (object.isFlag(4) && object.getDim().length <= 2) {
      return new RObject(object, "[," + (column + 1) + "]", object.getType(), new String[] { "<unknown>" }, 0, new int[] { object.getDim()[0] }, object.getTip(),
          true, true, 0, true);
    }
    return object;
  }

  /**
   * Builds an RObject for length rows starting at the 0-based row, clipping length at the last
   * row. Returns null for a negative or out-of-range start, a null object or more than two
   * dimensions. Row 4 with length 3 gives the range 5:7, and a single row gives just its number.
   * Data frames and isFlag(4) objects keep drop=FALSE, and the new dim records the clipped length.
   */
  public RObject getRowRObject(int row, int length) {

    RObject object = this.getRObject();
    if (row < 0 || object == null) {
      return null;
    }
    if (object.getDim()[0] <= row) {
      return null;
    }
    if (object.getDim().length > 2) {
      return null;
    }

    // With 250 rows, row 200 and length 100 is clipped to 50, which gives the range 201:250.
    if (object.getDim()[0] < row + length) {
      length = object.getDim()[0] - row;
    }

    String range = length == 1 ? ("" + (row + 1)) : ((row + 1) + ":" + (row + length));
    if (object.inherits("data.frame")) {
      return new RObject(object, "[" + range + ",,drop=FALSE]", object.getType(), object.getClasses(), 1, new int[] { length, object.getDim()[1] },
          object.getTip(), true, true, 0, true);
    }
    if (object.isFlag(4) && object.getDim().length <= 2) {
      int[] dim = object.getDim().clone();
      dim[0] = length;
      // A two-dimensional object needs an empty column index before drop=FALSE; a one-dimensional
      // one does not.
      String where = dim.length > 1 ? ",," : ",";
      return new RObject(object, "[" + range + where + "drop=FALSE]", object.getType(), object.getClasses(), 6, dim, object.getTip(), true, true,
          0, true);
    }
    return new RObject(object, "[" + range + "]", object.getType(), object.getClasses(), 0, new int[] { length }, object.getTip(), true, true, 0, true);
  }

  /**
   * Turns a row selection into one RObject over the chosen rows, sorted and written as an R index
   * expression; a single row defers to getRowRObject. Returns null for no rows, no object, or an
   * out-of-range row after the first. The subsets built here do not add drop=FALSE.
   */
  public RObject getRowRObjects(int[] rows) {
    if (rows.length < 1) {
      return null;
    }
    if (rows.length == 1) {
      return this.getRowRObject(rows[0], 1);
    }

    RObject object = this.getRObject();
    if (object == null) {
      return null;
    }

    // Sorts a copy, so the caller's selection array keeps its order.
    int[] selectedRows = Arrays.copyOf(rows, rows.length);
    Arrays.sort(selectedRows);

    // collapse the sorted rows into R index ranges
    ArrayList<String> ranges = new ArrayList<String>();
    // start marks where a run of consecutive rows began and is -1 outside a run; each gap flushes
    // the previous run or single row. Rows 0, 1, 2, 5, 7 and 8 give the ranges 1:3, 6 and 8:9.
    int pre = selectedRows[0];
    int start = -1;
    for (int i = 1; i < selectedRows.length; i++) {
      int cur = selectedRows[i];
      if (cur < 0 || object.getDim()[0] <= cur) {
        return null;
      }
      if (cur == pre + 1) { // inside continuous range
        if (start < 0) {
          start = pre;
        }
      } else {
        if (start >= 0 && start != pre) { // finishing continuous range
          ranges.add((start + 1) + ":" + (pre + 1));
        } else {
          ranges.add(String.valueOf(pre + 1));
        }
        start = -1;
      }
      pre = cur;
    }
    // Flushes the last run or single row, which the loop only records at the next gap.
    if (start >= 0 && start != pre) {
      ranges.add((start + 1) + ":" + (pre + 1));
    } else {
      ranges.add(String.valueOf(pre + 1));
    }

    String phrase;
    // Several ranges are joined into c(...), for example c(1:3, 6, 8:9); a single range is used as
    // it is.
    if (ranges.size() > 1) {
      phrase = "c(";
      for (String range : ranges) {
        phrase += range + ", ";
      }
      phrase = phrase.substring(0, phrase.length() - 2);
      phrase += ")";
    } else {
      phrase = ranges.get(0);
    }
    int length = selectedRows.length;

    if (object.inherits("data.frame")) {
      return new RObject(object, "[" + phrase + ",]", object.getType(), object.getClasses(), 1, new int[] { length, object.getDim()[1] },
          object.getTip(), true, true, 0, true);
    }
    if (object.isFlag(4) && object.getDim().length <= 2) {
      int[] dim = object.getDim().clone();
      dim[0] = length;
      String where = dim.length > 1 ? "," : "";
      return new RObject(object, "[" + phrase + where + "]", object.getType(), object.getClasses(), 6, dim, object.getTip(), true, true, 0,
          true);
    }
    return new RObject(object, "[" + phrase + "]", object.getType(), object.getClasses(), 0, new int[] { length }, object.getTip(), true, true, 0, true);

  }

  /**
   * The null check keeps the listener from being registered twice when the view becomes
   * displayable again.
   */
  @Override
  protected void viewDidBecomeDisplayable() {
    super.viewDidBecomeDisplayable();

    if (this.settingsListener == null) {
      this.settingsListener = new SettingsListener();
      Rflow.settings().addEventHandler(settingsListener);
    }
  }

  @Override
  protected void viewDidBecomeUndisplayable() {
    super.viewDidBecomeUndisplayable();

    // Clearing the field lets a later display register a fresh listener.
    if (this.settingsListener != null) {
      Rflow.settings().removeEventHandler(settingsListener);
      this.settingsListener = null;
    }
  }

  /**
   * Listens on the shared application settings only while registered by viewDidBecomeDisplayable.
   */
  private class SettingsListener implements ValueChangeEventHandler {
    @Override
    public void valueChanged(ValueChangeEvent e) {
      // Only a change of the data font size refreshes the font.
      if (!Settings.DATA_FONT_SIZE.equals(e.getKey())) {
        return;
      }
      refreshFont();
    }
  }

  /**
   * Table wrapper that renders String cells with StringCellRenderer and builds header popups from
   * the current selection.
   */
  protected class RObjectDataTable extends DataTable {

    public RObjectDataTable() {
      getTable().setDefaultRenderer(String.class, new StringCellRenderer());
      getTable().setGridColor(new Color(220, 220, 220));
      // Copies the main row height into the row header so the rows line up before any font
      // refresh.
      getRowHeaderTable().setRowHeight(getTable().getRowHeight());
    }

    @Override
    protected JPopupMenu createColumnHeaderPopupMenu() {
      // Offers actions for each selected column that maps to an RObject, with the copy item and a
      // separator placed first. Returns null, so no menu appears, when no column maps.
      JTableHeader header = getTable().getTableHeader();

      List<RObject> objectList = new ArrayList<RObject>();
      int[] columns = header.getColumnModel().getSelectedColumns();
      for (int column : columns) {
        RObject rObject = getRObjectAt(column);
        if (rObject != null) {
          objectList.add(rObject);
        }
      }
      if (objectList.size() == 0) {
        return null;
      }
      RObject[] rObjects = objectList.toArray(new RObject[objectList.size()]);
      JPopupMenu menu = RflowObjectActions.getInstance().getPopupMenu(r, rObjects);
      menu.insert(dataTable.getCopyMenu(), 0);
      menu.insert(new JPopupMenu.Separator(), 1);
      return menu;
    }

    @Override
    protected JPopupMenu createRowHeaderPopupMenu() {
      List<RObject> objectList = new ArrayList<RObject>();
      // getRowRObjects can return null, and then nothing is added, so the size check below
      // returns no menu.
      RObject rowObject = getRowRObjects(getTable().getSelectedRows());
      if (rowObject != null) {
        objectList.add(rowObject);
      }

      if (objectList.size() == 0) {
        return null;
      }
      RObject[] rObjects = objectList.toArray(new RObject[objectList.size()]);
      JPopupMenu menu = RflowObjectActions.getInstance().getPopupMenu(r, rObjects);
      menu.insert(dataTable.getCopyMenu(), 0);
      menu.insert(new JPopupMenu.Separator(), 1);
      return menu;
    }
  }

  /**
   * Lets the renderer ask either table model for a column's R class without knowing which model it
   * has.
   */
  private interface ColClass {
    /**
     * 指定したカラムの生データの型を文字列として返します。
     * 
     * @param column
     *          カラム
     * @return カラムの型を表す文字列
     */
    String getColClass(int column);

  }

  /**
   * Holds one fetched block: one REXP per column, plus column names, R classes and row names, and
   * for data frames the list index and matrix column of each view column. Row indices are local to
   * the block, and column -1 reads the row names.
   */
  private class ObjectDataTableModel extends AbstractTableModel implements ColClass {
    /**
     * One REXP per column; the length of the first sets the row count.
     */
    private Vector<REXP> vector;

    private Vector<String> colNames;

    private Vector<String> colClass;

    private REXP rownames;

    /**
     * The 1-based list element behind each view column; null outside data frames.
     */
    private int[] listIndices;

    /**
     * The 1-based column within a matrix element, or -1 for a plain column; null outside data
     * frames.
     */
    private int[] matrixColumns;

    ObjectDataTableModel(Vector<REXP> vector, Vector<String> colNames, Vector<String> colClass, REXP rownames, int[] listIndices, int[] matrixColumns) {
      this.vector = vector;
      this.colNames = colNames;
      this.colClass = colClass;
      this.rownames = rownames;
      this.listIndices = listIndices;
      this.matrixColumns = matrixColumns;
    }

    /**
     * 指定したカラムの生データの型を文字列として返します。
     * 
     * @param column
     *          カラム
     * @return カラムの型を表す文字列
     */
    @Override
    public String getColClass(int column) {
      // Columns past the class list default to character, which the renderer aligns left.
      if (this.colClass.size() <= column) {
        return "character";
      }
      return this.colClass.get(column);
    }

    @Override
    public Class<?> getColumnClass(int column) {
      // Columns beyond the data report Object; otherwise the first type test that matches decides.
      if (this.vector.size() <= column) {
        return Object.class;
      }
      REXP column_rexp = this.vector.get(column);

      if (column_rexp.isFactor()) {
        return String.class;
      } else if (column_rexp.isInteger()) {
        return Integer.class;
      } else if (column_rexp.isNumeric()) {
        return Double.class;
      } else if (column_rexp.isString()) {
        return String.class;
      } else {
        return String.class;
      }
    }

    @Override
    public String getColumnName(int column) {
      if (this.colNames == null) {
        return String.valueOf(column);
      }
      return this.colNames.get(column);
    }

    @Override
    public int getColumnCount() {
      return this.vector.size();
    }

    @Override
    public int getRowCount() {
      // The length of the first column is the row count; a first column that is not a vector, or a
      // type mismatch, gives 0.
      REXP rexp = this.vector.get(0);
      try {
        if (rexp.isVector()) {
          return rexp.length();
        }
      } catch (REXPMismatchException e) {
      }
      return 0;
    }

    @Override
    public Object getValueAt(int rowIndex, int colIndex) {
      // Column -1 is the row header. Integer or character row names are returned directly, with NA
      // names as <NA>; absent or other row names give the 1-based row number. A data row past the
      // data gives null, or #READ_ERROR# for strings, and a type mismatch gives null.
      try {
        if (colIndex == -1) {
          if (this.rownames == null) {
            return rowIndex + 1;
          }
          if (this.rownames.isInteger()) {
            int[] rownames = this.rownames.asIntegers();
            if (rownames.length <= rowIndex) {
              return "";
            }
            return rownames[rowIndex];
          }
          if (this.rownames.isString()) {
            String[] rownames = this.rownames.asStrings();
            if (rownames.length <= rowIndex) {
              return "";
            }
            return rownames[rowIndex] == null ? "<NA>" : rownames[rowIndex];
          }
          return rowIndex + 1;
        }

        REXP rexp = this.vector.get(colIndex);

        if (rexp == null) {
          return null;
        } else if (rexp.isFactor()) {
          RFactor factor = rexp.asFactor();
          if (factor.size() <= rowIndex) {
            return null;
          }
          return factor.at(rowIndex);
        } else if (rexp.isInteger()) {
          int[] ints = rexp.asIntegers();
          if (ints.length <= rowIndex) {
            return null;
          }
          return ints[rowIndex];
        } else if (rexp.isNumeric()) {
          double[] doubles = rexp.asDoubles();
          if (doubles.length <= rowIndex) {
            return null;
          }
          return doubles[rowIndex];
        } else if (rexp.isString()) {
          String[] string = rexp.asStrings();
          if (string.length <= rowIndex) {
            return "#READ_ERROR#";
          }
          return string[rowIndex];
        } else {
          return null;
        }
      } catch (REXPMismatchException e) {
        return null;
      }
    }
  }

  /**
   * 全てのデータをロードせず，必要に応じてdataframe全体からデータを取得することによって，本来全てのオブジェクトを送受信する時間を節約する．
   */
  protected class OnDemandTableModel extends AbstractTableModel implements ColClass {
    /**
     * キャッシュする単位行数
     */
    private static final int UNIT = 100;

    /**
     * キャッシュする範囲の上限
     */
    private static final int CACHE_LIMIT = 10;

    /**
     * キャッシュの実体
     */
    private HashMap<Integer, ObjectDataTableModel> map = new HashMap<Integer, ObjectDataTableModel>(11);

    /**
     * キャッシュの範囲の番号リスト（キャッシュの入れ替え処理用）
     */
    private Deque<Integer> indexList = new ArrayDeque<Integer>();

    /**
     * 列データリスト
     */
    private Vector<REXP> vector;

    /**
     * 行数
     */
    private int rowCount;

    /**
     * 列名リスト
     */
    private Vector<String> colNames;

    /**
     * 列の型リスト
     */
    private Vector<String> colClass;

    /**
     * Copied from block 0: the 1-based data frame list element behind each view column.
     */
    private int[] listIndices;

    /**
     * Copied from block 0: the matrix column number of each view column, or -1 for a plain column.
     */
    private int[] matrixColumns;

    /**
     * Fetches block 0 (rows 0 to 99) eagerly through the view's current object to learn the
     * columns, and seeds the cache with it. If that fails, only column names from R's names are
     * kept and vector stays null, so classes fall back to Object and character. Later blocks are
     * still fetched as cells are drawn.
     */
    OnDemandTableModel(RObject rObject, int row) {
      this.rowCount = row;
      ObjectDataTableModel model = createTableModel(getRowRObject(0, UNIT), 0);
      if (model == null) {
        String[] names = r.client().names(rObject.getFullName(), false);

        if (names != null) {
          this.colNames = new Vector<String>(names.length);
          for (String name : names) {
            this.colNames.add(name);
          }
        }
      } else {
        this.map.put(0, model);
        this.indexList.add(0);
        this.vector = model.vector;
        // A vector's single column is headed by the display name instead of the model's header.
        if (rObject.getDim().length == 1) {
          Vector<String> colName = new Vector<String>();
          colName.add(rObject.getDisplayName());
          this.colNames = colName;
        } else {
          this.colNames = model.colNames;
        }
        this.colClass = model.colClass;
        this.listIndices = model.listIndices;
        this.matrixColumns = model.matrixColumns;
      }
    }

    /**
     * 指定したカラムの生データの型を文字列として返します。
     * 
     * @param column
     *          カラム
     * @return カラムの型を表す文字列
     */
    @Override
    public String getColClass(int column) {
      // Null when block 0 could not be built; every column then counts as character.
      if (this.colClass == null) {
        return "character";
      }

      if (this.colClass.size() <= column) {
        return "character";
      }
      return this.colClass.get(column);
    }

    /**
     * Without list indices, the 0-based column is returned unchanged.
     */
    public int getListIndex(int colIndex) {
      if (this.listIndices == null) {
        return colIndex;
      } else {
        return this.listIndices[colIndex];
      }
    }

    /**
     * -1 means the column is not part of a matrix element.
     */
    public int getMatrixColumn(int colIndex) {
      if (this.matrixColumns == null) {
        return -1;
      } else {
        return this.matrixColumns[colIndex];
      }
    }

    @Override
    public Class<?> getColumnClass(int column) {
      // Column types come from block 0 only; when it failed, every column reports Object.
      if (this.vector == null) {
        return Object.class;
      }

      if (this.vector.size() <= column) {
        return Object.class;
      }
      REXP column_rexp = this.vector.get(column);

      if (column_rexp.isFactor()) {
        return String.class;
      } else if (column_rexp.isInteger()) {
        return Integer.class;
      } else if (column_rexp.isNumeric()) {
        return Double.class;
      } else if (column_rexp.isString()) {
        return String.class;
      } else {
        return String.class;
      }
    }

    @Override
    public String getColumnName(int column) {
      if (this.colNames == null) {
        return String.valueOf(column);
      }
      return this.colNames.get(column);
    }

    @Override
    public int getColumnCount() {
      // Without known names, a single column is shown.
      if (this.colNames == null) {
        return 1;
      }
      return this.colNames.size();
    }

    @Override
    public int getRowCount() {
      // Returns the length R reported, not the rows fetched so far, so the scroll range covers the
      // whole object. It drops to 0 once the view has no object.
      if (RDataObjectView.this.getRObject() == null) {
        return 0;
      }
      return rowCount;
    }

    /**
     * Block index and model of the most recent lookup, so consecutive cells from one block skip
     * the map.
     */
    private int lastUnitRowIndex = -1;

    private ObjectDataTableModel lastModel = null;

    /**
     * 指定したセルのデータを返します。
     * 
     * @param rowIndex
     *          行のインデックス
     * @param colIndex
     *          カラムのインデックス
     * @return セルのデータ
     */
    @Override
    public Object getValueAt(int rowIndex, int colIndex) {

      // Row 250 falls in block 2 and is read at local row 250 - 200 = 50.
      int unitRowIndex = rowIndex / UNIT;

      ObjectDataTableModel model = null;
      if (this.lastUnitRowIndex == unitRowIndex) {
        model = this.lastModel;
      } else {
        // 直前の単位でない時はキャッシュから取得し，無ければ作成する
        model = this.map.get(unitRowIndex);
        if (model == null) {
          // A missing block is fetched from R as up to 100 rows from unitRowIndex * 100, clipped
          // at the end. If the fetch fails, the cell shows null and nothing is cached, so the next
          // lookup tries again.
          model = createTableModel(getRowRObject(unitRowIndex * UNIT, UNIT), 0);

          if (model == null) {
            return null;
          }

          this.map.put(unitRowIndex, model);
          this.indexList.addLast(unitRowIndex);
          // indexList keeps insertion order and map hits do not reorder it, so the block fetched
          // earliest is evicted once more than 10 are held.
          if (this.indexList.size() > CACHE_LIMIT) {
            this.map.remove(this.indexList.poll());
          }
        }
        this.lastUnitRowIndex = unitRowIndex;
        this.lastModel = model;
      }
      // Blocks without row names number rows by their absolute index; the block's own getValueAt
      // would count from 1 within the block.
      if (colIndex == -1 && model.rownames == null) {
        return rowIndex + 1;
      } else {
        return model.getValueAt(rowIndex - unitRowIndex * UNIT, colIndex);
      }
    }
  }

  /**
   * Shows one column whose cells are the wrapped model's row headers, read through column -1 so
   * they share its block cache and follow its row count.
   */
  private class RowHeaderDataTableModel extends AbstractTableModel {
    private OnDemandTableModel model;

    public RowHeaderDataTableModel(OnDemandTableModel model) {
      super();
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
   * Colours and aligns cell text by the column's R class. Numeric, integer and logical columns are
   * right-aligned, with NA shown as <NA> and NA, Inf or NaN, TRUE and FALSE each given its own
   * colour; other classes are left-aligned, and a null value shows <NA>. Colours are set only on
   * unselected cells.
   */
  protected static class StringCellRenderer extends ShowInvisibleTextRenderer {

    private Color naColor = new Color(200, 0, 100);

    private Color infNanColor = new Color(0, 200, 150);

    private Color trueColor = new Color(0x0080FF);

    private Color falseColor = new Color(0xFF8000);

    /**
     * Added inside the current border, both at construction and for every rendered cell.
     */
    private Border padding = new EmptyBorder(1, 2, 0, 2);

    /**
     * Starts with a single space, which refreshRowHeight measures to derive the row height.
     */
    protected StringCellRenderer() {
      super(false);
      this.setBorder(new CompoundBorder(noFocusBorder, padding));
      this.setText(" ");
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
      super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

      String text = (String) value;

      if (!isSelected) {
        // The same component renders every cell, so an unselected cell first resets to the default
        // foreground and drops the previous cell's colour.
        this.setForeground(null);
      }

      if (table.getModel() instanceof ColClass) {
        ColClass colClassModel = (ColClass) table.getModel();
        String colClass = colClassModel.getColClass(column);
        if (colClass.equals("numeric") || colClass.equals("integer") || colClass.equals("logical")) {
          this.setHorizontalAlignment(RIGHT);
          if (text != null) {
            // The checks use endsWith, so only the ending matters; -Inf, for example, matches the
            // Inf test.
            if (text.endsWith("NA")) {
              this.setText("<NA>");
              if (!isSelected) {
                this.setForeground(naColor);
              }
            } else {
              if (text.endsWith("Inf") || text.endsWith("NaN")) {
                if (!isSelected) {
                  this.setForeground(infNanColor);
                }
              } else if (text.endsWith("TRUE") || text.endsWith("FALSE")) {
                if (!isSelected) {
                  if (text.endsWith("TRUE")) {
                    this.setForeground(trueColor);
                  } else {
                    this.setForeground(falseColor);
                  }
                }
              }
            }
          }
        } else {
          this.setHorizontalAlignment(LEFT);
          if (text == null) {
            this.setText("<NA>");
            if (!isSelected) {
              this.setForeground(naColor);
            }
          }
        }
      }

      // Wraps the padding around the border left by the superclass call, and sets the displayed
      // text as the tooltip so a cut-off value can still be read.
      this.setBorder(new CompoundBorder(this.getBorder(), padding));
      this.setToolTipText(this.getText());

      return this;
    }
  }

}
