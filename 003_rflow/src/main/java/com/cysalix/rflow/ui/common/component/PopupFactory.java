/*
 * Creates a popup menu on demand; implementations choose its items.
 */
package com.cysalix.rflow.ui.common.component;

import javax.swing.JPopupMenu;

public interface PopupFactory {
    public JPopupMenu createPopupMenu();
}
