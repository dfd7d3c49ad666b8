/*
 * A JSplitPane that hides and restores its second component by moving the divider. Pushing the
 * divider to the maximum location hides that side, and moving it back to the last divider location
 * shows it again.
 */
package com.cysalix.rflow.ui.component;

import java.awt.Component;

import javax.swing.JSplitPane;

@SuppressWarnings("serial")
public class RflowSplitPane extends JSplitPane {

	public RflowSplitPane() {
		super();
	}

	public RflowSplitPane(int newOrientation, boolean newContinuousLayout, Component newLeftComponent, Component newRightComponent) {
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

	public void showSecondView() {
		// A divider at or past the maximum counts as hidden. Restoring uses
		// getLastDividerLocation, the location held before the latest move.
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
	 * Uses the same at-maximum test to pick show or hide, so repeated calls alternate between the
	 * two states.
	 */
	public void toggleSecondView() {
		if (getDividerLocation() >= getMaximumDividerLocation()) {
			showSecondView();
		} else {
			hideSecondView();
		}
	}
}
