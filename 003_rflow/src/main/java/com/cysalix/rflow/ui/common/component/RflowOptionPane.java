/*
 * Static helpers that show modal JOptionPane dialogs and turn the pane's final value into an int
 * result. Each method builds or takes a pane, creates its dialog, blocks in setVisible until it
 * closes, and disposes it. It then maps the value: an Integer is returned as is, while null or any
 * other value becomes CLOSED_OPTION. The confirm variant also binds the y, n and c keys to the
 * Yes, No and Cancel results.
 */
package com.cysalix.rflow.ui.common.component;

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

/**
 * Rflowで使うダイアログのファクトリクラス
 */
public class RflowOptionPane extends JOptionPane {

    /**
     * Works with a pane the caller configured, including custom options. A non-Integer value, such
     * as a chosen option object, is reported as CLOSED_OPTION.
     */
    public static int showDialog(JOptionPane pane, Component parentComponent, String title, boolean resizable) {
        JDialog dialog = pane.createDialog(parentComponent, title);
        dialog.setResizable(resizable);
        if (dialog.isResizable()) {
            dialog.pack();
        }
        dialog.setVisible(true);
        dialog.dispose();

        Object selection = pane.getValue();
        if (selection == null) {
            return JOptionPane.CLOSED_OPTION;
        }

        if (selection instanceof Integer) {
            return ((Integer) selection).intValue();
        }

        return JOptionPane.CLOSED_OPTION;
    }

    public static int showConfirmDialog(Component parentComponent, String message, String title,
            int messageType) {

        JOptionPane pane = new JOptionPane(message, messageType, JOptionPane.YES_NO_CANCEL_OPTION);
        JDialog dialog = pane.createDialog(parentComponent, title);

        // Replaces the UI actions named yes, no and cancel on the pane's action map. Each one sets
        // the matching Integer value before disposing, so the result mapping below sees it.
        ActionMap actionMap = SwingUtilities.getUIActionMap(pane);
        actionMap.put("yes", new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                pane.setValue(JOptionPane.YES_OPTION);
                dialog.dispose();
            }
        });
        actionMap.put("no", new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                pane.setValue(JOptionPane.NO_OPTION);
                dialog.dispose();
            }
        });
        actionMap.put("cancel", new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                pane.setValue(JOptionPane.CANCEL_OPTION);
                dialog.dispose();
            }
        });

        // WHEN_IN_FOCUSED_WINDOW makes the typed keys work whichever component in the dialog has
        // focus. Uppercase Y, N or C are different key strokes and are not bound.
        InputMap inputMap = SwingUtilities.getUIInputMap(pane, JComponent.WHEN_IN_FOCUSED_WINDOW);
        inputMap.put(KeyStroke.getKeyStroke('y'), "yes");
        inputMap.put(KeyStroke.getKeyStroke('n'), "no");
        inputMap.put(KeyStroke.getKeyStroke('c'), "cancel");

        dialog.setVisible(true);
        dialog.dispose();

        Object selection = pane.getValue();
        if (selection == null) {
            return JOptionPane.CLOSED_OPTION;
        }

        if (selection instanceof Integer) {
            return ((Integer) selection).intValue();
        }

        return JOptionPane.CLOSED_OPTION;
    }

    public static int showTextAreaDialog(Component parentComponent, String title, String message, String text, int width, int height) {
        JTextArea textArea = new JTextArea(text);
        JScrollPane scrollPane = new JScrollPane(textArea);
        scrollPane.setPreferredSize(new Dimension(300, 150));

        // Always shown as an error message with a single default button. The text area sits in a
        // scroll pane with a fixed preferred size of 300 by 150.
        JOptionPane optionPane = new JOptionPane(message, JOptionPane.ERROR_MESSAGE, JOptionPane.DEFAULT_OPTION);
        // insert the text area before the button row
        optionPane.add(Box.createVerticalStrut(10), optionPane.getComponentCount() - 1);
        optionPane.add(scrollPane, optionPane.getComponentCount() - 1);
        JDialog dialog = optionPane.createDialog(parentComponent, title);
        dialog.setVisible(true);
        dialog.dispose();

        Object selection = optionPane.getValue();
        if (selection == null) {
            return JOptionPane.CLOSED_OPTION;
        }

        if (selection instanceof Integer) {
            return ((Integer) selection).intValue();
        }

        return JOptionPane.CLOSED_OPTION;
    }

}
