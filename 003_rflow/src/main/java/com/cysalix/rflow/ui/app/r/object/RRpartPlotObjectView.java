/*
 * Draws an rpart tree and then labels its nodes with text(), so both lines go into the single
 * braced plot script.
 */
package com.cysalix.rflow.ui.app.r.object;

import com.cysalix.rflow.core.app.r.base.RInterface;
import com.cysalix.rflow.core.app.r.base.RObject;
import com.cysalix.rflow.core.util.ScriptBuilder;

public class RRpartPlotObjectView extends RPlotObjectView {

    public RRpartPlotObjectView(RInterface r, RObjectBrowser objectBrowser) {
        super(r, objectBrowser);
    }

    public static boolean isViewable(RObject obj) {
        return obj.inherits("rpart");
    }

    @Override
    protected String getPlotRScript() {
        ScriptBuilder sb = new ScriptBuilder();
        String objname = getRObject().getFullName();
        // margin = 0.1 leaves room around the tree so the labels added by text() are not clipped
        // at the edges.
        sb.appendLn("plot(" + objname + ", margin = 0.1)");
        // This must run after plot, because text() adds to the plot already drawn.
        sb.appendLn("text(" + objname + ")");
        return sb.toString();
    }
}
