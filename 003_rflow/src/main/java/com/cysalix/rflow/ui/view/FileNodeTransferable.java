package com.cysalix.rflow.ui.view;

import com.cysalix.rflow.ui.common.tree.MutableTreeNodeFlavor;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Moves file tree nodes: as the nodes themselves inside the tree, and as their files (nodes with
 * a file only) to file lists of other components and programs.
 */
public class FileNodeTransferable implements Transferable {

	private FileNode[] nodes;

	public FileNodeTransferable(FileNode[] nodes) {
		this.nodes = nodes;
	}

	@Override
	public DataFlavor[] getTransferDataFlavors() {
		// The tree node flavor is listed first because this order states preference, so a receiver
		// accepting both takes the nodes.
		return new DataFlavor[] { MutableTreeNodeFlavor.getInstance(), DataFlavor.javaFileListFlavor };
	}

	@Override
	public boolean isDataFlavorSupported(DataFlavor flavor) {
		return MutableTreeNodeFlavor.getInstance().equals(flavor) || DataFlavor.javaFileListFlavor.equals(flavor);
	}

	@Override
	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
		if (MutableTreeNodeFlavor.getInstance().equals(flavor)) {
			// The stored array itself is returned, not a copy.
			return nodes;
		}
		if (!DataFlavor.javaFileListFlavor.equals(flavor)) {
			throw new UnsupportedFlavorException(flavor);
		}
		// Nodes without a file are skipped, so this list can be shorter than the node array, or
		// empty.
		List<File> files = new ArrayList<File>();
		for (FileNode node : nodes) {
			if (node.getFile() != null) {
				files.add(node.getFile());
			}
		}
		return files;
	}
}
