/*
 * Builds a horizontal row of fixed-size buttons, one per listener and label, with a strut between
 * neighbours. The shorter constructors all delegate to the array constructor, supplying the
 * localized OK and Cancel labels, Prefs.BUTTON_SIZE or a gap of 50 when the caller leaves them
 * out, with confirm wired to the first button and cancel to the second.
 */
package com.cysalix.rflow.ui.component;

import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.base.Prefs;

import java.awt.Dimension;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;

public class ButtonPanel extends JPanel {
    private JButton[] buttons;

    public ButtonPanel(ActionListener confirm, ActionListener cancel) {
        this(confirm, cancel, Prefs.BUTTON_SIZE);
    }

    public ButtonPanel(
            ActionListener confirm,
            ActionListener cancel,
            Dimension size) {
        this(
                new ActionListener[]{confirm, cancel},
                new String[]{
                        Messages.getString("Button.ok"),
                        Messages.getString("Button.cancel")},
                size,
                50);
    }

    public ButtonPanel(ActionListener confirm, ActionListener cancel, int space) {
        this(
                new ActionListener[]{confirm, cancel},
                new String[]{
                        Messages.getString("Button.ok"),
                        Messages.getString("Button.cancel")},
                Prefs.BUTTON_SIZE,
                space);
    }

    public ButtonPanel(
            ActionListener[] listeners,
            String[] buttonTexts,
            Dimension size,
            int space) {
        // listeners[i] is wired to the button labelled buttonTexts[i], so the two arrays must have
        // equal length or construction fails.
        if (listeners.length != buttonTexts.length) {
            throw new RuntimeException("listeners.length != labels.length");
        }
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        buttons = new JButton[listeners.length];

        for (int i = 0; i < buttons.length; i++) {
            JButton button = createButton(buttonTexts[i], size);
            button.addActionListener(listeners[i]);
            add(button);
            buttons[i] = button;
            // Struts go only between buttons: three buttons get two gaps of space each and nothing
            // after the last.
            if (i != buttons.length - 1) {
                add(Box.createHorizontalStrut(space));
            }
        }
    }

    public JButton[] getButtons() {
        return buttons;
    }

    /**
     * Throws when the panel was built from empty arrays.
     */
    public JButton getFirstButton() {
        return buttons[0];
    }

    JButton createButton(String text, Dimension size) {
        JButton button = new JButton(text);
        // Setting the maximum as well as the preferred size keeps BoxLayout from stretching the
        // button into extra width.
        button.setPreferredSize(size);
        button.setMaximumSize(size);
        return button;
    }
}
