package com.cysalix.rflow.core.util;

import com.cysalix.rflow.resource.Messages;

import java.awt.Component;

import javax.swing.JOptionPane;

/**
 * Checked exception with a fixed, localized read-error message.
 */
public class ReadException extends Exception {
	public ReadException() {
		super(Messages.getString("Error.read"));
	}

	/**
	 * The parser's exception is kept as the cause (a {@link CancelledSaxException} cause means the
	 * user cancelled).
	 */
	public ReadException(Exception cause) {
		super(Messages.getString("Error.read"), cause);
	}
	
	/**
	 * Shows the message in a modal error dialog over the given parent.
	 */
	public void showErrorMessage(Component parent) {
		JOptionPane.showMessageDialog(
				parent,
				getMessage(),
				Messages.getString("Error.title.read"),
				JOptionPane.ERROR_MESSAGE);
	}
}
