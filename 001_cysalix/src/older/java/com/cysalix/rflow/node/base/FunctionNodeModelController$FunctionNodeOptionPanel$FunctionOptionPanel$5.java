/*
 * Action listener for the function panel: it passes the function field's text, unchanged, to
 * passCommand on the receiver from RCommand.getReceiver().
 */
package com.cysalix.rflow.node.base;

import com.cysalix.rflow.RCommand;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class FunctionNodeModelController$FunctionNodeOptionPanel$FunctionOptionPanel$5 implements ActionListener {
	final FunctionNodeModelController.FunctionNodeOptionPanel.FunctionOptionPanel panel;

	FunctionNodeModelController$FunctionNodeOptionPanel$FunctionOptionPanel$5(FunctionNodeModelController.FunctionNodeOptionPanel.FunctionOptionPanel panel) {
		this.panel = panel;
	}

	public void actionPerformed(ActionEvent e) {
	    RCommand.getReceiver().passCommand(panel.functionText.getText());
	}
}
