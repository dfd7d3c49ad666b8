/*
 * Lets the user edit a flow's properties in an OK/Cancel dialog.
 */
package com.cysalix.rflow.ui.flow;

import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.core.flow.FlowModel;
import com.cysalix.rflow.core.flow.FlowProperties;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.common.keyvalue.WidgetFactory;
import com.cysalix.rflow.ui.common.view.Page;
import com.cysalix.rflow.ui.common.view.PagesView;
import com.cysalix.rflow.ui.common.view.PagesViewFactory;

import java.awt.Component;
import java.awt.Dimension;

public class FlowActions {
    
    public static void editFlowProperties(FlowModel flow) {
        
        FlowProperties props = flow.getFlowProperties();
        // The widget edits a copy, so any result other than OK leaves the flow's properties
        // untouched. Only OK copies the edits back through update.
        FlowProperties propsClone = (FlowProperties) props.copy();
        Component widget = WidgetFactory.getInstance().create(propsClone);
        Page page = new Page();
        page.add(widget);
        PagesView view = PagesViewFactory.createOkCancelView(page);
        // The dialog opens over the main frame at 600 by 600.
        view.showDialog(Rflow.mainFrame(), Messages.getString("View.FlowProperties.title"), true, new Dimension(600, 600));
        if(view.getResult() != PagesView.RESULT_OK)
            return;
        props.update(propsClone);
    }
}
