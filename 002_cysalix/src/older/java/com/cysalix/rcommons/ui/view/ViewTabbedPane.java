/*
 * Hosts View components in a Swing tabbed pane, one per tab, each labelled by a custom Tab panel
 * that shows a busy spinner, the title or icon, and a close button if the view is closable. Views
 * enter through openView, which inserts them via addNewView or reuses or replaces an existing tab.
 * They leave through closeTabAt, where viewWillClose can veto before the tab is removed and
 * unloaded. Each model selection change records the view key in a bounded history, retargets the
 * shared TabActions and dispatches a ViewSelectionEvent. The mouse handler closes tabs on middle
 * click, opens per-tab popups on right click and steps through tabs with the wheel.
 */
package com.cysalix.rcommons.ui.view;

import com.cysalix.rcommons.resource.Messages;
import com.cysalix.rcommons.ui.common.Actions;
import com.cysalix.rcommons.ui.common.CloseButton;
import com.cysalix.rcommons.ui.common.LoggableAction;
import com.cysalix.rcommons.ui.common.PlatformUtility;
import com.cysalix.rcommons.ui.common.TabbedPaneDnDHandler;
import com.cysalix.rcommons.ui.common.UIUtility;
import com.cysalix.rcommons.ui.event.EventManager;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.LinkedList;
import java.util.List;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.ObjectUtils;
import org.jdesktop.swingx.JXBusyLabel;

public class ViewTabbedPane extends JTabbedPane implements ChangeListener, ContainerListener
{
	/**
	 * Acts on the selected tab; stateChanged keeps its index in step with the selection.
	 */
	protected TabActions actions = new TabActions();
	/**
	 * Separate instance whose index is set to the right-clicked tab, so popup Close and Refresh
	 * act on that tab without retargeting the selection-bound actions.
	 */
	protected TabActions menuActions = new TabActions();

	private TabbedPaneDnDHandler dnDHandler;
	
	/**
	 * One event instance is reused for every dispatch.
	 */
	private final ViewSelectionEvent selectionEvent = new ViewSelectionEvent(this);
	
	/**
	 * Keys of selected views, most recent last, with consecutive duplicates collapsed and at most
	 * 10 entries kept by saveViewToHistory.
	 */
	private LinkedList<Object> selectionHistory = new LinkedList<Object>();
	
	public ViewTabbedPane()
	{
		super();
		
		setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
		// Listening on the model makes stateChanged run on every selection change.
		getModel().addChangeListener(this);
		addContainerListener(this);

		MouseHandler mouseHandler = new MouseHandler();
		addMouseListener(mouseHandler);
		addMouseWheelListener(mouseHandler);
		
		actions.installActions(this, false);
		
		// Subclasses may return null to disable drag and drop; the constructor and paint both
		// check for null.
		dnDHandler = this.createTabbedPaneDnDHandler();
		if (dnDHandler != null)
		{
			dnDHandler.install(this);
		}
	}
	
	protected TabbedPaneDnDHandler createTabbedPaneDnDHandler()
	{
		return new TabbedPaneDnDHandler();
	}
	
	/**
	 * Hook for unread views; the default returns the normal icon, so unread shows only as a bold
	 * title.
	 */
	protected Icon getUnreadIcon(View view)
	{
		return view.getIcon();
	}
	
	protected void refreshFont()
	{
		for (int i = 0; i < this.getTabCount(); i++)
		{
			Component tab = this.getTabComponentAt(i);
			if (tab instanceof Tab)
			{
				Tab t = (Tab)tab;
				t.refreshFont();
			}
		}
	}

	/**
	 * The last history entry is the current selection, so the one before it is the previous one,
	 * e.g. history [A, B, C] gives B; with fewer than two entries there is none.
	 */
	public Object getLastSelectionKey()
	{
		if (selectionHistory.size() > 1)
		{
			return selectionHistory.get(selectionHistory.size() - 2);
		}
		else
		{
			return null;
		}
	}
	
	public void paint(Graphics g)
	{
		// The drop target is drawn after the normal painting so it sits on top of the tabs.
		super.paint(g);
		
		if (dnDHandler != null)
		{
			dnDHandler.drawTarget(g);
		}
	}
	
	public void requestFocusOnView()
	{
		View view = getSelectedView();
		if (view != null)
		{
			view.focus();
		}
	}
	
	public void clear()
	{
		// Runs from last to first because each removal shifts later tabs down; closability is not
		// checked, but viewWillClose can still keep a tab.
		for (int i = this.getTabCount() - 1; i >= 0; i--)
		{
			closeTabAt(i, false);
		}
	}
	
	public TabActions getActions()
	{
		return actions;
	}

	public void openView(View view)
	{
		openView(view, ViewOpenType.OPEN_NEW, false);
	}

	public void openView(View view, ViewOpenType openType, boolean select)
	{
		openView(view, openType, select, -1);
	}

	/**
	 * OPEN closes the tab at index (default: the selected one) and inserts the new view there.
	 * OPEN_NEW reuses an existing tab with an equal key and does not insert the passed view. Any
	 * other type always inserts, by default at the end.
	 */
	public void openView(View view, ViewOpenType openType, boolean select, int index)
	{
		if (openType == ViewOpenType.OPEN)
		{
			if (index < 0)
			{
				index = this.getSelectedIndex();
			}
			View oldView = getViewAt(index);
			closeTabAt(index, false);
			// In OPEN mode the closed tab's key is removed from the history by value, since the
			// close may have appended the key of a neighbouring tab after it.
			if (oldView != null)
			{
				selectionHistory.removeLastOccurrence(oldView.getKey()); // if 'OPEN', remove the old view key
			}
			addNewView(view, index);
		}
		else
		{
			int oldIndex = getIndexOfKey(view.getKey());
			if (openType == ViewOpenType.OPEN_NEW && oldIndex >= 0)
			{
				index = oldIndex;
			}
			else
			{
				if (index < 0)
				{
					index = this.getTabCount();
				}
				addNewView(view, index);
			}
		}
		if (select)
		{
			// Selection is done last so it targets the inserted or reused tab.
			setSelectedIndex(index);
		}
	}
	
	private void addNewView(View view, int index)
	{
		// The title is null because the Tab component set next draws the label; loadView runs only
		// once the view is in the pane.
		insertTab(null, null, view, null, index);
		this.setTabComponentAt(index, new Tab(view));
		view.loadView();
	}

	public void closeTabAt(int index)
	{
		closeTabAt(index, true);
	}

	public void closeTabAt(int index, boolean checkClosable)
	{
		// Out-of-range indexes, such as -1 from indexOfTabComponent, do nothing.
		if (index < 0 || index >= this.getTabCount())
		{
			return;
		}
		View view = (View)this.getViewAt(index);
		if (!checkClosable || view.isClosable())
		{
			// The view may refuse to close; it is unloaded only after its tab is gone.
			if (view.viewWillClose())
			{
				this.removeTabAt(index);
				view.unloadView();
			}
		}
	}
	
	public int getIndexOfView(View view)
	{
		View v = null;
		for (int i = 0; i < this.getTabCount(); i++)
		{
			v = (View)this.getComponentAt(i);
			if (v == view)
			{
				return i;
			}
		}
		return -1;
	}

	public int getIndexOfKey(Object key)
	{
		View v = null;
		for (int i = 0; i < this.getTabCount(); i++)
		{
			v = (View)this.getComponentAt(i);
			// Views with a null key never match; the first match wins.
			if (v.getKey() != null && v.getKey().equals(key))
			{
				return i;
			}
		}
		return -1;
	}

	public View getViewAt(int index)
	{
		if (index < 0 || index >= this.getTabCount())
		{
			return null;
		}
		return (View)this.getComponentAt(index);
	}

	public View[] getViews()
	{
		View[] views = new View[this.getTabCount()];
		for (int i = 0; i < views.length; i++)
		{
			views[i] = this.getViewAt(i);
		}
		return views;
	}

	public View getSelectedView()
	{
		int index = this.getSelectedIndex();
		if (index < 0)
		{
			return null;
		}
		return getViewAt(index);
	}
	
	public void updateTab(int index)
	{
		Tab tab = (Tab)this.getTabComponentAt(index);
		// Tabs added without addNewView have no Tab component, hence the null check.
		if (tab != null)
		{
			tab.update();
		}
	}
	
	public void updateTabBusy(int index, boolean busy)
	{
		Tab tab = (Tab)this.getTabComponentAt(index);
		if (tab != null)
		{
			tab.setBusy(busy);
		}
	}

	private void fireViewSelectionChanged()
	{
		EventManager.getInstance().dispatchEvent(selectionEvent);
	}

	private void saveViewToHistory(View view)
	{
		if (view == null || view.getKey() == null)
		{
			return;
		}
		
		// Save selection
		Object key = view.getKey();
		// Re-selecting the same key adds nothing, e.g. selecting A, B, B yields [A, B]; an
		// eleventh entry pushes out the oldest.
		if (selectionHistory.isEmpty() || !ObjectUtils.equals(selectionHistory.getLast(), key))
		{
			selectionHistory.add(key);
		}
		if (selectionHistory.size() > 10)
		{
			selectionHistory.removeFirst();
		}
	}
	
	// ChangeListener implementation
	public void stateChanged(ChangeEvent e)
	{
		// History and action state are updated before the event so listeners see them current.
		saveViewToHistory(getSelectedView());
		
		actions.setIndex(this.getSelectedIndex());

		fireViewSelectionChanged();
	}

	// ContainerListener implementation
	public void componentAdded(ContainerEvent e)
	{
	}

	public void componentRemoved(ContainerEvent e)
	{
		// Removing a tab can change the selected view while the selected index stays the same,
		// which the model would not report.
		fireViewSelectionChanged();
	}
	
	public void revalidate()
	{
		super.revalidate();

		// Every revalidation also refreshes each tab's title, icon and tooltip.
		for (int i = 0; i < this.getTabCount(); i++)
		{
			this.updateTab(i);
		}
	}
	
	/**
	 * Subclass hook; the map passed in is the TabActions of the clicked tab.
	 */
	protected void addPopupMenuActions(ActionMap actions, JPopupMenu popupMenu)
	{
		popupMenu.add(actions.get(TabActions.CLOSE));
		popupMenu.addSeparator();
		popupMenu.add(actions.get(TabActions.REFRESH));
	}
	
	public class TabActions extends Actions
	{
		public static final String CLOSE = "ViewTabbedPane.CLOSE";
		public static final String REFRESH = "ViewTabbedPane.REFRESH";
		public static final String PREVIOUS_TAB = "ViewTabbedPane.PREVIOUS_TAB";
		public static final String NEXT_TAB = "ViewTabbedPane.NEXT_TAB";
		
		/**
		 * Tab the actions operate on; Close and Refresh read it when invoked, not when created.
		 */
		private int index;
		
		public TabActions()
		{
			put(CLOSE, new Close());
			put(REFRESH, new Refresh());
			put(PREVIOUS_TAB, new PreviousTab());
			put(NEXT_TAB, new NextTab());
		}
		
		public void setIndex(int index)
		{
			this.index = index;
			
			// A negative index means no tab, so both actions are disabled.
			if (index >= 0)
			{
				View view = (View)ViewTabbedPane.this.getViewAt(index);
				boolean isView = view != null;
				get(CLOSE).setEnabled(isView && view.isClosable());
				get(REFRESH).setEnabled(isView && view.canRefreshView());
			}
			else
			{
				get(CLOSE).setEnabled(false);
				get(REFRESH).setEnabled(false);
			}
		}
		
		public JPopupMenu createPopupMenu()
		{
			JPopupMenu popupMenu = new JPopupMenu();
			
			// View-specific actions come first, followed by a separator and then the common ones.
			if (index >= 0)
			{
				View view = (View)ViewTabbedPane.this.getViewAt(index);
				if (view != null)
				{
					List<Action> popupActions = view.getPopupMenuActions();
					if (popupActions != null && !popupActions.isEmpty())
					{
						for (Action action : popupActions)
						{
							popupMenu.add(action);
						}
						popupMenu.addSeparator();
					}
				}
			}
			
			ViewTabbedPane.this.addPopupMenuActions(this, popupMenu);
			
			UIUtility.cleanUpPopupMenu(popupMenu);
			
			return popupMenu;
		}
		
		/**
		 * Starts from the selected index, not the stored one, and clamps instead of wrapping, e.g.
		 * previous on tab 0 stays on 0.
		 */
		private void nextTab(boolean previous)
		{
			int index = ViewTabbedPane.this.getSelectedIndex();
			if (previous)
			{
				index--;
			}
			else
			{
				index++;
			}
			
			if (index < 0)
			{
				index = 0;
			}
			else if (index >= ViewTabbedPane.this.getTabCount())
			{
				index = getTabCount() - 1;
			}
			
			ViewTabbedPane.this.setSelectedIndex(index);
		}
		
		private class Close extends LoggableAction
		{
			public Close()
			{
				super(Messages.getString("Action.close_tab"));
				putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_W, UIUtility.MENU_KEY_MASK));
			}
			
			public void action(ActionEvent e)
			{
				// Goes through the closability check, unlike clear and OPEN replacement.
				ViewTabbedPane.this.closeTabAt(index);
			}
		}
		
		private class Refresh extends LoggableAction
		{
			public Refresh()
			{
				super(Messages.getString("Action.refresh"));
				putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0));
			}
			
			public void action(ActionEvent e)
			{
				View view = (View)ViewTabbedPane.this.getViewAt(index);
				if (view != null)
				{
					view.refreshView();
					// The tab is updated after refreshing so a changed title or icon shows.
					view.updateTab();
				}
			}
		}
		
		private class PreviousTab extends LoggableAction
		{
			public PreviousTab()
			{
				putValue(Action.NAME, Messages.getString("Action.previous_tab"));
				putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, PlatformUtility.getAltMask()));
			}
			
			public void action(ActionEvent e)
			{
				nextTab(true);
			}
		}
		
		private class NextTab extends LoggableAction
		{
			public NextTab()
			{
				putValue(Action.NAME, Messages.getString("Action.next_tab"));
				putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, PlatformUtility.getAltMask()));
			}
			
			public void action(ActionEvent e)
			{
				nextTab(false);
			}
		}
	}
	
	private class Tab extends JPanel
	{
		private View view;
		
		private JXBusyLabel busyLabel;
		private JLabel label;
		
		private boolean busy;
		
		private CloseButtonAction closeButtonAction = new CloseButtonAction();
		
		public Tab(View view)
		{
			this.view = view;
			
			setOpaque(false);
			
			busyLabel = new JXBusyLabel(new Dimension(16, 16));
			label = new JLabel();
			refreshFont();
			
			// hidemode 2 gives the hidden busy label zero size and no gaps, so idle tabs show no
			// empty space.
			setLayout(new MigLayout("insets 0, gap 0 0, hidemode 2"));
			add(busyLabel);
			add(label, "hmin 18, wmin 50, wmax 150");
			
			if (view.isClosable())
			{
				// Padding separates the label from the close button added after it.
				label.setBorder(new EmptyBorder(0, 0, 0, 4));
				CloseButton close = new CloseButton(14, Color.LIGHT_GRAY, Color.GRAY);
				close.addActionListener(closeButtonAction);
				add(close);
			}
			
			update();
			// Starts idle, which hides the spinner and shows the view's icon.
			setBusy(false);
		}
		
		public void refreshFont()
		{
			// Resets to the pane's plain font; update then re-derives bold or plain from the
			// unread state.
			label.setFont(ViewTabbedPane.this.getFont());
			revalidate();
			repaint();
		}
		
		public void setBusy(boolean busy)
		{
			this.busy = busy;
			
			update();
		}
		
		public void update()
		{
			// Busy
			busyLabel.setVisible(busy);
			busyLabel.setBusy(busy);
			
			// Show Title when not icon only
			if (!view.isIconOnly())
			{
				label.setText(view.getTitle());
			}
			
			// Tooltip
			int index = ViewTabbedPane.this.getIndexOfView(view);
			// The tooltip is set only while the view is in this pane.
			if (index >= 0)
			{
				String tooltip = view.getIconToolTip();
				// The label is capped at 150 pixels, so a wider title may be cut, e.g. 180 pixels
				// wide, and the full title becomes the tooltip.
				if (tooltip == null && (view.isIconOnly() || label.getPreferredSize().width > 150))
				{
					tooltip = view.getTitle();
				}
				ViewTabbedPane.this.setToolTipTextAt(index, tooltip);
			}
			
			if (busy)
			{
				// While busy the spinner takes the icon's place.
				label.setIcon(null);
			}
			else
			{
				if (view.isUnread())
				{
					label.setIcon(getUnreadIcon(view));
				}
				else
				{
					label.setIcon(view.getIcon());
				}
			}
			
			if (view.isUnread())
			{
				// Deriving from the current font keeps its size and family and changes only the
				// weight.
				label.setFont(label.getFont().deriveFont(Font.BOLD));
			}
			else
			{
				label.setFont(label.getFont().deriveFont(Font.PLAIN));
			}
			
			MigLayout layout = (MigLayout) this.getLayout();
			if (view.isIconOnly())
			{
				// Icon-only tabs drop the 50-pixel minimum width so they shrink to the icon.
				layout.setComponentConstraints(label, "hmin 18, wmax 150");
			}
			else
			{
				layout.setComponentConstraints(label, "hmin 18, wmin 50, wmax 150");
			}
			revalidate();
			repaint();
		}
		
		private class CloseButtonAction extends LoggableAction
		{
			public void action(ActionEvent e)
			{
				// The index is looked up on click because drags or closes may have moved this tab.
				ViewTabbedPane.this.closeTabAt(ViewTabbedPane.this.indexOfTabComponent(Tab.this), true);
			}
		}
	}
	
	private class MouseHandler extends MouseAdapter
	{
		public void mouseReleased(MouseEvent e)
		{
			// -1 when the release is not over a tab.
			int index = ViewTabbedPane.this.indexAtLocation(e.getPoint().x, e.getPoint().y);
			if (index < 0)
			{
				return;
			}
			
			if (SwingUtilities.isMiddleMouseButton(e))
			{
				ViewTabbedPane.this.closeTabAt(index, true);
			}
			else if (SwingUtilities.isRightMouseButton(e))
			{
				menuActions.setIndex(index);
				JPopupMenu popupMenu = menuActions.createPopupMenu();
				popupMenu.show(ViewTabbedPane.this, e.getPoint().x, e.getPoint().y);
			}
		}
		
		public void mouseWheelMoved(MouseWheelEvent e)
		{
			if (ViewTabbedPane.this.getTabCount() == 0)
			{
				return;
			}
			
			if (e.getScrollType() != MouseWheelEvent.WHEEL_UNIT_SCROLL)
			{
				return;
			}
			
			// Only react on the tab region.
			Rectangle tabRect = ViewTabbedPane.this.getUI().getTabBounds(ViewTabbedPane.this, 0);
			if (e.getPoint().y > (tabRect.y + tabRect.height))
			{
				return;
			}

			int index = ViewTabbedPane.this.getSelectedIndex();
			if (e.getWheelRotation() > 0)
			{
				index++;
			}
			else
			{
				index--;
			}
			
			// No wrapping: scrolling past the first or last tab does nothing.
			if (index >= 0 && index < ViewTabbedPane.this.getTabCount())
			{
				ViewTabbedPane.this.setSelectedIndex(index);
			}
		}
	}
}
