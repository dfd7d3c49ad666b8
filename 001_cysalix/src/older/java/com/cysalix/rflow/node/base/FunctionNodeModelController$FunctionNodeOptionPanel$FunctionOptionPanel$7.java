/*
 * Cell editor listener for the function panel: a finished edit calls option2Code on panel.this$1.
 */
package com.cysalix.rflow.node.base;

import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;

final class FunctionNodeModelController$FunctionNodeOptionPanel$FunctionOptionPanel$7 implements CellEditorListener {
	final FunctionNodeModelController.FunctionNodeOptionPanel.FunctionOptionPanel panel;

	FunctionNodeModelController$FunctionNodeOptionPanel$FunctionOptionPanel$7(FunctionNodeModelController.FunctionNodeOptionPanel.FunctionOptionPanel panel) {
		this.panel = panel;
	}

	/**
	 * A canceled edit does nothing, so only committed cell values reach option2Code.
	 */
	public void editingCanceled(ChangeEvent e) {
	}

	public void editingStopped(ChangeEvent e) {
	    panel.this$1.option2Code();
	}
}
