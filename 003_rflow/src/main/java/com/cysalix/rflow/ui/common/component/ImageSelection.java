/*
 * Offers one image on the clipboard under the image flavor only, and asking for any other flavor
 * raises UnsupportedFlavorException. It is also its own clipboard owner and does nothing when it
 * loses ownership.
 */
package com.cysalix.rflow.ui.common.component;

import java.awt.Image;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

/**
 * Puts an image on the clipboard as DataFlavor.imageFlavor.
 */
public class ImageSelection implements Transferable, ClipboardOwner {

	private Image image;

	public ImageSelection(Image image) {
		this.image = image;
	}

	@Override
	public DataFlavor[] getTransferDataFlavors() {
		// A new array on each call, so a caller that changes it does not change what is offered.
		return new DataFlavor[] { DataFlavor.imageFlavor };
	}

	@Override
	public boolean isDataFlavorSupported(DataFlavor flavor) {
		return DataFlavor.imageFlavor.equals(flavor);
	}

	@Override
	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
		if (!isDataFlavorSupported(flavor)) {
			throw new UnsupportedFlavorException(flavor);
		}
		return image;
	}

	@Override
	public void lostOwnership(Clipboard clipboard, Transferable contents) {
	}
}
