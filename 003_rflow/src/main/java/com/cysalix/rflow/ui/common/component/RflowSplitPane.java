/*
 * JSplitPane that can collapse and restore its second component by moving the divider to or from
 * its maximum location.
 */
package com.cysalix.rflow.ui.common.component;

import java.awt.Component;

import javax.swing.JSplitPane;

/**
 * @see javax.swing.JSplitPane
 */
public class RflowSplitPane extends JSplitPane {

    public RflowSplitPane() {
        super();
    }

    public RflowSplitPane(int newOrientation, boolean newContinuousLayout, Component newLeftComponent,
            Component newRightComponent) {
        super(newOrientation, newContinuousLayout, newLeftComponent, newRightComponent);
    }

    public RflowSplitPane(int newOrientation, boolean newContinuousLayout) {
        super(newOrientation, newContinuousLayout);
    }

    public RflowSplitPane(int newOrientation, Component newLeftComponent, Component newRightComponent) {
        super(newOrientation, newLeftComponent, newRightComponent);
    }

    public RflowSplitPane(int newOrientation) {
        super(newOrientation);
    }

    /**
     * A divider at or past the maximum means the second view is hidden. It returns to the previous
     * location, for example 320 after a hide from 320 with a maximum of 500.
     */
    public void showSecondView() {
        if (getDividerLocation() >= getMaximumDividerLocation()) {
            setDividerLocation(getLastDividerLocation());
        }
    }

    public void hideSecondView() {
        if (getDividerLocation() < getMaximumDividerLocation()) {
            setDividerLocation(getMaximumDividerLocation());
        }
    }

    /**
     * Decides by the same maximum test, so a divider dragged to the end counts as hidden.
     */
    public void toggleSecondView() {
        if (getDividerLocation() >= getMaximumDividerLocation()) {
            showSecondView();
        } else {
            hideSecondView();
        }
    }

}
