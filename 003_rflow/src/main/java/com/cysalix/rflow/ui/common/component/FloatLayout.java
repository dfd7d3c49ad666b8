/*
 * Places the visible children left to right at their preferred sizes, wrapping to a new row when
 * the next one would pass the right inset, and centres each child vertically within its row.
 * preferredLayoutSize repeats the same wrapping only to measure. layoutContainer records a
 * rectangle per component, and whenever a row closes, layoutRow shifts that row's rectangles down
 * and applies them. Both passes hold the container's tree lock.
 */
package com.cysalix.rflow.ui.common.component;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;

public class FloatLayout implements LayoutManager {
	/**
	 * Horizontal space between neighbours in a row; rowGap is the vertical space between rows.
	 */
	private int gap;
	private int rowGap;

	public FloatLayout(int gap, int rowGap) {
		this.gap = gap;
		this.rowGap = rowGap;
	}

	/**
	 * No constraints are kept; children are always read from the container itself.
	 */
	@Override
	public void addLayoutComponent(String name, Component comp) {}

	@Override
	public void removeLayoutComponent(Component comp) {}

	@Override
	public Dimension preferredLayoutSize(Container target) {
		synchronized (target.getTreeLock()) {
			int width = 0;
			Insets insets = target.getInsets();
			int ncomponents = target.getComponentCount();
			int x = insets.left;
			int y = insets.top;
			// Right limit in the target's own coordinates: its width minus the right inset.
			int maxwidth = target.getWidth()
					- (insets.right);

			// Before the target has been sized, the parent's width is borrowed; with no parent,
			// nothing wraps.
			if (maxwidth <= 0) {
				Container parent = target.getParent();
				if (parent != null) {
					maxwidth = parent.getWidth()
							- (insets.right);
				} else {
					maxwidth = Integer.MAX_VALUE;
				}
			}

			int rowheight = 0;
			for (int i = 0; i < ncomponents; i++) {
				Component m = target.getComponent(i);
				if (m.isVisible()) {
					Dimension d = m.getPreferredSize();
					// A component starting a row is never wrapped, so one wider than the limit
					// still gets a row to itself.
					if (x != insets.left
							&& x + d.width > maxwidth) {
						x = insets.left;
						y += rowheight + rowGap;
						rowheight = d.height;
					} else {
						rowheight = Math.max(rowheight, d.height);
						width = Math.max(width, x + d.width + insets.right);
					}
					x += d.width + gap;
				}
			}
			// For two rows 20 high, rowGap 5 and zero insets: y is 25, so the height is 25 + 20 =
			// 45.
			return new Dimension(width, y + rowheight + insets.bottom);
		}
	}

	@Override
	public Dimension minimumLayoutSize(Container target) {
		return preferredLayoutSize(target);
	}

	@Override
	public void layoutContainer(Container target) {
		synchronized (target.getTreeLock()) {
			Insets insets = target.getInsets();
			int ncomponents = target.getComponentCount();
			int x = insets.left;
			int y = insets.top;
			int maxwidth = target.getWidth()
					- (insets.right);

			// Unlike preferredLayoutSize, no parent width is tried here.
			if (maxwidth <= 0) {
				maxwidth = Integer.MAX_VALUE;
			}

			int rowh = 0;
			int start = 0;

			// Indexed by component position; entries of invisible components stay null and
			// layoutRow skips them by their visibility.
			Rectangle[] rects = new Rectangle[ncomponents];
			for (int i = 0; i < ncomponents; i++) {
				Component m = target.getComponent(i);
				if (m.isVisible()) {
					Dimension d = m.getPreferredSize();
					rects[i] = new Rectangle(d);
					if (x != insets.left
							&& x + d.width > maxwidth) {
						// Closes the previous row with its own height before rowh is reset for the
						// new one.
						layoutRow(target, start, i - 1, rowh, rects);
						x = insets.left;
						y += rowh + rowGap;
						rowh = d.height;
						start = i;
					} else {
						rowh = Math.max(rowh, d.height);
					}
					rects[i].setLocation(x, y);
					x += d.width + gap;
				}
			}
			// The final row is only laid out after the loop.
			layoutRow(target, start, ncomponents - 1, rowh, rects);
		}
	}

	private void layoutRow(Container target, int start, int end, int rowh,
			Rectangle[] rects) {
		for (int i = start; i <= end; i++) {
			Component m = target.getComponent(i);
			if (m.isVisible()) {
				Rectangle r = rects[i];
				// Centres within the row: a 20-pixel component in a 30-pixel row moves down 5.
				r.y += (rowh - r.height) / 2;
				m.setBounds(r);
			}
		}
	}
}
