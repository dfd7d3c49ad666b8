/*
 * Base class for one tab that shows an R object. It holds the R interface, the owning browser and
 * the current object, and setRObject stores the object and then calls refresh; getKey uses the
 * object's full name, or the view itself when no object is set.
 */
package com.cysalix.rflow.ui.app.r.object;

import com.cysalix.rflow.core.app.r.base.RInterface;
import com.cysalix.rflow.core.app.r.base.RObject;
import com.cysalix.rflow.ui.common.view.LazyLoadView;

public abstract class RObjectView extends LazyLoadView {

	protected RInterface r;
	private RObjectBrowser browser;
	private RObject rObject;
	
	public RObjectView(RInterface r, RObjectBrowser browser) {
		this.r = r;
		this.browser = browser;
		setClosable(true);
	}

	public void setRObject(RObject object) {
		
		this.rObject = object;
		refresh();
	}

	public RObjectBrowser getBrowser() {
		return browser;
	}

	public RObject getRObject() {
		return rObject;
	}
	
	@Override
	public Object getKey() {
		return rObject == null ? this : rObject.getFullName();
	}
	
	/**
	 * This typically is a memory cleanup chance when changing objects.
	 */
	public void unload() {
		
	}

}
