/*
 * Shows an R graphics device view that adapts its tab to the tabbed pane holding it and closes on
 * certain R session events. Unless it is in png mode, it watches hierarchy changes. When the
 * parent pane changes, it reads that pane's settings position, becomes icon-only without a close
 * button at position 1, and stores the position if it is active. Session events are only handled
 * while the view is displayable.
 */
package com.cysalix.rflow.ui.app.r;

import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.core.app.r.base.RInterface;
import com.cysalix.rflow.core.app.r.base.RSessionManager;
import com.cysalix.rflow.core.base.Settings;
import com.cysalix.rflow.ui.app.r.gd.GDView;
import com.cysalix.rflow.ui.common.view.ViewTabbedPane;

import java.awt.Dimension;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;

public class RflowGDView extends GDView implements HierarchyListener, RSessionManager.RSessionEventHandler {
	private ViewTabbedPane parentPane;

	public RflowGDView(RInterface r, Dimension size, boolean png) {
		super(r, size, png);
		if (!png) {
			addHierarchyListener(this);
		}
	}
	
	@Override
	protected void viewDidBecomeDisplayable() {
		super.viewDidBecomeDisplayable();
		com.cysalix.rflow.core.app.r.base.R.sessionManager().addEventHandler(this);
	}
	
	@Override
	protected void viewDidBecomeUndisplayable() {
		super.viewDidBecomeUndisplayable();
		com.cysalix.rflow.core.app.r.base.R.sessionManager().removeEventHandler(this);
	}
	
	@Override
	public void hierarchyChanged(HierarchyEvent e) {
		ViewTabbedPane _pane = getParentTabbedPane();
		// Nothing is done until the view sits inside a tabbed pane.
		if (_pane == null) return;
		
		if (parentPane != _pane) {
			this.parentPane = _pane;
			int pos = Rflow.mainView().getSettingsTabPanePosition(parentPane);
			// position 1 shows the tab as icon only, without close button
			boolean b = (pos == 1);
			setIconOnly(b);
			setCloseButtonHidden(b);
			updateTab();

			// The stored position only changes for the active view, so inactive views moving
			// between panes leave the setting alone.
			if (isActive()) {
				Rflow.settings().putValue(Settings.POSITION_GD, pos); // reflect the last moved position
			}
		}
	}

	@Override
	public void onRSessionEvent(RSessionManager.RSessionEvent event) {
		// Event types 2 and 3 close the tab; other types are ignored.
		switch (event.getType()) {
		case 2:
		case 3:
			closeTab();
			break;
		}
	}
}
