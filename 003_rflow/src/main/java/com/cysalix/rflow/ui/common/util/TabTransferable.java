/*
 * Drag-and-drop payload for a tab that carries the tabbed pane and the tab index. It supports a
 * single flavor, under which getTransferData returns the transferable itself so the receiver can
 * read both fields.
 */
package com.cysalix.rflow.ui.common.util;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

import javax.swing.JTabbedPane;

public class TabTransferable implements Transferable {

	/**
	 * The flavor is built from this class, so its representation class is TabTransferable.
	 */
	public static final DataFlavor TabDataFlavor = new DataFlavor(TabTransferable.class, "Tab");

	private JTabbedPane tabbedPane;

	private int index;

	public TabTransferable(JTabbedPane tabbedPane, int index) {
		this.tabbedPane = tabbedPane;
		this.index = index;
	}

	public JTabbedPane getTabbedPane() {
		return tabbedPane;
	}

	public int getIndex() {
		return index;
	}

	@Override
	public DataFlavor[] getTransferDataFlavors() {
		return new DataFlavor[] {TabDataFlavor};
	}

	@Override
	public boolean isDataFlavorSupported(DataFlavor dataFlavor) {
		// Compared by identity, so only the shared TabDataFlavor constant matches, not an equal
		// flavor created elsewhere.
		return TabDataFlavor == dataFlavor;
	}

	@Override
	public Object getTransferData(DataFlavor dataFlavor)
			throws UnsupportedFlavorException, IOException {
		if (isDataFlavorSupported(dataFlavor)) {
			return this;
		} else {
			throw new UnsupportedFlavorException(dataFlavor);
		}
	}

}
