/*
 * Previews a file produced by an R operation without running the real model. For each preview,
 * createCommand empties a temp directory and builds a command from a copy of the operation whose
 * export path points at a fixed name there. When that command finishes, whatever file is found in
 * the directory is loaded into a FileViewer. After a full run, the export path stored on the real
 * model is resolved against the working directory and shown instead. The temp directory is deleted
 * when the view becomes undisplayable, and undo is disabled.
 */
package com.cysalix.rflow.ui.app.r;

import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.core.app.file.FileInfos;
import com.cysalix.rflow.core.app.r.ROperation;
import com.cysalix.rflow.core.app.r.base.RUtility;
import com.cysalix.rflow.core.app.r.console.Command;
import com.cysalix.rflow.core.app.r.console.CommandListener;
import com.cysalix.rflow.core.base.WorkingDirectory;
import com.cysalix.rflow.core.common.keyvalue.StrKey;
import com.cysalix.rflow.core.common.keyvalue.ValueMap;
import com.cysalix.rflow.core.common.keyvalue.WidgetNode;
import com.cysalix.rflow.core.task.NodeModelTask;
import com.cysalix.rflow.core.task.Task;
import com.cysalix.rflow.node.PreviewOption;
import com.cysalix.rflow.ui.app.file.FileViewer;
import com.cysalix.rflow.ui.util.UIUtility;

import java.awt.BorderLayout;
import java.io.File;
import java.nio.file.Paths;

import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;

public class RFilePreviewView extends RPreviewView implements CommandListener {

	// File name the preview command exports to.
	private static final String PREVIEW_FILE = "preview.preview";
	private File previewDir;

	public RFilePreviewView(ValueMap producer, WidgetNode node) {
		super((ROperation) producer, node);
		// Places the vertical toolbar from createToolBar on the east side.
		add(toolBar, BorderLayout.EAST);
	}

	@Override
	protected JToolBar createToolBar() {
		return new JToolBar(JToolBar.VERTICAL);
	}

	private void refreshPreview() {
		// Found on the calling thread; the viewer is built later on the UI thread.
		final File file = getValidFile();
		UIUtility.invokeLater(new Runnable() {
			public void run() {
				if (file != null) {
					FileInfos.getInstance().refreshFileInfo(file);
					FileViewer preview = new FileViewer();
					preview.setFile(file);
					preview.setActionButton(false);
					setPreview(preview);
				} else 
					setPreview(null);
			}
		});
	}
	
	/**
	 * Returns null when the model has no export key. If R wrote under a name other than the fixed
	 * one, the first regular file that listFiles returns is used, or null if there is none.
	 */
	private File getValidFile() {
		StrKey key = getModel().getFileExportKey();
		File file = new File(previewDir, PREVIEW_FILE);
		if (key == null) 
			return null;
		if (!file.exists()) {
			File[] files = previewDir.listFiles();
			if (files != null) {
				for (File f : files) {
					if (f.isFile())
						return f;
				}
			}
			return null;
		}
		return file;
	}

	@Override
	protected Command createCommand(String funcName, PreviewOption option) throws Exception {
		// The first call creates the directory; later calls delete and recreate it so getValidFile
		// cannot pick up a file left by an earlier preview.
		if (previewDir == null)
			previewDir = Rflow.project().createTempDir();
		else {
			if (previewDir.exists())
				FileUtils.forceDelete(previewDir);
			FileUtils.forceMkdir(previewDir);
		}
		File file = new File(previewDir, PREVIEW_FILE);
		
		// Works on a copy so the export path and the preview option never touch the real model.
		ROperation model = (ROperation) getModel().copy();
		model.putValue(model.getFileExportKey(), RUtility.quotedPath(file.getPath()));
		model.setPreviewOption(option);
		
		Command command = model.getRCommand(false, false, true, option);
		// A null command is reported to the caller as a bare exception.
		if (command == null) throw new Exception();
		
		// The command's R calls are run through the R client's noDebug call.
		command.setCommandFunction(commands -> com.cysalix.rflow.core.app.r.base.R.client().noDebug(commands));
		command.addCommandListener(this);
		return command;
	}
	
	@Override
	protected String getResultName(Task task) {
		String resultName = super.getResultName(task);
		// Turns an absolute result path into one relative to the working directory; if relativize
		// fails, e.g. for a path on another root, the name is kept as it is.
		if (resultName != null && resultName.length() > 0) {
			try {
				resultName = WorkingDirectory.getWorkingDirectory().toPath()
					.relativize(Paths.get(resultName)).toString();
			} catch (Exception e) {
				// don't care
			}
		}
		return resultName;
	}
	
	@Override
	protected void runTaskFinished(NodeModelTask task) {
		super.runTaskFinished(task);

		StrKey key = getModel().getFileExportKey();
		String value = getModel().getValueOrDefault(key);
		// The stored value is quoted for R, so it is unquoted before being resolved against the
		// working directory.
		final File file = new File(RUtility.unquote(value));

		String path = WorkingDirectory.toAbsolutePath(file.getPath());
		// A missing file clears the preview; both branches update Swing only on the event thread.
		if (!new File(path).exists()) {
			SwingUtilities.invokeLater(new Runnable() { 
				@Override
				public void run() { setPreview(null); }
			});
		} else {
			SwingUtilities.invokeLater(new Runnable() { 
				@Override
				public void run() { 
					FileViewer viewer = new FileViewer();
					viewer.setFile(new File(path));
					viewer.setActionButton(false);
					setPreview(viewer);
				}
			});
		}
	}
	
	@Override
	public boolean canUndo() {
		return false;
	}
	
	@Override
	public void undo() {
	}
	
	@Override
	protected void doApplyLastRun() {
	}
	
	@Override
	protected void viewDidBecomeUndisplayable() {
		super.viewDidBecomeUndisplayable();
		if (previewDir != null)
			FileUtils.deleteQuietly(previewDir);
	}

	@Override
	public void commandStart(Command command) {
	}

	@Override
	public void commandFinished(Command command) {
		refreshPreview();
	}

	@Override
	public void commandCanceled(Command command) {
	}

	@Override
	public void errorOccurred(Command command) {
	}

	@Override
	public void commandDiscarded(Command command) {
	}

}
