/*
 * Wraps the code panel's text as the body of an R function, checks its usage, and prints each
 * local variable name found to standard output.
 */
package com.cysalix.rflow.node.base;

import com.cysalix.rflow.RCommand;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class CodePanelRunListener implements ActionListener {

	final CodePanel panel;

	CodePanelRunListener(CodePanel panel) {
		this.panel = panel;
	}

	public void actionPerformed(ActionEvent e) {
		String command = panel.textPane.getText();
		String function = "function(){" + command + "}";
		// CRLF line endings become plain LF before the text goes to RCommand.
		function = function.replaceAll("\r\n", "\n");
		RCommand.checkUsage(function);
		String[] variables = RCommand.getLocalVariables(function);
		// A null result ends the action with nothing printed.
		if (variables == null) {
			return;
		}
		for (String variable : variables) {
			System.out.println(variable);
		}
	}

}
