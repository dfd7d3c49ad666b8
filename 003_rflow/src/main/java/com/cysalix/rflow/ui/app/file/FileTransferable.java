/*
 * Carries a fixed list of files for data transfer as javaFileListFlavor, the only flavor it
 * offers. As an item it takes its name from the joined file names. It can give a FileViewer
 * preview, but only when it holds exactly one file. Equality compares file lists without regard to
 * order.
 */
package com.cysalix.rflow.ui.app.file;

import com.cysalix.rflow.core.base.FileManager;
import com.cysalix.rflow.ui.base.Icons;
import com.cysalix.rflow.ui.common.item.AbstractItem;
import com.cysalix.rflow.ui.common.view.View;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;

public class FileTransferable extends AbstractItem {
	private final List<File> files;
	private final DataFlavor[] flavors;

	public FileTransferable(Collection<File> files) {
		// Copied into an unmodifiable list, so later changes to the caller's collection do not
		// change the transfer.
		this.files = Collections.unmodifiableList(new ArrayList<File>(files));
		flavors = new DataFlavor[] { DataFlavor.javaFileListFlavor };

		// Two files named a.txt and b.csv give the name "a.txt, b.csv". An empty collection gives
		// an empty name and no icon.
		setName(files.stream().map(f -> f.getName()).collect(Collectors.joining(", ")));
		if (files.size() > 0) {
			setIcon(Icons.getIcon("16/page_white.png"));
		}
	}

	public List<File> getFiles() {
		return files;
	}

	@Override
	public Object getTransferData(DataFlavor flavor)
			throws UnsupportedFlavorException, IOException {
		if (isDataFlavorSupported(flavor)) {
			return files;
		}
		// An unsupported flavor yields null instead of an UnsupportedFlavorException.
		return null;
	}

	@Override
	public DataFlavor[] getTransferDataFlavors() {
		return flavors;
	}

	@Override
	public boolean isDataFlavorSupported(DataFlavor flavor) {
		return DataFlavor.javaFileListFlavor.equals(flavor);
	}

	@Override
	public View createPreviewView() {
		if (files.size() != 1) return null;

		File file = files.get(0);
		// The file is removed from FileManager's new items before the preview is built.
		FileManager.getInstance().removeNewItem(file);
		FileViewer fileViewer = new FileViewer();
		fileViewer.setFile(file);
		fileViewer.setPreview(true);
		return fileViewer;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof FileTransferable)) return false;
		FileTransferable ft = (FileTransferable) obj;
		// Compares element counts, not order, so [a, b] equals [b, a] but not [a, a, b].
		return CollectionUtils.isEqualCollection(files, ft.files);
	}
}
