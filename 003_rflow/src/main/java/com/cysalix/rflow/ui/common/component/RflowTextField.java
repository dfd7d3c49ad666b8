/*
 * JTextField whose constructors all pass their arguments to the superclass and then apply the
 * shared default text-component options through UIUtility. Every instance therefore starts with
 * the same settings, whichever constructor built it.
 */
package com.cysalix.rflow.ui.common.component;

import com.cysalix.rflow.ui.util.UIUtility;

import javax.swing.JTextField;
import javax.swing.text.Document;

/**
 * @see javax.swing.JTextField
 */
public class RflowTextField extends JTextField {

    public RflowTextField() {
        super();
        init();
    }

    public RflowTextField(Document doc, String text, int columns) {
        super(doc, text, columns);
        init();
    }

    public RflowTextField(int columns) {
        super(columns);
        init();
    }

    public RflowTextField(String text, int columns) {
        super(text, columns);
        init();
    }

    public RflowTextField(String text) {
        super(text);
        init();
    }

    private void init() {
        UIUtility.setDefaultTextComponentOption(this);
    }

}
