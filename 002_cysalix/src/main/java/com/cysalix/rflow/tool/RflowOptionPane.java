/*
 * Builds modal option dialogs and turns the pane's chosen value into a JOptionPane int code. The
 * confirm dialog adds y, n and c keystrokes that set the pane's value and dispose the dialog. The
 * text-area dialog inserts a scrollable text area into the pane above its button row. Both block
 * on setVisible, then read the pane's value: an Integer is returned as is, while null or any other
 * object maps to CLOSED_OPTION.
 */
package com.cysalix.rflow.tool;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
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
	/**
	 * Returns YES_OPTION, NO_OPTION, CANCEL_OPTION or CLOSED_OPTION; messageType selects the
	 * pane's icon style.
	 */
	public static int showConfirmDialog(final Component parentComponent, final String message, final String title, final int messageType) {
	    final JOptionPane pane = new JOptionPane(message, messageType, JOptionPane.YES_NO_CANCEL_OPTION);
	    final JDialog dialog = pane.createDialog(parentComponent, title);

	    // add shortcut keys
	    final ActionMap map = SwingUtilities.getUIActionMap(pane);

	    // Each shortcut action sets the value the caller reads after setVisible returns, then
	    // disposes the dialog so that the blocking modal call ends.
	    map.put("yes", new AbstractAction() {
	        public void actionPerformed(final ActionEvent ignored) {
	            pane.setValue(JOptionPane.YES_OPTION);
	            dialog.dispose();
	        }
	    });

	    map.put("no", new AbstractAction() {
	        public void actionPerformed(final ActionEvent ignored) {
	            pane.setValue(JOptionPane.NO_OPTION);
	            dialog.dispose();
	        }
	    });

	    map.put("cancel", new AbstractAction() {
	        public void actionPerformed(final ActionEvent ignored) {
	            pane.setValue(JOptionPane.CANCEL_OPTION);
	            dialog.dispose();
	        }
	    });

	    // WHEN_IN_FOCUSED_WINDOW lets the keys fire whichever child has focus. getKeyStroke(char)
	    // binds the typed character, so only lowercase 'y', 'n' and 'c' match.
	    final InputMap inputMap = SwingUtilities.getUIInputMap(pane, JComponent.WHEN_IN_FOCUSED_WINDOW);
	    inputMap.put(KeyStroke.getKeyStroke('y'), "yes");
	    inputMap.put(KeyStroke.getKeyStroke('n'), "no");
	    inputMap.put(KeyStroke.getKeyStroke('c'), "cancel");

	    // show the dialog
	    dialog.setVisible(true);
	    // setVisible blocks until the dialog closes, so this line runs only after a choice is made
	    // or the window is closed.
	    dialog.dispose();

	    final Object selectedValue = pane.getValue();

	    // createDialog sets the value to null when the window is closed without a button or
	    // shortcut.
	    if (selectedValue == null) {
	        return JOptionPane.CLOSED_OPTION;
	    }

	    if (selectedValue instanceof Integer) {
	        return ((Integer)selectedValue).intValue();
	    }

	    // Any other object, such as the pane's uninitialized value, counts as closed.
	    return JOptionPane.CLOSED_OPTION;
	} 

	/**
	 * Shows the message and an editable text area holding textAreaMessage, with the pane's single
	 * default button; returns that button's code or CLOSED_OPTION.
	 */
	public static int showTextAreaDialog(Component parentComponent, String title,
			String message, String textAreaMessage, int messageType, int optionType) {
		
		JScrollPane sp = new JScrollPane(new JTextArea(textAreaMessage));
	    // The 300x150 size fixes the viewport, so long text scrolls instead of enlarging the
	    // dialog.
	    sp.setPreferredSize(new Dimension(300, 150));

	    final JOptionPane opPane = new JOptionPane(message, JOptionPane.ERROR_MESSAGE, JOptionPane.DEFAULT_OPTION);// default optionType

        // insert the text area before the last component (the button row)
        opPane.add(Box.createVerticalStrut(10), opPane.getComponentCount() - 1);
        // Each insert uses the current count, so the strut goes in first and the scroll pane then
        // lands between the strut and the button row.
        opPane.add(sp, opPane.getComponentCount() - 1);
	    
	    final JDialog dialog = opPane.createDialog(parentComponent, title);
	    dialog.setVisible(true);
	    dialog.dispose();

	    final Object selectedValue = opPane.getValue();

	    if (selectedValue == null) {
	        return JOptionPane.CLOSED_OPTION;
	    }

	    if (selectedValue instanceof Integer) {
	        return ((Integer)selectedValue).intValue();
	    }

	    return JOptionPane.CLOSED_OPTION;
	}

}
