/*
 * Shows a column filter's source R object in a table-based preview with the toolbar and the
 * number-of-rows setting removed. Running the preview does not evaluate the given source; it
 * clears the changed flag and fetches the object named by the filter's data setting. The table
 * view is built once, the first time a preview needs it, and bound to the filter model.
 */
package com.cysalix.rflow.ui.app.r;

import com.cysalix.rflow.core.app.r.RColumnFilter;
import com.cysalix.rflow.core.app.r.ROperation;
import com.cysalix.rflow.core.app.r.base.RObject;
import com.cysalix.rflow.core.common.keyvalue.ValueMap;
import com.cysalix.rflow.core.common.keyvalue.WidgetNode;
import com.cysalix.rflow.node.PreviewOption;

import java.awt.Component;

@Deprecated
public class RColumnFilterPreviewView extends RObjectPreviewView {

    public RColumnFilterPreviewView(ValueMap valueMap, WidgetNode widgetNode) {
        this((ROperation)valueMap, widgetNode);
    }

    public RColumnFilterPreviewView(ROperation dataFrame, WidgetNode view) {
        super(dataFrame, view);
        // The inherited toolbar is detached from its container so it is not shown.
        toolBar.getParent().remove(toolBar);
    }

    @Override
    protected boolean supportsPreviewNumber() {
        return false;
    }

    @Override
    protected Component getPreviewRObjectView(RObject rObject) {
        // The view and its bound object are set only on the first call, and later calls return the
        // same view.
        if (null == view) {
            view = new RColumnFilterTableView((RColumnFilter) getModel());
            view.setRObject(rObject);
        }
        return view;
    }

    /**
     * The source and option are ignored; a run only clears the changed state and reloads the
     * preview.
     */
    @Override
    protected void run(String source, PreviewOption option) throws Exception {
        setChanged(false);
        refreshPreview();
    }

    @Override
    protected void refreshPreview() {
        RColumnFilter filter = (RColumnFilter)getModel();
        // The object is looked up by the name held in the filter's data setting.
        RObject rObject = com.cysalix.rflow.core.app.r.base.R.client().getObject(filter.getData());
        setPreview(rObject, true);
    }

    private RColumnFilterTableView view;
  
}
