/*
 * A committed cell edit makes the owner rebuild its code; a cancelled edit changes nothing.
 */
package com.cysalix.rflow.node.base;

import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;

final class FunctionCellEditorListener implements CellEditorListener {

	final FunctionOptionPanel panel;

	FunctionCellEditorListener(FunctionOptionPanel panel) {
		this.panel = panel;
	}

	public void editingCanceled(ChangeEvent e) {

	}

	public void editingStopped(ChangeEvent e) {
		panel.owner.option2Code();
	}

}
