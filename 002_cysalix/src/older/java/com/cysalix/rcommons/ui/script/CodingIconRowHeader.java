/*
 * Gutter for an RSyntaxTextArea in which error icons carry a message that is shown as the tool
 * tip. addOffsetTrackingIcon wraps an icon and its message in a position-tracking entry and
 * inserts it into the sorted tracking list. getToolTipText maps the mouse's y coordinate to a line
 * and returns the message of that line's first error entry. At the same position, error icons sort
 * after other icons.
 */
package com.cysalix.rcommons.ui.script;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.Icon;
import javax.swing.text.BadLocationException;
import javax.swing.text.Position;

import org.fife.ui.rsyntaxtextarea.FoldingAwareIconRowHeader;
import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rtextarea.GutterIconInfo;
import org.fife.ui.rtextarea.IconRowHeader;

public class CodingIconRowHeader extends FoldingAwareIconRowHeader {
	
	private Icon errorIcon;
	
	public CodingIconRowHeader(RSyntaxTextArea textArea, Icon errorIcon) {
		super(textArea);
		this.errorIcon = errorIcon;
	}
	
	public String getToolTipText(MouseEvent event) {
		
		try {
			Point p = event.getPoint();
			// Uses x = 0 so any point in the row maps to an offset on that line; only the vertical
			// position matters.
			int offs = textArea.viewToModel(new Point(0, p.y));
			int line = textArea.getLineOfOffset(offs);
			GutterIconInfo[] infos = getTrackingIcons(line);
			for (int j = 0; j < infos.length; j++) {
				Icon icon = infos[j].getIcon();
				// Compares by identity with the icon given to the constructor; entries that are
				// not CodingGutterIconInfo have no message and are skipped.
				if (icon == errorIcon && infos[j] instanceof CodingGutterIconInfo) {
					return ((CodingGutterIconInfo)infos[j]).getMessage();
				}
			}
			return null;
		} catch (BadLocationException e) {
			return null;
		}
	}
	
	/**
	 * Adds an icon tracking the given offset, carrying a message that is
	 * shown as tool tip for error icons.
	 */
    public GutterIconInfo addOffsetTrackingIcon(int offs, Icon icon, String message)
                                                    throws BadLocationException {

    	// A Position moves with edits, so the icon stays with its text when lines are inserted or
    	// removed above it.
    	Position pos = textArea.getDocument().createPosition(offs);
        CodingGutterIconInfo ti = new CodingGutterIconInfo(icon, pos, message);

        if (trackingIcons==null) {
            trackingIcons = new ArrayList<GutterIconInfo>(1);
        }
        // The list is kept sorted by compareTo; a negative result of -(i+1) gives insertion point
        // i, so -3 means insert at index 2.
        int index = Collections.binarySearch(trackingIcons, ti);
        if (index < 0) {
            index = -(index+1);
        }

        trackingIcons.add(index, ti);
        repaint();

        return ti;
    }
	
	private class CodingGutterIconInfo extends IconRowHeader.GutterIconImpl {

		private String message;
		
		public CodingGutterIconInfo(Icon icon, Position pos, String message) {
			super(icon, pos);
			this.message = message;
		}
		
		public String getMessage() {
			return message;
		}
		
		@Override
		public int compareTo(Object o) {
			//at the same position, error icons sort after other icons
			
			int v = super.compareTo(o);
			// Ties on position are broken only against other GutterIconImpl entries: an error icon
			// and a non-error icon at the same offset give 1, so the error sorts after.
			if (v == 0 && o instanceof IconRowHeader.GutterIconImpl) {
				
				boolean err1 = getIcon() == errorIcon;
				boolean err2 = ((IconRowHeader.GutterIconImpl)o).getIcon() == errorIcon;
				
				if (err1 && !err2) {
					return 1;
				} else if (!err1 && err2) {
					return -1;
				}
			}
			return v;
		}
	}
}
