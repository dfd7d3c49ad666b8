/*
 * Puts an EMF byte stream on a clipboard as its single flavor, image/x-emf, returning the
 * constructor's stream as is from getTransferData. installEmfFlavor registers the native name
 * ENHMETAFILE for that flavor in the default system flavor map, and does nothing if the default
 * map is some other FlavorMap.
 */
package com.cysalix.rflow.ui.common.util;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.FlavorMap;
import java.awt.datatransfer.SystemFlavorMap;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.io.InputStream;

public class EmfSelection implements Transferable, ClipboardOwner {
	public static final DataFlavor EMF_FLAVOR
		= new DataFlavor("image/x-emf", "emf");

	public static void installEmfFlavor() {
		FlavorMap map = SystemFlavorMap.getDefaultFlavorMap();
		if (map instanceof SystemFlavorMap) {
			((SystemFlavorMap)map).setNativesForFlavor(
				EMF_FLAVOR, new String [] {"ENHMETAFILE"});
		}
	}

	public EmfSelection(InputStream input) {
		data = input;
	}

	/**
	 * Closing errors are ignored; afterwards data is null, so a later getTransferData call returns
	 * null.
	 */
	public void lostOwnership(Clipboard clipboard, Transferable content) {
		try {
			data.close();
		} catch (IOException e) {
		}
		data = null;
	}

	public DataFlavor[] getTransferDataFlavors() {
		return new DataFlavor[] { EMF_FLAVOR };
	}

	public boolean isDataFlavorSupported(DataFlavor flavor) {
		return EMF_FLAVOR.equals(flavor);
	}

	public Object getTransferData(DataFlavor flavor)
		throws UnsupportedFlavorException, IOException
	{
		if (isDataFlavorSupported(flavor)) {
			return data;
		} else {
			throw new UnsupportedFlavorException(flavor);
		}
	}

	protected InputStream data;
}
