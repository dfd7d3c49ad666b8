/*
 * JScrollPane whose constructors all pass their arguments to the superclass and then remove the
 * border by installing an empty one. Panes built with any constructor therefore look the same.
 */
package com.cysalix.rflow.ui.common.component;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JScrollPane;

/**
 * @see javax.swing.JScrollPane
 */
public class RflowScrollPane extends JScrollPane {

    public RflowScrollPane() {
        super();
        init();
    }

    public RflowScrollPane(Component view, int vsbPolicy, int hsbPolicy) {
        super(view, vsbPolicy, hsbPolicy);
        init();
    }

    public RflowScrollPane(Component view) {
        super(view);
        init();
    }

    public RflowScrollPane(int vsbPolicy, int hsbPolicy) {
        super(vsbPolicy, hsbPolicy);
        init();
    }

    private void init() {
        setBorder(BorderFactory.createEmptyBorder());
    }

}
