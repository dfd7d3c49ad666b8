/*
 * Static helpers that read dropped or pasted data from a Transferable: file lists through
 * javaFileListFlavor and text through stringFlavor. Each getter first checks that the flavor is
 * supported and returns null instead of throwing, both when it is not and when reading the
 * transfer data fails with any exception.
 */
package com.cysalix.rflow.ui.common.component;

import com.cysalix.rflow.core.common.util.Utility;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.File;
import java.util.List;

public class Flavors {
	public static boolean isFileFlavorSupported(Transferable transferable) {
		return transferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor);
	}

	@SuppressWarnings("unchecked")
	public static List<File> getFiles(Transferable transferable) {
		if (!isFileFlavorSupported(transferable)) {
			return null;
		}

		try {
			return (List<File>) Utility.cast(transferable.getTransferData(DataFlavor.javaFileListFlavor));
		} catch (Exception e) {
			return null;
		}
	}

	@SuppressWarnings("unchecked")
	public static File getFile(Transferable transferable) {
		if (!isFileFlavorSupported(transferable)) {
			return null;
		}

		try {
			List<File> files = (List<File>) Utility.cast(transferable.getTransferData(DataFlavor.javaFileListFlavor));
			if (files == null || files.size() <= 0) {
				return null;
			}

			return files.get(0);
		} catch (Exception e) {
			return null;
		}
	}

	@SuppressWarnings("unchecked")
	public static File getOnlyFile(Transferable transferable) {
		if (!isFileFlavorSupported(transferable)) {
			return null;
		}

		try {
			List<File> files = (List<File>) Utility.cast(transferable.getTransferData(DataFlavor.javaFileListFlavor));
			if (files == null || files.size() != 1) {
				return null;
			}

			return files.get(0);
		} catch (Exception e) {
			return null;
		}
	}

	public static boolean isStringFlavorSupported(Transferable transferable) {
		return transferable.isDataFlavorSupported(DataFlavor.stringFlavor);
	}

	public static String getString(Transferable transferable) {
		if (!isStringFlavorSupported(transferable)) {
			return null;
		}

		try {
			// Any exception from the read or the cast ends in null.
			return (String) transferable.getTransferData(DataFlavor.stringFlavor);
		} catch (Exception e) {
			return null;
		}
	}
}
