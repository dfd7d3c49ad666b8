/*
 * Hosts one type-specific ObjectTypeView for the current object. Candidate classes in typeViews
 * are tried in order through their static isViewable, called by reflection, and the first that
 * accepts wins. The current inner view is reused when its class wins again; otherwise a new one is
 * built through its (RInterface) constructor. While loaded, the view listens for
 * ObjectUpdatedEvent and refreshes, and it delegates key, closability and title to the inner view
 * when one exists.
 */
package com.cysalix.rcommons.ui.object;

import com.cysalix.rcommons.RCommons;
import com.cysalix.rcommons.r.RInterface;
import com.cysalix.rcommons.r.RObject;
import com.cysalix.rcommons.ui.event.EventManager;
import com.cysalix.rcommons.ui.event.SimpleEvent;
import com.cysalix.rcommons.ui.event.SimpleEventHandler;
import com.cysalix.rcommons.ui.view.View;

import java.awt.BorderLayout;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import javax.swing.SwingUtilities;

@SuppressWarnings("serial")
public class ObjectView extends View implements SimpleEventHandler {

	/**
	 * List order is priority: when several classes accept an object, the earlier one is chosen.
	 */
	private static final List<Class<? extends ObjectTypeView>> DEFAULT_VIEWS = new ArrayList<Class<? extends ObjectTypeView>>();

	static {
		DEFAULT_VIEWS.add(DataObjectView.class);
		DEFAULT_VIEWS.add(FunctionObjectView.class);
		DEFAULT_VIEWS.add(ListObjectView.class);
		DEFAULT_VIEWS.add(PrintObjectView.class);
	}

	/**
	 * Returns a copy, so callers may change their list without touching the defaults.
	 */
	public static List<Class<? extends ObjectTypeView>> getDefaultViews() {
		return new ArrayList<Class<? extends ObjectTypeView>>(DEFAULT_VIEWS);
	}

	private RInterface r;
	/**
	 * Each class needs a public static isViewable(RObject) and a public (RInterface) constructor;
	 * a failure in either is logged and treated as a non-match or skipped.
	 */
	protected List<Class<? extends ObjectTypeView>> typeViews;
	private RObject rObject;
	private ObjectTypeView view;

	public ObjectView(RInterface r) {
		this.r = r;
		this.typeViews = getDefaultViews();
		this.setLayout(new BorderLayout());
	}

	@Override
	public void loadView() {
		// Registration here is undone in unloadView, which also unloads the inner view.
		super.loadView();
		EventManager.getInstance()
				.registerEventHandler(ObjectUpdatedEvent.class, this);
	}

	@Override
	public void unloadView() {
		super.unloadView();
		EventManager.getInstance().removeEventHandler(ObjectUpdatedEvent.class,
				this);
		if (view != null) {
			view.unloadView();
		}
	}

	@Override
	public boolean canRefreshView() {
		return true;
	}

	@Override
	public void refreshView() {
		if (rObject != null) {
			RObject obj = r.client().updateObject(rObject);
			if (obj == null) {
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						closeView();
					}
				});
			} else {
				setRObject(obj);
			}
		}
	}

	/**
	 * Reusing the same class returns early, without any relayout. When no class accepts the
	 * object, or it is null, the inner view becomes null and the panel is left empty. The old view
	 * is unloaded before it is replaced.
	 */
	public void setRObject(RObject rObject) {
		this.rObject = rObject;

		ObjectTypeView newView = null;
		if (rObject != null) {
			for (Class<? extends ObjectTypeView> typeView : typeViews) {
				if (isViewable(typeView, rObject)) {
					if (view != null && typeView.equals(view.getClass())) {
						view.setRObject(rObject);
						return;
					}
					try {
						newView = typeView.getConstructor(RInterface.class)
								.newInstance(r);
					} catch (Exception e) {
						RCommons.LOGGER.log(Level.SEVERE, e.getMessage(), e);
						continue;
					}
					newView.setRObject(rObject);
					break;
				}
			}
		}
		if (view != null) {
			view.unloadView();
		}
		view = newView;

		this.removeAll();
		if (view != null) {
			// removeAll happens at once, but adding the new view and calling its loadView are
			// deferred to the event dispatch thread.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					ObjectView.this.add(view,
							BorderLayout.CENTER);
					ObjectView.this.revalidate();
					ObjectView.this.repaint();
					view.loadView();
				}
			});
		} else {
			this.revalidate();
			this.repaint();
		}
	}

	private boolean isViewable(Class<? extends ObjectTypeView> typeView,
			RObject rObject) {
		try {
			Method m = typeView.getMethod("isViewable", new Class[] { RObject.class }); //$NON-NLS-1$
			// The null receiver works because isViewable must be static.
			return (Boolean) m.invoke(null, new Object[] { rObject });
		} catch (Exception e) {
			RCommons.LOGGER.log(Level.SEVERE, e.getMessage(), e);
			return false;
		}
	}

	public RObject getRObject() {
		return rObject;
	}

	/**
	 * Same first-match rule as setRObject, without building a view; returns null when no class
	 * accepts.
	 */
	public Class<? extends ObjectTypeView> getObjectTypeView(RObject obj) {
		for (Class<? extends ObjectTypeView> typeView : typeViews) {
			if (isViewable(typeView, obj)) {
				return typeView;
			}
		}
		return null;
	}

	@Override
	public Object getKey() {
		// Without an inner view, the key is the class object, so all empty ObjectViews share one
		// key.
		return view == null ? this.getClass() : view.getKey();
	}

	@Override
	public boolean isClosable() {
		return view == null ? true : view.isClosable();
	}

	@Override
	public String getTitle() {
		if (view != null) {
			return view.getTitle();
		}
		return rObject == null ? "" : rObject.getName(); //$NON-NLS-1$
	}

	@Override
	public void onEvent(SimpleEvent e) {
		// Compares exact classes, so subclasses of ObjectUpdatedEvent are ignored.
		if (ObjectUpdatedEvent.class.equals(e.getClass())) {
			refreshView();
		}
	}

}
