/*
 * Event sent after a selection changes; it carries the model, and dispatch calls selectionChanged
 * on each handler, so handlers read the new selection from the model.
 */
package com.cysalix.rflow.core.common.list;

import com.cysalix.rflow.ui.common.event.Event;

public class GeneralSelectionListEvent extends Event<GeneralSelectionListEventHandler> {

    private GeneralSelectionListModel<?> model;

    public GeneralSelectionListEvent(GeneralSelectionListModel<?> model) {
        this.model = model;
    }

    public GeneralSelectionListModel<?> getModel() { return model; }

    @Override
    public void dispatch(GeneralSelectionListEventHandler eventHandler) {
        eventHandler.selectionChanged(this);
    }
}
