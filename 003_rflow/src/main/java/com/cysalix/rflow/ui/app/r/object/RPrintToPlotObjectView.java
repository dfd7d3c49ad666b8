/*
 * Draws lattice ("trellis") and "ggplot" objects, which render when printed rather than plotted,
 * by reusing the plot machinery with a print(...) script.
 */
package com.cysalix.rflow.ui.app.r.object;

import com.cysalix.rflow.core.app.r.base.RInterface;
import com.cysalix.rflow.core.app.r.base.RObject;
import com.google.common.collect.Sets;

import java.util.Set;

public class RPrintToPlotObjectView extends RPlotObjectView {
    private static final Set<String> classes = Sets.newHashSet("trellis", "ggplot");

    public RPrintToPlotObjectView(RInterface r, RObjectBrowser objectBrowser) {
        super(r, objectBrowser);
    }

    public static boolean isViewable(RObject obj) {
        // True when the object inherits any one of the listed classes.
        return obj.inherits(classes);
    }

    @Override
    protected String getPlotRScript() {
        String objname = getRObject().getFullName();
        return "print(" + objname + ")";
    }
}
