/*
 * Static helpers that show JOptionPane dialogs modally and turn the pane's value into an int
 * result. Each helper creates a dialog from a pane, shows it (blocking until it closes), disposes
 * it, then reads getValue. An Integer is returned as is, and null or any other value becomes
 * CLOSED_OPTION. showConfirmDialog adds y, n and c keys for Yes, No and Cancel. showTextAreaDialog
 * places a scrollable text area under an error header.
 */
package com.cysalix.rflow.ui.component;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.Box;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

public class RflowOptionPane extends JOptionPane {
	public static int showDialog(JOptionPane pane, Component parentComponent, String title, boolean allowResizing) {
		final JDialog d = pane.createDialog(parentComponent, title);
		d.setResizable(allowResizing);
		
		// The dialog is packed again only when resizing is allowed; a fixed-size dialog keeps the
		// size it was created with.
		if (d.isResizable()) {
			d.pack();
		}
		
		d.setVisible(true);
		d.dispose();

		// A window closed without pressing a button leaves null here, which is reported as
		// CLOSED_OPTION.
		Object result = pane.getValue();
		if (result == null) {
			return JOptionPane.CLOSED_OPTION;
		}else if (result instanceof Integer) {
			return ((Integer)result).intValue();
		}else {
			return JOptionPane.CLOSED_OPTION;
		}
	}
	
	public static int showConfirmDialog(Component parentComponent, String message, String title, int messageType) {
		final JOptionPane pane = new JOptionPane(message, messageType, JOptionPane.YES_NO_CANCEL_OPTION);
		final JDialog d = pane.createDialog(parentComponent, title);

		// Each action stores its answer on the pane before disposing the dialog, so the getValue
		// read after setVisible sees it.
		final Action setYes = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				pane.setValue(JOptionPane.YES_OPTION);
				d.dispose();
			}
		};
		final Action setNo = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				pane.setValue(JOptionPane.NO_OPTION);
				d.dispose();
			}
		};
		final Action setCancel = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				pane.setValue(JOptionPane.CANCEL_OPTION);
				d.dispose();
			}
		};
		
		// The bindings go into the pane's UI maps. The WHEN_IN_FOCUSED_WINDOW input map fires them
		// whichever child has focus; for example, pressing n stores NO_OPTION and closes the
		// dialog.
		ActionMap am = SwingUtilities.getUIActionMap(pane);
		am.put("yes", setYes);
		am.put("no", setNo);
		am.put("cancel", setCancel);
		InputMap im = SwingUtilities.getUIInputMap(pane, JComponent.WHEN_IN_FOCUSED_WINDOW);
		im.put(KeyStroke.getKeyStroke('y'), "yes");
		im.put(KeyStroke.getKeyStroke('n'), "no");
		im.put(KeyStroke.getKeyStroke('c'), "cancel");
		
		d.setVisible(true);
		d.dispose();

		Object result = pane.getValue();
		if (result == null) {
			return JOptionPane.CLOSED_OPTION;
		} else {
			if (result instanceof Integer) {
				return ((Integer)result).intValue();
			}else {
				return JOptionPane.CLOSED_OPTION;
			}
		}
	}

	public static int showTextAreaDialog(Component parentComponent, String title, String header, String content, int columns, int rows) {
		JScrollPane jsp = new JScrollPane(new JTextArea(content));
		// The scroll pane asks for 300 by 150 pixels however long the content is.
		jsp.setPreferredSize(new Dimension(300, 150));
		final JOptionPane pane = new JOptionPane(header, JOptionPane.ERROR_MESSAGE, JOptionPane.DEFAULT_OPTION);
		// Both inserts go before the pane's last child, so the 10-pixel strut and then the scroll
		// pane end up in that order just above it.
		pane.add(Box.createVerticalStrut(10), pane.getComponentCount()-1);
		pane.add(jsp, pane.getComponentCount()-1);
		final JDialog d = pane.createDialog(parentComponent, title);

		d.setVisible(true);
		d.dispose();

		Object result = pane.getValue();
		if (result == null) {
			return CLOSED_OPTION;
		}else if (result instanceof Integer) {
			return ((Integer)result).intValue();
		}else {
			return CLOSED_OPTION;
		}
	}
}
