/*
 * Displays a spreadsheet as a read-only grid with a numbered row header. refreshWork, run by the
 * lazy-load base, refuses files over 10 MB and otherwise opens an ExcelConnection. refreshWorkDone
 * then either puts a message label in the SwitchPanel or installs an ExcelSheetTableModel and
 * switches to the DataTable. The row header model takes its row count from the data table, so it
 * must be notified after each new data model. Columns are discovered lazily while cells are read,
 * not counted up front.
 */
package com.cysalix.rflow.ui.app.file;

import com.cysalix.rflow.core.app.file.ExcelConnection;
import com.cysalix.rflow.core.app.file.FileInfo;
import com.cysalix.rflow.ui.base.UIColor;
import com.cysalix.rflow.ui.common.component.DataTable;
import com.cysalix.rflow.ui.common.component.SwitchPanel;
import com.cysalix.rflow.ui.util.UIUtility;
import com.cysalix.rflow.ui.view.FileExplorer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.io.File;
import java.text.DecimalFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

public class ExcelView extends FileView {
	private static final Logger LOGGER = Logger.getLogger(ExcelView.class.getName());
	private static final String[] EXTENSIONS = { "xlsx", "xls"};
	private SwitchPanel switchPanel;
	private DataTable dataTable;
	/**
	 * Set once a file passes the size check and never reset, so later refreshes skip the check.
	 * refreshWorkDone also reads it to choose its error message.
	 */
	private boolean sizeAccepted;

	public ExcelView(FileExplorer explorer) {
		super(explorer);
		setTitle("Excel");
	}

	public static boolean isViewable(FileInfo fileInfo) {
		return fileInfo.isExtensionAny(EXTENSIONS) || fileInfo.isContainer(FileInfo.EXCEL);
	}

	public static String[] extensions() {
		return FileViewMap.EXT_ALL_ARRAY;
	}

	@Override
	protected void loadContent() {
		switchPanel = new SwitchPanel();

		dataTable = new DataTable();
		dataTable.getTable().setShowGrid(true);
		dataTable.getTable().setGridColor(UIColor.TABLE_GRID);
		// Renderers are set once here and survive every later setModel call.
		dataTable.getTable().setDefaultRenderer(Object.class, new CellRenderer());
		dataTable.getTable().getTableHeader().setDefaultRenderer(new HeaderRenderer());
		// This model has no data of its own; each row number is derived from the main table.
		dataTable.getRowHeaderTable().setModel(new ExcelRowHeaderTableModel());
		dataTable.getRowHeaderTable().getTableHeader().setDefaultRenderer(new HeaderRenderer());

		setLayout(new BorderLayout());
		add(switchPanel);
	}

	@Override
	protected ExcelConnection refreshWork() {
		File file = getFile();
		if (!sizeAccepted) {
			// 10*1024*1024 is 10,485,760 bytes. A larger file returns null with sizeAccepted still
			// false, which refreshWorkDone reports as too large.
			if (file.length() > 10*1024*1024)
				return null;
			sizeAccepted = true;
		}

		try {
			return new ExcelConnection(file);
		} catch (Throwable t) {
			LOGGER.log(Level.WARNING, "Failed to connect with excel file.", t); //$NON-NLS-1$
			return null;
		}
	}

	@Override
	protected void refreshWorkDone(Object data) {
		ExcelConnection excel = (ExcelConnection) data;
		if (excel == null) {
			String message;
			if (!sizeAccepted) {
				File file = getFile();
				message = String.format("File size is too large (%s)", readableFileSize(file.length()));
			} else {
				message = "Failed to read file";
			}
			switchPanel.set(new JLabel(message));
		} else {
			ExcelSheetTableModel tableModel = new ExcelSheetTableModel(excel.getSheet());
			dataTable.getTable().setModel(tableModel);
			// The row header only changes its row count when this event is fired, because it reads
			// the count from the data table.
			ExcelRowHeaderTableModel rowTableModel = (ExcelRowHeaderTableModel) dataTable.getRowHeaderTable().getModel();
			rowTableModel.fireTableDataChanged();

			switchPanel.set(dataTable);
			// Gives the row-number column a width of 40 after the table is shown.
			UIUtility.setPreferredWidth(40, dataTable.getRowHeader());
			dataTable.revalidate();
		}
	}

	private class ExcelSheetTableModel extends AbstractTableModel {
		private Sheet sheet;
		/**
		 * Starts at 1 and only grows, as wider rows are read in getValueAt.
		 */
		private int columnCount = 1;

		public ExcelSheetTableModel(Sheet sheet) {
			this.sheet = sheet;
		}

		@Override
		public int getRowCount() {
			// getLastRowNum is zero-based, so a last row index of 9 gives 10 rows. Gaps come back
			// from getRow as null and render empty.
			return sheet.getLastRowNum() + 1;
		}

		@Override
		public int getColumnCount() {
			return columnCount;
		}

		@Override
		public Object getValueAt(int row, int col) {
			Row r = sheet.getRow(row);
			if (r == null) return null;

			// getLastCellNum is one past the last cell index, so cells A to C give 3. Reading a
			// wider row raises the column count and fires a structure change, which makes columns
			// appear as rows are rendered.
			short colCount = r.getLastCellNum();
			if (colCount > columnCount) {
				columnCount = colCount;
				fireTableStructureChanged();
			}

			Cell c = r.getCell(col);
			if (c == null) return null;

			int type = c.getCellType();
			// Formula cells show their cached result. The FORMULA case below is reached only if
			// that cached type is itself a formula.
			if (type == Cell.CELL_TYPE_FORMULA) {
				type = c.getCachedFormulaResultType();
			}
			switch (type) {
			case Cell.CELL_TYPE_NUMERIC: return c.getNumericCellValue();
			case Cell.CELL_TYPE_STRING: return c.getStringCellValue();
			case Cell.CELL_TYPE_FORMULA: return c.getCellFormula();
			case Cell.CELL_TYPE_BLANK: return null;
			case Cell.CELL_TYPE_BOOLEAN: return c.getBooleanCellValue();
			case Cell.CELL_TYPE_ERROR: return null;
			}
			return null;
		}
	}

	private class ExcelRowHeaderTableModel extends AbstractTableModel {
		@Override
		public int getRowCount() {
			return dataTable.getTable().getRowCount();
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
		public Object getValueAt(int row, int col) {
			// Row numbers are one-based: the table row at index 0 is shown as 1.
			return row + 1;
		}
	}

	private class HeaderRenderer extends DefaultTableCellRenderer {
		public HeaderRenderer() {
			setHorizontalAlignment(SwingConstants.CENTER);
		}
	}

	private class CellRenderer extends DefaultTableCellRenderer {
		public CellRenderer() {
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value,
				boolean isSelected, boolean hasFocus, int row, int column) {
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			if (!isSelected) {
				// Unselected cells are forced to white so the default renderer's background is
				// never used.
				setBackground(Color.WHITE);
			}
			return this;
		}
	}

	/**
	 * Picks the largest 1024-based unit not above the size. For example, 15,728,640 bytes gives
	 * log1024 ≈ 2.38, which becomes 2, so the result is "15 MB". Zero or negative sizes give "0".
	 */
	private static String readableFileSize(long size) {
	    if (size <= 0) return "0";
	    final String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };
	    int digitGroups = (int) (Math.log10(size)/Math.log10(1024));
	    DecimalFormat df = new DecimalFormat("#,##0.#");
	    return df.format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
	}
}
