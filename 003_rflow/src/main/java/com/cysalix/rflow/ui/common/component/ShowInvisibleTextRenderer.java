/*
 * Makes control characters visible in table cells. getTableCellRendererComponent rewrites the cell
 * text, putting a run of spaces in place of each control character and recording in offsets the
 * marker kind and where that run starts. paintChildren runs after the label has drawn its text; it
 * lays the label out again and draws a light grey marker over each run. offsets holds only the
 * pairs from the most recent call, so painting must follow configuring the same cell.
 */
package com.cysalix.rflow.ui.common.component;

import com.cysalix.rflow.ui.util.UIUtility;

import java.awt.Color;
import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.pushingpixels.substance.api.renderers.SubstanceDefaultTableCellRenderer;

public class ShowInvisibleTextRenderer extends SubstanceDefaultTableCellRenderer {

    private static final char TAB = '\t';
    private static final char LN = '\n';
    private static final char CR = '\r';
    private static final char BELL = '\007';
    /**
     * Indexed by code minus BELL, so codes 7 to 13 map to a, b, t, n, v, f, r in that order.
     */
    private static final char[] ESCAPE_LETTERS = new char[] { 'a', 'b', 't', 'n', 'v', 'f', 'r' };
    /**
     * Marker code for a CR followed by LN. 'd' is neither 127 nor in 7 to 31, so it cannot collide
     * with a real control character's code.
     */
    private static final char CRLN = 'd'; // dummy

    private boolean tooltip;
    /**
     * Each entry is {marker code, index in the rewritten text}. Entries are added in increasing
     * index order, which paintChildren relies on to stop early.
     */
    private List<int[]> offsets;

    private static final String TWO_SP = "  ";
    private static final String FOUR_SP = "    "; // \xXX
    private static final String EIGHT_SP = "        "; // tab
    private Rectangle paintViewR;
    private Rectangle paintIconR;
    private Rectangle paintTextR;

    public ShowInvisibleTextRenderer(boolean tooltip) {
        paintViewR = new Rectangle();
        paintIconR = new Rectangle();
        paintTextR = new Rectangle();
        this.tooltip = tooltip;
        this.offsets = new ArrayList<int[]>();
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int col) {
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);
        offsets.clear();
        String origin = getText();
        StringBuilder sb = new StringBuilder(origin.length());
        int i = 0;
        // Set after a CR, so the next character decides whether the pair becomes one CRLN marker
        // or the CR gets a marker of its own.
        boolean crflag = false;
        for ( ; i < origin.length(); ++i) {
            char ch = origin.charAt(i);
            if (crflag) {
                if (ch == LN) {
                    offsets.add(new int[] { CRLN, sb.length() });
                    sb.append(TWO_SP);
                    crflag = false;
                    continue;
                }
                // else append CR here
                offsets.add(new int[] { CR, sb.length() });
                sb.append(TWO_SP);
            }
            crflag = false;
            switch (ch) {
                case CR:
                    crflag = true;
                    break;
                case LN:
                    offsets.add(new int[] { LN, sb.length() });
                    sb.append(TWO_SP);
                    break;
                case TAB:
                    offsets.add(new int[] { TAB, sb.length() });
                    sb.append(EIGHT_SP);
                    break;
                default:
                    // Codes 7, 8, 11 and 12 get a two-space slot for a backslash letter. The other
                    // codes below 32, and 127, get four spaces for a \xNN form.
                    if (ch >= BELL && ch <= CR) {
                        offsets.add(new int[] { ch, sb.length() });
                        sb.append(TWO_SP);
                    } else if (ch < 32 || ch == 127) {
                        offsets.add(new int[] { ch, sb.length() });
                        sb.append(FOUR_SP);
                    } else {
                        sb.append(ch);
                    }
            }
        }
        if (crflag) {
            // trailing CR
            offsets.add(new int[] { CR, sb.length() });
            sb.append(TWO_SP);
        }
        String text = sb.toString();
        if (offsets.isEmpty()) {
            text = origin;
        }
        setText(text);
        if (tooltip) {
            setToolTipText(text);
        }
        return this;
    }

    /**
     * Repeats the label's layout into the three reusable rectangles and returns the text as laid
     * out, which ends in "..." when the cell is too narrow. The rectangles are reset first because
     * layoutCompoundLabel writes into them.
     */
    private String layoutLabel(FontMetrics fm) {
        Insets insets = getInsets(null);
        String text = getText();
        Icon icon = (isEnabled()) ? getIcon() : getDisabledIcon();

        paintViewR.x = insets.left;
        paintViewR.y = insets.top;
        paintViewR.width = getWidth() - (insets.left + insets.right);
        paintViewR.height = getHeight() - (insets.top + insets.bottom);

        paintIconR.height = paintIconR.width = paintIconR.x = paintIconR.y = 0;
        paintTextR.height = paintTextR.width = paintTextR.x = paintTextR.y = 0;

        return SwingUtilities.layoutCompoundLabel(this, fm, text, icon,
            getVerticalAlignment(), getHorizontalAlignment(),
            getVerticalTextPosition(), getHorizontalTextPosition(),
            paintViewR, paintIconR, paintTextR, getIconTextGap());
    }

    // Substance makes paintComponent final. paint calls paintChildren after it, so the markers
    // are drawn over the text there.
    @Override
    protected void paintChildren(Graphics g) {
        super.paintChildren(g);
        if (offsets.isEmpty()) {
            return;
        }
        String text = layoutLabel(g.getFontMetrics());
        // Markers are drawn only over visible characters. For a clipped 20-character string ending
        // in "..." the limit is 17, so a tab at offset 12 needing 8 slots (12 + 8 = 20) stops
        // painting; since offsets ascend, no later marker fits either.
        int offsetTolerance = text.endsWith("...") ? text.length() - 3 : text.length();
        int spaceWidth = SwingUtilities.computeStringWidth(g.getFontMetrics(), " ");
        Insets insets = getInsets();
        int spaceHeight = getHeight() - insets.bottom - insets.top;
        int textHeight = g.getFontMetrics().getHeight();
        // Centres one line of text in the inner height, giving the baseline the label drew on.
        int align = insets.top + (spaceHeight - textHeight) / 2;
        int baseline = align + g.getFontMetrics().getAscent();
        for (int[] pair : offsets) {
            int ch = pair[0];
            int charWidth = (ch == TAB) ? EIGHT_SP.length() : TWO_SP.length();
            int offset = pair[1];
            if (offsetTolerance < offset + charWidth) {
                return;
            }
            String sub = text.substring(0, offset);
            // The marker's x is the pixel width of the rewritten text before it, measured from the
            // left inset.
            int xoffset = SwingUtilities.computeStringWidth(g.getFontMetrics(), sub);
            final int x = insets.left + xoffset;
            final int y = baseline;

            Graphics2D g2d = (Graphics2D) g;
            Color originColor = g.getColor();
            g.setColor(Color.LIGHT_GRAY);
            switch (ch) {
            case TAB:
                // Outlines the eight-space slot across the full inner height, inset one pixel on
                // the left and two on the right.
                g2d.drawRect(x + 1, insets.top, spaceWidth * 8 - 3, spaceHeight - 1);
                break;
            case LN:
                paintLn(g2d, x, y, spaceHeight);
                break;
            case CRLN:
                paintCrln(g2d, x, y, spaceHeight, spaceWidth);
                break;
            default:
                if (ch >= BELL && ch <= CR) {
                    // BELL => a, CR => r
                    UIUtility.drawString(g2d, "\\" + ESCAPE_LETTERS[ch - BELL], x, y);
                } else if (ch < 32 || ch == 127) {
                    // Codes below 16 give a single hex digit, which is padded so code 1 is drawn
                    // as \x01.
                    String hex = Integer.toHexString(ch);
                    if (hex.length() == 1) {
                        hex = "0" + hex;
                    }
                    UIUtility.drawString(g2d, "\\x" + hex, x, y);
                }
            }
            g.setColor(originColor);
        }
    }

    /**
     * Draws a downward arrow as a vertical stroke at x + 4, from up to 9 pixels above the baseline
     * down to y - 1. Two head strokes start at (x + 2, y - 4) and (x + 6, y - 4) and meet at its
     * tip.
     */
    private void paintLn(Graphics2D g2d, int x, int y, int spaceHeight) {
        int linex = x + 4;
        int linew = linex - 2;
        int linee = linex + 2;
        int linen = y - Math.min(9, spaceHeight);
        int lines = y - 1;
        int lineh = y - 4;

        g2d.drawLine(linex, linen, linex, lines);
        g2d.drawLine(linew, lineh, linex, lines);
        g2d.drawLine(linee, lineh, linex, lines);
    }

    /**
     * Draws a return-style arrow whose head points left at (x + 1, y - 5). A horizontal stroke
     * runs to x + 1 + min(6, 2 × space width), and from there a stroke rises to y - 10 or to the
     * top of the cell, whichever is lower on screen.
     */
    private void paintCrln(Graphics2D g2d, int x, int y, int spaceHeight, int spaceWidth) {
        int linex = x + 1;
        int lineh = linex + 3;
        int linev = linex + Math.min(6, spaceWidth * 2);
        int liney = y - 5;
        int linen = liney - 2;
        int liness = liney + 2;
        int line_text_clip = Math.max(liney - 5, y - spaceHeight);

        g2d.drawLine(linex, liney, lineh, linen);
        g2d.drawLine(linex, liney, lineh, liness);
        g2d.drawLine(linex, liney, linev, liney);
        g2d.drawLine(linev, liney, linev, line_text_clip);
    }

}
