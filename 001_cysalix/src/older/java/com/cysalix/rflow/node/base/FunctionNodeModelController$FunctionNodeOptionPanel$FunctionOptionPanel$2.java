/*
 * Key listener for the function panel. Enter moves focus to the next component, passes the
 * function field's text to argsComplete, and consumes the key. All other keys pass through
 * untouched.
 */
package com.cysalix.rflow.node.base;

import java.awt.Component;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

final class FunctionNodeModelController$FunctionNodeOptionPanel$FunctionOptionPanel$2 extends KeyAdapter {
	final FunctionNodeModelController.FunctionNodeOptionPanel.FunctionOptionPanel panel;

	FunctionNodeModelController$FunctionNodeOptionPanel$FunctionOptionPanel$2(FunctionNodeModelController.FunctionNodeOptionPanel.FunctionOptionPanel panel) {
		this.panel = panel;
	}

	@Override
	public void keyPressed(KeyEvent e) {
	    // While the control reports isSupportPopup, Enter is left for other handlers.
	    if (panel.control.isSupportPopup()) {
		return;
	    }
	    // A key already consumed elsewhere is not handled twice.
	    if (e.isConsumed()) {
		return;
	    }
	    Component c = (Component) e.getSource();
	    switch (e.getKeyCode()) {
	    case KeyEvent.VK_ENTER:
		// Focus moves before argsComplete runs.
		c.transferFocus();
		panel.argsComplete(panel.functionText.getText());
		e.consume();
		break;

	    default:
		break;
	    }
	}
}
