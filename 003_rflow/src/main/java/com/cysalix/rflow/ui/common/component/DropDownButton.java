/*
 * A button that registers itself as its own action listener and, on each click, asks its
 * PopupFactory for a menu to show beneath it.
 */
package com.cysalix.rflow.ui.common.component;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPopupMenu;

/**
 * クリック時にドロップダウンメニューを表示するボタンです。
 *
 */
public class DropDownButton extends JButton
    implements ActionListener {

    private PopupFactory factory;

    /**
     * コンストラクタ。
     */
    public DropDownButton(final Icon icon, final PopupFactory factory) {
        super(icon);
        this.factory = factory;
        addActionListener(this);
    }

    /**
     * クリック時にドロップダウンメニューを表示します。
     */
    @Override
    public void actionPerformed(final ActionEvent e) {
        JPopupMenu popup = factory.createPopupMenu();
        // A null menu means there is nothing to offer, so the click does nothing.
        if (popup == null) {
            return;
        }
        // getX and getY are in the parent's coordinates, so the menu opens at the button's left
        // edge, flush with its bottom.
        popup.show(getParent(), getX(), getY() + getHeight());
    }
}
