/*
 * Adds application behaviour to a tab pane of views: tab colours by unread, selected and active
 * state, a popup menu with new-flow, new-graphics and recently-closed-tab actions, drops of a
 * single UI flow node as a new tab, and font size taken from settings. The settings listener is
 * registered only while the pane is displayable (DisplayableHandler) and removed when it stops
 * being displayable. The recently-closed submenu is filled lazily: the pane listens to that
 * submenu's popup and rebuilds its items from the session history each time it opens.
 */
package com.cysalix.rflow.ui.common.view;

import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.core.app.r.base.R;
import com.cysalix.rflow.core.base.SessionEntry;
import com.cysalix.rflow.core.base.Settings;
import com.cysalix.rflow.core.common.keyvalue.ValueChangeEvent;
import com.cysalix.rflow.core.common.keyvalue.ValueChangeEventHandler;
import com.cysalix.rflow.core.feature.history.FlowNodeFlavor;
import com.cysalix.rflow.core.flow.FlowNode;
import com.cysalix.rflow.node.ui.OpTabPagesView;
import com.cysalix.rflow.node.ui.Operation;
import com.cysalix.rflow.node.ui.UINodeModel;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.base.MainFrame;
import com.cysalix.rflow.ui.common.component.ColorMaskedIcon;
import com.cysalix.rflow.ui.common.component.DisplayableListener;
import com.cysalix.rflow.ui.common.component.LoggableAction;
import com.cysalix.rflow.ui.common.component.TabbedPaneDnDHandler;
import com.cysalix.rflow.ui.util.FontSupport;
import com.cysalix.rflow.ui.util.UIUtility;

import java.awt.Color;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.HierarchyEvent;
import java.util.Iterator;
import java.util.List;

import javax.swing.ActionMap;
import javax.swing.Icon;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class RflowViewTabbedPane extends ViewTabbedPane implements PopupMenuListener {

	/**
	 * Whether this pane is the active one; it only changes the background of the selected tab in
	 * refreshTabBackground.
	 */
	private boolean active;
	public static final String OPEN_GD = "OPEN_GD";

	public RflowViewTabbedPane() {
		this(true);
	}

	
	public RflowViewTabbedPane(boolean showBusy) {
		super(showBusy);
		setFocusable(false);
		actions.put(OPEN_GD, new OpenGraphicsDevice());
		menuActions.put(OPEN_GD, new OpenGraphicsDevice());
		setTabLayoutPolicy(JTabbedPane.WRAP_TAB_LAYOUT);
		// Applies the basic font size setting once at construction; later changes arrive through
		// SettingsListener while the pane is displayable.
		refreshFont();
		addHierarchyListener(new DisplayableHandler());
		// Substance look-and-feel colorization for the pane; View.setUnread sets the same property
		// on a view to 1.0 while it is unread.
		putClientProperty("substancelaf.colorizationFactor", 0.8d);
	}
	
	@Override
	protected Icon getUnreadIcon(View compView) {
		// Wraps the view's own icon in a yellow mask at factor 0.4.
		return new ColorMaskedIcon(compView.getIcon(), Color.YELLOW, 0.4f);
	}

	@Override
	protected TabbedPaneDnDHandler createTabbedPaneDnDHandler() {
		return new RflowTabbedPaneDnDHandler();
	}

	public void setActive(boolean active) {
		// Tabs are recoloured only when the flag actually changes.
		if (this.active != active) {
			this.active = active;
			refreshTabBackground();
		}
	}

	@Override
	public void refreshTabBackground() {
		// Runs later through UIUtility.invokeLater and reads the selected index at that time.
		// Unread wins over selection: for three tabs with tab 1 selected, tab 2 unread and active
		// false, the tabs become light gray, white and orange. The selected tab gets a null
		// background (the default) only while the pane is active.
		UIUtility.invokeLater(() -> {
			int index = getSelectedIndex();
			for (int i = 0; i < getTabCount(); i++) {
				if (getViewAt(i).isUnread()) {
					setBackgroundAt(i, Color.ORANGE);
				} else if (i == index) {
					setBackgroundAt(i, active ? null : Color.WHITE);
				} else {
					setBackgroundAt(i, Color.LIGHT_GRAY);
				}
			}
		});
	}

	@Override
	protected void addPopupMenuActions(ActionMap map, JPopupMenu popupMenu) {
		// Menu order: new flow, new graphics, a separator, the superclass items, then the reopen
		// items if the history has any entries.
		popupMenu.add(Rflow.actions().get("NEW_FLOW"));
		popupMenu.add(map.get(OPEN_GD));
		popupMenu.addSeparator();
		super.addPopupMenuActions(map, popupMenu);
		
		// History is checked when the menu is built, so with an empty history neither the reopen
		// item nor the submenu is added.
		if (!Rflow.project().getSessionEntryHistory().isEmpty()) {
			JMenu reopenTab = new JMenu(Messages.getString("Action.recently_closed_tabs"));
			// The submenu starts empty and is filled in popupMenuWillBecomeVisible each time it
			// opens.
			reopenTab.getPopupMenu().addPopupMenuListener(this);
			popupMenu.addSeparator();
			// Takes the first entry the history iterator yields; the isEmpty check above ensures
			// next() has one.
			popupMenu.add(new UndoClosedTab(Rflow.project().getSessionEntryHistory().entriesIterator().next()));
			popupMenu.add(reopenTab);
		}
	}
	
	/**
	 * Reopens one stored session entry, labelled with its title, and removes it from the history
	 * only when openSessionEntry reports success, so a failed reopen keeps the entry.
	 */
	private class UndoClosedTab extends LoggableAction {
		
		private SessionEntry entry;
		
		public UndoClosedTab(SessionEntry entry) {
			this.entry = entry;
			this.putValue(NAME, Messages.getString("Action.reopen_closed_tab") + " (" + entry.getTitle() + ")");
		}
		
		@Override
		public void action(ActionEvent event) {
			if (Rflow.mainView().openSessionEntry(entry, null)) {
				Rflow.project().getSessionEntryHistory().remove(entry);
			}
		}
	}
	
	/**
	 * One item of the recently-closed submenu, with the entry's title and icon; like
	 * UndoClosedTab, it drops the entry from the history only after a successful open.
	 */
	private class ReopenClosedTab extends LoggableAction {
		private SessionEntry entry;

		public ReopenClosedTab(SessionEntry entry) {
			this.entry = entry;
			this.putValue(NAME, entry.getTitle());
			this.putValue(SMALL_ICON, entry.getIcon());
		}

		@Override
		public void action(ActionEvent event) {
			if (Rflow.mainView().openSessionEntry(entry, null)) {
				Rflow.project().getSessionEntryHistory().remove(entry);
			}
		}

	}
	
	private class RflowTabbedPaneDnDHandler extends ViewTabbedPaneDnDHandler {

		@Override
		public ViewTabbedPane getTabbedPane() {
			return (ViewTabbedPane) super.getTabbedPane();
		}

		@Override
		protected boolean canImportAsTab(Transferable t) {
			if (super.canImportAsTab(t)) {
				return true;
			}

			// Besides what the superclass accepts, a transfer qualifies only if it holds exactly
			// one flow node whose model is a UINodeModel; a null list, zero nodes or several nodes
			// are refused.
			List<FlowNode> flowNodes = FlowNodeFlavor.getFlowNodes(t);
			if (flowNodes != null && flowNodes.size() == 1) {
				FlowNode flowNode = flowNodes.get(0);
				if (flowNode.getModel() instanceof UINodeModel) {
					return true;
				}
			}

			return false;
		}

		@Override
		protected boolean importTab(DropTargetDropEvent dtde) {
			if (super.importTab(dtde)) {
				return true;
			}

			// A drop needs a target index of 0 or more; the new OpTabPagesView is built from
			// op.copy() instead of op itself.
			if (getTargetIndex() >=  0) {
				List<FlowNode> flowNodes = FlowNodeFlavor.getFlowNodes(dtde.getTransferable());
				if (flowNodes != null && flowNodes.size() == 1) {
					FlowNode flowNode = flowNodes.get(0);
					if (flowNode.getModel() instanceof UINodeModel) {
						Operation op = ((UINodeModel) flowNode.getModel()).getModel();
						OpTabPagesView view = new OpTabPagesView(op.copy(), null);
						getTabbedPane().openView(view, ViewOpenType.OPEN_NEW, true, getTargetIndex());
						return true;
					}
				}
			}

			return false;
		}

		@Override
		protected boolean canImport(Transferable t) {
			// A top-level drop is handed to MainFrame only while the pane has no tabs; with one or
			// more tabs it is refused.
			if (RflowViewTabbedPane.this.getTabCount() != 0) {
				return false;
			}
			return MainFrame.topLevelCanImport(t);
		}

		@Override
		protected boolean importData(Transferable t) {
			if (RflowViewTabbedPane.this.getTabCount() != 0) {
				return false;
			}
			return MainFrame.handleTopLevelDrop(t);
		}
	}
	
	private class OpenGraphicsDevice extends LoggableAction {
		public OpenGraphicsDevice() {
			super(Messages.getString("Action.new_graphics"));
		}
		
		@Override
		public void action(ActionEvent e) {
			// Sends this command string to the R receiver; no tab is opened here.
			R.receiver().passCommand(".newGraphics()");
		}
	}
	
	@Override
	protected void refreshFont() {
		// Derives the font from the current one and the basic font size setting before the
		// superclass refresh runs.
		setFont(FontSupport.getFont(getFont(), Settings.BASIC_FONT_SIZE));
		super.refreshFont();
	}
	
	private class SettingsListener implements ValueChangeEventHandler {

		@Override
		public void valueChanged(ValueChangeEvent event) {
			// Events for any other settings key are ignored.
			if (Settings.BASIC_FONT_SIZE.equals(event.getKey())) {
				refreshFont();
			}
		}
	}
	  
	private class DisplayableHandler extends DisplayableListener {

		private SettingsListener settingsListener;

		@Override
		protected void didBecomeDisplayable(HierarchyEvent evt) {
			// The null check keeps the listener from being registered twice if the pane becomes
			// displayable again without first becoming undisplayable.
			if (settingsListener == null) {
				settingsListener = new SettingsListener();
				Rflow.settings().addEventHandler(settingsListener);
			}
		}

		@Override
		protected void didBecomeUndisplayable(HierarchyEvent evt) {
			if (settingsListener != null) {
				Rflow.settings().removeEventHandler(settingsListener);
				// Cleared so that the next time the pane becomes displayable a new listener is
				// registered.
				settingsListener = null;
			}
		}
	}

	/**
	 * Hiding or cancelling needs no work, since the items are rebuilt on the next show.
	 */
	@Override
	public void popupMenuCanceled(PopupMenuEvent e) {

	}

	@Override
	public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {

	}
	
	@Override
	public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
		// The source is the submenu's popup, the only one this pane is registered on; its old
		// items are removed and one ReopenClosedTab is added per history entry, in iterator order.
		JPopupMenu reopenTabMenu = (JPopupMenu)e.getSource();
		reopenTabMenu.removeAll();
		Iterator<SessionEntry> it = Rflow.project().getSessionEntryHistory().entriesIterator();
		while (it.hasNext()) {
			SessionEntry entry = it.next();
			reopenTabMenu.add(new ReopenClosedTab(entry));
		}
	}
}
