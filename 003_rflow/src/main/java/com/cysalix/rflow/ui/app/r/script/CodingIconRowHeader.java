package com.cysalix.rflow.ui.app.r.script;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.Icon;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Position;

import org.fife.ui.rsyntaxtextarea.FoldingAwareIconRowHeader;
import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rtextarea.GutterIconInfo;
import org.fife.ui.rtextarea.IconRowHeader;

/**
 * Gutter header for the script editor whose error icons carry a message that is shown as the
 * tooltip of their line.
 */
public class CodingIconRowHeader extends FoldingAwareIconRowHeader {

    private Icon errorIcon;

    public CodingIconRowHeader(RSyntaxTextArea textArea, Icon errorIcon) {
        super(textArea);
        this.errorIcon = errorIcon;
    }
    
    @Override
    public String getToolTipText(MouseEvent e) {
        try {
            Point p = e.getPoint();
            // Only the row matters, so x is pinned to 0 and the offset maps to a line.
            int offs = textArea.viewToModel(new Point(0, p.y));
            GutterIconInfo[] gutterIcons = getTrackingIcons(
                    textArea.getLineOfOffset(offs));
            for (int i = 0; i < gutterIcons.length; i++) {
                // Identity comparison: only icons that are the exact error instance passed in give
                // a tooltip.
                if (gutterIcons[i].getIcon() == errorIcon && gutterIcons[i] instanceof CodingGutterIconInfo) {
                    return ((CodingGutterIconInfo) gutterIcons[i]).getMessage();
                }
            }
        } catch (BadLocationException ble) {
        }
        // Null means no tooltip, also when the point maps to no valid line.
        return null;
    }

    public GutterIconInfo addOffsetTrackingIcon(int offs, Icon icon, String message) throws BadLocationException {
        Document doc = textArea.getDocument();
        Position pos = doc.createPosition(offs);
        CodingGutterIconInfo iconInfo = new CodingGutterIconInfo(icon, pos, message);
        // The tracking list is created lazily, so it may still be null before the first icon.
        if (trackingIcons == null) {
            trackingIcons = new ArrayList<>(1);
        }
        // Binary search keeps the list sorted by position; a miss gives -(insertion point) - 1,
        // which is turned back into the insertion point.
        int index = Collections.binarySearch(trackingIcons, iconInfo);
        if (index < 0) {
            index = -(index + 1);
        }
        trackingIcons.add(index, iconInfo);
        repaint();
        return iconInfo;
    }

    private class CodingGutterIconInfo extends IconRowHeader.GutterIconImpl {

        private String message;

        public CodingGutterIconInfo(Icon icon, Position offsetFromLine, String message) {
            super(icon, offsetFromLine);
            this.message = message;
        }

        public String getMessage() {
            return this.message;
        }

        // Error icons sort after other icons at the same position
        @Override
        public int compareTo(Object o2) {
            int i = super.compareTo(o2);

            if (i == 0 && o2 instanceof IconRowHeader.GutterIconImpl) {
                // Compared by identity with the header's error icon, as in the tooltip lookup.
                boolean b1 = this.getIcon() == errorIcon;
                boolean b2 = ((IconRowHeader.GutterIconImpl) o2).getIcon() == errorIcon;
                if (b1 && !b2) {
                    return 1;
                }
                if (!b1 && b2) {
                    return -1;
                }
            }

            return i;
        }

    }
}
