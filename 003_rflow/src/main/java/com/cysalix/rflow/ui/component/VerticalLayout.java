/*
 * Lays out a container's visible children in one column, each stretched to the container's width
 * minus the insets and the horizontal inset hspace, each at its own preferred height, with vgap
 * pixels above the first item and after each item. preferredLayoutSize and minimumLayoutSize add
 * up heights with the same gaps, using preferred or minimum sizes, so their vertical extent
 * matches what layoutContainer places.
 */
package com.cysalix.rflow.ui.component;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Layout components in the single column from top to bottom.
 * No layout parameters are needed.
 */
public class VerticalLayout implements LayoutManager {
    private int vgap;
    private int hspace;

    public VerticalLayout() {
        this(5);
    }

    public VerticalLayout(int vgap) {
        this(vgap, 0);
    }

    /**
     * @param hspace
     *              horizontal inset.
     */
    public VerticalLayout(int vgap, int hspace) {
        this.vgap = vgap;
        this.hspace = hspace;
    }

    public void addLayoutComponent(String name, Component comp) {
    }

    public void removeLayoutComponent(Component comp) {
    }

    public void layoutContainer(Container container) {
        synchronized (container.getTreeLock()) {
            Insets insets = container.getInsets();

            int count = container.getComponentCount();
            // Example: with top inset 0, vgap 5 and visible children 20 and 30 high, the children
            // go at y 5 and y 30, and preferredLayoutSize reports a height of 65.
            int y = insets.top + vgap;
            int width = container.getWidth() - insets.left - insets.right - hspace;

            for (int i = 0; i < count; i++) {
                Component c = container.getComponent(i);
                // Hidden children take no space and add no gap, here and in both size methods.
                if (c.isVisible()) {
                    // use only pref. height because we are not taking part in horizontal sizing
                    Dimension pref = c.getPreferredSize();
                    int cheight = (pref == null) ? 0 : pref.height;
                    c.setBounds(insets.left + hspace, y, width, cheight);
                    y += cheight + vgap;
                }
            }
        }
    }

    public Dimension minimumLayoutSize(Container container) {
        Insets insets = container.getInsets();

        int count = container.getComponentCount();
        int height = vgap;

        for (int i = 0; i < count; i++) {
            Component c = container.getComponent(i);
            if (c.isVisible()) {
                height += c.getMinimumSize().height + vgap;
            }
        }

        // The width covers only the insets and hspace; the children's minimum widths are not
        // considered.
        return new Dimension(insets.left + insets.right + hspace, height + insets.top + insets.bottom);
    }

    public Dimension preferredLayoutSize(Container container) {
        Insets insets = container.getInsets();

        int count = container.getComponentCount();
        int height = vgap;
        int width = 0;

        for (int i = 0; i < count; i++) {
            Component c = container.getComponent(i);
            if (c.isVisible()) {
                width = Math.max(width, c.getPreferredSize().width);
                height += c.getPreferredSize().height + vgap;
            }
        }

        return new Dimension(width + hspace + insets.left + insets.right, height + insets.top + insets.bottom);
    }
}
