/*
 * Event carrying a changed NodeModel; dispatching it calls the handler's nodeModelChanged with
 * this event.
 */
package com.cysalix.rflow.node;

import com.cysalix.rflow.ui.common.event.Event;

public class NodeModelEvent extends Event<NodeModelEventHandler> {

    private NodeModel model;

    public NodeModelEvent(NodeModel model) {
        this.model = model;
    }

    public NodeModel getModel() {
        return model;
    }

    @Override
    public void dispatch(NodeModelEventHandler handler) {
        handler.nodeModelChanged(this);
    }

}
