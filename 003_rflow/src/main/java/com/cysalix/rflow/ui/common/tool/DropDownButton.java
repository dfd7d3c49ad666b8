/*
 * Opens a popup menu built by a PopupFactory each time the button is pressed. The menu is made
 * afresh on every click, and a null menu means nothing is shown.
 */
package com.cysalix.rflow.ui.common.tool;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPopupMenu;

public class DropDownButton extends JButton implements ActionListener {

    private PopupFactory factory;

    public DropDownButton(Icon icon, PopupFactory factory) {
        super(icon);
        this.factory = factory;
        addActionListener(this);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        JPopupMenu popupMenu = factory.createPopupMenu();
        if (popupMenu == null) {
            return;
        }
        // Position is relative to the parent, as getX and getY are, so the menu opens just below
        // the button.
        popupMenu.show(getParent(), getX(), getY() + getHeight());
    }

}
