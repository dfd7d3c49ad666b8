/*
 * Wraps a panel in a CardLayout that it keeps, so callers can switch cards by name or position
 * without casting the layout.
 */
package com.cysalix.rflow.ui.common.tool;

import java.awt.CardLayout;

import javax.swing.JPanel;

public class CardLayoutPanel extends JPanel {

    private CardLayout layout = new CardLayout();

    public CardLayoutPanel() {
        setLayout(layout);
    }

    /**
     * Narrows the return type to CardLayout; this works because the constructor installs this same
     * instance.
     */
    @Override
    public CardLayout getLayout() {
        return layout;
    }

    public void show(String name) {
        layout.show(this, name);
    }

    public void showFirst() {
        layout.first(this);
    }

    public void showLast() {
        layout.last(this);
    }

    public void showNext() {
        layout.next(this);
    }

    public void showPrevious() {
        layout.previous(this);
    }

}
