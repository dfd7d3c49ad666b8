/*
 * Shows one R object as a set of switchable view tabs and keeps them in step with the R client.
 * setRObject stores a new or re-fetched object and calls refresh. refreshWork picks view classes
 * from RObjectViewMap and reuses existing views of the same class, then refreshWorkDone builds the
 * missing views, lays them out in a ViewSwitchPanel and hands each one the object. Several objects
 * can be shown only when convertObject merges them into a column selection of a shared data frame
 * or matrix.
 */
package com.cysalix.rflow.ui.app.r.object;

import com.cysalix.rflow.core.app.r.base.RInterface;
import com.cysalix.rflow.core.app.r.base.RObject;
import com.cysalix.rflow.core.app.r.base.RObjectViewerSessionEntry;
import com.cysalix.rflow.core.app.r.base.RUtility;
import com.cysalix.rflow.core.base.SessionEntry;
import com.cysalix.rflow.core.base.SessionEntrySupplier;
import com.cysalix.rflow.core.common.util.Utility;
import com.cysalix.rflow.node.ui.OpManager;
import com.cysalix.rflow.node.ui.OpPopupMenu;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.base.Icons;
import com.cysalix.rflow.ui.base.MenuActionProvider;
import com.cysalix.rflow.ui.common.component.LoggableAction;
import com.cysalix.rflow.ui.common.component.ViewSwitchPanel;
import com.cysalix.rflow.ui.common.item.ItemEvent;
import com.cysalix.rflow.ui.common.item.ItemEventHandler;
import com.cysalix.rflow.ui.common.view.View;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Action;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import org.apache.commons.lang3.ArrayUtils;

public class RObjectViewer extends View implements ItemEventHandler, MenuActionProvider, SessionEntrySupplier {
	
	private static final Logger LOGGER = Logger.getLogger(RObjectViewer.class.getName());

	private RObjectViewMap classToViewMap;
	private RInterface r;
	private RObject lastRObject;
	private RObject rObject;
	private List<RObject> rObjects;
	private View view;
	private List<RObjectView> views = new ArrayList<>();
	private UINodeAction nodeAction = new UINodeAction();
	private boolean actionButton = true;
	private boolean autoRefresh = true;
	
	private RObjectBrowser browser;
	
	/**
	 * A single object is returned as is. For several, every object must have the first object's
	 * parent, compared by identity, and that parent must inherit data.frame or matrix; the result
	 * is a new object that selects those columns with drop = FALSE. Example: three columns of a
	 * 100-row frame give dims 100 by 3. Every other case, including an empty list, returns null.
	 */
	public static RObject convertObject(List<RObject> rObjects) {
		if (rObjects.size() == 1) {
			return rObjects.get(0);
		}
		else if (rObjects.size() > 1) {
			RObject parent = rObjects.get(0).getParent();
			if (parent != null && (parent.inherits("data.frame") || parent.inherits("matrix"))) {
				List<String> names = new ArrayList<>(rObjects.size());
				for (RObject ro : rObjects) {
					if (ro.getParent() == parent) {
						names.add(ro.getName(false));
					}
					else {
						names = null;
						break;
					}
				}
				if (names != null) {
					// The combined object copies the parent's type, classes, flag, tip and name
					// validity, so it is routed to the same views as the parent.
					RObject combined = RObject.builder(parent.getFullName() 
							+ "["
							+ ", "
							+ RUtility.combineCharacters(names)
							+ ", drop = FALSE]"
						)
						.setType(parent.getType())
						.setClasses(parent.getClasses())
						.setNewClasses(parent.getNewClasses())
						.setFlag(parent.getFlag())
						.setDim(parent.getDim()[0], names.size())
						.setTip(parent.getTip())
						.setValidName(parent.isValidName())
						.build();
					return combined;
				}
			}
		}
		return null;
	}

	/**
	 * A single object is always viewable; several are viewable only when convertObject can merge
	 * them.
	 */
	public static boolean isViewable(List<RObject> rObjects) {
		if (rObjects == null || rObjects.size() == 0) return false;
		if (rObjects.size() == 1) return true;
		return convertObject(rObjects) != null;
	}
	
	public static RObjectViewer create(RInterface r, List<RObject> rObjects){
		RObject rObject = convertObject(rObjects);
		if (rObject == null) return null;
		return new RObjectViewer(r, rObject, rObjects);
	}
	
	public RObjectViewer(RInterface r, RObject rObject) {
		this.r = r;
		
		classToViewMap = RObjectViewMap.getInstance();
		
		if (rObject != null) {
			setRObject(rObject);
		}
	}
	
	/**
	 * The original list is kept so the action button hands over every selected object rather than
	 * the merged one.
	 */
	public RObjectViewer(RInterface r, RObject rObject, List<RObject> rObjects) {
		this(r, rObject);
		this.rObjects = rObjects;
	}

	public void setActionButton(boolean actionButton) {
		this.actionButton = actionButton;
	}
	
	public boolean isActionButton() {
		return actionButton;
	}
	
	public void setAutoRefresh(boolean autoRefresh) {
		this.autoRefresh = autoRefresh;
	}
	
	public boolean isAutoRefresh() {
		return autoRefresh;
	}
	
	@Override
	protected void viewDidBecomeDisplayable() {
		super.viewDidBecomeDisplayable();
		// The viewer listens only while it is displayable; the undisplay path below removes the
		// handler again.
		r.client().addItemEventHandler(this);
	}
	
	@Override
	protected void viewDidBecomeUndisplayable() {
		super.viewDidBecomeUndisplayable();
		r.client().removeItemEventHandler(this);
		saveSessionEntryToHistory();

		// Each view is unloaded to free memory but stays in the list, so a later refresh can still
		// reuse it.
		for (RObjectView view : views) {
			view.unload();
		}
	}
	
	@Override
	public boolean canRefreshView() {
		return true;
	}
	
	@Override
	public void refreshView() {
		setRObject(null);
	}

	public void setBrowser(RObjectBrowser browser) {
		this.browser = browser;
	}

	public void setRObject(RObject rObject) {
		if (rObject == null) {
			// A null argument refreshes the current object.
			if (this.rObject == null) return;
			// A null result means the client no longer has the object. If the root view can be
			// closed, the tab is closed later on the event thread; otherwise the viewer goes on
			// with a null object and empties itself.
			rObject = r.client().updateObject(this.rObject);
			if (rObject == null && this.getRootView() != null && this.getRootView().isClosable()) {
				// No hope, close this tab.
				SwingUtilities.invokeLater(new Runnable() {
					@Override public void run() {
						closeTab();
					}
				});
				return;
			}
		}
		
		// If rObject is the same, no need to change and refresh.
		if (this.rObject != null && rObject != null && this.rObject.pointerEquals(rObject) && !this.rObject.is("refObject")) return;
		
		// Objects of class refObject skip the sameness check above, so they always refresh. The
		// previous object is kept because refreshWorkDone uses it to decide which tab stays
		// selected.
		lastRObject = this.rObject;
		this.rObject = rObject;
		refresh();
	}
	
	public void clearView() {
		rObject = null;
		refresh();
	}
	
	/**
	 * Calls a static isViewable(RObject) on the view class through reflection; if the class has no
	 * such method or the call throws, the error is logged and the class counts as not viewable.
	 */
	protected boolean isViewable(Class<? extends RObjectView> viewClazz, RObject rObject) {
		try {
			return (Boolean)viewClazz.getMethod("isViewable", RObject.class).invoke(null, rObject);
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
			return false;
		}		
	}
	
	@Override
	protected Object refreshWork() {
		List<Object> workData = new ArrayList<>();
		RObject rObject = this.rObject; // make a local reference.

		if (rObject == null) {
			for (RObjectView view : views) {
				view.unload();
			}
		}
		else {
			r.client().removeNewItem(rObject.getFullName(true));
			List<Class<? extends RObjectView>> newViewClasses = classToViewMap.get(rObject);
			
			// Matched views are taken out of this copy, so each old view is reused at most once.
			List<RObjectView> oldViews = new ArrayList<>(views);
			
			nextViewClass:
			for (Class<? extends RObjectView> newViewClass : newViewClasses) {
				if (!isViewable(newViewClass, rObject)) continue;
				
				Iterator<RObjectView> i = oldViews.iterator();
				while (i.hasNext()) {
					RObjectView oldView = i.next();
					// Views are matched by exact class. Example: old views [data, print] and new
					// classes [data, tree] give work data [old data view, tree class], and the
					// print view is unloaded.
					if (newViewClass.equals(oldView.getClass())) {
						i.remove();
						workData.add(oldView);
						// Search the next new view class.
						continue nextViewClass;
					}
				}
				
				workData.add(newViewClass);
			}
		
			// Views in the oldViews list are no longer used.
			for (RObjectView oldView : oldViews) {
				oldView.unload();
			}
		}
		
		workData.add(rObject); // RObject is in the last element.
		
		return workData;
	}

	@Override
	protected void refreshWorkDone(Object result) {
		// The work list holds, in tab order, reused view instances and view classes still to be
		// built, with the object as its last entry.
		List<Object> workData = Utility.cast(result);
		RObject rObject = Utility.cast(workData.remove(workData.size()-1));
		views.clear();
		for (Object work : workData) {
			if (work instanceof RObjectView) {
				RObjectView view = Utility.cast(work);
				// startMoving is called before a reused view goes into the new panel, and
				// endMoving is called after the layout is redone.
				view.startMoving();
				views.add(view);
			}
			else if (work instanceof Class) {
				try {
					Class<? extends RObjectView> viewClazz = Utility.cast(work);
					// Each view class needs a public constructor taking (RInterface,
					// RObjectBrowser); a class that fails to build is logged and left out.
					Constructor<? extends RObjectView> ctor = viewClazz.getConstructor(RInterface.class, RObjectBrowser.class);
					RObjectView view = ctor.newInstance(r, browser);
					views.add(view);
				}
				catch (Exception e) {
					LOGGER.log(Level.SEVERE, e.getMessage(), e);
				}
			}
		}
		if (views.isEmpty()) {
			view = null;
		}
		else {
			// Keep the previously shown tab selected when the new object is the same one as before.
			boolean notImportantToKeepSelected = lastRObject != null && rObject != null &&
					(lastRObject.isInPreviewEnv() ^ rObject.isInPreviewEnv() &&
							lastRObject.getName(false).equals(rObject.getName(false))
					||
					lastRObject.getFullName().equals(rObject.getFullName())) &&
					ArrayUtils.isEquals(lastRObject.getClasses(), rObject.getClasses());
			ViewSwitchPanel viewSwitchPanel = new ViewSwitchPanel();
			// The flag holds when the classes match and either the full names match or the short
			// names match with exactly one of the two objects in the preview environment. In that
			// case the last view that is still displayable from the old panel is selected; newly
			// built views are in no container yet, so otherwise index 0 is used.
			int remainOldIdx = 0;
			for (int i = 0; i < views.size(); i++) {
				RObjectView aView = views.get(i);
				if (notImportantToKeepSelected && aView.isDisplayable()) {
					remainOldIdx = i;
				}
				viewSwitchPanel.addView(aView);
			}
			viewSwitchPanel.setSelectedIndex(remainOldIdx);
			if (isActionButton()) viewSwitchPanel.addToToolBar(nodeAction);
			view = viewSwitchPanel;
		}
		
		// The content is replaced before endMoving and setRObject, so each view is already in its
		// new panel when it loads the object.
		removeAll();
		if (view != null) add(view, BorderLayout.CENTER);
		revalidate();
		repaint();
		
		for (RObjectView aView : views) {
			aView.endMoving();
		}
		
		if (rObject != null) {
			for (RObjectView aView : views) {
				aView.setRObject(rObject);
			}
		}
	}
	
	public RObject getRObject() {
		return rObject;
	}
	
	@Override
	public Object getKey() {
		return rObject == null ? this : rObject.getFullName();
	}

	@Override
	public boolean isClosable() {
		return true;
	}

	@Override
	public String getTitle() {
		return rObject == null ? "" : rObject.getDisplayTitle();
	}
	
	@Override
	public void itemChanged(ItemEvent event) {
		if (autoRefresh) {
			// Only event types 1 and 2 cause a refresh; other types are ignored.
			switch (event.getType()) {
			case 1:
			case 2:
				refreshView();
			default:
			}
		}
	}
	
	@Override
	public Action getAction(String key) {
		// Only the find action is delegated, to the first showing view that provides menu actions;
		// every other key gives null.
		if ("MENU_ACTION_FIND".equals(key)) {
			for (RObjectView rObjectView : views) {
				if (!rObjectView.isShowing()) continue;
				if (rObjectView instanceof MenuActionProvider) {
					return ((MenuActionProvider)rObjectView).getAction(key);
				}
			}
		}
		return null;
	}
	
	@Override
	public SessionEntry getSessionEntry(boolean includeViewPosition) {
		if (rObject == null) return null;
		// An entry is made only when the view position is requested and an object is shown.
		if (includeViewPosition) return new RObjectViewerSessionEntry(rObject, getViewPosition(), isShowing(), getIcon());
		return null;
	}
	
	private class UINodeAction extends LoggableAction {
		public UINodeAction() {
			putValue(NAME, Messages.getString("Action.op"));
			putValue(SMALL_ICON, Icons.getIcon("16/toolbar_go.png"));
		}

		@Override
		public void action(ActionEvent e) {
			//Export Popup 출력
			RObjectTransferable objectTransferable;
			if(rObjects!=null){//전체 Rob 전송
				objectTransferable = new RObjectTransferable(r, rObjects);
			}else{//선택골라서 Rob전송
				objectTransferable = new RObjectTransferable(r, new RObject[]{getRObject()});
			}
			
			// The popup is built for the current tree node with the wrapped objects as its input,
			// and it opens just below the button that fired the action.
			JPopupMenu menu = OpPopupMenu.createPopupMenu(OpManager.getInstance().getCurrentTreeNode(), objectTransferable, true);
			Component c = (Component)e.getSource();
			menu.show(c, 0, c.getHeight());
		}
	}
}
