package com.cysalix.rflow.ui.flow;

import com.cysalix.rflow.core.flow.ViewLayout;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

/**
 * Copied flow nodes on the clipboard: the layout for pasting into a flow and, when the nodes form
 * an executable segment, their R script as text for other programs.
 */
public class LayoutTransferable implements Transferable {
	private final ViewLayout layout;
	private final String script;

	/**
	 * @param script R script of the nodes, or null when there is none
	 */
	public LayoutTransferable(ViewLayout layout, String script) {
		this.layout = layout;
		this.script = script;
	}

	@Override
	public DataFlavor[] getTransferDataFlavors() {
		// Without a script only the layout flavor is offered, so other programs find no text to
		// paste.
		if (script == null) {
			return new DataFlavor[] {LayoutDataFlavor.getInstance()};
		}
		return new DataFlavor[] {LayoutDataFlavor.getInstance(), DataFlavor.stringFlavor};
	}

	@Override
	public boolean isDataFlavorSupported(DataFlavor flavor) {
		// Support is derived from the offered flavors, so this method and getTransferDataFlavors
		// always agree.
		for (DataFlavor f : getTransferDataFlavors()) {
			if (f.equals(flavor)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
		// The layout is handed out as is. A string request without a script throws, the same as
		// any unknown flavor.
		if (LayoutDataFlavor.getInstance().equals(flavor)) {
			return layout;
		} else if (script != null && DataFlavor.stringFlavor.equals(flavor)) {
			return script;
		}
		throw new UnsupportedFlavorException(flavor);
	}
}
