/*
 * Renders table cell text with each tab shown as eight spaces outlined by a light gray box.
 * getTableCellRendererComponent expands the tabs and records where each one landed in tabOffsets.
 * paintComponent runs after it for the same cell, repeats the label's layout to learn how much
 * text fits, and outlines only the runs that are fully shown.
 */
package com.cysalix.rflow.ui.common.table;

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
import javax.swing.table.DefaultTableCellRenderer;

/**
 * 不可視文字を可視化するためのtableCellRenderer<br>
 * tab文字を表示可能とするための処理を追加
 */
public class VisibleTableCellRenderer extends DefaultTableCellRenderer {

	private boolean tooltip;

	/**
	 * Start index of each tab's eight-space run in the expanded text, in ascending order; rebuilt
	 * for every cell.
	 */
	private List<Integer> tabOffsets;

	private static final String TAB_REP = "        "; // tabx8

  private Rectangle paintViewR = new Rectangle();
  private Rectangle paintIconR = new Rectangle();
  private Rectangle paintTextR = new Rectangle();

	/**
	 *
	 * @param tooltip tabが含まれていた場合だけでなく通常のケースにおいてもツールチップを設定するか否か
	 */
	public VisibleTableCellRenderer(boolean tooltip) {
		this.tooltip = tooltip;
		tabOffsets = new ArrayList<>();
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column) {

		super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

		// TAB文字を可視化のための処理
		tabOffsets.clear();
		String text = getText();
		int offset = -1;
		int begin = 0;

		// The search resumes after the inserted spaces so they are not scanned again. Example: a,
		// tab, b, tab, c becomes a, eight spaces, b, eight spaces, c, with offsets [1, 10].
		while (((offset = text.indexOf('\t', begin)) >= 0)) {
			tabOffsets.add(offset); // 置換後の文字列におけるtabの位置
			text = text.substring(0, offset) + TAB_REP + ((offset < text.length()) ? text.substring(offset + 1) : "");
			begin = offset + TAB_REP.length();
		}
		setText(text);

		if (tooltip)
			setToolTipText(text); // tabが含まれていないケースも含めてtooltipを設定

		return this;
	}

  /**
   * Runs the same compound label layout that Swing uses and returns the text as it will be drawn,
   * which ends in ... when clipped. The shared rectangles are reset first because they still hold
   * values from the last call.
   */
  private String layoutLabel(FontMetrics fm) {

    Insets insets = getInsets(null);

    String str = getText();

    Icon icon = (!isEnabled()) ? getDisabledIcon() : getIcon();

    paintViewR.x = insets.left;
    paintViewR.y = insets.top;
    paintViewR.width = getWidth() - (insets.left + insets.right);
    paintViewR.height = getHeight() - (insets.top + insets.bottom);

    paintIconR.x = paintIconR.y = paintIconR.width = paintIconR.height = 0;
    paintTextR.x = paintTextR.y = paintTextR.width = paintTextR.height = 0;

    str = SwingUtilities.layoutCompoundLabel(
      this,
      fm,
      str,
      icon,
      getVerticalAlignment(),
      getHorizontalAlignment(),
      getVerticalTextPosition(),
      getHorizontalTextPosition(),
      paintViewR,
      paintIconR,
      paintTextR,
      getIconTextGap()
    );

    return str;
  }

	@Override
	protected void paintComponent(Graphics g) {

	  super.paintComponent(g);

	  if (!tabOffsets.isEmpty()) {
	   	String layoutTextStr = layoutLabel(g.getFontMetrics());
	  	// The ellipsis is not cell text, so it is left out of the count of visible characters.
	  	int textLen = (layoutTextStr.endsWith("..."))? (layoutTextStr.length() - "...".length()) : layoutTextStr.length(); // 表示可能文字列

	  	int repWidth = SwingUtilities.computeStringWidth(g.getFontMetrics(), TAB_REP);
	  	int down = getHeight() - getInsets().bottom;
	  	Insets insets = getInsets();

	  	for (Integer offset : tabOffsets) {
	  		// Offsets ascend, so once one run is cut off, all later ones are too.
	  		if (textLen < offset + TAB_REP.length()) {
	  			break; // 不可視領域
	  		}

	  		int up = insets.top;
	  		// The box's x position is the width of the text before the tab plus the left inset,
	  		// and it spans from the top inset to the bottom inset edge.
	  		int left = SwingUtilities.computeStringWidth(g.getFontMetrics(), layoutTextStr.substring(0, offset)) + insets.left;

	  		Graphics2D g2d = ((Graphics2D)g);
	  		Color c = g.getColor();

	  		g.setColor(Color.LIGHT_GRAY);
	  		g2d.drawRect(left + 1, up, repWidth - 2, down - up);

	  		// The previous color is restored so the rest of the painting keeps its color.
	  		g.setColor(c);
	  	}
	  }
	}
}
