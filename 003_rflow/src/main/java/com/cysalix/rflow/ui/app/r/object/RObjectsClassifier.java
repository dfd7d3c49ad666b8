/*
 * Names a category of R objects and tests whether an object belongs to it.
 */
package com.cysalix.rflow.ui.app.r.object;

import com.cysalix.rflow.core.app.r.base.RObject;

public interface RObjectsClassifier {

	String getName();
	boolean accept(RObject rObject);
}
