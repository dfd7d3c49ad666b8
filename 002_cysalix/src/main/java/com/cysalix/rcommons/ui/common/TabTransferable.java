/*
 * Carries a drag payload naming a tabbed pane and the index of one of its tabs, offered under a
 * single custom data flavor whose data is this object itself, so the receiver casts the result and
 * reads the pane and index.
 */
package com.cysalix.rcommons.ui.common;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

import javax.swing.JTabbedPane;

public class TabTransferable implements Transferable{

    public static final DataFlavor TabDataFlavor
        = new DataFlavor(TabTransferable.class, "Tab");

    private JTabbedPane tabbedPane;
    private int  index;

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
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        // Identity comparison: only the TabDataFlavor instance itself matches, not another equal
        // flavor object.
        return (TabDataFlavor == flavor);
    }

    @Override
    public Object getTransferData(DataFlavor flavor)
        throws UnsupportedFlavorException, IOException
    {
        if (isDataFlavorSupported(flavor)) {
            return this;
        }
        else {
            throw new UnsupportedFlavorException(flavor);
        }
    }
}
