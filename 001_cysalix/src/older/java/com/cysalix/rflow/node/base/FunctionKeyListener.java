/*
 * Handles Enter in the function field while popup support is off: focus moves on, argsComplete
 * runs on the field text, and the key is consumed.
 */
package com.cysalix.rflow.node.base;

import java.awt.Component;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

final class FunctionKeyListener extends KeyAdapter {

	final FunctionOptionPanel panel;

	FunctionKeyListener(FunctionOptionPanel panel) {
		this.panel = panel;
	}

	@Override
	public void keyPressed(KeyEvent e) {

		// With popup support on, this listener leaves every key alone.
		if (panel.control.isSupportPopup()) {
			return;
		}

		// Keys already consumed by another listener are ignored.
		if (e.isConsumed()) {
			return;
		}

		Component c = (Component) e.getSource();

		switch (e.getKeyCode()) {
		case KeyEvent.VK_ENTER:
			c.transferFocus();
			panel.argsComplete(panel.functionText.getText());
			e.consume();
			break;
		default:
			break;
		}
	}
}
