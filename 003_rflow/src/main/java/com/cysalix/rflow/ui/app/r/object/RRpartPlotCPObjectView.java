/*
 * Shows the complexity-parameter plot of an rpart object with rpart::plotcp, under the title
 * "plotcp", through the inherited plot pipeline.
 */
package com.cysalix.rflow.ui.app.r.object;

import com.cysalix.rflow.core.app.r.base.RInterface;
import com.cysalix.rflow.core.app.r.base.RObject;

public class RRpartPlotCPObjectView extends RPlotObjectView {

    public RRpartPlotCPObjectView(RInterface r, RObjectBrowser objectBrowser) {
        super(r, objectBrowser);
        setTitle("plotcp");
    }

    public static boolean isViewable(RObject obj) {
        return obj.inherits("rpart");
    }

    @Override
    protected String getPlotRScript() {
        String objname = getRObject().getFullName();
        // The namespace prefix calls plotcp without needing rpart to be attached in the R session.
        return "rpart::plotcp(" + objname + ")";
    }
}
