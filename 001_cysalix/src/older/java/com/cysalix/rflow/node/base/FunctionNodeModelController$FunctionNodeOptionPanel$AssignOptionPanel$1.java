/*
 * Item listener for the assignment panel: it enables assignTarget only while assignButton is
 * selected, then calls option2Code on panel.this$1.
 */
package com.cysalix.rflow.node.base;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

final class FunctionNodeModelController$FunctionNodeOptionPanel$AssignOptionPanel$1 implements ItemListener {
	final FunctionNodeModelController.FunctionNodeOptionPanel.AssignOptionPanel panel;

	FunctionNodeModelController$FunctionNodeOptionPanel$AssignOptionPanel$1(FunctionNodeModelController.FunctionNodeOptionPanel.AssignOptionPanel panel) {
		this.panel = panel;
	}

	public void itemStateChanged(ItemEvent e) {
		// The enabled state is set before option2Code runs.
		panel.assignTarget.setEnabled(panel.assignButton.isSelected());
		panel.this$1.option2Code();
	}
}
