/*
 * Tells handlers that a PagesView has closed; the view gives access to its result.
 */
package com.cysalix.rflow.ui.common.view;

import com.cysalix.rflow.ui.common.event.Event;

public class PagesViewEvent extends Event<PagesViewEventHandler> {

    private PagesView view;

    public PagesViewEvent(PagesView view) {
        this.view = view;
    }

    public PagesView getView() {
        return view;
    }

    @Override
    public void dispatch(PagesViewEventHandler handler) {
        handler.pagesViewDone(this);
    }

}
