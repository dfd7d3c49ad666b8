/*
 * Base for closable views that are loaded lazily and bound to one file. Subclasses read getFile
 * while refreshing. setFile refreshes only when the file really changes, using Objects.equals so
 * null is handled. getKey returns the file itself, so two views of the same file share a key.
 */
package com.cysalix.rflow.ui.app.file;

import com.cysalix.rflow.ui.common.component.Refreshable;
import com.cysalix.rflow.ui.common.view.LazyLoadView;
import com.cysalix.rflow.ui.view.BasicFileNode;
import com.cysalix.rflow.ui.view.FileExplorer;

import java.io.File;
import java.util.Objects;

public abstract class FileView extends LazyLoadView implements Refreshable {
	private BasicFileNode fileNode;
	private File file;
	private FileExplorer explorer;
	
	public FileView(FileExplorer explorer) {
		this.explorer = explorer;
		setClosable(true);
	}
	
	public void setFileNode(BasicFileNode fileNode) {
		this.fileNode = fileNode;
		// The file node is stored before setFile, so the refresh that setFile may trigger already
		// sees the new node.
		setFile(fileNode.getFile());
	}

	public BasicFileNode getFileNode() {
		return fileNode;
	}

	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		if (!Objects.equals(this.file, file)) {
			this.file = file;
			fileChanged();
		}
	}

	public FileExplorer getExplorer() {
		return explorer;
	}

	protected void fileChanged() {
		refresh();
	}

	@Override
	public Object getKey() {
		return file;
	}

	public void loadFileView() {
	}

	public void unloadFileView() {
	}
}
