/*
 * Shows a text file as a table and redraws it when the file's values change. loadContent builds an
 * empty DataTablePanel. refreshWorkDone looks up the TextFile for the current file, registers this
 * view as its change handler and installs a new TextFileDataTableModel. valueChanged calls
 * refresh, which leads back to refreshWorkDone. When the view becomes displayable it tags the
 * TextFile's TYPE key. unloadFileView detaches the handler and disposes the table.
 */
package com.cysalix.rflow.ui.app.file;

import com.cysalix.rflow.core.app.file.FileInfo;
import com.cysalix.rflow.core.app.file.TextFile;
import com.cysalix.rflow.core.common.keyvalue.ValueChangeEvent;
import com.cysalix.rflow.core.common.keyvalue.ValueChangeEventHandler;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.common.table.DataTablePanel;
import com.cysalix.rflow.ui.view.FileExplorer;

import java.awt.BorderLayout;
import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DataTextView extends FileView implements ValueChangeEventHandler {
	private static final Logger LOGGER = Logger.getLogger(DataTextView.class.getName());

	private DataTablePanel table;

	public DataTextView(FileExplorer explorer) {
		super(explorer);
		setTitle(Messages.getString("File.TextTable.title")); // $NON-NLS-1$
	}

	public static boolean isViewable(FileInfo fileInfo) {
		return fileInfo.isText();
	}

	public static String[] extensions() {
		return FileViewMap.EXT_ALL_ARRAY;
	}

	@Override
	protected void loadContent() {
		setLayout(new BorderLayout());
		table = new DataTablePanel(null);
		add(table);
	}

	private TextFile getTextFile() {
		File f = getFile();
		return TextFile.get(f);
	}

	@Override
	protected void refreshWorkDone(Object data) {
		TextFile tf = getTextFile();
		// With no TextFile the table keeps its old model and no handler is registered.
		if (tf == null) return;
		// Removing before adding keeps repeated refreshes from stacking registrations of this
		// view.
		tf.removeEventHandler(this);
		tf.addEventHandler(this);

		try {
			table.setModel(new TextFileDataTableModel(tf));
		} catch (IOException e) {
			// On a read failure the previous model stays in place and only a warning is logged.
			LOGGER.log(Level.WARNING, "Failed to read text file.", e); //$NON-NLS-1$
		}
	}

	@Override
	public void unloadFileView() {
		TextFile tf = getTextFile();
		if (tf != null) {
			tf.removeEventHandler(this);
		}
		if (table != null) {
			table.dispose();
		}
	}

	@Override
	protected void viewDidBecomeDisplayable() {
		super.viewDidBecomeDisplayable();
		TextFile tf = getTextFile();
		if (tf != null) tf.putValue(TextFile.TYPE, "Separated Data");
	}

	@Override
	public void valueChanged(ValueChangeEvent e) {
		refresh();
	}
}
