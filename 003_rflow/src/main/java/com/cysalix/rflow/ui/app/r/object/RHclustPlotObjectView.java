/*
 * Plots an R object that inherits "hclust" by running plot on the object's full name.
 */
package com.cysalix.rflow.ui.app.r.object;

import com.cysalix.rflow.core.app.r.base.RInterface;
import com.cysalix.rflow.core.app.r.base.RObject;

/**
 * Draws the dendrogram of an hclust object.
 */
public class RHclustPlotObjectView extends RPlotObjectView {

    public RHclustPlotObjectView(RInterface r, RObjectBrowser objectBrowser) {
        super(r, objectBrowser);
    }

    public static boolean isViewable(RObject obj) {
        return obj.inherits("hclust");
    }

    @Override
    protected String getPlotRScript() {
        return "plot(" + getRObject().getFullName() + ")";
    }
}
