/*
 * Single-line variant of the coding area: current-line highlighting, occurrence marking and
 * wrapping are turned off, the left margin grows by two pixels, and Enter is bound to an empty
 * action so the key adds no newline.
 */
package com.cysalix.rflow.ui.app.r.script;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.KeyStroke;

public class CodingTextField extends RflowCodingTextArea {

    public static final String ENTER_ACTION = "CodeBar.Enter";

    public CodingTextField() {
        this("");
    }

    public CodingTextField(String text) {
        super(text);

        setHighlightCurrentLine(false);
        setMarkOccurrences(false);
        setMarkOccurrenceAfterFocus(false);
        setLineWrap(false);
        Insets insets = getMargin();
        // Only the left inset grows; the inherited top, bottom and right margins are kept.
        setMargin(new Insets(insets.top, insets.left + 2, insets.bottom, insets.right));

        // Enter does nothing in a single-line field
        getActionMap().put(ENTER_ACTION, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
            }
        });

        // Binding the plain Enter stroke in the default input map overrides the newline action the
        // text area would otherwise run.
        getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), ENTER_ACTION);
    }

}
