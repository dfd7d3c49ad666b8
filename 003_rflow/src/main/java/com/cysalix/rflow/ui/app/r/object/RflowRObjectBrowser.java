/*
 * Ties the object browser's tree presentation to the app settings. The constructor reads the
 * stored mode, and every change through setPresention writes it back, so the next browser starts
 * in the same mode.
 */
package com.cysalix.rflow.ui.app.r.object;

import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.core.app.r.base.RInterface;
import com.cysalix.rflow.core.app.r.base.RObject;
import com.cysalix.rflow.core.base.Settings;

public class RflowRObjectBrowser extends RObjectBrowser {
    public RflowRObjectBrowser(RInterface r, String topName, RObject topObject, RObjectActions objectActions) {
        // The constructor's own setPresention call goes through the override below, so the value
        // just read is also written back.
        super(r, topName, topObject, objectActions);
        // Presentation type: 1 = hierarchical, 0 = flat
        setPresention(Rflow.settings().getValue(Settings.ROBJECT_TREE_PRESENTATION).equals("hierarchical") ? 1 : 0);
    }

    @Override
    public void setPresention(int type) {
        super.setPresention(type);
        // Only 1 maps to "hierarchical"; any other value, not just 0, is stored as "flat".
        String value = type == 1 ? "hierarchical" : "flat";
        Rflow.settings().putValue(Settings.ROBJECT_TREE_PRESENTATION, value);
    }
}
