/*
 * Lets components add controls to a toolbar and walks a component tree to find them.
 * configureToolBar recurses into an OpView's content and into every child of a split-pane widget;
 * for a tab-pane widget it uses only the first view, descending into a lazy-load view's content
 * children or calling it directly if it supports toolbars. A null or empty view array adds
 * nothing.
 */
package com.cysalix.rflow.ui.common.view;

import com.cysalix.rflow.node.ui.OpView;
import com.cysalix.rflow.ui.common.keyvalue.SplitPaneWidget;
import com.cysalix.rflow.ui.common.keyvalue.TabPaneWidget;

import java.awt.Component;

import javax.swing.JToolBar;

public interface ToolbarSupport {
	
	public void configureToolbar(JToolBar toolBar);

	public static void configureToolBar(Component c, JToolBar toolBar) {
		if (c instanceof OpView) {
			configureToolBar(((OpView) c).getContent(), toolBar);
		} else if (c instanceof SplitPaneWidget) {
			SplitPaneWidget splitPaneWidget = ((SplitPaneWidget) c);
			for (Component child : splitPaneWidget.getComponentChildren()) {
				configureToolBar(child, toolBar);
			}
		} else if (c instanceof TabPaneWidget) {
			View[] views = ((TabPaneWidget) c).getViews();
			if (views != null && views.length > 0) {
				View rootView = views[0];
				if (rootView instanceof TabPaneWidget.LazyLoadTabView) {
					for (Component child : ((TabPaneWidget.LazyLoadTabView) rootView).getContent().getComponentChildren()) {
						configureToolBar(child, toolBar);
					}
				} else if (rootView instanceof ToolbarSupport) {
					((ToolbarSupport) rootView).configureToolbar(toolBar);
				}
			}
		} else if (c instanceof ToolbarSupport) {
			((ToolbarSupport) c).configureToolbar(toolBar);
		}
	}
}
