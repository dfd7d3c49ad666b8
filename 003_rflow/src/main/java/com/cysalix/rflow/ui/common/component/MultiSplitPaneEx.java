/*
 * A multi-split pane that applies a one-time initial divider position on its first paint with a
 * non-zero size, given either as a pixel location or as a ratio.
 */
package com.cysalix.rflow.ui.common.component;

import java.awt.Graphics;
import java.awt.Rectangle;

import org.jdesktop.swingx.JXMultiSplitPane;
import org.jdesktop.swingx.MultiSplitLayout;

public class MultiSplitPaneEx extends JXMultiSplitPane {
    /**
     * -1 means unset; both go back to -1 once applied, so the position is set only once.
     */
    private double initialSplit = -1;
    private int initialSplitLocation = -1;

    public MultiSplitPaneEx() {
        super();
    }

    public MultiSplitPaneEx(MultiSplitLayout multiSplitLayout) {
        super(multiSplitLayout);
    }

    public void setInitialSplit(double s) {
        initialSplit = s;
    }

    public void setInitialSplitLocation(int l) {
        initialSplitLocation = l;
    }

    @Override
    public void paint(Graphics g) {
        if ((initialSplit >= 0 || initialSplitLocation >= 0) && getWidth() > 0 && getHeight() > 0) {
            // Assumes the root model is a Split with at least two children.
            MultiSplitLayout.Split model = (MultiSplitLayout.Split) getMultiSplitLayout().getModel();
            MultiSplitLayout.Node node = model.getChildren().get(1);
            Rectangle r = node.getBounds();
            // A pixel location takes priority over a ratio when both are set.
            if (initialSplitLocation >= 0) {
                if (model.isRowLayout()) {
                    r.x = initialSplitLocation;
                }
                else {
                    r.y = initialSplitLocation;
                }
            }
            else {
                if (model.isRowLayout()) {
                    // Ratio of the free width, rounded: width 800, node width 5 and split 0.5 give
                    // (795 * 0.5) + 0.5 = 398.
                    r.x = (int) (((getWidth() - r.width) * initialSplit) + 0.5);
                }
                else {
                    r.y = (int) (((getHeight() - r.height) * initialSplit) + 0.5);
                }
            }
            node.setBounds(r);
            getMultiSplitLayout().layoutContainer(this);
            initialSplit = -1;
            initialSplitLocation = -1;
        }

        super.paint(g);
    }
}
