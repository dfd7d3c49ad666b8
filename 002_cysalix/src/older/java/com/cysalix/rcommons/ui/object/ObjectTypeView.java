/*
 * Base for views that show one R object. refreshView fetches a fresh copy through updateObject and
 * either closes the view on the event dispatch thread when the object is gone or stores the copy.
 * setRObject then runs the subclass's objectChanged on the event dispatch thread.
 */
package com.cysalix.rcommons.ui.object;

import com.cysalix.rcommons.r.RInterface;
import com.cysalix.rcommons.r.RObject;
import com.cysalix.rcommons.ui.view.View;

import javax.swing.SwingUtilities;

public abstract class ObjectTypeView extends View {

	protected RInterface r;
	private RObject rObject;

	public ObjectTypeView(RInterface r) {
		this.r = r;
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

	public void setRObject(RObject rObject) {
		this.rObject = rObject;
		if (SwingUtilities.isEventDispatchThread()) {
			objectChanged();
		} else {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					objectChanged();
				}
			});
		}
	}

	protected abstract void objectChanged();

	public RObject getRObject() {
		return rObject;
	}

	@Override
	public Object getKey() {
		// The full name serves as the key, and a fixed string is used while no object is set.
		return rObject == null ? "rObject" : rObject.getFullName(); //$NON-NLS-1$
	}

	@Override
	public boolean isClosable() {
		return true;
	}

	@Override
	public String getTitle() {
		return rObject == null ? "" : rObject.getName(); //$NON-NLS-1$
	}

}
