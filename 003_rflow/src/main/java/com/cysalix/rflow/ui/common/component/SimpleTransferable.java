/*
 * Carries one object under one flavor, matched with DataFlavor.equals; asking for any other flavor
 * raises UnsupportedFlavorException.
 */
package com.cysalix.rflow.ui.common.component;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

/**
 * Transfers one object under a single flavor.
 */
public class SimpleTransferable implements Transferable {

	private Object data;
	private DataFlavor flavor;

	public SimpleTransferable(Object data, DataFlavor flavor) {
		this.data = data;
		this.flavor = flavor;
	}

	@Override
	public DataFlavor[] getTransferDataFlavors() {
		// A new array on each call, so callers cannot change the flavor offered.
		return new DataFlavor[] { flavor };
	}

	@Override
	public boolean isDataFlavorSupported(DataFlavor flavor) {
		return this.flavor.equals(flavor);
	}

	@Override
	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
		if (!isDataFlavorSupported(flavor)) {
			throw new UnsupportedFlavorException(flavor);
		}
		// Returns the object it holds, not a copy.
		return data;
	}
}
