/*
 * Carries a tab's source pane and index through Swing drag and drop, under a single custom flavor
 * whose data is this object itself.
 */
package com.cysalix.rflow.ui.common.component;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

import javax.swing.JTabbedPane;

/**
 * タブ移動用トランスフェラブルクラス.
 */
public class TabTransferable implements Transferable {
	/**
	 * Its representation class is TabTransferable, matching getTransferData returning this
	 * instance.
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
		return new DataFlavor[] { TabDataFlavor };
	}

	@Override
	public boolean isDataFlavorSupported(DataFlavor flavor) {
		// Flavors are compared by identity, so only this shared constant is accepted.
		return TabDataFlavor == flavor;
	}

	@Override
	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
		if(isDataFlavorSupported(flavor)) {
			return this;
		}
		throw new UnsupportedFlavorException(flavor);
	}
}
