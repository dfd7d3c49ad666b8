/*
 * Paints a two-pixel engraved line across its full width at mid-height, using darker and brighter
 * shades of its background.
 */
package com.cysalix.rflow.ui.common.component;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JComponent;

/**
 * 凹んだ水平線を描画するだけのコンポーネント。
 */
public class EtchedLine extends JComponent {

    /**
     * ボーダーを描画する。
     */
    @Override
    protected void paintComponent(Graphics g) {

        Dimension dim = getSize();
        Color shadow = getBackground().darker();
        Color highlight = getBackground().brighter();

        int midY = dim.height / 2;
        g.setColor(shadow);
        g.drawLine(0, midY, dim.width, midY);
        // A height of 5 gives a shadow row at y 2 and a highlight row at y 3.
        midY++;
        g.setColor(highlight);
        g.drawLine(0, midY, dim.width, midY);
    }
}
