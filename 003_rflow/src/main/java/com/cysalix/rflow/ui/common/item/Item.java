package com.cysalix.rflow.ui.common.item;

import com.cysalix.rflow.ui.common.view.View;

import java.awt.datatransfer.Transferable;

import javax.swing.Icon;

/**
 * Items are Transferable so they can be dragged or copied through standard AWT data transfer.
 */
public interface Item extends Transferable
{
    /**
     * The name of the item. This is a unique id within the view.
     * Different types of view might use different kinds of naming.
     * @return The item name
     */
    public String getName();

    /**
     * The icon used for drawing the item.
     *
     * @return The icon
     */
    public Icon getIcon();
    /**
     * Builds a separate view used to preview this item.
     */
    public View createPreviewView();
}
