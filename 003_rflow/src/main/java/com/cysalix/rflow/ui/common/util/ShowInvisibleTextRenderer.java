/*
 * Table cell renderer that makes tab characters visible. When a cell is prepared, each tab in the
 * label text is replaced by eight spaces and the start offsets are recorded. When painting, a
 * light gray box is drawn over each recorded span that is still fully shown after any ellipsis
 * truncation. The three rectangles are shared by every layout call.
 */
package com.cysalix.rflow.ui.common.util;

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

/**
 * 不可視文字を表示するテーブルセルレンダラー。
 */
@SuppressWarnings("serial")
public class ShowInvisibleTextRenderer extends SubstanceDefaultTableCellRenderer {

	/**
	 * When true, the expanded text is also set as the cell's tooltip.
	 */
	private boolean tooltip;

	/**
	 * Start offsets in the expanded text, in ascending order, of each eight-space tab replacement;
	 * cleared and refilled for every cell.
	 */
	private List<Integer> tabOffsets;

	private static final String TAB_REP = "        ";

	private Rectangle paintViewR = new Rectangle();

	private Rectangle paintIconR = new Rectangle();

	private Rectangle paintTextR = new Rectangle();

	public ShowInvisibleTextRenderer(boolean tooltip) {
		this.tooltip = tooltip;
		tabOffsets = new ArrayList<Integer>();
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean selected, boolean hasFocus, int row, int column) {
		super.getTableCellRendererComponent(table, value, selected, hasFocus, row, column);

		tabOffsets.clear();

		int offset = -1;
		String text = this.getText();
		int start = 0;
		// Searching resumes after the inserted spaces, so offsets refer to the expanded text: for
		// "a\tb\tc" the first tab is at 1 and the second, at 3 originally, is found at 10.
		while ((offset = text.indexOf('\t', start)) >= 0) {
			tabOffsets.add(Integer.valueOf(offset));
			String prefix = text.substring(0, offset);
			String suffix = "";
			if (offset < text.length()) {
				suffix = text.substring(offset + 1);
			}
			text = prefix + TAB_REP + suffix;
			start = offset + TAB_REP.length();
		}
		setText(text);
		if (tooltip) {
			setToolTipText(text);
		}
		return this;
	}

	/**
	 * ラベルをレイアウトし、実際に表示される<code>String</code>を返す。
	 */
	private String layoutLabel(FontMetrics fm) {
		Insets insets = getInsets(null);
		String text = getText();
		Icon icon = (isEnabled()) ? getIcon() : getDisabledIcon();

		paintViewR.x = insets.left;
		paintViewR.y = insets.top;
		paintViewR.width = getWidth() - (insets.left + insets.right);
		paintViewR.height = getHeight() - (insets.top + insets.bottom);

		// Zeroed before each layout because layoutCompoundLabel fills these rectangles in place.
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

	// Substance makes paintComponent final. paint calls paintChildren after it, so the markers
	// are drawn over the text there.
	protected void paintChildren(Graphics g) {
		super.paintChildren(g);
		if (tabOffsets.isEmpty()) {
			return;
		}

		// 表示されるテキスト
		FontMetrics fontMetrics = g.getFontMetrics();
		String text = layoutLabel(fontMetrics);
		// 表示されるテキストの長さ
		int textLength = text.length();
		// A truncated label ends with "...", which is not part of the original text, so those
		// three characters are excluded from the length that decides which tabs are visible.
		if (text.endsWith("...")) {
			// 省略記号の分を除く。
			textLength = text.length() - 3;
		}
		int tabReplayWidth = SwingUtilities.computeStringWidth(fontMetrics, TAB_REP);
		int bottom = getHeight() - getInsets().bottom;
		Insets insets = getInsets();
		for (Integer offset: tabOffsets) {
			// Offsets are ascending, so once one span runs past the visible text every later one
			// does too: with 12 visible characters, a tab at 10 needs 18 and ends the loop.
			if (textLength < offset + TAB_REP.length()) {
				break;
			}
			// The box starts at the left inset plus the width of the displayed text before the
			// tab.
			int left = insets.left + SwingUtilities.computeStringWidth(fontMetrics, text.substring(0, offset));
			Graphics2D g2d = (Graphics2D)g;
			Color color = g.getColor();
			g.setColor(Color.LIGHT_GRAY);
			// The box is one pixel in from each side of the tab's width and runs from the top
			// inset to the bottom inset.
			g2d.drawRect(left + 1, insets.top, tabReplayWidth - 2, bottom - insets.top);
			g.setColor(color);
		}
	}

}
