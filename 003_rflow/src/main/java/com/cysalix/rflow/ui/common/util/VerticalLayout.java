/*
 * Stacks the visible children top to bottom. Each child gets its preferred height, stretched to
 * the container's width minus the insets and hspace, with vgap above the first child and after
 * each child. Children added or removed need no bookkeeping, because each method reads the
 * container's current children.
 */
package com.cysalix.rflow.ui.common.util;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

public class VerticalLayout implements LayoutManager {
	private int vgap;
	private int hspace;
	
	public VerticalLayout() {
		this(5);
	}
	
	public VerticalLayout(int vgap) {
		this(vgap, 0);
	}
	
	public VerticalLayout(int vgap, int hspace) {
		this.vgap = vgap;
		this.hspace = hspace;
	}

	public void addLayoutComponent(String name, Component comp) {}

	public void removeLayoutComponent(Component comp) {}

	public Dimension preferredLayoutSize(Container parent) {
		Insets insets = parent.getInsets();
		int ncomponents = parent.getComponentCount();
		
		// Height starts with one gap and adds each child's height plus a gap. For example, heights
		// 20 and 30 with vgap 5 give 5+25+35=65, plus insets. Width is the widest child plus
		// hspace.
		int h = vgap;
		int w = 0;
		for(int i=0; i < ncomponents; i++) {
			Component comp = parent.getComponent(i);
			if(comp.isVisible()) {
				w = Math.max(w, comp.getPreferredSize().width);
				h += comp.getPreferredSize().height + vgap;
			}
		}
		return new Dimension(w + hspace + insets.left + insets.right, h + insets.top + insets.bottom);
	}

	public Dimension minimumLayoutSize(Container parent) {
		Insets insets = parent.getInsets();
		int ncomponents = parent.getComponentCount();
		
		int h = vgap;
		for(int i=0; i < ncomponents; i++) {
			Component comp = parent.getComponent(i);
			if(comp.isVisible()) {
				h += comp.getMinimumSize().height + vgap;
			}
		}
		// The minimum width ignores the children and covers only hspace and the insets.
		return new Dimension(hspace + insets.left + insets.right, h + insets.top + insets.bottom);
	}

	public void layoutContainer(Container parent) {
		synchronized(parent.getTreeLock()) {
			Insets insets = parent.getInsets();
			int ncomponents = parent.getComponentCount();
			int y = vgap + insets.top;
			// Every child gets the same width and is indented by hspace from the left inset.
			int w = parent.getWidth() - insets.left - insets.right - hspace;
			int h = 0;
			
			for(int i=0; i < ncomponents; i++) {
				Component comp = parent.getComponent(i);
				if(comp.isVisible()) {
					Dimension d = comp.getPreferredSize();
					
					h = (d == null ? 0 : d.height);
					comp.setBounds(hspace + insets.left, y, w, h);
                    y += h+vgap;
				}
			}
		}
	}
}
