/*
 * Action listener for the function panel: it passes the function field's current text to
 * argsComplete.
 */
package com.cysalix.rflow.node.base;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class FunctionNodeModelController$FunctionNodeOptionPanel$FunctionOptionPanel$9 implements ActionListener {
	final FunctionNodeModelController.FunctionNodeOptionPanel.FunctionOptionPanel panel;

	FunctionNodeModelController$FunctionNodeOptionPanel$FunctionOptionPanel$9(FunctionNodeModelController.FunctionNodeOptionPanel.FunctionOptionPanel panel) {
		this.panel = panel;
	}

	public void actionPerformed(ActionEvent e) {
	    String function = panel.functionText.getText();
	    panel.argsComplete(function);
	}
}
