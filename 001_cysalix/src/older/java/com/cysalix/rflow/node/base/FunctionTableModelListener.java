/*
 * Any change to the table model makes the owner rebuild its code.
 */
package com.cysalix.rflow.node.base;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

final class FunctionTableModelListener implements TableModelListener {

	final FunctionOptionPanel panel;

	FunctionTableModelListener(FunctionOptionPanel panel) {
		this.panel = panel;
	}

	public void tableChanged(TableModelEvent e) {
		panel.owner.option2Code();
	}
}
