/*
 * Action listener for the function panel: it wraps the function field's text in an R help call and
 * passes it to the receiver.
 */
package com.cysalix.rflow.node.base;

import com.cysalix.rflow.RCommand;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class FunctionNodeModelController$FunctionNodeOptionPanel$FunctionOptionPanel$6 implements ActionListener {
	final FunctionNodeModelController.FunctionNodeOptionPanel.FunctionOptionPanel panel;

	FunctionNodeModelController$FunctionNodeOptionPanel$FunctionOptionPanel$6(FunctionNodeModelController.FunctionNodeOptionPanel.FunctionOptionPanel panel) {
		this.panel = panel;
	}

	public void actionPerformed(ActionEvent e) {
	    // For the text "mean", the command sent is "help(mean)".
	    String command = "help(";
	    command += panel.functionText.getText();
	    command += ")";
	    RCommand.getReceiver().passCommand(command);
	}
}
