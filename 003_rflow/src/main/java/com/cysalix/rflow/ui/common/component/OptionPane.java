/*
 * Panel that wraps a caller's content panel with either a Close button or OK and Cancel buttons,
 * plus static helpers that show it in a dialog. Every button goes to actionPerformed, which
 * records the result and disposes the enclosing window; showOkCancelDialog reads that result after
 * its modal dialog returns.
 */
package com.cysalix.rflow.ui.common.component;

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

/**
 * Choice Option을 가지는 Panel.
 */
public class OptionPane extends JPanel implements ActionListener {

    /**
     * Button sets the constructor accepts; any other value adds no buttons.
     */
    public static final int OPTIONS_CLOSE = 0;
    public static final int OPTIONS_OK_CANCEL = 1;

    /**
     * Values of result; OPTION_NONE remains after Close or when the window is closed without
     * pressing OK or Cancel.
     */
    public static final int OPTION_NONE = -1;
    public static final int OPTION_OK = 0;
    public static final int OPTION_CANCEL = 1;

    private static final String ACTION_OK = "ok";
    private static final String ACTION_CANCEL = "cancel";
    private static final String ACTION_CLOSE = "close";

    private int result = OPTION_NONE;

    public OptionPane(Component preferencePanel, int optionsType) {
        setLayout(new BorderLayout());
        setBorder(new EmptyBorder(10, 10, 10, 10));
        add(preferencePanel, BorderLayout.CENTER);

        JPanel buttonsPanel = new JPanel(new MigLayout(new LC().insets("10", "0", "0", "0").fill(), new AC().grow()));
        CC bcc = new CC().width("120").alignX("right");
        CC bcc2 = new CC().width("120").cell(0, 0);
        switch (optionsType) {
            case OPTIONS_CLOSE:
                buttonsPanel.add(createCloseButton(), bcc);
                break;
            case OPTIONS_OK_CANCEL:
                buttonsPanel.add(createOkButton(), bcc);
                buttonsPanel.add(createCancelButton(), bcc2);
                break;
        }
        add(buttonsPanel, BorderLayout.SOUTH);
    }

    public static void showDialog(Component parent, Component preferencePanel, String title, Dimension size, boolean modal) {
        // With modal set to false this returns at once while the dialog is still showing.
        JDialog dialog = createDialog(parent, new OptionPane(preferencePanel, OPTIONS_CLOSE), title, size, modal);
        dialog.setVisible(true);
    }

    public static int showOkCancelDialog(Component parent, Component preferencePanel, String title, Dimension size) {
        OptionPane pane = new OptionPane(preferencePanel, OPTIONS_OK_CANCEL);
        // Always modal, so getResult is read only after the dialog has been disposed.
        JDialog dialog = createDialog(parent, pane, title, size, true);
        dialog.setVisible(true);
        return pane.getResult();
    }

    private static JDialog createDialog(Component parent, OptionPane pane, String title, Dimension size, boolean modal) {
        // Uses parent itself if it is a Window, otherwise its ancestor window, which is null when
        // the component is not inside a window.
        Window w = parent instanceof Window ? (Window)parent : SwingUtilities.windowForComponent(parent);
        final JDialog dialog = new JDialog(w, title);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.setModal(modal);
        dialog.add(pane);
        // A null size lets the dialog size itself to its content.
        if (size != null) {
            dialog.setSize(size);
        }
        else {
            dialog.pack();
        }
        dialog.setLocationRelativeTo(w);
        return dialog;
    }

    public int getResult() {
        return this.result;
    }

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
     * Each button uses this panel as its listener and is told apart by its action command.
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

    public void actionPerformed(ActionEvent e) {
        switch (e.getActionCommand()) {
            case ACTION_OK:
                this.result = OPTION_OK;
                break;
            case ACTION_CANCEL:
                this.result = OPTION_CANCEL;
                break;
            // Close leaves result unchanged.
            case ACTION_CLOSE:
            default:
                break;
        }

        // Disposing the window ends the modal setVisible call in the show methods.
        Window root = SwingUtilities.windowForComponent(this);
        if (root != null) {
            root.dispose();
        }
    }
}
