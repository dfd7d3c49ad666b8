/*
 * Table model listener for the function panel: any change to the table's model calls option2Code
 * on panel.this$1.
 */
package com.cysalix.rflow.node.base;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

final class FunctionNodeModelController$FunctionNodeOptionPanel$FunctionOptionPanel$8 implements TableModelListener {
	final FunctionNodeModelController.FunctionNodeOptionPanel.FunctionOptionPanel panel;

	FunctionNodeModelController$FunctionNodeOptionPanel$FunctionOptionPanel$8(FunctionNodeModelController.FunctionNodeOptionPanel.FunctionOptionPanel panel) {
		this.panel = panel;
	}

	public void tableChanged(TableModelEvent e) {
	    panel.this$1.option2Code();
	}
}
