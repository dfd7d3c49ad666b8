/*
 * On an action, passes the function text currently in the panel's field to argsComplete.
 */
package com.cysalix.rflow.node.base;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class FunctionArgsListener implements ActionListener {

	final FunctionOptionPanel panel;

	FunctionArgsListener(FunctionOptionPanel panel) {
		this.panel = panel;
	}

	public void actionPerformed(ActionEvent e) {
		String function = panel.functionText.getText();
		panel.argsComplete(function);
	}

}
