/*
 * Wraps a given component in a padded panel with a button row below it, and shows it in a dialog.
 * The static show methods build the pane, place it in a JDialog that is sized or packed and
 * centred on its owner, and make it visible. Each button records a result through actionPerformed
 * and then disposes the enclosing window. showOkCancelDialog reads that result once its modal
 * dialog has closed.
 */
package com.cysalix.rflow.ui.common.base;

import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.base.Icons;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import net.miginfocom.layout.AC;
import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;
import net.miginfocom.swing.MigLayout;

public class OptionPane extends JPanel implements ActionListener {
	
	/**
	 * These select the button set for the constructor; any other value adds no buttons at all.
	 */
	public static final int OPTIONS_CLOSE = 0;
	public static final int OPTIONS_OK_CANCEL = 1;
	
	/**
	 * OPTION_NONE remains the result when the dialog is closed by the close button or by the
	 * window frame rather than by OK or Cancel.
	 */
	public static final int OPTION_NONE = -1;
	public static final int OPTION_OK = 0;
	public static final int OPTION_CANCEL = 1;
	
	private static final String ACTION_OK = "ok";
	private static final String ACTION_CANCEL = "cancel";
	private static final String ACTION_CLOSE = "close";
	
	// fields
	
	private int result = OPTION_NONE;
	
	// initialization
	
	public OptionPane(Component content, int optionsType) {
		setLayout(new BorderLayout());
		setBorder(new EmptyBorder(10, 10, 10, 10));
		add(content, BorderLayout.CENTER);
		
		JPanel bottomPane = new JPanel(new MigLayout(
				new LC().insets("10", "0", "0", "0").fill(), 
				new AC().grow()
		));
		// Both buttons are 120 wide; the cancel constraint names cell 0,0 of the single growing
		// column.
		CC leftCC = new CC().width("120").alignX("right");
		CC secondCC = new CC().width("120").cell(0, 0);
		switch (optionsType) {
		case OPTIONS_CLOSE:
			bottomPane.add(createCloseButton(), leftCC);
			break;
		case OPTIONS_OK_CANCEL:
			bottomPane.add(createOkButton(), leftCC);
			bottomPane.add(createCancelButton(), secondCC);
			break;
		}
		add(bottomPane, BorderLayout.SOUTH);
	}
	
	// public methods
	
	public static void showDialog(Component base, Component content, String title, Dimension size, boolean modal) {
		JDialog dialog = createDialog(base, new OptionPane(content, OPTIONS_CLOSE), title, size, modal);
		dialog.setVisible(true);
	}
	
	/**
	 * The dialog is always modal, so setVisible blocks until the window is disposed, and the
	 * result read afterwards is OPTION_OK, OPTION_CANCEL or OPTION_NONE.
	 */
	public static int showOkCancelDialog(Component base, Component content, String title, Dimension size) {
		OptionPane optionPane = new OptionPane(content, OPTIONS_OK_CANCEL);
		JDialog dialog = createDialog(base, optionPane, title, size, true);
		dialog.setVisible(true);
		return optionPane.getResult();
	}
	
	private static JDialog createDialog(Component base, OptionPane pane, String title, Dimension size, boolean modal) {
		// The owner is base itself when base is a window, and otherwise the window that contains
		// base.
		Window parent = (base instanceof Window)? (Window) base : SwingUtilities.windowForComponent(base);
		JDialog dialog = new JDialog(parent, title);
		// Closing from the frame disposes the dialog without changing result.
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		dialog.setModal(modal);
		dialog.add(pane);
		if (size != null) {
			dialog.setSize(size);
		} else {
			dialog.pack();
		}
		dialog.setLocationRelativeTo(parent);
		return dialog;
	}
	
	public int getResult() {
		return result;
	}
	
	// private methods
	
	private JButton createOkButton() {
		return createButton(Messages.getString("Button.ok"), "16/tick.png", ACTION_OK);
	}
	
	private JButton createCancelButton() {
		return createButton(Messages.getString("Button.cancel"), "16/cross.png", ACTION_CANCEL);
	}
	
	private JButton createCloseButton() {
		return createButton(Messages.getString("Button.close"), null, ACTION_CLOSE);
	}
	
	/**
	 * Every button reports to this pane; buttons that subclasses add with other commands fall to
	 * the default case and only close the window.
	 */
	protected JButton createButton(String label, String iconName, String actionCommand) {
		JButton button = new JButton(label);
		if (iconName != null) {
			button.setIcon(Icons.getIcon(iconName));
		}
		button.setActionCommand(actionCommand);
		button.addActionListener(this);
		return button;
	}
	
	// listener methods
	
	@Override
	public void actionPerformed(ActionEvent e) {
		// Close and unknown commands leave result unchanged; every command then disposes the
		// enclosing window, which ends the modal wait in showOkCancelDialog.
		switch (e.getActionCommand()) {
		case ACTION_OK:
			result = OPTION_OK;
			break;
		case ACTION_CANCEL:
			result = OPTION_CANCEL;
			break;
		case ACTION_CLOSE:
		default:
			break;
		}
		// close window
		Window window = SwingUtilities.windowForComponent(this);
		if (window != null) {
			window.dispose();
		}
	}
}
