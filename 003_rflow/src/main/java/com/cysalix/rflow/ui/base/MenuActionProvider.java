package com.cysalix.rflow.ui.base;

import javax.swing.Action;

/**
 * A view that performs the shared menu commands (MENU_ACTION_COPY, MENU_ACTION_FIND, ...) in its
 * own way; null means it has none for the key.
 */
public interface MenuActionProvider {

	Action getAction(String key);

}
