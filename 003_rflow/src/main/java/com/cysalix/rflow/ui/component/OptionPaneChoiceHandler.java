/*
 * Adapts ChoiceHandler to a JOptionPane confirm dialog. The icon and the localized title are
 * chosen from dialogType, and the pane's answer is translated to 0 for OK, 1 for Cancel and -1 for
 * anything else.
 */
package com.cysalix.rflow.ui.component;

import com.cysalix.rflow.resource.Messages;

import java.awt.Component;

import javax.swing.JOptionPane;

public class OptionPaneChoiceHandler implements ChoiceHandler {
	private Component parent;

	/**
	 * @param parent The parent component of owner window
	 */
	public OptionPaneChoiceHandler(Component parent) {
		this.parent = parent;
	}

	@Override
	public int makeChoice(String message, int dialogType, int optionType) {
		// -1 is JOptionPane.PLAIN_MESSAGE, so a dialogType other than 0, 1 or 2 shows no icon and
		// an empty title.
		int messageType = -1;
		int options = JOptionPane.OK_CANCEL_OPTION;
		String title = "";
		switch (dialogType) {
		case 0:
			messageType = JOptionPane.QUESTION_MESSAGE;
			title = Messages.getString("Message.confirm");
			break;
		case 1:
			messageType = JOptionPane.ERROR_MESSAGE;
			title = Messages.getString("Error.title.error");
			break;
		case 2:
			messageType = JOptionPane.WARNING_MESSAGE;
			title = Messages.getString("Error.title.warning");
			break;
		default:
			break;
		}
		switch (optionType) {
		case 0:
			options = JOptionPane.OK_CANCEL_OPTION;
			break;
		default:
			break;
		}

		int result = JOptionPane.showConfirmDialog(parent, message, title, options, messageType);
		// fit to internal const
		switch (result) {
		case JOptionPane.OK_OPTION:
			return 0;
		case JOptionPane.CANCEL_OPTION:
			return 1;
		default:
			return -1;
		}
	}
}
