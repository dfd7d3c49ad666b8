/*
 * Shows the str() output of an object as text, reusing the print view's capture and display, and
 * accepts every entry except "more objects" rows.
 */
package com.cysalix.rflow.ui.app.r.object;

import com.cysalix.rflow.core.app.r.base.RInterface;
import com.cysalix.rflow.core.app.r.base.RObject;
import com.cysalix.rflow.core.app.r.base.RUtility;

public class RStrObjectView extends RPrintObjectView {

    public static boolean isViewable(RObject obj) {
        String name=obj.getName(false);
        if (name.endsWith("more objects")) return false;
        else return true;
    }

    public RStrObjectView(RInterface r, RObjectBrowser objectBrowser) {
        super(r, objectBrowser);
        setTitle("str");
    }

    @Override
    protected String getScript() {
    	// max.level 1 shows only the top level of nested lists, and list.len 100 lists at most 100
    	// elements per level.
    	return RUtility.function("str", "", getRObject().getFullName(), "max.level", "1", "list.len", "100");
    }
}
