/*
 * Sends help(<field text>) to the R receiver, with the field text inserted between the parentheses
 * without quoting.
 */
package com.cysalix.rflow.node.base;

import com.cysalix.rflow.RCommand;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class FunctionHelpListener implements ActionListener {

	final FunctionOptionPanel panel;

	FunctionHelpListener(FunctionOptionPanel panel) {
		this.panel = panel;
	}

	public void actionPerformed(ActionEvent e) {
		RCommand.getReceiver().passCommand("help("
				+ panel.functionText.getText() + ")");
	}

}
