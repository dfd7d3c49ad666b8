/*
 * Renders table cells so tab characters become visible: each tab in the cell text is replaced by
 * eight spaces, and after normal painting a light-gray box is drawn over each such run.
 * getTableCellRendererComponent expands the text and records where every run starts, and
 * paintComponent reads those positions later, so it relies on a preceding call for the same cell.
 * paintComponent lays the label out again to learn which text actually fits, and draws no box for
 * runs cut off by the ellipsis.
 */
package com.cysalix.rcommons.ui.common;

import java.awt.Color;
import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;

public class ShowInvisibleTextRenderer extends DefaultTableCellRenderer{

    private boolean tooltip;
    /**
     * Start indices of each eight-space run in the expanded text, in ascending order; cleared for
     * every cell.
     */
    private LinkedList<Integer> tabOffsets;
    private static final String TAB_REP = "        ";
    /**
     * Scratch rectangles reused by layoutLabel on every paint.
     */
    private Rectangle paintViewR = new Rectangle();
    private Rectangle paintIconR = new Rectangle();
    private Rectangle paintTextR = new Rectangle();

    public ShowInvisibleTextRenderer(boolean tooltip) {
        this.tooltip = tooltip;
        tabOffsets = new LinkedList<>();
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

        tabOffsets.clear();

        String s = getText();

        // replace each tab with spaces and remember where it was, so paintComponent can mark it
        int t = -1;
        int start = 0;
        // Offsets refer to the text as already expanded, since s is rewritten before the next
        // search; for "a\tb\tc" the recorded starts are 1 and 10.
        while ((t = s.indexOf('\t', start)) >= 0) {
            tabOffsets.add(t);
            String before = s.substring(0, t);
            String after = "";
            if (t < s.length()) {
                after = s.substring(t + 1);
            }
            s = before + TAB_REP + after;
            // Resume scanning after the inserted run.
            start = t + TAB_REP.length();
        }

        setText(s);
        if (tooltip) {
            setToolTipText(s);
        }

        return this;
    }

    private String layoutLabel(FontMetrics fm) {
        Insets insets = getInsets(null);

        String text = getText();

        Icon icon = isEnabled() ? getIcon() : getDisabledIcon();

        paintViewR.x = insets.left;
        paintViewR.y = insets.top;
        paintViewR.width = getWidth() - (insets.left + insets.right);
        paintViewR.height = getHeight() - (insets.top + insets.bottom);

        paintIconR.x = paintIconR.y = paintIconR.width = paintIconR.height = 0;
        paintTextR.x = paintTextR.y = paintTextR.width = paintTextR.height = 0;

        return SwingUtilities.layoutCompoundLabel(
            this,
            fm,
            text,
            icon,
            getVerticalAlignment(),
            getHorizontalAlignment(),
            getVerticalTextPosition(),
            getHorizontalTextPosition(),
            paintViewR,
            paintIconR,
            paintTextR,
            getIconTextGap());
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (!tabOffsets.isEmpty()) {
            String s = layoutLabel(g.getFontMetrics());
            // Drop a trailing ellipsis so len counts only real characters; "abcdefghijklm..."
            // gives 13.
            int len = s.endsWith("...") ? s.length() - 3 : s.length();

            int w = SwingUtilities.computeStringWidth(g.getFontMetrics(), TAB_REP);
            int h = getHeight() - this.getInsets().bottom;

            Insets insets = getInsets();

            Iterator<Integer> iter = tabOffsets.iterator();
            while (iter.hasNext()) {
                Integer pos = iter.next();

                // Runs are in ascending order, so once one reaches past the visible characters all
                // later ones do too; with len 13, a run at 1 (ending at 9) is boxed and one at 10
                // (ending at 18) stops the loop.
                if (len < pos + TAB_REP.length()) {
                    break;
                }
                // The box's left edge is the pixel width of the visible text before the run,
                // measured from the left inset.
                int offset = SwingUtilities.computeStringWidth(g.getFontMetrics(), s.substring(0, pos));
                offset += insets.left;

                Graphics2D g2d = (Graphics2D) g;
                Color oldColor = g.getColor();
                g.setColor(Color.LIGHT_GRAY);
                g2d.drawRect(offset + 1, insets.top, w - 2, h - insets.top);

                g.setColor(oldColor);
            }
        }
    }
}
