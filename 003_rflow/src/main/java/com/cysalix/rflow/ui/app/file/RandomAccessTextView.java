/*
 * Shows a text file larger than 512000 bytes that is not inside a zip container through a
 * RandomAccessTable. refreshWork only looks up the file's info, and refreshWorkDone hands the
 * file's TextFile to the table, which opens it at offset 0. While displayable, the view listens
 * for TextFile value changes and reopens the table from the start on each. When hidden, it stops
 * listening and closes the table's files.
 */
package com.cysalix.rflow.ui.app.file;

import com.cysalix.rflow.core.app.file.FileInfo;
import com.cysalix.rflow.core.app.file.FileInfos;
import com.cysalix.rflow.core.app.file.TextFile;
import com.cysalix.rflow.core.common.keyvalue.ValueChangeEvent;
import com.cysalix.rflow.core.common.keyvalue.ValueChangeEventHandler;
import com.cysalix.rflow.ui.view.FileExplorer;

import java.io.File;

import javax.swing.SwingUtilities;

/**
 * Viewer for large text files, shown page by page in a random access table.
 *
 */
public class RandomAccessTextView extends FileView implements
		ValueChangeEventHandler {
	private RandomAccessTable table;

	public RandomAccessTextView(FileExplorer fileExplorer) {
		super(fileExplorer);
		setTitle("Random Access");
	}

	/**
	 *
	 * @param file
	 * @return true if the file info can be viewed
	 */
	public static boolean isViewable(FileInfo file) {
		return file.isText() && !file.isContainer(FileInfo.ZIP)
				&& file.getFile().length() > 512000L;
	}

	/**
	 *
	 * @return extensions that can be viewed
	 */
	public static String[] extensions() {
		return FileViewMap.EXT_ALL_ARRAY;
	}

	@Override
	protected void loadContent() {
		table = new RandomAccessTable();
		add(table);
	}

	private TextFile getTextFile() {
		return TextFile.get(getFile());
	}

	@Override
	protected Object refreshWork() {
		File file = getFile();
		if (file == null) {
			return null;
		}
		FileInfos.getInstance().getFileInfo(file);
		return null;
	}

	@Override
	protected void refreshWorkDone(Object result) {
		TextFile out = getTextFile();
		if (out != null) {
			table.setOutputFile(out);
		}
	}

	@Override
	protected void viewDidBecomeDisplayable() {
		TextFile textFile = getTextFile();
		if (textFile != null) {
			textFile.addEventHandler(this);
		}

		super.viewDidBecomeDisplayable();
	}

	@Override
	protected void viewDidBecomeUndisplayable() {
		TextFile textFile = getTextFile();
		if (textFile != null) {
			textFile.removeEventHandler(this);
		}

		table.clear(true, false, true);
	}

	@Override
	public void valueChanged(ValueChangeEvent e) {
		// The reload is queued on the Swing event thread, where it updates the table.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				refreshWorkDone(null);
			}
		});
	}
}
