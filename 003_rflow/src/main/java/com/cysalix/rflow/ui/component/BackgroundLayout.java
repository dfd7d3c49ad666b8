/*
 * Lays out a container by stretching every given component over the whole area inside the
 * container's insets, so they sit on top of each other; minimum and preferred sizes come from the
 * first component only.
 */
package com.cysalix.rflow.ui.component;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * This layout class fits the given component in this container.
 */
public class BackgroundLayout implements LayoutManager {

    private Component[] components;

    public BackgroundLayout(Component c) {
        this.components = new Component[]{c};
    }

    /**
     * The array reference is stored as given, and layoutContainer sizes its elements in array
     * order.
     */
    public BackgroundLayout(Component[] c) {
        this.components = c;
    }

    @Override
    public void addLayoutComponent(String s, Component c) {
    }

    @Override
    public void layoutContainer(Container container) {
        Insets insets = container.getInsets();
        int y1 = insets.top;
        int y2 = container.getHeight() - insets.bottom;
        int x1 = insets.left;
        int x2 = container.getWidth() - insets.right;
        for (Component c : this.components) {
            // Example: a 300x200 container with insets of 5 on every side gives each component the
            // bounds (5, 5, 290, 190).
            c.setBounds(x1, y1, x2 - x1, y2 - y1);
        }
    }

    @Override
    public Dimension minimumLayoutSize(Container container) {
        // Needs at least one component, and later components never affect the reported minimum or
        // preferred size.
        return components[0].getMinimumSize();
    }

    @Override
    public Dimension preferredLayoutSize(Container container) {
        return components[0].getPreferredSize();
    }

    @Override
    public void removeLayoutComponent(Component c) {
    }
}
