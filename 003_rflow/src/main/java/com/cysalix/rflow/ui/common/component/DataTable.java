package com.cysalix.rflow.ui.common.component;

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
import java.util.concurrent.ExecutionException;

import javax.swing.Action;
import javax.swing.BoundedRangeModel;
import javax.swing.DefaultBoundedRangeModel;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.ToolTipManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import org.apache.commons.lang3.ArrayUtils;
import org.pushingpixels.substance.api.ColorSchemeAssociationKind;
import org.pushingpixels.substance.api.ComponentState;
import org.pushingpixels.substance.api.SubstanceLookAndFeel;
import org.pushingpixels.substance.api.renderers.SubstanceDefaultTableCellRenderer;
import org.pushingpixels.substance.internal.utils.SubstanceColorSchemeUtilities;
import org.pushingpixels.substance.internal.utils.SubstanceColorUtilities;

/**
 * Basic data table.
 * <ul>
 * <li>Support row header which freeze and show the left column of the table.
 * <li>Support cell selection mode, may be column selection or row selection or
 * orthogonal selection.
 * <ul>
 * <li>Press mouse left button on data in table to enable orthogonal selection
 * mode and select the cell that cursor target to.</li>
 * <li>Press mouse left button on row header to select row which is at the
 * correspond row of the same row index of cursor.</li>
 * <li>Press mouse left button on column header to select column which is at the
 * correspond column of the same column index of cursor.</li>
 * <li>Press mouse right button on data in table may show popup menu. When the
 * cursor does not target to a selected cell, the selection mode will change to
 * orthogonal selection mode and select the cell that cursor target to. When the
 * cursor targets to the cell which is already in selection area, the cell will
 * not be re-selected, so orthogonal selection mode will not be disable and
 * selection area will remain as-is.</li>
 * <li>Press mouse right button on row header or column header will select the
 * row or column correspond to cursor position and may show popup menu. When
 * cursor target out of the selected area, the previous selection will be
 * cleared and make new selection, which is used as the origin of subsequent
 * keyboard actions. When the cursor targets at point in the selected area or
 * hold control key, the previous selection will not be cleared and then select
 * the area pointed by cursor.</li>
 * <li>Press mouse right button on empty background of the table will show
 * popup menu, but will not affect the selection.
 * <li>Hold control key and press mouse left button on data in table or on any
 * header will change the start cell to be the cell that cursor target to and
 * the selected area will unchange and make a step move.</li>
 * <li>Press mouse left button on data in table or on any header, then hold
 * shift key and press mouse left button on any other cell will discard the
 * selection and select to the new cell that cursor target to, and the selected
 * area is between the start cell and new cell.</li>
 * </ul>
 * </li>
 * </ul>
 *
 */
public class DataTable extends JScrollPane {

	/** Action name: copy */
	private static final String ACTION_COPY = "COPY";

	/** Action name: copy with column name */
	private static final String ACTION_COPY_WITH_COLNAME = "COPY_WITH_COLNAME";

	/** Action name: copy with row name */
	private static final String ACTION_COPY_WITH_ROWNAME = "COPY_WITH_ROWNAME";

	/** Action name: copy with column and row names */
	private static final String ACTION_COPY_WITH_COL_AND_ROW_NAMES = "COPY_WITH_COL_AND_ROW_NAMES";

	/** Action name: select all */
	private static final String ACTION_SELECT_ALL = "SELECT_ALL";

	/** Action name: copy column names */
	private static final String ACTION_COPY_COLUMN_NAMES = "COPY_COLUMN_NAMES";

	/** Action name: copy row names */
	private static final String ACTION_COPY_ROW_NAMES = "COPY_ROW_NAMES";

	private JTable table;
	private JTable rowHeaderTable;
	private DataTableActions actions;

	/**
	 * Constructs a <code>DataTable</code> with default listeners data model.
	 */
	public DataTable() {
		// The row header table must be created after this, because its constructor reads this
		// table's selection model, row height and grid color.
		table = createTable();
		// Subclasses override this hook, and it runs during construction, before a subclass's own
		// field initializers. A null return keeps the table's default model.
		ListSelectionModel rowSelectionModel = createListSelectionModel(true);
		if (rowSelectionModel != null) {
			table.setSelectionModel(rowSelectionModel);
		}
		ListSelectionModel columnSelectionModel = createListSelectionModel(false);
		if (columnSelectionModel != null) {
			table.getColumnModel().setSelectionModel(columnSelectionModel);
		}
		// Tool tips only appear for registered components, even though getToolTipText is
		// overridden in TableImpl.
		ToolTipManager.sharedInstance().registerComponent(table);
		// With auto-resize off, columns keep their width and the scroll pane scrolls horizontally
		// instead of squeezing every column into view.
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		table.setCellSelectionEnabled(true);
		table.addMouseListener(new TableMouseHandler());
		// This replaces the default header so column tool tips come from UIUtility. The
		// replacement is built on the same column model, so header clicks and the body stay
		// aligned.
		table.setTableHeader(new DataTableHeader(table.getColumnModel()));
		table.getTableHeader().setReorderingAllowed(false);
		table.getTableHeader().addMouseListener(new HeaderMouseHandler());
		if (SubstanceLookAndFeel.isCurrentLookAndFeel()) {
			table.setDefaultRenderer(Timestamp.class,
					new SubstanceDefaultTableCellRenderer());
			table.setDefaultRenderer(Time.class,
					new SubstanceDefaultTableCellRenderer());
			// disable vertical line before first cell
			table.putClientProperty("substancelaf.tableLeadingVerticalLine",
					Boolean.FALSE);
		} else {
			table.setDefaultRenderer(Timestamp.class,
					new DefaultTableCellRenderer());
			table.setDefaultRenderer(Time.class,
					new DefaultTableCellRenderer());
		}
		UIUtility.setAutoResizeSupport(table);
		// This must come after the table is fully set up. RowHeaderTable's constructor registers
		// listeners on the table's selection model and copies its row height and grid color.
		rowHeaderTable = createRowHeaderTable();
		if (SubstanceLookAndFeel.isCurrentLookAndFeel()) {
			// disable vertical line before first cell
			rowHeaderTable.putClientProperty(
					"substancelaf.tableLeadingVerticalLine", Boolean.FALSE);
		}
		setViewportView(table);
		setRowHeaderView(rowHeaderTable);
		// The row header's own column header fills the top-left corner, so the first column's
		// title sits above the row names.
		setCorner(UPPER_LEFT_CORNER,
				rowHeaderTable.getTableHeader());
		RowHeaderResizer.install(this);
		// Scrolling the row header viewport moves the main viewport to the same vertical position.
		getRowHeader().addChangeListener(new RowHeaderChangeListener());
		addMouseListener(new ScrollPaneMouseHandler());

		// install actions
		actions = new DataTableActions();
		// The actions are installed on both tables so the shortcuts work whichever one has focus.
		actions.installActions(table, false,
				JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		actions.installActions(rowHeaderTable, false,
				JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
	}

	/**
	 * Get the table.
	 * 
	 * @return table
	 */
	public JTable getTable() {
		return table;
	}

	/**
	 * Get row header table.
	 * 
	 * @return row header table
	 */
	public JTable getRowHeaderTable() {
		return rowHeaderTable;
	}

	/**
	 * Get actions of the table.
	 * 
	 * @return table actions
	 */
	public Actions getActions() {
		return actions;
	}

	private void copy(boolean data, boolean colName, boolean rowName) {
		CopyWorker worker = new CopyWorker(getTableModelForCopy(), data,
				colName, rowName);
		// Copies larger than one million cells ask for confirmation first. For example, 2000 rows
		// by 600 columns is 1,200,000 cells and prompts the user; cancelling the dialog copies
		// nothing.
		if (worker.getElementCount() > 1000000) {
			if (JOptionPane.showConfirmDialog(DataTable.this,
					Messages.getString("Message.confirm_large_copy"),
					Messages.getString("Error.title.warning"),
					JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.OK_OPTION) {
				return;
			}
		}
		// The worker runs in the background with a progress dialog. Its range model is 0 to 100,
		// matching the percentage set by progress().
		ProgressPanel.runWithDialogHandleError(DataTable.this, null, worker,
				true, worker.getRangeModel());
	}

	/**
	 * Progress worker to copy data in a cancelable way.
	 */
	private class CopyWorker extends SwingWorker<List<List<String>>, Void> {
		private CopyTableModel model;
		private boolean data;
		private boolean colName;
		private boolean rowName;

		/**
		 * Construct copy worker.
		 * 
		 * @param model
		 *            table model
		 * @param data
		 *            true to copy data
		 * @param colName
		 *            true to copy column name
		 * @param rowName
		 *            true to copy row name
		 */
		public CopyWorker(CopyTableModel model, boolean data, boolean colName,
				boolean rowName) {
			this.model = model;
			this.data = data;
			this.colName = colName;
			this.rowName = rowName;
		}

		/**
		 * Get the bounded range model.
		 * 
		 * @return BoundRange Model
		 */
		public BoundedRangeModel getRangeModel() {
			// The maximum of 100 matches the percentage passed to setProgress in progress().
			return new DefaultBoundedRangeModel(0, 0, 0, 100);
		}

		/**
		 * Get element total count.
		 * 
		 * @return element total count
		 */
		public long getElementCount() {
			if (data) {
				// The count is cast to long before multiplying, so a large rows-by-columns product
				// cannot overflow int.
				return (long) model.getColumnCount() * model.getRowCount();
			} else if (colName) {
				return model.getColumnCount();
			} else if (rowName) {
				return model.getRowCount();
			} else {
				return 0;
			}
		}

		@Override
		protected List<List<String>> doInBackground() throws Exception {
			// This sets the text shown by the progress dialog.
			firePropertyChange("message", "",
					Messages.getString("Message.copying") + "...");
			if (data) {
				return copy(colName, rowName);
			} else if (colName) {
				return copyColumnNames();
			} else if (rowName) {
				return copyRowNames();
			} else {
				return null;
			}
		}

		@Override
		protected void done() {
			// get() would throw on a cancelled worker, so this returns early and the clipboard is
			// left untouched.
			if (isCancelled()) {
				return;
			}
			List<List<String>> data = null;
			try {
				// A null result means the copy was interrupted or nothing was requested. In that
				// case the clipboard is not changed.
				data = get();
			} catch (InterruptedException | ExecutionException e) {
				// On failure nothing is placed on the clipboard.
				return;
			}
			// put to clip board
			if (data != null) {
				Toolkit.getDefaultToolkit().getSystemClipboard()
						.setContents(new TableDataTransferable(data), null);
			}
		}

		/**
		 * Set progress.
		 * 
		 * @param step
		 *            finished count
		 * @param max
		 *            total count
		 */
		private void progress(long step, long max) {
			// The progress value is a percentage of completed cells. For example, step 50 of max
			// 200 gives 25.
			double p = (double) step / (double) max * 100.0;
			setProgress((int) p);
		}

		public List<List<String>> copy(boolean withColNames,
				boolean withRowNames) throws Exception {
			int rowCount = model.getRowCount();
			int columnCount = model.getColumnCount();
			// Each optional name row or column adds one unit. For example, 10 rows by 3 columns
			// with both names gives (10+1)*(3+1) = 44 steps.
			long maxProgress = (long) (rowCount + (withColNames ? 1 : 0))
					* (columnCount + (withRowNames ? 1 : 0));
			long currProgress = 0;
			List<List<String>> dataList = new ArrayList<>(
					rowCount + (withColNames ? 1 : 0));
			if (withColNames) {
				// The extra slot holds the row name when withRowNames is set.
				List<String> colList = new ArrayList<>(columnCount + 1);
				if (withRowNames) {
					colList.add(model.getRowheaderColumnName());
					progress(++currProgress, maxProgress);
					// Thread.interrupted() clears the flag. Returning null is how a cancel request
					// (which interrupts the worker thread) stops the copy part-way.
					if (Thread.interrupted()) {
						return null;
					}
				}
				for (int col = 0; col < columnCount; col++) {
					colList.add(model.getColumnName(col));
					progress(++currProgress, maxProgress);
					if (Thread.interrupted()) {
						return null;
					}
				}
				// The column-name row is always the first row of the result.
				dataList.add(colList);
			}
			for (int row = 0; row < rowCount; row++) {
				List<String> rowList = new ArrayList<>(columnCount + 1);
				if (withRowNames) {
					rowList.add(model.getRowHeaderValue(row));
					progress(++currProgress, maxProgress);
					if (Thread.interrupted()) {
						return null;
					}
				}
				for (int col = 0; col < columnCount; col++) {
					rowList.add(model.getValue(row, col));
					progress(++currProgress, maxProgress);
					if (Thread.interrupted()) {
						return null;
					}
				}
				dataList.add(rowList);
			}
			return dataList;
		}

		public List<List<String>> copyColumnNames() throws Exception {
			int columnCount = model.getColumnCount();
			List<List<String>> dataList = new ArrayList<>(1);
			List<String> colList = new ArrayList<>(columnCount);
			int currProgress = 0;
			for (int col = 0; col < columnCount; col++) {
				colList.add(model.getColumnName(col));
				// If there are zero columns the loop never runs, so no division by zero occurs.
				progress(++currProgress, columnCount);
				if (Thread.interrupted()) {
					return null;
				}
			}
			dataList.add(colList);
			return dataList;
		}

		public List<List<String>> copyRowNames() throws Exception {
			int rowCount = model.getRowCount();
			// Each row name becomes its own single-cell row, so the pasted result is one column.
			List<List<String>> dataList = new ArrayList<>(rowCount);
			int currProgress = 0;
			for (int row = 0; row < rowCount; row++) {
				List<String> rowList = new ArrayList<>(1);
				rowList.add(model.getRowHeaderValue(row));
				dataList.add(rowList);
				progress(++currProgress, rowCount);
				if (Thread.interrupted()) {
					return null;
				}
			}
			return dataList;
		}

	}

	/**
	 * Get model used to dump data.
	 * 
	 * @return table model that dump data map to {@link #table} and
	 *         {@link #rowHeaderTable}, respectively.
	 */
	protected CopyTableModel getTableModelForCopy() {
		// The model captures the selection at the moment copy starts. Later selection changes do
		// not affect a running copy.
		return new DefaultRowHeaderTableModel(table, rowHeaderTable);
	}

	/**
	 * Get copy menu.
	 * 
	 * @return copy menu
	 */
	public JMenu getCopyMenu() {
		JMenu copyMenu = new JMenu(Messages.getString("Action.copy"));
		copyMenu.add(actions.get(ACTION_COPY));
		copyMenu.add(getCopyWithNameMenu());
		return copyMenu;
	}

	/**
	 * Get copy with name menu.
	 * 
	 * @return submenu under copy menu
	 */
	public JMenu getCopyWithNameMenu() {
		JMenu copyWithNameMenu = new JMenu(
				Messages.getString("Action.copy_with_names"));
		copyWithNameMenu.add(actions.get(ACTION_COPY_WITH_COLNAME));
		copyWithNameMenu.add(actions.get(ACTION_COPY_WITH_ROWNAME));
		copyWithNameMenu.add(actions.get(ACTION_COPY_WITH_COL_AND_ROW_NAMES));
		return copyWithNameMenu;
	}

	/**
	 * Get column of cell which is the target of mouse.
	 * 
	 * @param evt
	 *            mouse event fired by table cell or rowHeader cell
	 * @return column index or -1 if the cursor is not pointed to any cell
	 */
	private static int getColumn(MouseEvent evt) {
		JTable eventTable = (JTable) evt.getSource();
		Point p = evt.getPoint();
		int viewColumn = eventTable.columnAtPoint(p);
		// A column of -1 (no column under the point) is passed through unchanged, so callers can
		// test for a value below 0.
		return eventTable.convertColumnIndexToModel(viewColumn);
	}

	/**
	 * Get row of cell which is the target of mouse.
	 * 
	 * @param evt
	 *            mouse event fired by table cell or rowHeader cell
	 * @return row index or -1 if the cursor is not pointed to any cell
	 */
	private static int getRow(MouseEvent evt) {
		JTable eventTable = (JTable) evt.getSource();
		Point p = evt.getPoint();
		int viewRow = eventTable.rowAtPoint(p);
		return eventTable.convertRowIndexToModel(viewRow);
	}

	/**
	 * Check that whether mouse is pointed to any cell.
	 * 
	 * @param evt
	 *            mouse event fired by table cell or rowHeader cell
	 * @return true if the mouse is pointed to data cells or row header cells
	 */
	private static boolean isInsideTable(MouseEvent evt) {
		// This is true only when the point is over a real cell. Clicks on empty space below the
		// last row fail this test.
		return getColumn(evt) >= 0 && getRow(evt) >= 0;
	}

	/**
	 * Get the internal table of the data table.
	 * 
	 * @return the table of this table
	 */
	protected JTable createTable() {
		return new TableImpl();
	}

	/**
	 * Get the row header table of this data table.
	 * 
	 * @return row header table
	 */
	protected RowHeaderTable createRowHeaderTable() {
		return new RowHeaderTable();
	}

	/**
	 * Create default popup menu, items will be added to popup menu of table,
	 * column header and row header.
	 * 
	 * @return default popup menu, may not have any item
	 */
	protected JPopupMenu createDefaultPopupMenu() {
		JPopupMenu popupMenu = new JPopupMenu();
		popupMenu.add(actions.get(ACTION_COPY));
		popupMenu.add(getCopyWithNameMenu());
		popupMenu.add(actions.get(ACTION_COPY_COLUMN_NAMES));
		popupMenu.add(actions.get(ACTION_COPY_ROW_NAMES));
		popupMenu.addSeparator();
		popupMenu.add(actions.get(ACTION_SELECT_ALL));
		return popupMenu;
	}

	/**
	 * Create the popup menu for table body. Items will be added after that of
	 * {@link #createDefaultPopupMenu()}, so subclass can add items based on
	 * default popup menu. 
	 * 
	 * @return popup menu, may not have any item
	 */
	protected JPopupMenu createTablePopupMenu() {
		return createDefaultPopupMenu();
	}

	/**
	 * Create the popup menu for table background area.
	 * 
	 * @return popup menu, wont display if this method return null or it's items
	 *         cant show when the popup menu is empty
	 */
	protected JPopupMenu createBackgroundPopupMenu() {
		return null;
	}

	/**
	 * Create the popup menu for table header. Items will be added after that of
	 * {@link #createDefaultPopupMenu()}, so subclass can add items based on
	 * default popup menu. 
	 * 
	 * @return popup menu, may not have any item
	 */
	protected JPopupMenu createColumnHeaderPopupMenu() {
		return createDefaultPopupMenu();
	}

	/**
	 * Create the popup menu for row header. Items will be added after that of
	 * {@link #createDefaultPopupMenu()}, so subclass can add items based on
	 * default popup menu. 
	 * 
	 * @return popup menu, may not have any item
	 */
	protected JPopupMenu createRowHeaderPopupMenu() {
		return createDefaultPopupMenu();
	}

	/**
	 * Check whether column selection is enabled.
	 * 
	 * @return true if column selection is enabled
	 */
	protected boolean columnSelectionEnabled() {
		return true;
	}

	/**
	 * Create list selection model for {@link #table} and
	 * {@link #rowHeaderTable}. This method will be invoked twice, one for row
	 * selection model with parameter true and one for column selection model
	 * with parameter false. If this method returns null, the table's default
	 * selection model is kept.
	 * 
	 * @param rowSelectionModel
	 *            true for row selection model, false for column selection model
	 * @return list selection model
	 */
	protected ListSelectionModel createListSelectionModel(
			boolean rowSelectionModel) {
		return null;
	}

	/**
	 * select all cells in table
	 */
	protected void selectAll() {
		// The row header is cleared first. Its sync handler returns on an empty selection, so this
		// does not wipe the table selection being made below.
		getRowHeaderTable().clearSelection();
		getTable().requestFocusInWindow();
		// Both flags are enabled so selectAll selects every cell, not just whole rows or whole
		// columns.
		getTable().setRowSelectionAllowed(true);
		getTable().setColumnSelectionAllowed(true);
		getTable().selectAll();
	}

	/**
	 * Table implementation showing cell tool tips.
	 */
	protected static class TableImpl extends JTable {

		/**
		 * Construct a table
		 */
		public TableImpl() {
			super();
		}

		@Override
		public String getToolTipText(MouseEvent evt) {
			return UIUtility.getTableToolTip(evt);
		}

	}

	/**
	 * Table header implementation showing column tool tips.
	 */
	private static class DataTableHeader extends JTableHeader {

		/**
		 * Construct a table header.
		 * 
		 * @param columnModel
		 *            column model
		 */
		public DataTableHeader(TableColumnModel columnModel) {
			super(columnModel);
		}

		@Override
		public String getToolTipText(MouseEvent evt) {
			return UIUtility.getTableHeaderToolTip(evt);
		}

	}

	/**
	 * Table model that provides the data to copy.
	 */
	public static interface CopyTableModel {

		/**
		 * Return name of the first column (at the upper left corner).
		 * 
		 * @return the name of the first column
		 * @throws Exception
		 *             some error occur
		 */
		public String getRowheaderColumnName() throws Exception;

		/**
		 * Get column name of the column that correspond to the index.
		 * 
		 * @param colIndex
		 *            column index
		 * @return the column name
		 * @throws Exception
		 *             some error occur
		 */
		public String getColumnName(int colIndex) throws Exception;

		/**
		 * Return value at the row and column.
		 * 
		 * @param rowIndex
		 *            row index
		 * @param colIndex
		 *            column index
		 * @return value
		 * @throws Exception
		 *             some error occur
		 */
		public String getValue(int rowIndex, int colIndex) throws Exception;

		/**
		 * Return value of the row header at the row.
		 * 
		 * @param rowIndex
		 *            row index
		 * @return value of the row header at the row
		 * @throws Exception
		 *             some error occur
		 */
		public String getRowHeaderValue(int rowIndex) throws Exception;

		/**
		 * Get row count this model contains.
		 * 
		 * @return row count
		 */
		public int getRowCount();

		/**
		 * Get column count this model contains.
		 * 
		 * @return column count
		 */
		public int getColumnCount();

		/**
		 * Get string representation of object.
		 * 
		 * @param o
		 *            object
		 * @return object string representation
		 */
		default String stringValue(Object o) {
			if (o == null) {
				return "";
			} else {
				return o.toString();
			}
		}

	}

	private static class DefaultRowHeaderTableModel implements CopyTableModel {

		private TableModel model;
		private TableModel rowHeaderModel;
		private int[] rows;
		private int[] cols;

		/**
		 * Construct a row header model.
		 * 
		 * @param table
		 *            table
		 * @param rowHeaderTable
		 *            table containing only row header
		 */
		public DefaultRowHeaderTableModel(JTable table, JTable rowHeaderTable) {
			this.model = table.getModel();
			this.rowHeaderModel = rowHeaderTable.getModel();
			// The selection arrays are index maps into the model. When row selection is off
			// (column-only mode) the rows array is empty, which means "all rows". The same applies
			// to columns.
			rows = table.getRowSelectionAllowed() ? table.getSelectedRows()
					: new int[0];
			cols = table.getColumnSelectionAllowed()
					? table.getSelectedColumns() : new int[0];
		}

		@Override
		public int getRowCount() {
			// With rows selected at {2, 5}, the row count is 2, and getValue(1, c) reads row 5.
			return rows.length == 0 ? model.getRowCount() : rows.length;
		}

		@Override
		public int getColumnCount() {
			return cols.length == 0 ? model.getColumnCount() : cols.length;
		}

		@Override
		public String getColumnName(int column) {
			// The column index is mapped through the selected-columns array when a selection
			// exists; otherwise it is used directly.
			return model.getColumnName(cols.length > 0 ? cols[column] : column);
		}

		@Override
		public String getValue(int row, int column) throws Exception {
			row = rows.length > 0 ? rows[row] : row;
			column = cols.length > 0 ? cols[column] : column;
			return stringValue(model.getValueAt(row, column));
		}

		@Override
		public String getRowheaderColumnName() throws Exception {
			// The row header table has a single column, so index 0 is its only column.
			return rowHeaderModel.getColumnName(0);
		}

		@Override
		public String getRowHeaderValue(int row) throws Exception {
			row = rows.length > 0 ? rows[row] : row;
			return stringValue(rowHeaderModel.getValueAt(row, 0));
		}

	}

	/**
	 * Listener to table and invoke event listening methods.
	 */
	private class TableMouseHandler extends MouseAdapter {

		@Override
		public void mousePressed(MouseEvent evt) {
			if (UIUtility.isLeftMouseButton(evt)) {
				if (isInsideTable(evt)) {
					// A left click in the body switches to cell mode so that a single cell can be
					// selected. The row header selection is cleared so its highlight does not
					// linger.
					table.setColumnSelectionAllowed(true);
					table.setRowSelectionAllowed(true);
					rowHeaderTable.clearSelection();
				}
			} else if (UIUtility.isRightMouseButton(evt)) {
				if (isInsideTable(evt)) {
					// The selection is kept if the clicked column or the clicked row is already
					// selected. This lets a right click inside a selected row or column open the
					// menu without reselecting.
					boolean contains = ArrayUtils.contains(
							table.getSelectedColumns(), getColumn(evt));
					contains = contains
							|| ArrayUtils.contains(table.getSelectedRows(),
									getRow(evt));
					// keep selection if position fall in selection area
					if (!contains) {
						table.setColumnSelectionAllowed(true);
						table.setRowSelectionAllowed(true);
						rowHeaderTable.clearSelection();
						table.changeSelection(getRow(evt), getColumn(evt),
								false, false);
					}
					JPopupMenu popup = createTablePopupMenu();
					if (popup != null) {
						// The popup opens even when the selection is kept, so its actions apply to
						// the existing selection.
						popup.show(table, evt.getPoint().x, evt.getPoint().y);
					}
				}
			}
		}

	}

	/**
	 * Columns heading mouse listener.
	 */
	private class HeaderMouseHandler extends MouseAdapter {

		@Override
		public void mousePressed(MouseEvent evt) {
			// Events already consumed by another header listener are ignored here.
			if (evt.isConsumed()) {
				return;
			}
			JTableHeader header = (JTableHeader) evt.getSource();
			int column = header
					.columnAtPoint(evt.getPoint());
			// view index to model index
			column = table.convertColumnIndexToModel(column);
			if (column >= 0 && columnSelectionEnabled()) {
				table.setColumnSelectionAllowed(true);
				// Header clicks switch to column mode. In this mode the row header renderer shows
				// no highlight, and copies take all rows.
				table.setRowSelectionAllowed(false);
				int targetRow = table.getSelectedRow();
				// With no selected row, row 0 is used as the anchor, so changeSelection always
				// gets a valid row.
				targetRow = targetRow >= 0 ? targetRow : 0;
				rowHeaderTable.clearSelection();
				table.requestFocusInWindow();
				if (UIUtility.isRightMouseButton(evt) && ArrayUtils.contains(
						table.getSelectedColumns(), column)) {
					// keep the current selection for the popup menu
				} else {
					// Auto-scrolling is disabled around changeSelection so selecting a column does
					// not jump the view to the anchor row.
					table.setAutoscrolls(false);
					// Ctrl toggles the column and Shift extends from the anchor, following
					// JTable's changeSelection semantics.
					table.changeSelection(targetRow, column,
							evt.isControlDown(), evt.isShiftDown());
					table.setAutoscrolls(true);
				}
			}
			// The popup opens on a right click even outside any column.
			if (UIUtility.isRightMouseButton(evt)) {
				JPopupMenu popup = createColumnHeaderPopupMenu();
				if (popup != null) {
					popup.show(header, evt.getPoint().x, evt.getPoint().y);
				}
			}
		}

	}

	/**
	 * RowHeaderTable is the table that represent row header part of the data
	 * table.
	 */
	protected class RowHeaderTable extends JTable {

		private static final String ROW_SELECTION_ALLOWED = "rowSelectionAllowed";
		private TableCellRenderer renderer;

		/**
		 * Construct RowHeader table.
		 */
		public RowHeaderTable() {
			RowHeaderHandler rowHeaderHandler = new RowHeaderHandler();
			table.getSelectionModel()
					.addListSelectionListener(rowHeaderHandler);
			// A repaint is needed when the table switches between row and cell modes, because the
			// header highlight depends on that flag.
			table.addPropertyChangeListener(ROW_SELECTION_ALLOWED,
					rowHeaderHandler);

			renderer = new RowHeaderRenderer();
			// set selection model
			ListSelectionModel rowSelectionModel = createListSelectionModel(
					true);
			if (rowSelectionModel != null) {
				setSelectionModel(rowSelectionModel);
			}
			ListSelectionModel columnSelectionModel = createListSelectionModel(
					false);
			if (columnSelectionModel != null) {
				getColumnModel().setSelectionModel(columnSelectionModel);
			}
			// Row selection must be allowed here, or clicks would never change this table's
			// selection model, and the sync to the main table would never run.
			setRowSelectionAllowed(true);

			// Get the row height and grid color from the table
			setRowHeight(table.getRowHeight());
			setGridColor(table.getGridColor());

			// Listen for mouse clicks in the row header
			addMouseListener(rowHeaderHandler);
			getTableHeader().setReorderingAllowed(false);

			// Get notified when the selection
			// in the table changes so the row header can be kept in sync
			getSelectionModel().addListSelectionListener(rowHeaderHandler);
			UIUtility.setAutoResizeSupport(RowHeaderTable.this);
			ToolTipManager.sharedInstance().registerComponent(this);
		}

		@Override
		public TableCellRenderer getCellRenderer(int row, int column) {
			// One renderer serves every cell, so all header cells share the same look.
			return renderer;
		}

		@Override
		public String getToolTipText(MouseEvent evt) {
			return UIUtility.getTableToolTip(evt);
		}

		/**
		 * Sync selection in the row header table with the table.
		 * 
		 * @param model
		 *            selection model of row header
		 */
		protected void syncTableWithRowHeader(ListSelectionModel model) {
			// An empty row-header selection leaves the table alone. Otherwise clearing the header,
			// as selectAll and body clicks do, would also wipe the table selection.
			if (model.isSelectionEmpty()) {
				return;
			}
			table.clearSelection();
			table.setRowSelectionAllowed(true);
			table.setColumnSelectionAllowed(false);
			int min = model.getMinSelectionIndex();
			int max = model.getMaxSelectionIndex();
			// Rows are added one at a time so gaps in a Ctrl-click selection are preserved,
			// instead of filling the whole min-to-max range.
			for (int i = min; i <= max; i++) {
				if (model.isSelectedIndex(i)) {
					table.addRowSelectionInterval(i, i);
				}
			}
		}

		private class RowHeaderHandler implements ListSelectionListener,
				MouseListener, PropertyChangeListener {

			@Override
			public void valueChanged(ListSelectionEvent evt) {
				// The same handler listens to both selection models, so the source decides the
				// direction. Table changes only repaint the header; header changes are pushed to
				// the table. This avoids a feedback loop.
				if (evt.getSource() == table.getSelectionModel()) {
					// Original table changed, so request repaint to ensure
					// highlighting is correct
					repaint();
				} else if (evt
						.getSource() == RowHeaderTable.this.getSelectionModel()) {
					// Row header table changed, change original table to match
					ListSelectionModel rowHeaderModel = (ListSelectionModel) evt
							.getSource();
					syncTableWithRowHeader(rowHeaderModel);
				}
			}

			@Override
			public void mouseClicked(MouseEvent evt) {
			}

			@Override
			public void mousePressed(MouseEvent evt) {
				// the first model column
				int modelColumn = DataTable.getColumn(evt);
				int modelRow = DataTable.getRow(evt);
				// Only right clicks outside the current row selection reselect here. Left clicks
				// are handled by JTable's own selection, which then reaches the table through
				// valueChanged.
				if (modelColumn == 0 && modelRow >= 0) {
					if (UIUtility.isRightMouseButton(evt)
							&& !ArrayUtils.contains(table.getSelectedRows(),
									modelRow)) {
						rowHeaderTable.changeSelection(modelRow, modelColumn,
								evt.isControlDown(), evt.isShiftDown());
					}
				}
				if (UIUtility.isRightMouseButton(evt)) {
					// No popup is shown when the click is below the last row-header row.
					if (!isInsideTable(evt)) {
						return;
					}
					JPopupMenu popup = createRowHeaderPopupMenu();
					if (popup != null) {
						popup.show((Component) evt.getSource(), evt.getPoint().x,
								evt.getPoint().y);
					}
				}
			}

			@Override
			public void mouseReleased(MouseEvent evt) {
			}

			@Override
			public void mouseEntered(MouseEvent evt) {
			}

			@Override
			public void mouseExited(MouseEvent evt) {
			}

			@Override
			public void propertyChange(PropertyChangeEvent e) {
				// This check matters because the listener is registered by property name, and it
				// keeps the handler tied to that one property.
				if (ROW_SELECTION_ALLOWED.equals(e.getPropertyName())) {
					rowHeaderTable.repaint();
				}
			}
		}

	}

	/**
	 * Synchronize row header to the main table.
	 */
	private class RowHeaderChangeListener implements ChangeListener {
		public void stateChanged(ChangeEvent e) {
			// Keep the row header in sync with the main table
			JViewport viewport = (JViewport) e.getSource();
			Point p = viewport.getViewPosition();
			JViewport scrollPaneViewport = getViewport();
			Point scrollPanePosition = scrollPaneViewport.getViewPosition();
			// Only the vertical position is copied, so the main table keeps its horizontal scroll.
			scrollPanePosition.y = p.y;
			scrollPaneViewport.setViewPosition(scrollPanePosition);
		}
	}

	/**
	 * Render for row header.
	 */
	private class RowHeaderRenderer extends DefaultTableCellRenderer {

		private final Color background;
		private Color selectedBackground;

		/**
		 * Create renderer for RowHeaderTable.
		 */
		public RowHeaderRenderer() {
			background = new Color(240, 240, 240);
			selectedBackground = new Color(200, 200, 200);
			setHorizontalAlignment(SwingConstants.CENTER);
			// Under Substance, this replaces the initial grey with a highlight color taken from the
			// table header's selected state.
			if (SubstanceLookAndFeel.isCurrentLookAndFeel()) {
				selectedBackground = SubstanceColorUtilities
						.getTopShineColor(SubstanceColorSchemeUtilities
								.getColorScheme(table.getTableHeader(),
										ColorSchemeAssociationKind.HIGHLIGHT,
										ComponentState.SELECTED));
			}
		}

		@Override
		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {
			super.getTableCellRendererComponent(table, value, isSelected,
					hasFocus, row, column);
			// Header cells are highlighted only in row mode. Column or cell selections leave the
			// header plain even when a row index is selected.
			boolean select = getTable().getRowSelectionAllowed() && getTable()
					.getSelectionModel().isSelectedIndex(row);
			setBackground(select ? selectedBackground : background);
			setToolTipText(getText());
			return this;
		}

		@Override
		public Color getForeground() {
			// The foreground is fixed to black, which keeps the text readable on both the light
			// default and the selected background.
			return Color.BLACK;
		}

	}

	/**
	 * Action used to support actions in DataTable.
	 */
	private class DataTableActions extends Actions {

		/**
		 * Construct actions for <code>DataTable</code>.
		 */
		public DataTableActions() {
			put(ACTION_COPY, new Copy());
			put(ACTION_COPY_WITH_COLNAME, new CopyWithColName());
			put(ACTION_COPY_WITH_ROWNAME, new CopyWithRowName());
			put(ACTION_COPY_WITH_COL_AND_ROW_NAMES, new CopyWithColAndRowName());
			put(ACTION_SELECT_ALL, new SelectAll());
			put(ACTION_COPY_COLUMN_NAMES, new CopyColNames());
			put(ACTION_COPY_ROW_NAMES, new CopyRowNames());
		}

		/**
		 * Copy data to clipboard.
		 */
		private class Copy extends LoggableAction {

			/**
			 * Construct copy action.
			 */
			public Copy() {
				putValue(Action.NAME, Messages.getString("Action.copy"));
				putValue(Action.ACCELERATOR_KEY, KeyStroke
						.getKeyStroke(KeyEvent.VK_C, UIUtility.MENU_KEY_MASK));
			}

			@Override
			public void action(ActionEvent e) {
				copy(true, false, false);
			}

		}

		/**
		 * Copy data to clipboard with column name in the first row.
		 */
		private class CopyWithColName extends LoggableAction {

			/**
			 * Construct copy-with-column-name action.
			 */
			public CopyWithColName() {
				putValue(Action.NAME,
						Messages.getString("Action.copy_with_names_column"));
				// Ctrl/Cmd+Shift+C copies with column names; plain Ctrl/Cmd+C copies data only.
				putValue(Action.ACCELERATOR_KEY,
						KeyStroke.getKeyStroke(KeyEvent.VK_C,
								UIUtility.MENU_KEY_MASK
										| InputEvent.SHIFT_MASK));
			}

			@Override
			public void action(ActionEvent e) {
				copy(true, true, false);
			}

		}

		/**
		 * Copy data to clipboard with row name in the first column.
		 */
		private class CopyWithRowName extends LoggableAction {

			/**
			 * Construct copy-with-row-name action.
			 */
			public CopyWithRowName() {
				putValue(Action.NAME,
						Messages.getString("Action.copy_with_names_row"));
			}

			@Override
			public void action(ActionEvent e) {
				copy(true, false, true);
			}

		}

		/**
		 * Copy data to clipboard with row name in the first column and column
		 * name row.
		 */
		private class CopyWithColAndRowName extends LoggableAction {

			/**
			 * Construct copy-with-row-and-column-name action.
			 */
			public CopyWithColAndRowName() {
				putValue(Action.NAME, Messages
						.getString("Action.copy_with_names_column_and_row"));
			}

			@Override
			public void action(ActionEvent e) {
				copy(true, true, true);
			}

		}

		/**
		 * Copy column names to clipboard.
		 */
		private class CopyColNames extends LoggableAction {

			/**
			 * Construct copy-column-name action.
			 */
			public CopyColNames() {
				putValue(Action.NAME,
						Messages.getString("Action.copy_column_names"));
			}

			@Override
			public void action(ActionEvent e) {
				copy(false, true, false);
			}

		}

		/**
		 * Copy row names to clipboard.
		 */
		private class CopyRowNames extends LoggableAction {

			/**
			 * Construct copy-row-name action.
			 */
			public CopyRowNames() {
				putValue(Action.NAME,
						Messages.getString("Action.copy_row_names"));
			}

			@Override
			public void action(ActionEvent e) {
				copy(false, false, true);
			}

		}

		/**
		 * Select all cells in table.
		 */
		private class SelectAll extends LoggableAction {

			/**
			 * Constructs select all action.
			 */
			public SelectAll() {
				putValue(Action.NAME,
						Messages.getString("Action.select_all"));
				putValue(Action.ACCELERATOR_KEY, KeyStroke
						.getKeyStroke(KeyEvent.VK_A, UIUtility.MENU_KEY_MASK));
			}

			@Override
			public void action(ActionEvent e) {
				selectAll();
			}

		}

	}

	/**
	 * Handler used to support for popup menu.
	 */
	private class ScrollPaneMouseHandler extends MouseAdapter {

		@Override
		public void mousePressed(MouseEvent evt) {
			if (UIUtility.isRightMouseButton(evt)) {
				JPopupMenu popup = createBackgroundPopupMenu();
				if (popup != null) {
					popup.show((Component) evt.getSource(), evt.getPoint().x,
							evt.getPoint().y);
				}
			}
		}

	}

}
