/*
 * Shows View components as tabs in a JTabbedPane, each drawn by a Tab component that holds a busy
 * spinner, a title or icon, an error color and an optional close button. Views come in through
 * openView, which, depending on the ViewOpenType, replaces a closable tab, selects an existing tab
 * with the same key, or inserts a new tab; closeTabAt takes them out and asks the view first when
 * prompting. Every change to the selection model runs stateChanged, which records the key in a
 * bounded history, updates action enablement and tab backgrounds, and dispatches a selection
 * event. Mouse input focuses a view on press, closes a tab on middle click, opens a popup on right
 * click and steps through tabs with the wheel. Outside requests to update a tab are queued with
 * invokeLater.
 */
package com.cysalix.rflow.ui.common.view;

import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.core.base.DevelSettings;
import com.cysalix.rflow.core.common.keyvalue.ValueError;
import com.cysalix.rflow.core.common.util.Utility;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.common.component.Actions;
import com.cysalix.rflow.ui.common.component.CloseButton;
import com.cysalix.rflow.ui.common.component.LoggableAction;
import com.cysalix.rflow.ui.common.component.TabbedPaneDnDHandler;
import com.cysalix.rflow.ui.common.event.EventManager;
import com.cysalix.rflow.ui.common.keyvalue.WidgetConstants;
import com.cysalix.rflow.ui.util.PlatformUtility;
import com.cysalix.rflow.ui.util.UIUtility;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.jdesktop.swingx.JXBusyLabel;

public class ViewTabbedPane extends JTabbedPane implements ChangeListener, ContainerListener {

	/**
	 * View 의 탭 컴포넌트
	 */
	protected class Tab extends JPanel {
		private View view;
		private JXBusyLabel busyLabel;
		private JLabel label;
		private CloseButton closeButton;
		private boolean busy;
		/**
		 * Kept so that update can show the error message as the tooltip in place of the normal
		 * one.
		 */
		private ValueError error;
		private CloseButtonAction closeButtonAction = new CloseButtonAction();

		public Tab(View view) {
			super();
			this.view = view;

			setOpaque(false);
			setFocusable(false);

			// busy indicator
			busyLabel = new JXBusyLabel(new Dimension(16, 16));

			// title
			label = new JLabel();
			// The label starts with the pane's font; setBold later derives from whatever font the
			// label currently has.
			refreshFont();
			
			// With hidemode 2, a hidden busy label or close button takes no space and leaves no
			// gap, so a tab that is neither busy nor closable shows only its label.
			MigLayout layout = new MigLayout("insets 0, gap 0 0, hidemode 2");
			setLayout(layout);

			add(busyLabel);
			add(label, "hmin 18, wmin 50, wmax 150");

			// The close button exists only for closable views; otherwise closeButton stays null,
			// and update checks for that.
			if (view.isClosable()) {
				label.setBorder(new EmptyBorder(0, 0, 0, 4));
				closeButton = new CloseButton(14, Color.LIGHT_GRAY, Color.GRAY);
				closeButton.setFocusable(false);
				closeButton.addActionListener(closeButtonAction);
				add(closeButton);
			}

			// update runs once here and again through setBusy(false). The view has already been
			// inserted by the time addNewView builds its Tab, so the index lookup in update
			// succeeds and the tooltip is set.
			update();
			setBusy(false);
		}

		public void refreshFont() {
			label.setFont(ViewTabbedPane.this.getFont());
		}
		
		public void setBold(boolean bold) {
			int style = (bold ? Font.BOLD : Font.PLAIN);
			label.setFont(label.getFont().deriveFont(style));
			repaint();
		}

		public void setBusy(boolean busy) {
			this.busy = busy;
			update();
		}

		public void setValueError(ValueError error) {
			this.error = error;
			// When getErrorColor returns a color, a real error replaces it with a fixed red and a
			// level of 2 with a gray. A null error or a null mapped color stores null under the
			// client property, which clears the strip color.
			Color color = (error == null) ? null : WidgetConstants.getErrorColor(error);
			// 탭의 색깔은 에러만으로는 부족하다
			if (color != null) {
				if (error.isError())
					color = new Color(0xff, 0x46, 0x46);
				else if (error.getLevel() == 2)
					color = new Color(0x82, 0x82, 0x82);
			}
			putClientProperty("substancelaf.tabstripcolor", color);
			update();
		}

		public void update() {
			busyLabel.setVisible(busy);
			busyLabel.setBusy(busy);
			label.setText(view.isIconOnly() ? null : view.getTitle());

			// Returns -1 when the view is not in this pane, for example after removal; tooltip and
			// enabled state are then left as they are.
			int index = getIndexOfView(view);
			// 해당 View 가 탭에 없으면 툴팁/활성 상태는 건너뜀
			if (index >= 0) {
				String toolTip = view.getIconToolTip();
				// Tooltip priority: the error message as HTML, then the view's icon tooltip, then
				// the title when only the icon is shown or the text is wider than the 150-pixel
				// label cap. Example: with no error and no icon tooltip, a 200-pixel title gets a
				// tooltip, and an 80-pixel one gets none.
				if (error != null)
					toolTip = UIUtility.convertToHTML(error.getMessage(true, true));
				else if (toolTip == null && (view.isIconOnly() || label.getPreferredSize().width > 150))
					toolTip = view.getTitle();

				if (StringUtils.isEmpty(toolTip))
					toolTip = null;

				ViewTabbedPane.this.setToolTipTextAt(index, toolTip);
				label.setEnabled(isEnabledAt(index) && !view.isTabDisabled());
			}

			// While busy the spinner takes the icon's place, so the icon is removed.
			if (busy)
				label.setIcon(null);
			else
				label.setIcon(view.getIcon());

			// Dropping wmin for icon-only tabs lets the label shrink to the icon alone instead of
			// being padded to 50 pixels.
			MigLayout layout = (MigLayout) getLayout();
			// ... 없이 아이콘만 보이게
			if (view.isIconOnly())
				layout.setComponentConstraints(label, "hmin 18, wmax 150");
			else
				layout.setComponentConstraints(label, "hmin 18, wmin 50, wmax 150");

			if (closeButton != null)
				closeButton.setVisible(!view.isCloseButtonHidden());

			revalidate();
			repaint();
		}

		/**
		 * Looks up the tab's index when clicked, not when created, because tabs can move. It
		 * closes with prompt true, so the view can refuse.
		 */
		private class CloseButtonAction extends LoggableAction {
			@Override
			public void action(ActionEvent event) {
				ViewTabbedPane vtp = view.getParentTabbedPane();
				if (vtp != null)
					vtp.closeTabAt(vtp.indexOfTabComponent(Tab.this), true);
			}
		}
	}

	/**
	 * Actions that work on a remembered tab index. The pane holds two instances: one follows the
	 * selected tab for keyboard shortcuts, and one is set to the right-clicked tab before the
	 * popup is built.
	 */
	public class TabActions extends Actions {

		public static final String CLOSE = "ViewTabbedPane.CLOSE";
		public static final String REFRESH = "ViewTabbedPane.REFRESH";
		public static final String PREVIOUS_TAB = "ViewTabbedPane.PREVIOUS_TAB";
		public static final String NEXT_TAB = "ViewTabbedPane.NEXT_TAB";
		public static final String FLOAT = "ViewTabbedPane.FLOAT";

		public TabActions() {

			put(CLOSE, new Close());
			put(REFRESH, new Refresh());
			put(PREVIOUS_TAB, new PreviousTab());
			put(NEXT_TAB, new NextTab());
			put(FLOAT, new Float());
		}

		/**
		 * -1 means no tab; Close and Refresh do nothing then.
		 */
		private int index;

		/**
		 * Close and Refresh are enabled only when the index names a view that is closable or
		 * refreshable; any negative index disables both.
		 */
		public void setIndex(int index) {
			this.index = index;

			if (index >= 0) {
				View view = getViewAt(index);
				boolean enabled = (view != null);

				get(CLOSE).setEnabled(enabled && view.isClosable());
				get(REFRESH).setEnabled(enabled && view.canRefreshView());
			} else {
				get(CLOSE).setEnabled(false);
				get(REFRESH).setEnabled(false);
			}
		}

		public boolean isTabSelected() {
			return (index >= 0);
		}

		/**
		 * View-specific actions come first, followed by a separator, then the pane's own actions
		 * from addPopupMenuActions.
		 */
		public JPopupMenu createPopupMenu() {
			JPopupMenu menu = new JPopupMenu();
			if (index >= 0) {
				View view = getViewAt(index);
				if (view != null) {
					List<Action> actionList = view.getPopupMenuActions();
					if (actionList != null && !actionList.isEmpty()) {
						for (Action action : actionList)
							menu.add(action);
						// separator
						menu.addSeparator();
					}
				}
			}
			addPopupMenuActions(this, menu);

			UIUtility.cleanUpPopupMenu(menu);
			return menu;
		}
		
		private class Close extends LoggableAction {
			public Close() {
				super(Messages.getString("Action.close_tab")); //$NON-NLS-1$
				putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_W, UIUtility.MENU_KEY_MASK));
			}
			/**
			 * Goes through closeTabAt(index), which prompts, so a view that declines or is not
			 * closable stays open.
			 */
			public void action(ActionEvent event) {
				if (isTabSelected())
					ViewTabbedPane.this.closeTabAt(index);
			}
		}
		
		private class Refresh extends LoggableAction {
			public Refresh() {
				super(Messages.getString("Action.refresh_latest")); //$NON-NLS-1$
				putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0));
			}

			public void action(ActionEvent event) {
				if (!isTabSelected())
					return;

				View view = getViewAt(index);
				if (view != null) {
					view.refreshView();
					// Refreshes the view and then its tab, so a changed title, icon or busy state
					// appears.
					view.updateTab();
				}
			}
		}
		
		private class PreviousTab extends LoggableAction {
			public PreviousTab() {
				putValue(NAME, Messages.getString("Action.previous_tab")); //$NON-NLS-1$
				putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, PlatformUtility.getAltMask()));
			}
			public void action(ActionEvent event) {
				nextTab(true);
			}
		}
		
		private class NextTab extends LoggableAction {
			public NextTab() {
				putValue(NAME, Messages.getString("Action.next_tab")); //$NON-NLS-1$
				putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, PlatformUtility.getAltMask()));
			}
			public void action(ActionEvent event) {
				nextTab(false);
			}
		}

		/**
		 * Moves from the currently selected index, not from this.index, and clamps at both ends
		 * without wrapping. Example: with three tabs and the last selected, next stays at 2; with
		 * no tabs, -1 becomes 0 and is then clamped to -1.
		 */
		private void nextTab(boolean previous) {
			int i = getSelectedIndex();
			if (previous)
				i--;
			else
				i++;
			if (i < 0)
				i = 0;
			else if (i >= getTabCount())
				i = getTabCount() - 1;
			setSelectedIndex(i);
		}

		/**
		 * tab 1개를 별도로 꺼내는 기능.
		 */
		private class Float extends LoggableAction implements WindowListener {

			public Float() {
				putValue(NAME, Messages.getString("Action.float")); //$NON-NLS-1$
			}

			public void action(ActionEvent event) {
				if (!isTabSelected())
					return;

				View view = getViewAt(index);
				if (view != null) {
					// startMoving and endMoving bracket the removal and re-parenting; the finally
					// block ends the move even if building the dialog throws.
					view.startMoving();
					try {
						ViewTabbedPane.this.closeTabAt(index);

						Window parentWindow = SwingUtilities.windowForComponent(ViewTabbedPane.this);

						JDialog dialog = new JDialog(parentWindow);
						dialog.setLayout(new BorderLayout());
						dialog.setTitle(view.getTitle());
						dialog.add(view, BorderLayout.CENTER);
						// The dialog takes the view's size from before it was removed.
						dialog.setSize(view.getSize());
						dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
						dialog.setLocationRelativeTo(parentWindow);
						dialog.addWindowListener(this);
						dialog.setVisible(true);

					} finally {
						view.endMoving();
					}
				}
			}

			/**
			 * The only child of the content pane is the view added in action. It is reopened with
			 * OPEN_NEW and selected, so it is appended at the end unless a tab with the same key
			 * is already open, in which case that tab is selected.
			 */
			public void windowClosing(WindowEvent e) {
				JDialog dialog = (JDialog) e.getSource();
				View displayedView = (View) dialog.getContentPane().getComponent(0);

				// 이 tab 을 다시 tabbed pane 의 마지막 위치에 집어넣자.
				ViewTabbedPane.this.openView(displayedView, ViewOpenType.OPEN_NEW, true);
			}

			public void windowActivated(WindowEvent e) {
			}

			public void windowClosed(WindowEvent e) {
			}

			public void windowDeactivated(WindowEvent e) {
			}

			public void windowDeiconified(WindowEvent e) {
			}

			public void windowIconified(WindowEvent e) {
			}

			public void windowOpened(WindowEvent e) {
			}

		}
	}

	/**
	 * Listens to the pane itself; clicks are mapped to tabs through indexAtLocation.
	 */
	private class MouseHandler extends MouseAdapter {

		// @see java.awt.event.MouseAdapter#mousePressed
		public void mousePressed(MouseEvent e) {
			// 주의: indexAtLocation 은 location 이 탭 위가 아니면 -1 을 준다.
			int index = indexAtLocation(e.getPoint().x, e.getPoint().y);
			if (index < 0)
				return;

			// 눌린 탭의 View 에 포커스
			View view = getViewAt(index);
			// Focus is deferred so it runs after the current press has been processed, including
			// any selection change the press triggers.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					view.focus();
				}
			});
		}

		// @see java.awt.event.MouseAdapter#mouseReleased
		public void mouseReleased(MouseEvent e) {

			Point p = e.getPoint();
			int index = indexAtLocation(p.x, p.y);

			if (UIUtility.isMiddleMouseButton(e)) {
				// middle click - close the tab underneath.
				// Nothing will happen if no tab is under the mouse.
				if (index >= 0)
					closeTabAt(index, true);

			} else if (UIUtility.isRightMouseButton(e)) {
				// Done even when index is -1, so a right click off the tabs still shows the menu
				// with Close and Refresh disabled.
				menuActions.setIndex(index);
				JPopupMenu menu = menuActions.createPopupMenu();
				menu.show(ViewTabbedPane.this, p.x, p.y);
			}
		}

		public void mouseWheelMoved(MouseWheelEvent e) {

			// empty 면 tab bounds 라는게 없어서 exception 발생~
			if (getTabCount() == 0)
				return;

			if (e.getScrollType() != MouseWheelEvent.WHEEL_UNIT_SCROLL)
				return;

			// 탭 영역 아래에서의 wheel 은 무시
			Rectangle r = getUI().getTabBounds(ViewTabbedPane.this, 0);
			if (e.getPoint().y > r.y + r.height)
				return;

			// Does not wrap: scrolling past the first or last tab does nothing.
			int i = getSelectedIndex();
			if (e.getWheelRotation() > 0)
				i++;
			else
				i--;
			if (i < 0 || i >= getTabCount())
				return;

			setSelectedIndex(i);
		}
	}

	protected TabActions actions;
	protected TabActions menuActions;
	protected TabbedPaneDnDHandler dnDHandler;
	private final ViewSelectionEvent selectionEvent = new ViewSelectionEvent(this);
	/**
	 * Keys of selected views, oldest first and newest last, capped at ten entries by
	 * saveViewToHistory.
	 */
	private Deque<Object> selectionHistory;

	/**
	 * Drag and Drop 가능한 ViewTabbedPane 생성
	 */
	public ViewTabbedPane() {
		this(true);
	}

	/**
	 * @param enableDnD
	 *            Drag and Drop 가능한 ViewTabbedPane 생성 여부
	 */
	public ViewTabbedPane(boolean enableDnD) {
		// Only actions is installed on the pane for shortcuts; menuActions serves the right-click
		// popup, so setting its index leaves shortcut targets unchanged.
		actions = new TabActions();
		menuActions = new TabActions();
		selectionHistory = new ArrayDeque<Object>();

		setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
		// Listening on the model means every selection change, whether from a click or
		// programmatic, reaches stateChanged.
		getModel().addChangeListener(this);
		addContainerListener(this);

		MouseHandler handler = new MouseHandler();
		addMouseListener(handler);
		addMouseWheelListener(handler);

		actions.installActions(this, false);
		if (enableDnD) {
			installDnDHandler();
		}
	}

	/**
	 * DnDHandler 생성
	 */
	protected TabbedPaneDnDHandler createTabbedPaneDnDHandler() {
		return new ViewTabbedPaneDnDHandler();
	}

	/**
	 * DnDHandler 초기화
	 */
	protected void installDnDHandler() {
		dnDHandler = createTabbedPaneDnDHandler();
		if (dnDHandler != null) {
			dnDHandler.install(this);
		}
	}

	protected Icon getUnreadIcon(View view) {
		return view.getIcon();
	}

	protected void refreshFont() {
		for (int i = 0; i < getTabCount(); i++) {
			Component c = getTabComponentAt(i);
			if (c instanceof Tab)
				((Tab)c).refreshFont();
		}
	}
	
	/**
	 * The newest history entry is the current view's key, so this asks Utility.getFromLast for
	 * position 2 counted from the end, and returns null while fewer than two keys are recorded.
	 */
	public Object getLastSelectionKey() {
		if (selectionHistory.size() > 1)
			return Utility.getFromLast(selectionHistory, 2);
		else
			return null;
	}

	/**
	 * The drag-and-drop target is painted after the tabs so it appears on top of them.
	 */
	public void paint(Graphics g) {
		super.paint(g);
		if (dnDHandler !=null) {
			dnDHandler.drawTarget(g);
		}
	}

	public void requestFocusOnView() {
		View view = getSelectedView();
		if (view != null)
			view.focus();
	}

	/**
	 * Goes from the last tab to the first so that removing a tab does not shift the indices still
	 * to be visited. Because prompt is false, views are not asked, but close-locked views still
	 * stay.
	 */
	public void clear() {
		for (int i = getTabCount() - 1; i >= 0; i--)
			closeTabAt(i, false);
	}

	public TabActions getActions() {
		return actions;
	}

	public void openView(View view) {
		openView(view, ViewOpenType.OPEN_NEW, false);
	}

	/**
	 * @param view
	 *            The view
	 * @param type
	 *            The open type
	 * @param open
	 *            true 면 열린 View 의 탭을 선택.
	 */
	public void openView(View view, ViewOpenType type, boolean open) {
		openView(view, type, open, -1);
	}

	/**
	 * @param view
	 *            The view
	 * @param type
	 *            The open type
	 * @param open
	 *            true 면 열린 View 의 탭을 선택.
	 * @param tab
	 *            열릴 index (-1 이면 type 에 따라 현재 선택된 index 또는 마지막)
	 */
	public void openView(View view, ViewOpenType type, boolean open, int tab) {
		boolean newTab = false;
		// If the key is open in another tab, the selected tab is closed without asking and the
		// existing tab is selected. Example: tabs [A,B,C] with B selected, opening C's key closes
		// B, and C is selected at index 1.
		if (type == ViewOpenType.OPEN_OR_MOVE) {
			int i = getIndexOfKey(view.getKey());
			if (i >= 0) {
				// 이미 선택된 탭이면 아무것도 하지 않는다.
				if (i == getSelectedIndex())
					return;

				tab = i;
				newTab = true;
				open = true;

				// 이 탭이 열려있었으니 선택 중인 탭은 닫는다.
				i = getSelectedIndex();
				closeTabAt(i, false);
				// 닫힌 탭 때문에 index 가 바뀌었을 수 있다.
				tab = getIndexOfKey(view.getKey());
			}
		}

		/*
		 * 탭 교체
		 */
		if (!newTab && (type == ViewOpenType.OPEN || type == ViewOpenType.OPEN_OR_MOVE)) {
			// 선택된 탭 찾아둠.
			int i = tab;
			if (i < 0)
				i = getSelectedIndex();

			View selectedView = getViewAt(i);
			// 선택된 탭이 closable 이면 교체함.
			if (selectedView != null && selectedView.isClosable()) {
				tab = i;
				addNewView(view, tab);
				newTab = true;

				// 교체된 기존 탭은 한 칸 밀려났으니 닫는다.
				i = tab + 1;
				closeTabAt(i, false);

			}

		}

		/*
		 * key 가 같은 탭 찾음
		 */
		if (!newTab) {
			// OPEN_NEW with the key already open only selects that tab. Any other type that
			// reaches here inserts, even when the key is already open, and an out-of-range index
			// means append.
			int i = getIndexOfKey(view.getKey());
			if (type == ViewOpenType.OPEN_NEW && i >= 0) {
				// 열려있던 탭 선택하도록 index 전달함.
				tab = i;
			} else {
				if (tab < 0 || tab >= getTabCount())
					tab = getTabCount();
				addNewView(view, tab);
			}

		}

		/*
		 * 탭 하나 선택함
		 */
		if (open)
			setSelectedIndex(tab);
	}

	/**
	 * 새 View에 대한 탭을 생성한다.
	 */
	private void addNewView(View view, int index) {
		// 제목과 아이콘은 탭 컴포넌트(Tab)가 표시한다.
		insertTab(null, null, view, null, index);
		setTabComponentAt(index, new Tab(view));
		view.loadView();
	}

	public void closeTabAt(int index) {
		closeTabAt(index, true);
	}

	/**
	 * Out-of-range indices and close-locked views are ignored. With prompt, the view must be
	 * closable and also agree through viewWillClose; without prompt, both checks are skipped.
	 * unloadView runs only after the tab has been removed, and only for a displayable view.
	 */
	public void closeTabAt(int index, boolean prompt) {
		if (index < 0 || index >= getTabCount())
			return;

		View viewToRemove = getViewAt(index);
		if (viewToRemove.isCloseLocked())
			return;

		if ((!prompt || viewToRemove.isClosable()) && (!prompt || viewToRemove.viewWillClose())) {
			if (viewToRemove.isDisplayable()) {
				removeTabAt(index);
				viewToRemove.unloadView();
			}
		}
	}

	/**
	 * Compares by identity; a different View object with an equal key does not match.
	 */
	public int getIndexOfView(View view) {
		for (int i = 0; i < getTabCount(); i++) {
			View v = (View) getComponentAt(i);
			if (v == view)
				return i;
		}
		return -1;
	}

	/**
	 * @param key
	 *            find View by this
	 * @return the index of View OR -1 if not found
	 */
	public int getIndexOfKey(Object key) {
		for (int i = 0; i < getTabCount(); i++) {
			View view = (View) getComponentAt(i);
			Object viewKey = view.getKey();
			if (viewKey != null && viewKey.equals(key))
				return i;
		}
		return -1;
	}

	/**
	 * index 위치 view
	 * 
	 * @param index
	 * @return index 가 범위를 벗어나면 null
	 */
	public View getViewAt(int index) {
		if (index < 0 || index >= getTabCount())
			return null;
		return (View) getComponentAt(index);
	}

	/**
	 * open 한 view 의 list
	 */
	public View[] getViews() {
		View[] used = new View[getTabCount()];
		for (int i = 0; i < used.length; i++)
			used[i] = getViewAt(i);
		return used;
	}

	/**
	 * get current view
	 * 
	 * @return null if there is no selection
	 */
	public View getSelectedView() {
		int index = getSelectedIndex();
		if (index < 0)
			return null;
		return getViewAt(index);
	}

	/**
	 * The update is queued, so calls made off the event thread, or during layout, run later on the
	 * event thread. Nothing happens when the index has no tab component.
	 */
	public void updateTab(int index) {
		final Tab t = (Tab) getTabComponentAt(index);
		if (t != null) {
			UIUtility.invokeLater(new Runnable() {
				public void run() {
					t.update();
				}
			});
		}
	}

	public void updateTabBusy(int index, final boolean busy){
		final Tab t = (Tab)getTabComponentAt(index);
		if (t != null) {
			UIUtility.invokeLater(new Runnable() {
				@Override
				public void run() {
					t.setBusy(busy);
				}
			});
		}
	}
	/**
	 * @param index
	 * @param error
	 *            if null, error highlight is cleared.
	 */
	public void setValueError(int index, final ValueError error) {
		final Tab t = (Tab) getTabComponentAt(index);
		if (t != null) {
			UIUtility.invokeLater(new Runnable() {
				public void run() {
					t.setValueError(error);
				}
			});
		}
	}

	/**
	 * 읽지 않은 View 들이 있는 Tab 색상 오렌지색으로 표시
	 */
	public void refreshTabBackground() {
		// The selected index is read when the task runs, not when it is queued. Unread takes
		// priority over selection: an unread selected tab is still orange.
		UIUtility.invokeLater(new Runnable() {
			public void run() {
				int selectedIndex = getSelectedIndex();

				for (int i = 0; i < getTabCount(); i++) {
					View view = getViewAt(i);
					if (view.isUnread()) {
						setBackgroundAt(i, Color.ORANGE);
					} else if (i == selectedIndex) {
						setBackgroundAt(i, Color.WHITE);
					} else {
						setBackgroundAt(i, Color.LIGHT_GRAY);
					}
				}
			}
		});
	}

	protected void fireViewSelectionChanged() {
		EventManager.getInstance().dispatchEvent(selectionEvent);
	}

	/**
	 * Views without a key are not recorded. A key equal to the newest entry is not added again,
	 * but earlier repeats are kept. Example: [A,B] then selecting A gives [A,B,A]. Past ten
	 * entries, the oldest is dropped.
	 */
	private void saveViewToHistory(View selectedView) {
		if (selectedView != null && selectedView.getKey() != null) {

			Object selectedKey = selectedView.getKey();
			// 직전과 같은 key 는 중복해서 쌓지 않는다.
			if (selectionHistory.isEmpty() || !ObjectUtils.equals(selectionHistory.getLast(), selectedKey))
				selectionHistory.add(selectedKey);

			// 최근 10개까지만 유지
			if (selectionHistory.size() > 10) {
				selectionHistory.removeFirst();
			}

		}
	}

	// interface ChangeListener
	public void stateChanged(ChangeEvent e) {
		// History is updated first so that listeners handling the event can already use
		// getLastSelectionKey. Action enablement follows, and the event is dispatched last.
		View selectedView = getSelectedView();
		saveViewToHistory(selectedView);

		int index = getSelectedIndex();
		actions.setIndex(index);

		// 탭 배경색 갱신
		refreshTabBackground();

		fireViewSelectionChanged();
	}

	// interface ContainerListener
	public void componentAdded(ContainerEvent e) {
	}
	
	// interface ContainerListener
	public void componentRemoved(ContainerEvent e) {
		// Any removed child also dispatches the selection event, so listeners hear about closed
		// tabs even when the selection model reports no change.
		fireViewSelectionChanged();
	}

	@Override
	public void revalidate() {
		super.revalidate();

		for (int i = 0; i < getTabCount(); i++) {
			updateTab(i);
		}
	}

	/**
	 * Close always comes first and Refresh last; Float, with its separator, appears only when the
	 * develop setting for floating tabs is on.
	 */
	protected void addPopupMenuActions(ActionMap actions, JPopupMenu menu) {
		menu.add(actions.get(TabActions.CLOSE));
		menu.addSeparator();
		if (Rflow.develSettings().getValue(DevelSettings.KEY_TAB_FLOAT).booleanValue()) {
			menu.add(actions.get(TabActions.FLOAT));
			menu.addSeparator();
		}
		menu.add(actions.get(TabActions.REFRESH));
	}

}
