/*
 * Backs a table with rows read from a text file. init picks a mode by file size: files under
 * 512000 bytes are read whole into memory and shown through setRange, while larger or empty files
 * are read forward only, through a page reader when the file supports one or a line reader
 * otherwise, with next filling each page. Both paths recompute the column count from the header
 * names and the widest row, and fire a structure change when it differs.
 */
package com.cysalix.rflow.ui.app.file;

import com.cysalix.rflow.core.app.file.PageTextReader;
import com.cysalix.rflow.core.app.file.TextFile;
import com.cysalix.rflow.core.app.file.TextReader;
import com.cysalix.rflow.ui.common.table.DataTableModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TextFileDataTableModel extends DataTableModel {

	private static final Logger LOGGER = Logger.getLogger(TextFileDataTableModel.class
			.getName());

	private TextFile textFile;

	private TextReader reader;

	private PageTextReader pageReader;

	private ArrayList<String[]> wholeData;

	private String[] names;

	private List<String[]> data = new ArrayList<String[]>();

	private int columnCount;

	private boolean hasNext = true;

	public TextFileDataTableModel(TextFile textFile) throws IOException {
		super();

		this.textFile = textFile;

		init();
	}

	public void init() throws IOException {

		if (textFile.isColumnNames()) {
			names = textFile.getColumnNames();
		}

		long fileSize = textFile.getFile().length();
		if (0 < fileSize && fileSize < 512000) {// 500k

			setForwardOnly(false);
			wholeData = new ArrayList<String[]>();
			try {
				reader = textFile.reader();

				List<String> line;
				while ((line = reader.nextLine()) != null) {
					wholeData.add(line.toArray(new String[line.size()]));
				}

				setTotalRow(wholeData.size());

				wholeData.trimToSize();

			} finally {
				// The reader is closed once all lines are buffered; rows are then served from
				// wholeData.
				dispose();
			}

		} else {
			setForwardOnly(true);
			if (textFile.supportsPageReader()) {
				// Passes the known column count, which is zero when there are no names.
				pageReader = textFile.pageReader(getPageSize(), names != null ? names.length : 0);

			} else {
				reader = textFile.reader();
			}

		}

	}

	@Override
	public void dispose() {

		try {
			if (reader != null) {
				reader.close();
			}
		} catch (IOException e) {
			LOGGER.log(Level.SEVERE, "Failed to close file connection.", e);
		}
	}

	@Override
	public boolean hasNext() {
		return hasNext;
	}

	@Override
	public boolean canGoFirst() {
		return true;
	}

	@Override
	public void first() throws Exception {
		if (reader != null) {
			reader.close();
		}

		// The current stream is closed before init reopens the file from its start.
		init();
	}
	
	@Override
	public void next(int page) throws Exception{
		
		int oldColumnCount = columnCount;
		
		if(pageReader != null) {
			data = pageReader.nextPage();
			columnCount = pageReader.getColumnCount();
			// A page shorter than the page size is taken as the last one.
			hasNext = data.size() >= getPageSize();
		} else {
			
			// Rows are collected in a local list and swapped in only after reading.
			List<String[]> data = new ArrayList<String[]>(page);
			
			columnCount = names != null ? names.length : 0;
			for (int i = 0; i < page && reader.hasNext(); i++) {
				List<String> line = reader.nextLine();
				columnCount = Math.max(columnCount, line.size());
				data.add(line.toArray(new String[line.size()]));
			}
			hasNext = reader.hasNext();
			
			this.data = data;
		}
	
		if(columnCount != oldColumnCount){
			// A width change needs a structure event so the table rebuilds its columns.
			fireTableStructureChanged();
		}else{
			fireTableDataChanged();
		}

	}
	
	@Override
	public void setRange(int start, int size) throws Exception{

		List<String[]> data = new ArrayList<String[]>(size);
		
		int oldColumnCount = columnCount;
		columnCount = names != null ? names.length : 0;

		// The end is clamped to the buffered rows: start 90 and size 20 over 100 rows reads rows
		// 90 to 99.
		int length = Math.min(start + size, wholeData.size());
		for (int i = start; i < length; i++) {
			String[] line = wholeData.get(i);
			columnCount = Math.max(columnCount, line.length);
			data.add(line);
		}
		
		this.data = data;
		
		if(columnCount != oldColumnCount){
			fireTableStructureChanged();
		}else{
			fireTableDataChanged();
		}
	}


	@Override
	public String getColumnName(int i) {
		if (names != null) {
			// Columns beyond the header names get an empty title; without names, columns are
			// numbered from 1.
			return names.length > i ? names[i] : "";
		} else {
			return Integer.toString(i + 1);
		}
	}

	@Override
	public int getColumnCount() {
		return columnCount;
	}

	@Override
	public int getRowCount() {
		return data.size();
	}

	@Override
	public Object getValueAt(int row, int column) {
		String[] line = data.get(row);

		// Rows shorter than the widest row return null for their missing cells.
		if (column < line.length) {
			return line[column];
		} else {
			return null;
		}
	}

}
