/*
 * A horizontal panel holding an OK button and a Cancel button, separated by a fixed 50-pixel gap,
 * each wired to a listener supplied by the caller. The shorter constructors chain to the full one:
 * the defaults are localized labels and an 80 by 25 button size.
 */
package com.cysalix.rflow.tool;

import com.cysalix.rflow.resource.Messages;

import java.awt.Dimension;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;

public class ButtonPanel extends JPanel {

	private JButton ok, cancel;

	private Dimension buttonSize;

	public ButtonPanel(ActionListener okAction, ActionListener cancelAction) {
		this(okAction, cancelAction, new Dimension(80, 25));
	}

	public ButtonPanel(ActionListener okAction, ActionListener cancelAction, Dimension buttonSize) {
		this(okAction, cancelAction, Messages.getString("Button.ok"), Messages.getString("Button.cancel"), buttonSize); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public ButtonPanel(ActionListener okAction, ActionListener cancelAction, String okLabel, String cancelLabel, Dimension buttonSize) {
		// Must be assigned before createButton runs, because createButton reads it for every
		// button.
		this.buttonSize = buttonSize;

		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		ok = createButton(okLabel);
		ok.addActionListener(okAction);
		cancel = createButton(cancelLabel);
		cancel.addActionListener(cancelAction);
		add(ok);
		add(Box.createHorizontalStrut(50));
		add(cancel);
	}

	public JButton getOkButton() {
		return ok;
	}

	public JButton getCancelButton() {
		return cancel;
	}

	/**
	 * Uses the same preferred and maximum size so BoxLayout keeps both buttons at the shared size
	 * rather than stretching them.
	 */
	JButton createButton(String title) {
		JButton button = new JButton(title);
		button.setPreferredSize(buttonSize);
		button.setMaximumSize(buttonSize);
		return button;
	}

}
