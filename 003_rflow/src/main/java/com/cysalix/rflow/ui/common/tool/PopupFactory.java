/*
 * Supplies a popup menu on demand, or null for no menu.
 */
package com.cysalix.rflow.ui.common.tool;

import javax.swing.JPopupMenu;

public interface PopupFactory {

    public JPopupMenu createPopupMenu();
    
}
