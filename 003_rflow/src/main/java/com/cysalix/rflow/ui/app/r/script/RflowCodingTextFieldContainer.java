package com.cysalix.rflow.ui.app.r.script;

import java.awt.BorderLayout;

import javax.swing.JPanel;

/**
 * Panel that holds one coding text field filling its area. It paints no background of its own,
 * so a subclass can draw one behind the field.
 */
public class RflowCodingTextFieldContainer extends JPanel {

    private final RflowCodingTextField field;

    public RflowCodingTextFieldContainer(RflowCodingTextField field) {
        // BorderLayout gives the centre component all of the panel's area.
        super(new BorderLayout());
        this.field = field;
        // Not opaque, so whatever the parent or a subclass paints shows through behind the field.
        setOpaque(false);
        add(field, BorderLayout.CENTER);
    }

    public RflowCodingTextField getField() {
        return field;
    }
}
