/*
 * Focus listener for the assignment panel: when the watched component loses focus, it calls
 * option2Code on panel.this$1.
 */
package com.cysalix.rflow.node.base;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

final class FunctionNodeModelController$FunctionNodeOptionPanel$AssignOptionPanel$2 extends FocusAdapter {
	final FunctionNodeModelController.FunctionNodeOptionPanel.AssignOptionPanel panel;

	FunctionNodeModelController$FunctionNodeOptionPanel$AssignOptionPanel$2(FunctionNodeModelController.FunctionNodeOptionPanel.AssignOptionPanel panel) {
		this.panel = panel;
	}

	public void focusLost(FocusEvent e) {
		panel.this$1.option2Code();
	}
}
