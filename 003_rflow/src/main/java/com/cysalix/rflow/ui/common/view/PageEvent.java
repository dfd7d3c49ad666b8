/*
 * Carries a page and one of three state codes from a page to its handlers, which PagesView uses to
 * refresh buttons or to advance.
 */
package com.cysalix.rflow.ui.common.view;

import com.cysalix.rflow.ui.common.event.Event;

public class PageEvent extends Event<PageEventHandler> {

    /**
     * Sent by the page when what canGoNext returns may have changed.
     */
    public static final int STATE_CHANGED = 0;
    /**
     * Asks the PagesView to advance, as if the user had pressed next.
     */
    public static final int NEXT_REQUESTED = 1;
    /**
     * Sent by PagesView before advancing, so the page can prepare.
     */
    public static final int NEXT_PRESSED = 2;

    private Page page;
    private int state;

    public PageEvent(Page page, int state) {
        this.page = page;
        this.state = state;
    }

    public Page getPage() {
        return page;
    }

    public int getState() {
        return state;
    }

    public boolean isStateChanged() {
        return state == STATE_CHANGED;
    }

    public boolean isNextRequested() {
        return state == NEXT_REQUESTED;
    }

    public boolean isNextPressed() {
        return state == NEXT_PRESSED;
    }

    @Override
    public void dispatch(PageEventHandler handler) {
        handler.onPageEvent(this);
    }
}
