/*
 * Modal dialog that asks the user to pick one of several options shown as radio buttons;
 * showOptionDialog builds it, blocks until it closes and returns the chosen index, or null on
 * cancel or close.
 */
package com.cysalix.rflow.ui.common.component;

import com.cysalix.rflow.ui.util.UIUtility;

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

/**
 *
 * 라디오 버튼을 선택할 수 있는 대화상자.
 *
 */
public class OptionDialog {
    private JDialog dialog;
    private JRadioButton[] buttons;
    /**
     * Stays null unless OK is pressed, so closing the window also gives null.
     */
    private Integer selected = null;

    private OptionDialog(Window parent, String title, String message, String[] options) {
        // Any parent that is not a Dialog is cast to Frame, so it must be a Frame or null.
        if (parent instanceof Dialog) {
            dialog = new JDialog((Dialog) parent, title, true);
        }
        else {
            dialog = new JDialog((Frame) parent, title, true);
        }
        // DISPOSE_ON_CLOSE lets the window's close button end the modal wait and leaves selected
        // null.
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.getContentPane().setLayout(new BorderLayout());

        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        int border = 10;
        panel.setBorder(new EmptyBorder(border, border, border, border));

        JTextArea label = new JTextArea(message);
        label.setEditable(false);
        label.setOpaque(false);

        Box checkBoxPanel = Box.createVerticalBox();
        checkBoxPanel.setBorder(new EmptyBorder(border, border, border, border));

        buttons = UIUtility.createRadioButtons(options, 0);
        for (JRadioButton btn : buttons) {
            checkBoxPanel.add(btn);
        }

        ActionListener okListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Takes the index of the selected button; with options a, b and c and b selected,
                // selected becomes 1.
                for (int i = 0; i < buttons.length; i++) {
                    if (buttons[i].isSelected()) {
                        selected = i;
                    }
                }
                dialog.dispose();
            }
        };
        ActionListener cancelListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                selected = null;
                dialog.dispose();
            }
        };
        ButtonPanel buttonPanel = new ButtonPanel(okListener, cancelListener);

        panel.add(label);
        panel.add(UIUtility.createHorizontalBox(checkBoxPanel, -1));
        panel.add(buttonPanel);
        dialog.getContentPane().add(panel);

        dialog.pack();
        dialog.setLocationRelativeTo(parent);
    }

    public static Integer showOptionDialog(Window parent, String title, String message, String[] options) {
        OptionDialog o = new OptionDialog(parent, title, message, options);
        // Blocks here because the dialog is modal; the listeners set selected before they dispose
        // it.
        o.dialog.setVisible(true);
        o.dialog.dispose();
        return o.selected;
    }
}
