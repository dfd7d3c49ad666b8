/*
 * Marks views as moving while a tab is being dragged, calling startMoving when the drag starts and
 * endMoving when it ends on every View within the dragged component.
 */
package com.cysalix.rflow.ui.common.view;

import com.cysalix.rflow.ui.common.component.TabbedPaneDnDHandler;

import java.awt.Component;
import java.awt.Container;

public class ViewTabbedPaneDnDHandler extends TabbedPaneDnDHandler {

	protected void startMovingTab(Component tabbedPane, Component tab) {
		setMoving(true, tab);
	}

	protected void endMovingTab(Component tabbedPane, Component tab) {
		setMoving(false, tab);
	}
	
	/**
	 * Descends through the whole component tree, so Views nested inside the dragged tab are marked
	 * too, not only a top-level View.
	 */
	private void setMoving(boolean moving, Component component) {
		if (component instanceof View) {
			if (moving)
				((View) component).startMoving();
			else
				((View) component).endMoving();
		}
		if (component instanceof Container) {
			Component[] cc = ((Container) component).getComponents();
			for (Component c : cc)
				setMoving(moving, c);
		}
	}
}
