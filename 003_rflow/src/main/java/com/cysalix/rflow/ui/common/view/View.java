/*
 * Base panel for tab content: holds tab metadata (title, icon, closable, unread and disabled
 * flags), turns Swing component and hierarchy events into lifecycle callbacks for subclasses, and
 * runs background work on a per-view SingleExecutor. Tab operations walk up the parent chain to
 * the enclosing ViewTabbedPane and locate the tab by the root view. Between startMoving and
 * endMoving hierarchy events are ignored, and endMoving reconciles the displayable and shown flags
 * afterwards. refresh runs refreshWork in the background, then refreshWorkDone on success or
 * refreshFailed on error.
 */
package com.cysalix.rflow.ui.common.view;

import com.cysalix.rflow.core.feature.search.SearchResult;
import com.cysalix.rflow.ui.common.component.SingleExecutor;
import com.cysalix.rflow.ui.util.UIUtility;
import com.cysalix.rflow.ui.view.ItemPreviewView;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.SwingWorker;

public class View extends JPanel {
	
	private static final Logger LOGGER= Logger.getLogger(View.class.getName());
	
	protected String title;
	private boolean isClosable;
	private boolean closeLocked;
	private boolean closeButtonHidden;

	private Icon icon = null;
	private String iconToolTip = null;
	private boolean isIconOnly;
	private boolean allowDuplicate;
	
	private boolean unread;
	private boolean tabDisabled;
	
	/**
	 * True between startMoving and endMoving; the hierarchy listener returns early while it is
	 * set.
	 */
	private boolean moving;
	
	/**
	 * The last displayable and showing states reported to subclasses, so each callback fires once
	 * per transition.
	 */
	private boolean wasDisplayable;
	private boolean wasShown;
	
	private WorkerPropertyChangeListener propertyChangeListener;
	
	/**
	 * Created lazily by doBusyWork or getExecutor, and killed when the view stops being
	 * displayable.
	 */
	private SingleExecutor singleExecutor;

	public View() {
		setLayout(new BorderLayout());
		addComponentListener(new ViewAppearListener());
		addHierarchyListener(new ViewHierarchyListener());
	}

	public Object getKey() {
		return this;
	}

	public String getTitle() {
		// A null title reads as the empty string.
		return (title == null) ? "" : title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public boolean isClosable() {
		return isClosable;
	}

	public void setClosable(boolean isClosable) {
		this.isClosable = isClosable;
	}
	
	public boolean isCloseLocked() {
		return closeLocked;
	}

	public void setCloseLocked(boolean closeLocked) {
		this.closeLocked = closeLocked;
	}
	
	public boolean isCloseButtonHidden() {
		return closeButtonHidden;
	}

	public void setCloseButtonHidden(boolean closeButtonHidden) {
		this.closeButtonHidden = closeButtonHidden;
	}

	protected List<Action> getPopupMenuActions() {
		return null;
	}

	public boolean allowDuplicate() {
		return allowDuplicate;
	}

	public void setAllowDuplicate(boolean allowDuplicate) {
		this.allowDuplicate = allowDuplicate;
	}

	public boolean isUnread() {
		return unread;
	}

	public void setUnread(boolean unread) {
		// While showing, a request to mark the view unread is dropped unless a subclass allows it;
		// clearing the mark always goes through.
		if (!canBeUnreadWhenShowing() && unread && isShowing())
			return;
		
		if (this.unread != unread) {
			this.unread = unread;
			updateTab();
			updateTabBackground();
			
			putClientProperty("substancelaf.unread", unread);
			// A null value removes the colorization property, so the factor of 1.0 applies only
			// while unread.
			putClientProperty("substancelaf.colorizationFactor", (unread ? 1.0d : null));
		}
	}
	
	protected boolean canBeUnreadWhenShowing() {
		return false;
	}

	public void setTabDisabled(boolean disabled) {
		if (tabDisabled != disabled) {
			tabDisabled = disabled;
			updateTab();
		}
	}

	public boolean isTabDisabled() {
		return tabDisabled;
	}

	public Icon getIcon() {
		return icon;
	}

	public void setIcon(Icon icon) {
		this.icon = icon;
	}

	public String getIconToolTip() {
		return iconToolTip;
	}

	public void setIconToolTip(String iconToolTip) {
		this.iconToolTip = iconToolTip;
	}

	public boolean isIconOnly() {
		return isIconOnly;
	}

	public void setIconOnly(boolean isIconOnly) {
		this.isIconOnly = isIconOnly;
	}
	
	public Component getFirstFocusComponent() {
		return null;
	}
	
	public void focus() {
		// Falls back to focusing the panel itself when no first component is given.
		Component component = getFirstFocusComponent();
		if (component != null) {
			component.requestFocusInWindow();
		} else {
			requestFocusInWindow();
		}
	}

	public void select(SearchResult result) {
		// default implementation does nothing
	}
	
	public void viewDidAppear() {
		// default implementation does nothing
	}
	
	public void viewDidDisappear() {
		// default implementation does nothing
	}
	
	public void loadView() {
		// default implementation does nothing
	}
	
	public void unloadView() {
		// default implementation does nothing
	}
	
	public boolean viewWillClose() {
		// default implementation does nothing
		return true;
	}
	
	protected void viewDidBecomeDisplayable() {
		// default implementation does nothing
	}
	
	protected void viewDidBecomeUndisplayable() {
		// default implementation does nothing
	}
	
	protected void viewShown() {
		// default implementation does nothing
	}

	protected void viewHidden() {
		// default implementation does nothing
	}
	
	public boolean canRefreshView() {
		return false;
	}
	
	public void refreshView() {
		
	}

	public void closeTab(){
		closeTab(false);
	}

	/**
	 * Does nothing outside a tab pane; the flag is passed inverted to closeTabAt.
	 */
	public void closeTab(boolean displayMessage) {
		ViewTabbedPane pane = getParentTabbedPane();
		if (pane == null) return;
		int index = pane.getIndexOfView(getRootView());
		pane.closeTabAt(index ,!displayMessage);
	}
	
	public ViewTabbedPane getParentTabbedPane() {
		Container parent = getParent();
		while (parent != null) {
			if (parent instanceof ViewTabbedPane) {
				return (ViewTabbedPane) parent;
			}
			parent = parent.getParent();
		}
		return null;
	}
	
	public void clearPreview() {
		ItemPreviewView itemPreviewView = getParentPreviewView();
		if (itemPreviewView == null) return;
		itemPreviewView.clearView();
	}
	
	private ItemPreviewView getParentPreviewView() {
		Container parent = getParent();
		while (parent != null) {
			if (parent instanceof ItemPreviewView) {
				return (ItemPreviewView) parent;
			}
			parent = parent.getParent();
		}
		return null;
	}
	
	/**
	 * Returns the View directly inside the ViewTabbedPane. A non-View container on the way resets
	 * the result to null until another View is met: for this, JPanel, ViewX, pane the walk gives
	 * null, then ViewX, and returns ViewX. With no pane above, the result is null.
	 */
	public View getRootView(){
		Container parent = getParent();
		View view = this;
		while (parent != null) {
			if (parent instanceof ViewTabbedPane) {
				return view;
			} else if (parent instanceof View) {
				view = (View) parent;
			} else {
				view = null;
			}
			parent = parent.getParent();
		}
		return null;
	}

	public void toFront() {
		ViewTabbedPane pane = getParentTabbedPane();
		if (pane == null) return;
		int index = pane.getIndexOfView(getRootView());
		if (index >= 0) {
			pane.setSelectedIndex(index);
		}
	}

	public void startMoving() {
		moving = true;
	}

	public void endMoving() {
		moving = false;
		
		// Schedule this work to be done later.
		UIUtility.invokeLater(new Runnable() {
			@Override
			public void run() {
				// The XOR is true only when the recorded state differs from the current one,
				// catching a transition missed while moving.
				if (wasDisplayable ^ isDisplayable()) {
					wasDisplayable = isDisplayable();
					if (wasDisplayable) {
						viewDidBecomeDisplayable();
					} else {
						viewDidBecomeUndisplayable();
					}
				}
				if (wasShown ^ isShowing()) {
					wasShown = isShowing();
					if (wasShown) {
						viewShown();
					} else {
						viewHidden();
					}
				}
			}
		});
	}

	public void updateTab() {
		ViewTabbedPane pane = getParentTabbedPane();
		if (pane == null) return;
		int index = pane.getIndexOfView(getRootView());
		if (index >= 0) {
			pane.updateTab(index);
		}
	}

	public void busyStatedChanged(boolean started) {
		updateTabBusy(started);
	}

	public void updateTabBusy(boolean started) {
		ViewTabbedPane pane = getParentTabbedPane();
		if (pane == null) return;
		int index = pane.getIndexOfView(getRootView());
		if (index >= 0) {
			pane.updateTabBusy(index, started);
		}
	}
	
	/**
	 * Recolours all tabs of the enclosing pane, not only this view's tab.
	 */
	protected void updateTabBackground() {
		ViewTabbedPane pane = getParentTabbedPane();
		if (pane == null) return;
		pane.refreshTabBackground();
	}
	
	/**
	 * The one shared listener is added to every worker so its state changes drive the tab's busy
	 * indicator; all workers go to the same lazily created executor.
	 */
	protected <R, V> void doBusyWork(SwingWorker<R, V> worker) {
		worker.addPropertyChangeListener(getWorkerPropertyChangeListener());
		if (singleExecutor == null) {
			singleExecutor = new SingleExecutor();
		}
		singleExecutor.submit(worker);
	}

	protected final WorkerPropertyChangeListener getWorkerPropertyChangeListener() {
		if (propertyChangeListener == null) {
			propertyChangeListener = new WorkerPropertyChangeListener();
		}
		return propertyChangeListener;
	}
	
	private class WorkerPropertyChangeListener implements PropertyChangeListener {
		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			// STARTED turns busy on and DONE turns it off; PENDING is ignored.
			if (evt.getPropertyName().equals("state")) {
				if (evt.getNewValue() == SwingWorker.StateValue.STARTED) {
					busyStatedChanged(true);
				} else if (evt.getNewValue() == SwingWorker.StateValue.DONE) {
					busyStatedChanged(false);
				}
			}
		}
	}

	private class ViewAppearListener implements ComponentListener {

		@Override
		public void componentHidden(ComponentEvent e) {
			viewDidDisappear();
		}

		@Override
		public void componentResized(ComponentEvent evt) {
		}

		@Override
		public void componentMoved(ComponentEvent evt) {
		}

		@Override
		public void componentShown(ComponentEvent evt) {
			// Showing a view clears its unread mark before viewDidAppear runs.
			setUnread(false);
		    viewDidAppear();
		}
	}

	private class ViewHierarchyListener implements HierarchyListener {

		@Override
		public void hierarchyChanged(HierarchyEvent evt) {
			if (moving) return;

			if (UIUtility.isDisplayablityChanged(evt)) {
				if (isDisplayable()) {
					if (!wasDisplayable) {
						wasDisplayable = true;
						viewDidBecomeDisplayable();
					}
				} else {
					if (wasDisplayable) {
						wasDisplayable = false;
						// The executor is killed before the subclass is told the view became
						// undisplayable.
						killExecutor();
						viewDidBecomeUndisplayable();
					}
				}
			}
			if (UIUtility.isShowingChanged(evt)) {
				if (isShowing()) {
					if (!wasShown) {
						wasShown = true;
						View.this.viewShown();
					}
				} else {
					if (wasShown) {
						wasShown = false;
						View.this.viewHidden();
					}
				}
			}
		}
	}
	
	public SingleExecutor getExecutor() {
		if (singleExecutor == null) {
			singleExecutor = new SingleExecutor();
		}
		return singleExecutor;
	}
	
	protected void killExecutor() {
		if (singleExecutor != null) {
			singleExecutor.kill();
		}
	}
	
	public void refresh() {
		SwingWorker<?, String> worker = createRefreshWorker();
    	doBusyWork(worker);
	}
	
	/**
	 * Subclasses may return their own worker; the default one routes to refreshWork,
	 * refreshWorkDone and refreshFailed.
	 */
	protected SwingWorker<?, String> createRefreshWorker() {
    	return new ViewRefreshWorker();
	}
	
	protected Object refreshWork() throws Exception {
        return null;
    }

	protected void refreshWorkDone(Object result) {
		
	}

	/**
	 * Only ExecutionException, which wraps an exception thrown by refreshWork, is logged;
	 * cancellation or interruption reaching here is ignored by default.
	 */
	protected void refreshFailed(Exception ex) {
		if (ex instanceof ExecutionException) {
            LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
        }
	}

	protected class ViewRefreshWorker extends SwingWorker<Object, String> {

		@Override
		protected Object doInBackground() throws Exception {
			return refreshWork();
		}

		@Override
		protected void done() {

			// The success flag keeps refreshWorkDone from running after a failed get(), and an
			// exception thrown by refreshWorkDone is not caught by this try.
			Object result = null;
			boolean success = false;
			try {
				result = get();
				success = true;
			} catch (Exception ex) {
				refreshFailed(ex);
			}
			if (success) {
				refreshWorkDone(result);
			}
		}
	}
}
