/*
 * When the field loses focus, the owner rebuilds its code from the current option values.
 */
package com.cysalix.rflow.node.base;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

final class AssignFocusLostListener extends FocusAdapter {

	final AssignOptionPanel panel;

	AssignFocusLostListener(AssignOptionPanel panel) {
		this.panel = panel;
	}

	@Override
	public void focusLost(FocusEvent e) {
		panel.owner.option2Code();
	}

}
