package com.cysalix.rflow.ui.app.r.object;

import com.cysalix.rflow.core.app.r.base.RClient;
import com.cysalix.rflow.core.app.r.base.RObject;

import java.util.List;

/**
 * Source of objects listed in the object browser.
 */
public interface RObjectsBuilder {
	
	/**
	 * Returns a list of RObjects that can be displayed in the RObject browser
	 * @param r The R client
	 * @return The RObjects to be displayed in the browser
	 */
	List<RObject> getRObjects(RClient r);

}
