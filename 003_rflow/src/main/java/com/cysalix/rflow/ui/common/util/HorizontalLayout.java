/*
 * Places the visible components of a container in one row from left to right, each stretched to
 * the container's inner height. Components and their constraints sit in two parallel lists that
 * add and remove keep aligned by index. Each layout pass first asks calcLayoutInfo how much width
 * remains after the fixed-width items and what the weights sum to. It then gives each fixed item
 * its own width and each weighted item a share of the remaining space in proportion to its weight.
 * The minimum, preferred and maximum sizes add up widths and take the largest height.
 */
package com.cysalix.rflow.ui.common.util;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.util.ArrayList;
import java.util.List;

/**
 * 구성컴포넌트에 대해 수평으로 나열하는 레이아웃으로 
 * 구성컴포넌트 간의 너비는 "constraints"의 "fixed width" 또는 가중치에 의해 정해진다.
 */
public class HorizontalLayout implements LayoutManager2 {

	/**
	 * Index i of this list belongs with index i of constraints; every mutation touches both lists
	 * together.
	 */
	private List<Component> components = new ArrayList<Component>();
	private List<HorizontalLayoutConstraints> constraints = new ArrayList<HorizontalLayoutConstraints>();

	/**
	 * 너비고정형 constraints 생성
	 * @param width pixel size
	 */
	public static HorizontalLayoutConstraints constraints(int width) {
		// A width of zero or more makes isFixedWidth true, so the default weight is ignored; a
		// negative width leaves the item weighted with weight 1.
		HorizontalLayoutConstraints cons = new HorizontalLayoutConstraints();
		cons.width = width;
		return cons;
	}

	/**
	 * 너비가중형 constraints 생성
	 * @param weight constraints의 비율을 정하는 가중치
	 */
	public static HorizontalLayoutConstraints constraints(float weight) {
		HorizontalLayoutConstraints cons = new HorizontalLayoutConstraints();
		cons.weight = weight;
		return cons;
	}

	/*
	 * PreferredWidth constraints
	 */
	public static HorizontalLayoutConstraints preferredSize() {
		HorizontalLayoutConstraints cons = new HorizontalLayoutConstraints();
		// A preferred-type item counts as fixed width, and that width is read again from the
		// component's preferred size on every pass.
		cons.type = HorizontalLayoutConstraints.TYPE_PREFERRED;
		return cons;
	}

	@Override
	public void addLayoutComponent(String name, Component comp) {
		this.components.add(comp);
		// Default constraints have width -1 and weight 1, so the component shares free space
		// equally with other default items.
		this.constraints.add(new HorizontalLayoutConstraints());
	}

	@Override
	public void addLayoutComponent(Component comp, Object constraints) {
		if (constraints instanceof HorizontalLayoutConstraints) {
			this.components.add(comp);
			this.constraints.add((HorizontalLayoutConstraints) constraints);
		} else {
			// Any constraints object of another type, null included, is treated like a plain add
			// with default weight.
			addLayoutComponent("", comp);
		}
	}

	@Override
	public void removeLayoutComponent(Component comp) {
		// indexOf matches with equals and removes only the first match, at the same index in both
		// lists.
		int i = this.components.indexOf(comp);
		if (i < 0) {
			return;
		}
		this.components.remove(i);
		this.constraints.remove(i);
	}

	private static class LayoutInfo {
		float totalWeight;
		int freeSpace;

		public LayoutInfo(float totalWeight, int freeSpace) {
			this.totalWeight = totalWeight;
			this.freeSpace = freeSpace;
		}

		boolean isFreeSpace() {
			return freeSpace > 0;
		}
	}

	/**
	 * Receives the parent's width minus its left and right insets, and returns the remaining free
	 * space together with the summed weight.
	 */
	private LayoutInfo calcLayoutInfo(int width) {
		float totalWeight = 0;
		int freeSpace = width;
		for (int i = 0; i < this.components.size(); i++) {
			Component comp = this.components.get(i);
			HorizontalLayoutConstraints constraints = this.constraints.get(i);

			// Hidden components take no width and add no weight, so the visible ones split the
			// whole row.
			if (!comp.isVisible()) {
				continue;
			}

			if (constraints.isFixedWidth()) {
				freeSpace -= constraints.getFixedWidth(comp);
			} else {
				totalWeight += constraints.getWeight();
			}
		}

		return new LayoutInfo(totalWeight, freeSpace);
	}

	@Override
	public void layoutContainer(Container parent) {

		synchronized (parent.getTreeLock()) {
			Insets insets = parent.getInsets();
			int height = parent.getHeight() - insets.top - insets.bottom;

			int x = insets.left;
			int y = insets.top;

			LayoutInfo info = calcLayoutInfo(parent.getWidth() - insets.left - insets.right);

			for (int i = 0; i < this.components.size(); i++) {
				Component comp = this.components.get(i);
				HorizontalLayoutConstraints constraints = this.constraints.get(i);

				if (!comp.isVisible()) {
					continue;
				}
				
				int dx = 0;
				if (constraints.isFixedWidth()) {
					dx = constraints.getFixedWidth(comp);
				} else if (info.isFreeSpace()) {
					// Example: inner width 300, one fixed item of 100 and weights 1 and 3 give
					// free space 200 and total weight 4, so the widths are 50 and 150. The int
					// cast truncates, so free space 100 split across three weight-1 items gives 33
					// each and 1 pixel stays unused.
					dx = (int) (info.freeSpace * constraints.getWeight() / info.totalWeight);
				}
				// When no space is free, weighted items still get bounds, but with width 0.
				comp.setBounds(x, y, dx, height);
				x += dx;
			}
		} // synchronized
	}

	@Override
	public Dimension minimumLayoutSize(Container parent) {
		Insets insets = parent.getInsets();
		int height = insets.top + insets.bottom;
		int width = insets.left + insets.right;

		for (int i = 0; i < this.components.size(); i++) {
			Component comp = this.components.get(i);
			HorizontalLayoutConstraints constraints = this.constraints.get(i);

			if (!comp.isVisible()) {
				continue;
			}

			if (constraints.isFixedWidth()) {
				width += constraints.getFixedWidth(comp);
			} else {
				// A weighted item adds its own minimum width here, because its layout width
				// depends on the space available.
				width += comp.getMinimumSize().width;
			}
			height = Math.max(height, comp.getMinimumSize().height);
		}
		return new Dimension(width, height);
	}

	@Override
	public Dimension preferredLayoutSize(Container parent) {
		Insets insets = parent.getInsets();
		int height = insets.top + insets.bottom;
		int width = insets.left + insets.right;

		for (int i = 0; i < this.components.size(); i++) {
			Component comp = this.components.get(i);
			HorizontalLayoutConstraints constraints = this.constraints.get(i);

			if (!comp.isVisible()) {
				continue;
			}

			if (constraints.isFixedWidth()) {
				width += constraints.getFixedWidth(comp);
			} else {
				width += comp.getPreferredSize().width;
			}
			height = Math.max(height, comp.getPreferredSize().height);
		}
		return new Dimension(width, height);
	}

	@Override
	public Dimension maximumLayoutSize(Container target) {
		Insets insets = target.getInsets();
		int height = insets.top + insets.bottom;
		int width = insets.left + insets.right;

		for (int i = 0; i < this.components.size(); i++) {
			Component comp = this.components.get(i);
			HorizontalLayoutConstraints constraints = this.constraints.get(i);

			if (!comp.isVisible()) {
				continue;
			}

			if (constraints.isFixedWidth()) {
				width += constraints.getFixedWidth(comp);
			} else {
				width += comp.getMaximumSize().width;
			}
			height = Math.max(height, comp.getMaximumSize().height);
		}
		return new Dimension(width, height);
	}

	@Override
	public float getLayoutAlignmentX(Container target) {
		// Both alignments are fixed at the center.
		return 0.5f;
	}

	@Override
	public float getLayoutAlignmentY(Container target) {
		return 0.5f;
	}

	@Override
	public void invalidateLayout(Container target) {
	}
}
