/*
 * Builds the main toolbar: one popup button per non-model child of the current op tree node, then
 * an addon button, an optional tree selector and project buttons. Pressing a node button opens a
 * popup menu for that node. While a popup is open, moving over another node button switches the
 * popup to it, with the shared popupingButton and popup fields tracking which one is shown.
 * Settings, project lifecycle, project list and op manager events restyle the buttons, rebuild
 * them or change which ones are visible.
 */
package com.cysalix.rflow.ui.base;

import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.RflowActions;
import com.cysalix.rflow.core.base.DevelSettings;
import com.cysalix.rflow.core.base.ProjectsManager;
import com.cysalix.rflow.core.base.RflowEventHandler;
import com.cysalix.rflow.core.base.Settings;
import com.cysalix.rflow.core.common.keyvalue.ValueChangeEvent;
import com.cysalix.rflow.core.common.keyvalue.ValueChangeEventHandler;
import com.cysalix.rflow.node.ui.OpManager;
import com.cysalix.rflow.node.ui.OpPopupMenu;
import com.cysalix.rflow.node.ui.OpTreeNode;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.app.r.RUIBuilderView;
import com.cysalix.rflow.ui.common.component.Actions;
import com.cysalix.rflow.ui.common.component.LoggableAction;
import com.cysalix.rflow.ui.common.component.ShapeIconFactory;
import com.cysalix.rflow.ui.common.event.ChangeEvent;
import com.cysalix.rflow.ui.common.event.ChangeEventHandler;
import com.cysalix.rflow.ui.common.view.PagesViewFactory;
import com.cysalix.rflow.ui.common.view.ViewOpenType;
import com.cysalix.rflow.ui.util.UIUtility;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class Bar extends JToolBar
	 implements ValueChangeEventHandler, RflowEventHandler, ChangeEventHandler {
	
	/**
	 * Holds UIBuilder, EditUI and DropDown, looked up by class; the constructor's local actions
	 * variable shadows this field.
	 */
	private BarActions actions = new BarActions();
	
	/**
	 * Button whose popup is currently shown, or null; it drives both the press toggle and hover
	 * switching.
	 */
	private JButton popupingButton;
	private JPopupMenu popup;
	
	/**
	 * One handler instance is shared by every node button, since it reads the source button from
	 * each event.
	 */
	private MouseHandler mouseHandler = new MouseHandler();
	
	//buttons
	private JButton addonButton;
	/**
	 * Kept as fields so lifecycle and change handlers can toggle their visibility later.
	 */
	private JButton saveProjectButton;
	private JButton bookmarkButton;
	
	/**
	 * Create the toolbar of Rflow.
	 */
	public Bar() {
		super();
		
		this.setFloatable(false);
		
		// The addon button marks the boundary for load(): every component before it is a node
		// button that gets replaced.
		addonButton = this.createUINodeButton(OpManager.getInstance().getAddon());
		add(addonButton);
		
		// The tree selector appears only when this development setting is on.
		if (Rflow.develSettings().getValue(DevelSettings.KEY_TOOLBAR_SELECTOR)) {
			final JButton dropDownButton = createButton(actions.get(BarActions.DropDown.class));
			add(dropDownButton);
		}
		
		addSeparator();
		
		// These are application-wide actions fetched by string key, separate from the bar's own
		// actions.
		final RflowActions actions = Rflow.getInstance().getActions();
		
		add(createButton(actions.get("PROJECTS")));
		
		saveProjectButton = createButton(actions.get("SAVE_PROJECT"));
		add(saveProjectButton);
		
		bookmarkButton = createButton(actions.get("BOOKMARK"));
		add(bookmarkButton);
		
		// Runs after every fixed button is added so that the styling pass in refershButtons covers
		// them too.
		load(OpManager.getInstance().getCurrentTreeNode());
		
		Rflow.settings().addEventHandler(this);
		Rflow.getInstance().addRflowEventHandler(this);
		
		ProjectsManager.getInstance().addChangeEventHandler(this);
		OpManager.getInstance().addChangeEventHandler(this);
	}
	
	private JButton createUINodeButton(OpTreeNode node) {
		final JButton button = createButton(new PopupAction(node));
		
		// Pressing opens the popup, and PopupAction.action is empty, so a click has no other
		// effect; motion events enable hover switching.
		UIUtility.insertMouseListener(button, mouseHandler);
		button.addMouseMotionListener(mouseHandler);
		
		return button;
	}
	
	private JButton createButton(Action action) {
		final JButton button = new JButton(action);
		button.setFocusPainted(false);
		return button;
	}
	
	/**
	 * Restyles every button from two settings: hidden labels move the action name into the
	 * tooltip; small icons put text to the right and left-align, large icons put text below and
	 * centre it.
	 */
	private void refershButtons() {
		for (final Component c : getComponents()) {
			if (c instanceof JButton) {
				final JButton b = (JButton) c;
				final Action a = b.getAction();
				
				final boolean small = Rflow.settings().getValue(Settings.TOOLBAR_SMALL_ICON);
				final boolean hide = Rflow.settings().getValue(Settings.TOOLBAR_HIDE_LABEL);
				
				// A button whose action has no value for the chosen key ends up with no icon.
				b.setIcon((Icon) a.getValue(small ? Action.SMALL_ICON : Action.LARGE_ICON_KEY));
				b.setHideActionText(hide);
				b.setToolTipText(hide ? (String) a.getValue(Action.NAME) : null);
				
				if (!hide) {
					if (small) {
						b.setHorizontalTextPosition(SwingConstants.RIGHT);
						b.setVerticalTextPosition(SwingConstants.CENTER);
						b.setHorizontalAlignment(SwingConstants.LEFT);
						b.setAlignmentX(Component.LEFT_ALIGNMENT);
					} else {
						b.setHorizontalTextPosition(SwingConstants.CENTER);
						b.setVerticalTextPosition(SwingConstants.BOTTOM);
						b.setHorizontalAlignment(SwingConstants.CENTER);
						b.setAlignmentX(Component.CENTER_ALIGNMENT);
					}
				} else {
					b.setHorizontalAlignment(SwingConstants.CENTER);
					b.setAlignmentX(Component.CENTER_ALIGNMENT);
				}
			}
		}
		
		revalidate();
		repaint();
	}
	
	private void load(OpTreeNode tn) {
		// getComponents returns an array taken at call time, so removing entries while looping
		// does not skip any.
		for (final Component c : getComponents()) {
			if (c == addonButton) {
				break;
			}
			remove(c);
		}
		
		int index = 0;
		// Inserted at increasing indexes ahead of the addon button. Example: children A, model M,
		// B give A at 0, B at 1, addon at 2.
		for (final OpTreeNode node : tn) {
			if (node.isModel()) {
				//currently we don't allow models in the toolbar
				continue;
			}
			add(createUINodeButton(node), index++);
		}
		
		refershButtons();
	}
	
	private class MouseHandler extends MouseAdapter {
		
		private MouseHandler() {}
		
		private void showPopupMenu(JButton src) {
			final PopupAction action = (PopupAction) src.getAction();
			action.showPopupMenu(src);
		}
		
		@Override
		public void mousePressed(MouseEvent e) {
			final JButton src = (JButton) e.getSource();
			showPopupMenu(src);
		}
		
		@Override
		public void mouseMoved(MouseEvent e) {
			final JButton src = (JButton) e.getSource();
			// Switches only when some other button's popup is already open; with no open popup,
			// hovering does nothing.
			if (popupingButton == null || popupingButton == src) {
				return;
			}
			showPopupMenu(src);
		}
		
	}
	
	private class PopupAction extends LoggableAction implements PopupMenuListener {
		
		private OpTreeNode node;
		private JButton source;
		
		public PopupAction(OpTreeNode node) {
			super();
			this.node = node;
			putValue(Action.NAME, node.getName());
			putValue(Action.SMALL_ICON, node.getSmallIcon());
			putValue(Action.LARGE_ICON_KEY, node.getIcon());
		}
		
		public void showPopupMenu(JButton src) {
			source = src;
			
			// Pressing the button that owns the open popup closes it instead of reopening it.
			if (popupingButton == source) {
				if (popup != null) {
					popupingButton = null;
					popup.setVisible(false);
				}
				return;
			}
			
			popupingButton = source;
			
			// A fresh menu is built on every open, from this node and the main view's current
			// selection.
			popup = OpPopupMenu.createPopupMenu(node, Rflow.mainView().getSelectedItem(), false);
			popup.addPopupMenuListener(this);
			configurePopupMenu(popup);
			
			// A vertical bar shows the popup to the right of the button; a horizontal bar shows it
			// below.
			if (getOrientation() == SwingConstants.VERTICAL) {
				popup.show(source, source.getWidth(), 0);
			} else {
				popup.show(source, 0, source.getHeight());
			}
		}
		
		protected void configurePopupMenu(JPopupMenu popup) {
			// Only the addon folder gets the extra entries for building and managing UIs.
			if (node == OpManager.getInstance().getAddon()) {
				//addon folder
				popup.addSeparator();
				popup.add(actions.get(BarActions.UIBuilder.class));
				popup.add(actions.get(BarActions.EditUI.class));
			}
		}
		
		@Override
		public void action(ActionEvent event) {
			// not used
		}
		
		@Override
		public void popupMenuCanceled(PopupMenuEvent event) {
			//not used
		}
		
		@Override
		public void popupMenuWillBecomeVisible(PopupMenuEvent event) {
			//not used
		}
		
		@Override
		public void popupMenuWillBecomeInvisible(PopupMenuEvent event) {
			// If the popup closes while the pointer is still over its button, popupingButton is
			// kept. A press on that button then takes the toggle path in showPopupMenu and does
			// not reopen the menu. Otherwise it is cleared, so the next press opens normally.
			boolean contains;
			if (source.getMousePosition() == null) {
				contains = false;
			} else {
				contains = true;
			}
			
			if (!contains && popupingButton == source) {
				popupingButton = null;
			}
		}
	}
	
	private class BarActions extends Actions {
		
		public BarActions() {
			super();
			
			put(new UIBuilder());
			put(new EditUI());
			put(new DropDown());
		}
		
		private class UIBuilder extends LoggableAction {
			
			public UIBuilder() {
				super();
				putValue(Action.NAME, Messages.getStringWithDots("Bar.addon.new"));
			}
			
			@Override
			public void action(ActionEvent event) {
				Rflow.mainView().getDefaultFlowPane().openView(
					 new RUIBuilderView()
					, ViewOpenType.OPEN_NEW, true);
			}
		}
		
		private class EditUI extends LoggableAction {
			
			public EditUI() {
				super();
				putValue(Action.NAME, Messages.getStringWithDots("Action.manage"));
			}
			
			@Override
			public void action(ActionEvent event) {
				PagesViewFactory.createCloseOnlyView(new CustomNodeManagerView())
					 .showDialog(Rflow.mainFrame(), Messages.getString("Action.manage"), false
						  , new Dimension(300, 400));
			}
		}
		
		private class DropDown extends LoggableAction {
			
			public DropDown() {
				super();
				// No NAME is set, so the button shows only this shape icon.
				final Icon icon = ShapeIconFactory.create(3
					 , 8, Color.DARK_GRAY);
				putValue(Action.SMALL_ICON, icon);
				putValue(Action.LARGE_ICON_KEY, icon);
			}
			
			@Override
			public void action(ActionEvent event) {
				// The source is the drop-down button; the menu opens just below it.
				final Component c = (Component) event.getSource();
				
				final JPopupMenu menu = new JPopupMenu();
				
				final List<OpTreeNode> nodes = OpManager.getInstance().getTrees();
				final ButtonGroup group = new ButtonGroup();
				for (final OpTreeNode node : nodes) {
					final JRadioButtonMenuItem item = new JRadioButtonMenuItem(new ChangeToolbar(node));
					menu.add(item);
					group.add(item);
					// The radio item for the current tree starts selected; choosing another calls
					// setCurrentTreeNode, and handleChanged reloads the node buttons when
					// OpManager reports a change.
					item.setSelected(OpManager.getInstance().getCurrentTreeNode() == node);
				}
				
				menu.show(c, 0, c.getHeight());
			}
		}
		
		private class ChangeToolbar extends LoggableAction {
			
			private OpTreeNode node;
			
			public ChangeToolbar(OpTreeNode node) {
				super();
				this.node = node;
				putValue(Action.NAME, node.getName());
			}
			
			@Override
			public void action(ActionEvent event) {
				OpManager.getInstance().setCurrentTreeNode(node);
			}
		}
	}
	
	/**
	 * Shown only for a saved project that is not yet in the projects list.
	 */
	private void refreshBookmarkButton() {
		bookmarkButton.setVisible(!Rflow.project().isNewProject() 
			&& !ProjectsManager.getInstance().contains(Rflow.project()));
	}
	
	@Override
	public void valueChanged(ValueChangeEvent e) {
		// Only these two keys affect button appearance; other settings are ignored.
		if (Settings.TOOLBAR_SMALL_ICON.equals(e.getKey())
			 || Settings.TOOLBAR_HIDE_LABEL.equals(e.getKey())) {
			refershButtons();
		}
	}
	
	@Override
	public void rflowWillShutdown() {
	}

	@Override
	public void rflowProjectDidStart() {
		// Save is offered only while the project is still new.
		saveProjectButton.setVisible(Rflow.project().isNewProject());
		
		refreshBookmarkButton();
	}
	
	@Override
	public void rflowProjectWillEnd() {
		//do nothing
	}
	
	@Override
	public void handleChanged(ChangeEvent event) {
		// Dispatches by source identity: a project list change updates the bookmark button, an op
		// manager change rebuilds the node buttons.
		if (event.getSource() == ProjectsManager.getInstance()) {
			refreshBookmarkButton();
		} else if (event.getSource() == OpManager.getInstance()) {
			load(OpManager.getInstance().getCurrentTreeNode());
		}
	}
}
