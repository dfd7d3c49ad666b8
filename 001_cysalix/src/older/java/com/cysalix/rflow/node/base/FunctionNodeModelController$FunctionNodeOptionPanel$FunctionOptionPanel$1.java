/*
 * Focus listener for the function panel: when the watched component loses focus, it calls
 * option2Code on panel.this$1.
 */
package com.cysalix.rflow.node.base;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

final class FunctionNodeModelController$FunctionNodeOptionPanel$FunctionOptionPanel$1 extends FocusAdapter {
	final FunctionNodeModelController.FunctionNodeOptionPanel.FunctionOptionPanel panel;

	FunctionNodeModelController$FunctionNodeOptionPanel$FunctionOptionPanel$1(FunctionNodeModelController.FunctionNodeOptionPanel.FunctionOptionPanel panel) {
		this.panel = panel;
	}

	public void focusLost(FocusEvent e) {
		panel.this$1.option2Code();
	}
}
