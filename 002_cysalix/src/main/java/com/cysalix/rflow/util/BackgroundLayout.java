package com.cysalix.rflow.util;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

//for customized background by set background at the bottom of container
public class BackgroundLayout implements LayoutManager {
	/**
	 * All components share the full inner area, so they stack as backgrounds; the array must hold
	 * at least one, since sizing reads c[0].
	 */
	private Component[] c;
	
	public BackgroundLayout(Component background) {
		c = new Component[]{background};
	}
	
	public BackgroundLayout(Component[] backgrounds) {
		c = backgrounds;
	}
	
	/**
	 * Components are given at construction, so add and remove are not tracked.
	 */
	@Override
	public void addLayoutComponent(String name, Component comp) {
	}
	
	@Override
	public void layoutContainer(Container parent) {
		Insets insets = parent.getInsets();
		
		int top = insets.top;
		int bottom = parent.getHeight() - insets.bottom;
		int left = insets.left;
		int right = parent.getWidth() - insets.right;
		
		for (Component co: c) {
			// Width and height are the parent size minus insets, e.g. 300 wide with 10 left and
			// right insets gives 280.
			co.setBounds(left, top, right - left, bottom - top);
		}
	}

	@Override
	/** @return minimum size of the first background component */
	public Dimension minimumLayoutSize(Container parent) {
		return c[0].getMinimumSize();
	}

	@Override
	/** @return preferred size of the first background component */
	public Dimension preferredLayoutSize(Container parent) {
		return c[0].getPreferredSize();
	}

	@Override
	public void removeLayoutComponent(Component comp) {
	}
}
