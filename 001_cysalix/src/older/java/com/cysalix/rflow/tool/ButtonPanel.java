/*
 * Lines up an OK and a Cancel button horizontally with a 50-pixel gap between them and attaches
 * the listener given for each; the getters let callers reach the buttons afterwards.
 */
package com.cysalix.rflow.tool;

import java.awt.Dimension;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * OK/Cancelボタンを並べたパネル。
 */
public class ButtonPanel extends JPanel {

    private JButton ok, cancel;

    public ButtonPanel(ActionListener okAction, ActionListener cancelAction) {
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        ok = createButton("OK");
		ok.addActionListener(okAction);
		cancel = createButton("Cancel");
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
     * Fixing both preferred and maximum size at 80 by 25 keeps BoxLayout from stretching the
     * buttons to the panel's width.
     */
    JButton createButton(String title) {
		JButton button = new JButton(title);
		Dimension buttonSize = new Dimension(80, 25);
		button.setPreferredSize(buttonSize);
		button.setMaximumSize(buttonSize);
		return button;
	}

}
