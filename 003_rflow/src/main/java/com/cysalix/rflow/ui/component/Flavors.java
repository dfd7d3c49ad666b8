/*
 * Static helpers that read files or text out of a drag-and-drop or clipboard Transferable. They
 * return null instead of throwing when the flavor is missing or retrieval fails.
 */
package com.cysalix.rflow.ui.component;

import com.cysalix.rflow.core.common.util.Utility;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.File;
import java.util.List;

public class Flavors {
	public static boolean isFileFlavorSupported(Transferable tr) {
		return tr.isDataFlavorSupported(DataFlavor.javaFileListFlavor);
	}

	@SuppressWarnings("unchecked")
	public static List<File> getFiles(Transferable transferable) {
		if (!isFileFlavorSupported(transferable))
			return null;
		try {
			// The cast is unchecked, so the elements are not verified to be File until a caller
			// reads them.
			return (List<File>) Utility.cast(transferable.getTransferData(DataFlavor.javaFileListFlavor));
		} 
		catch (Exception e) {
			return null;
		}
	}

	@SuppressWarnings("unchecked")
	public static File getFile(Transferable transferable) {
		if (!isFileFlavorSupported(transferable))
			return null;
		try {
			List<File> files = (List<File>) Utility.cast(transferable.getTransferData(DataFlavor.javaFileListFlavor));
			// Only the first entry of the file list is returned; an empty list gives null.
			if (files == null || files.size() <= 0)
				return null;
			return files.get(0);
		} 
		catch (Exception e) {
			return null;
		}
	}

	public static boolean isStringFlavorSupported(Transferable tr) {
		return tr.isDataFlavorSupported(DataFlavor.stringFlavor);
	}

	public static String getString(Transferable tr) {
		if (!isStringFlavorSupported(tr))
			return null;
		try {
			return (String) tr.getTransferData(DataFlavor.stringFlavor);
		} 
		catch (Exception e) {
			return null;
		}
	}
}
