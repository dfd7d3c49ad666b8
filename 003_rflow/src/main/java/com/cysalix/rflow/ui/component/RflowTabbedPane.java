/*
 * A JTabbedPane that never takes focus, switches tabs with the mouse wheel over the tab strip, and
 * keeps its font at the basic font size from the settings. A hierarchy listener registers a
 * settings listener when the pane becomes displayable and removes it when the pane stops being
 * displayable. Font-size changes therefore reach the pane only while it is displayable.
 */
package com.cysalix.rflow.ui.component;

import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.core.base.Settings;
import com.cysalix.rflow.core.common.keyvalue.ValueChangeEvent;
import com.cysalix.rflow.core.common.keyvalue.ValueChangeEventHandler;
import com.cysalix.rflow.ui.common.util.DisplayableListener;
import com.cysalix.rflow.ui.util.FontSupport;

import java.awt.Rectangle;
import java.awt.event.HierarchyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseWheelEvent;

import javax.swing.JTabbedPane;

@SuppressWarnings("serial")
public class RflowTabbedPane extends JTabbedPane {

	public RflowTabbedPane() {
		super();
		init();
	}

	public RflowTabbedPane(int tabPlacement, int tabLayoutPolicy) {
		super(tabPlacement, tabLayoutPolicy);
		init();
	}

	public RflowTabbedPane(int tabPlacement) {
		super(tabPlacement);
		init();
	}

	private void init() {
		setFocusable(false);
		addMouseWheelListener(new MouseHandler());
		refreshFont();
		// The settings hold the listener only while the pane is displayable, so it doesn't keep
		// a removed pane reachable.
		addHierarchyListener(new DisplayableHandler());
	}

	private class MouseHandler extends MouseAdapter {
		@Override
		public void mouseWheelMoved(MouseWheelEvent e) {
			// This check is also needed because the bounds of tab 0 are read below.
			if (getTabCount() == 0) {
				// no tab
				return;
			}

			if (e.getScrollType() != MouseWheelEvent.WHEEL_UNIT_SCROLL) {
				// this event is NOT unit scrolling
				return;
			}

			// only available with direction "top" and "Bottom"
			Rectangle rec = getUI().getTabBounds(RflowTabbedPane.this, 0);
			// A pointer below the bottom edge of the first tab is over the content area, so the
			// event is ignored.
			if (e.getPoint().y > rec.y + rec.height) {
				// mouse pointer is on body
				return;
			}

			int selectIndex = getSelectedIndex();
			// Positive rotation moves to the next tab, with no wrap-around. For example, with 3
			// tabs and index 2 selected, scrolling forward gives 3, which is out of range, so
			// nothing changes.
			if (e.getWheelRotation() > 0) {
				selectIndex++;
			} else {
				selectIndex--;
			}
			// out of range
			if (selectIndex < 0 || selectIndex >= getTabCount()) {
				return;
			}
			setSelectedIndex(selectIndex);
		}
	}

	private void refreshFont() {
		// Rebuilds the pane's font with FontSupport, using the current font and the
		// BASIC_FONT_SIZE setting.
		setFont(FontSupport.getFont(getFont(), Settings.BASIC_FONT_SIZE));
	}

	private class SettingsListener implements ValueChangeEventHandler {
		@Override
		public void valueChanged(ValueChangeEvent evt) {
			// Only a change to the basic font size triggers a refresh; other setting keys are
			// ignored.
			if (Settings.BASIC_FONT_SIZE.equals(evt.getKey())) {
				RflowTabbedPane.this.refreshFont();
			}
		}
	}

	private class DisplayableHandler extends DisplayableListener {
		private SettingsListener settingsListener;

		@Override
		protected void didBecomeDisplayable(HierarchyEvent e) {
			// The null check stops repeated displayable events from registering a second listener.
			// Removal clears the field, so a later re-add registers again.
			if (settingsListener == null) {
				settingsListener = new SettingsListener();
				Rflow.settings().addEventHandler(settingsListener);
			}
		}

		@Override
		protected void didBecomeUndisplayable(HierarchyEvent e) {
			if (settingsListener != null) {
				Rflow.settings().removeEventHandler(settingsListener);
				settingsListener = null;
			}
		}
	}
}
