/*
 * Pages through a large text file in a table, reading only as many rows as fit the visible height,
 * starting from a byte offset. A vertical slider replaces the scroll bar. Without a row index its
 * value is a byte position, scaled when the file exceeds the int range. With an index file it is a
 * row number, mapped to an offset through IndexControl. setOutputPosition moves the requested
 * offset back to the start of its line: plain files seek backward in a RandomAccessFile, and gzip
 * files are decompressed from the start. updateTable then reads rows through the TextFile reader
 * into the model. Wheel clicks move line by line, and resizing rereads the page.
 */
package com.cysalix.rflow.ui.app.file;

import com.cysalix.rflow.core.app.file.FileUtility;
import com.cysalix.rflow.core.app.file.TextFile;
import com.cysalix.rflow.core.app.file.TextReader;
import com.cysalix.rflow.ui.common.component.ShowInvisibleTextRenderer;
import com.cysalix.rflow.ui.util.UIUtility;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTable;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class RandomAccessTable extends JPanel {
	private RATableModel model;
	private JTable table;
	private JScrollPane scrollPane;
	private JSlider outputSlider;
	TextFile outputData;
	private RandomAccessFile outputRandFile;
	/**
	 * Length used as the slider range. clear sets it to 1, and for gzip files it is five times the
	 * compressed length.
	 */
	private long outputFileSize;
	/**
	 * Last requested offset after clamping; a repeat of the same request returns early.
	 */
	private long outputReqPos = -1;
	/**
	 * Line-start offset of the page shown, where updateTable starts reading; -1 means nothing is
	 * shown.
	 */
	private long outputLastPos = -1;

	/**
	 * Row index file; when it is set, the slider counts rows instead of bytes.
	 */
	private RandomAccessFile outputIndexFile;
	private RowIndexHeader outputIndexHeader;

	public RandomAccessTable() {
		super(new BorderLayout());

		model = new RATableModel();
		table = new JTable(model) {
			// Shows a cell's own tooltip only when the cell is narrower than its rendered content,
			// passing the renderer a copy of the mouse event translated into cell coordinates.
			@Override
			public String getToolTipText(MouseEvent e) {
				String tip = null;
				Point p = e.getPoint();
				int col = columnAtPoint(p);
				int row = rowAtPoint(p);
				if (col != -1 && row != -1) {
					TableCellRenderer r = getCellRenderer(row, col);
					Component c = prepareRenderer(r, row, col);
					if (c instanceof JComponent) {
						Rectangle rect = getCellRect(row, col, false);
						if (rect.width >= c.getPreferredSize().width) {
							return null;
						}
						JComponent jc = (JComponent) c;
						p.translate(-rect.x, -rect.y);
						MouseEvent newEvent = new MouseEvent(
								jc, e.getID(), e.getWhen(), e.getModifiers(),
								p.x, p.y, e.getXOnScreen(), e.getYOnScreen(),
								e.getClickCount(), e.isPopupTrigger(),
								MouseEvent.NOBUTTON);
						tip = jc.getToolTipText(newEvent);
					}
				}
				if (tip == null) {
					tip = getToolTipText();
				}
				return tip;
			}
		};
		table.setDefaultRenderer(Object.class, new ShowInvisibleTextRenderer(
				true));
		// Columns keep their own widths, so wide rows scroll horizontally.
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

		table.setCellSelectionEnabled(true);

		JTableHeader h = new JTableHeader(table.getColumnModel()) {
			// Shows the full column name as a tooltip only when the header cell is narrower than
			// the rendered name.
			@Override
			public String getToolTipText(MouseEvent e) {
				String tip = null;
				Point p = e.getPoint();
				int index = columnAtPoint(p);
				if (index != -1) {
					TableColumn col = table.getColumnModel().getColumn(index);
					Component c = getDefaultRenderer()
							.getTableCellRendererComponent(table,
									col.getHeaderValue(), false, false, 0,
									index);
					if (c instanceof JComponent) {
						if (getHeaderRect(index).width >= c
								.getPreferredSize().width) {
							return null;
						}
						tip = col.getHeaderValue().toString();
					}
				}
				if (tip == null) {
					tip = getToolTipText();
				}
				return tip;
			}
		};
		table.setTableHeader(h);
		table.getTableHeader().setReorderingAllowed(false);

		UIUtility.setAutoResizeSupport(table);
		scrollPane = new JScrollPane(table);
		// The table only ever holds one page of rows, so vertical movement goes through the slider
		// rather than a scroll bar.
		scrollPane
				.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
		outputSlider = new JSlider(JSlider.VERTICAL);
		outputSlider.setMinimum(0);
		// Inverted so the value grows downward, with the file start at the top.
		outputSlider.setInverted(true);
		outputSlider.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				outputSliderStateChanged(e);
			}
		});

		add(scrollPane);
		add(outputSlider, BorderLayout.EAST);

		// The scroll pane's own wheel handling is removed so that wheel events reach this panel's
		// handler, which moves through the file rather than within the one loaded page.
		for (MouseWheelListener l : scrollPane.getMouseWheelListeners()) {
			scrollPane.removeMouseWheelListener(l);
		}

		addMouseWheelListener(new MouseHandler());

		// A taller view fits more rows, so each resize rereads the page.
		scrollPane.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				try {
					updateTable();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		});

	}

	public JTable getTable() {
		return table;
	}

	public synchronized TextFile getOutputData() {
		return outputData;
	}

	public synchronized void clear(boolean model_clear, boolean model_info,
			boolean filesizeViewMode) {
		if (model_clear) {
			model.clear();
		}
		// Closes both files and resets the position state, so the next setOutputPosition is not
		// skipped as a repeat of an old request.
		if (filesizeViewMode) {
			try {
				if (outputRandFile != null)
					outputRandFile.close();
			} catch (IOException e) {

				e.printStackTrace();
			}
			outputRandFile = null;
			outputFileSize = 1;
			outputData = null;
			outputReqPos = -1;
			outputLastPos = -1;

			try {
				if (outputIndexFile != null)
					outputIndexFile.close();
			} catch (IOException e) {

				e.printStackTrace();
			}

			outputIndexFile = null;
			outputIndexHeader = null;
		}

	}

	public synchronized void clearOutFile() {
		try {
			if (outputRandFile != null)
				outputRandFile.close();
		} catch (IOException e) {

			e.printStackTrace();
		}
		outputRandFile = null;
	}

	public synchronized void setOutputFile(TextFile data) {

		try {
			clear(false, false, true);
			outputData = data;
			outputRandFile = new RandomAccessFile(outputData.getFile(), "r");
			outputFileSize = outputRandFile.length();
			if (data.isColumnNames()) {
				model.setColumns(data.getColumnNames());
			} else {
				model.setColumns(null);
			}

			// Moves to offset 0. If the slider is elsewhere, setting it to 0 fires the listener
			// that does the move; an unchanged value fires no event, so setOutputPosition is
			// called directly.
			if (outputSlider.getValue() != 0) {

				outputSlider.setValue(0);

			} else {
				setOutputPosition(0);
			}
		} catch (IOException e) {
			// On failure the view is left with no file, so later positioning calls return early.
			e.printStackTrace();
			try {
				if (outputRandFile != null)
					outputRandFile.close();
			} catch (IOException e1) {

				e1.printStackTrace();
			}
			outputRandFile = null;
			outputData = null;
		}

	}

	public void setOutputPosition(long pos) {
		try {
			if (outputData == null || outputRandFile == null || pos < 0)
				return;
			// The length is reread on each call, so a file that grows extends the range.
			outputFileSize = outputRandFile.length();
			if (outputData.getFile().getName().endsWith("gz")) {
				outputFileSize = outputFileSize * 5;
			}
			if (pos > outputFileSize) {
				pos = outputFileSize;
			}

			if (outputReqPos == pos)
				return;
			outputReqPos = pos;

			if (outputIndexFile == null) {
				// The slider maximum is the size capped at Integer.MAX_VALUE;
				// outputSliderStateChanged scales values back up for larger files.
				int max = outputFileSize > Integer.MAX_VALUE ? Integer.MAX_VALUE
						: (int) outputFileSize;
				if (outputSlider.getMaximum() != max) {
					outputSlider.setMaximum(max);
				}
			}
			// Two requests inside the same line resolve to the same line start; in that case the
			// reload below is skipped.
			if (outputData.getFile().getName().endsWith("gz")) {
				pos = seekToGzipLineHead(pos);
			} else {
				seekToLineHead(outputRandFile, pos, false, false);
				pos = outputRandFile.getFilePointer();
			}
			// cancel if old request.
			if (outputLastPos == pos)
				return;
			outputLastPos = pos;
			updateTable();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public synchronized void updateTable() throws IOException {
		if (outputData == null || !outputData.getFile().exists()
				|| outputLastPos < 0) {
			return;
		}
		// Rows per page are the visible height divided by the row height, plus one for a partly
		// visible row. Example: 400 px with 16 px rows gives 26. Reading stops early at end of
		// file, and the reader is closed even if a read fails.
		int rows = scrollPane.getHeight() / table.getRowHeight() + 1;

		TextReader reader = outputData.reader(outputLastPos);
		Vector<List<String>> data = new Vector<List<String>>(rows);
		try {
			for (int i = 0; i < rows && reader.hasNext(); i++) {
				data.add(reader.nextLine());
			}
		} finally {
			reader.close();

		}
		model.setData(data);
	}

	public void setOutputIndexFile(File out, File outIndex) {
		try {
			if (outIndex == null || !outIndex.exists())
				return;
			// Row mode is used only when the index exists and its header reports it valid for out;
			// otherwise byte mode stays. The slider maximum becomes the last zero-based row.
			RowIndexHeader header = IndexControl.readRowIndexHeader(outIndex);
			if (!header.isIndexVaild(out))
				return;
			outputIndexHeader = header;
			outputIndexFile = new RandomAccessFile(outIndex, "r");
			outputSlider.setMaximum((int) header.getRowNum(outIndex) - 1);
			model.setRownum(true);
		} catch (IOException e) {
			e.printStackTrace();
			try {
				if (outputIndexFile != null)
					outputIndexFile.close();
			} catch (IOException e1) {

				e1.printStackTrace();
			}
			outputIndexHeader = null;
			outputIndexFile = null;
		}
	}

	public void connect(TextFile out) throws IOException {

		// Requires the file to exist, resets all state, shows the page at offset 0, and then sizes
		// the columns.
		if (!out.getFile().exists())
			throw new FileNotFoundException();
		clear(true, true, true);
		setOutputFile(out);
		UIUtility.resizeColumns(table, 100, 0);

	}

	/**
	 * The gzip counterpart of seekToLineHead going backward: the slider counts decompressed bytes,
	 * which the reader skips, so the line head is searched in the decompressed data. A pos past
	 * the end gives the head of the last line.
	 */
	private long seekToGzipLineHead(long pos) throws IOException {
		// head is the most recent line start found and lastHead is the one before it. Example: for
		// "ab\ncd\n" with pos 100, head becomes 3 and then 6. Reading ends at 6, which equals
		// head, so 3 is returned.
		long head = 0, lastHead = 0, read = 0;
		byte[] buf = new byte[8192];
		try (InputStream in = FileUtility.createInputStream(outputData.getFile())) {
			int n;
			// Each read is capped at pos - read bytes, so no byte at or past pos is scanned.
			while (read < pos && (n = in.read(buf, 0, (int) Math.min(buf.length, pos - read))) > 0) {
				for (int i = 0; i < n; i++) {
					if (buf[i] == '\n') {
						lastHead = head;
						head = read + i + 1;
					}
				}
				read += n;
			}
		}
		return read < pos && head == read ? lastHead : head;
	}

	/**
	 * Leaves f's pointer at a line start. Backward: scans down from pos-1 for a line break and
	 * stops just past it, and a CR followed by LF is skipped as one break. With notMe, it first
	 * skips breaks just before pos, so from one line's start it reaches the previous line's start.
	 * Forward: reads from pos-1, or from pos with notMe, to just past the next break or to end of
	 * file.
	 */
	private void seekToLineHead(RandomAccessFile f, long pos, boolean forward,
			boolean notMe) throws IOException {
		int c = 0;
		long i = pos - 1;
		if (!forward) {
			if (notMe) {
				while (i >= 0) {
					f.seek(i);
					c = f.read();
					if (c == '\n' || c == '\r') {
						--i;
					} else {
						break;
					}
				}
			}
			while (i >= 0) {
				f.seek(i);
				c = f.read();
				if (c == '\n') {
					break;
				} else if (c == '\r') {
					// check for \n
					long savepos = f.getFilePointer();
					if (f.read() != '\n') {
						f.seek(savepos); // restore pos
					}
					break;
				} else if (c == -1) {
					break;
				}
				--i;
			}
			// No break was found, and the last read left the pointer at 1 (or nowhere when pos is
			// 0), so the pointer is reset to the file start.
			if (i < 0) {
				f.seek(0);
			}
		} else {
			if (notMe)
				i++;
			f.seek(i);
			while (true) {
				c = f.read();
				if (c == '\n') {
					break;
				} else if (c == '\r') {
					// check for \n
					long savepos = f.getFilePointer();
					if (f.read() != '\n') {
						f.seek(savepos); // restore pos
					}
					break;
				} else if (c == -1) {
					break;
				}

			}
		}

	}

	/**
	 * Holds one page of rows. The column count is the larger of the number of header names and the
	 * longest row, plus a leading row-number column when rownum is set.
	 */
	private class RATableModel extends AbstractTableModel {
		private String[] columns = null;
		private Vector<List<String>> data = new Vector<List<String>>();
		private int colCount = 0;
		private boolean rownum = false;
		/**
		 * Number shown in the first row; each later row counts up from it.
		 */
		private long rownumStart = 1;

		public void setColumns(String[] columns) {
			this.columns = columns;
			fireTableStructureChanged();
		}

		public void setData(Vector<List<String>> data) {
			this.data = data;
			// A structure event, which rebuilds the table's columns, is fired only when the column
			// count changes.
			int oldcnt = getColumnCount();
			colCount = 0;
			for (List<String> list : data) {
				if (colCount < list.size()) {
					colCount = list.size();
				}
			}
			if (oldcnt != getColumnCount()) {
				fireTableStructureChanged();
			}
			fireTableDataChanged();
		}

		public void setRownum(boolean rownum) {
			if (this.rownum != rownum) {
				this.rownum = rownum;
				fireTableStructureChanged();
			}
		}

		public void setRownumStart(long rownumStart) {
			this.rownumStart = rownumStart;

		}

		public void clear() {
			data = new Vector<List<String>>();
			colCount = 0;
			rownum = false;
			fireTableDataChanged();
		}

		@Override
		public String getColumnName(int column) {
			if (columns == null) {
				// Without header names, the standard default column names are used.
				return super.getColumnName(column);
			}
			if (rownum) {
				if (column == 0) {
					return "";
				}
				column--;
			}
			if (columns != null && column < columns.length) {
				return columns[column];
			} else {
				return "";
			}
		}

		@Override
		public int getColumnCount() {
			return Math.max(columns == null ? 0 : columns.length, colCount)
					+ (rownum ? 1 : 0);
		}

		@Override
		public int getRowCount() {
			return data.size();
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			if (rownum) {
				if (columnIndex == 0) {
					// Example: with rownumStart 41, table row 3 shows 44.
					return rownumStart + rowIndex;
				}
				columnIndex--;
			}
			List<String> rec = data.get(rowIndex);
			// Rows shorter than the column count are padded with empty cells.
			if (rec.size() <= columnIndex) {
				return "";
			}
			return rec.get(columnIndex);
		}

	}

	private void outputSliderStateChanged(ChangeEvent e) {
		long pos = outputSlider.getValue();
		if (outputIndexFile == null) {
			// For files larger than the int range, slider values are scaled to byte offsets.
			// Example: with a 4,294,967,294-byte file, value 1,073,741,823 maps to offset
			// 2,147,483,646.
			if (outputFileSize > Integer.MAX_VALUE) {
				pos = (long) ((pos / (double) Integer.MAX_VALUE) * outputFileSize);
			}
		} else {
			try {
				// With a header, slider value 0 becomes row 1, so the header line is not shown as
				// data. The index is then queried with the one-based line number pos + 1.
				if (pos == 0 && outputData.isHeader()) {
					pos++;
				}
				model.setRownumStart(pos);
				pos = pos + 1; // line number start 1.
				model.setRownum(true);
				pos = IndexControl.getPosOfRow(outputIndexFile,
						outputIndexHeader, pos);
			} catch (IOException e1) {
				e1.printStackTrace();
				return;
			}
		}
		setOutputPosition(pos);
		// After a move, the page is shown from its top.
		JScrollBar s = scrollPane.getVerticalScrollBar();
		s.setValue(s.getMinimum());

	}

	private class MouseHandler extends MouseAdapter {
		@Override
		public void mouseWheelMoved(MouseWheelEvent e) {
			// Only unit (line) wheel scrolling is handled; getUnitsToScroll is negative when
			// scrolling up.
			switch (e.getScrollType()) {
			case MouseWheelEvent.WHEEL_UNIT_SCROLL:
				int clicks = e.getUnitsToScroll();
				try {
					scroll(Math.abs(clicks), clicks < 0);
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				break;
			default:
				break;
			}
		}
	}

	private void scroll(int lines, boolean up) throws IOException {
		if (outputRandFile == null)
			return;
		if (outputIndexFile == null) {
			// Byte mode steps from the current page's start one line start per click, then moves
			// the slider. For files beyond the int range, the slider value is scaled down and the
			// exact offset is also passed to setOutputPosition; otherwise, setting the slider
			// fires the listener.
			long p = outputLastPos;
			for (int i = 0; i < lines; ++i) {
				seekToLineHead(outputRandFile, p, !up, true);
				p = outputRandFile.getFilePointer();
			}
			if (outputFileSize > Integer.MAX_VALUE) {
				outputSlider
						.setValue((int) ((p / (double) outputFileSize) * Integer.MAX_VALUE));
				setOutputPosition(p);
			} else {
				outputSlider.setValue((int) p);
			}
		} else {
			// Row mode shifts the slider by the click count and keeps it at 1 or above, which
			// excludes row 0.
			int p = outputSlider.getValue();
			if (up)
				p -= lines;
			else
				p += lines;
			if (p <= 0)
				p = 1; // exclude label
			outputSlider.setValue(p); // fire setOutputPosition.
		}

	}

}
