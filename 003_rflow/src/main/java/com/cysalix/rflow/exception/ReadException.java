package com.cysalix.rflow.exception;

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
