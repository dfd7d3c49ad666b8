/*
 * Sends the function field's text unchanged to the R receiver as a command.
 */
package com.cysalix.rflow.node.base;

import com.cysalix.rflow.RCommand;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class FunctionRunListener implements ActionListener {

	final FunctionOptionPanel panel;

	FunctionRunListener(FunctionOptionPanel panel) {
		this.panel = panel;
	}

	public void actionPerformed(ActionEvent e) {
		RCommand.getReceiver().passCommand(panel.functionText.getText());
	}

}
