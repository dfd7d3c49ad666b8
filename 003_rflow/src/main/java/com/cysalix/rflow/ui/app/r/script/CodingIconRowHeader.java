/*
 * Gutter for an RSyntaxTextArea that gives tooltips only for the error icon passed to the
 * constructor. A tooltip is found by mapping the mouse's height to a line and scanning that line's
 * tracking icons for the error icon. Icons added through addOffsetTrackingIcon are re-sorted by
 * offset.
 */
package com.cysalix.rflow.ui.app.r.script;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.Comparator;

import javax.swing.Icon;
import javax.swing.text.BadLocationException;

import org.fife.ui.rsyntaxtextarea.FoldingAwareIconRowHeader;
import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rtextarea.GutterIconInfo;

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
            // x is fixed at 0, so only the vertical mouse position decides which line's icons are
            // checked.
            int offs = textArea.viewToModel(new Point(0, p.y));
            GutterIconInfo[] gutterIcons = getTrackingIcons(
                    textArea.getLineOfOffset(offs));
            // Other icons on the same line are skipped: only the error icon's message is shown,
            // and the first match wins.
            for (int i = 0; i < gutterIcons.length; i++) {
                if (gutterIcons[i].getIcon() == errorIcon) {
                    return gutterIcons[i].getToolTip();
                }
            }
        } catch (BadLocationException ble) {
        }
        // Null means no tooltip, both when the line has no error icon and when the offset cannot
        // be mapped to a line.
        return null;
    }

    public GutterIconInfo addOffsetTrackingIcon(int offs, Icon icon, String message) throws BadLocationException {
        // The message is kept as the icon's tooltip.
        GutterIconInfo iconInfo = super.addOffsetTrackingIcon(offs, icon, message);
        // Error icons sort after other icons at the same position; the sort is stable, so the rest
        // keep their order.
        trackingIcons.sort(Comparator.<GutterIconInfo>comparingInt(GutterIconInfo::getMarkedOffset).thenComparing(info -> info.getIcon() == errorIcon));
        return iconInfo;
    }
}
