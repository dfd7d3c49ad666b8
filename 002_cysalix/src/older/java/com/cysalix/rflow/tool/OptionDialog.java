/*
 * Lets the user pick one of several labelled choices, shown as radio buttons beneath a read-only
 * message in a modal dialog. showOptionDialog blocks until the dialog closes. It returns the index
 * of the chosen option on OK. It returns null on cancel or when the window is closed, because
 * selected starts null and only the OK listener sets it.
 */
package com.cysalix.rflow.tool;

import com.cysalix.rflow.util.SwingUtils;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;

public class OptionDialog {

    private JDialog dialog;
    private JRadioButton[] buttons;
    private Integer selected = null;
    
    private OptionDialog(Window parent, String title, String message, String[] options) {
        if(parent instanceof Dialog) {
            dialog = new JDialog((Dialog)parent, title, true);
        } else {
            dialog = new JDialog((Frame)parent, title, true);
        }
        // Closing from the window frame disposes the dialog without running either listener, so
        // selected stays null.
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.getContentPane().setLayout(new BorderLayout());
        
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        int sp = 10;
        panel.setBorder(new EmptyBorder(sp, sp, sp, sp));

        // A non-editable, transparent text area is used rather than a label, so a message
        // containing line breaks shows as several lines.
        JTextArea messageLabel = new JTextArea(message);
        messageLabel.setEditable(false);
        messageLabel.setOpaque(false);

        Box buttonBox = Box.createVerticalBox();
        buttonBox.setBorder(new EmptyBorder(sp, sp, sp, sp));
        buttons = SwingUtils.createRadioButtons(options);
        for(JRadioButton button : buttons) {
            buttonBox.add(button);
        }
        // The first option starts selected, so OK yields an index even if the user changes
        // nothing; an empty button array makes this index throw.
        buttons[0].setSelected(true);
        ActionListener okAction = new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Scans every button and keeps the index of the last selected one; for example,
                // with only the third button selected, selected becomes 2.
                for (int i = 0; i < buttons.length; i++) {
                    JRadioButton button = buttons[i];
                    if (button.isSelected()) {
                        selected = i;
                    }
                }
                dialog.dispose();
            }

        };
        ActionListener cancelAction = new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                selected = null;
                dialog.dispose();
            }
        };
        
        final ButtonPanel buttonPanel =
                new ButtonPanel(okAction, cancelAction);

        panel.add(messageLabel);
        panel.add(SwingUtils.createGluedHorizontalBox(buttonBox));
        panel.add(buttonPanel);

        dialog.getContentPane().add(panel);
        dialog.pack();
        dialog.setLocationRelativeTo(parent);
    }
    
    public static Integer showOptionDialog(Window parent, String title, String message, String[] options) {
        OptionDialog optionDialog = new OptionDialog(parent,title, message, options);
        optionDialog.dialog.setVisible(true);
        optionDialog.dialog.dispose();
        return optionDialog.selected;
    }

}
