/*
 * Whenever the function field loses focus, the owner rebuilds its code.
 */
package com.cysalix.rflow.node.base;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

final class FunctionFocusLostListener extends FocusAdapter {

	final FunctionOptionPanel panel;

	FunctionFocusLostListener(FunctionOptionPanel panel) {
		this.panel = panel;
	}

	@Override
	public void focusLost(FocusEvent e) {
		panel.owner.option2Code();
	}

}
