/*
 * One step of a multi-page flow: a container that wraps a view and links to the page that follows
 * it. PagesView reads hasNextPage, canGoNext, viewWillClose and closePage to drive its buttons and
 * closing. A page talks back to PagesView through page events or by calling next, which walks up
 * its ancestors.
 */
package com.cysalix.rflow.ui.common.view;

import com.cysalix.rflow.ui.common.event.EventSupport;

import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

public class Page extends View {

    private Page nextPage;

    private EventSupport<PageEvent, PageEventHandler> pageEventSupport = new EventSupport<>();

    /**
     * Links the pages in list order: views [A, B, C] give pages A→B→C, and C has no next page, so
     * it shows the finish button.
     */
    public static List<Page> createPages(List<View> views) {
        List<Page> list = new ArrayList<>(views.size());
        for (int i = 0; i < views.size(); ++i) {
            Page prevPage = (i == 0 ? null : list.get(i - 1));
            Page page = new Page(views.get(i));
            list.add(page);

            if (prevPage != null) {
                prevPage.setNextPage(page);
            }
        }
        return list;
    }

    public Page() {

    }

    public Page(View view) {
        this.add(view);
    }

    /**
     * Declared to throw so that an override can fail while building the next page; PagesView.next
     * logs the failure and shows an error dialog.
     */
    public Page getNextPage() throws Exception {
        return nextPage;
    }

    public void setNextPage(Page nextPage) {
        this.nextPage = nextPage;
    }

    public boolean hasNextPage() {
        return nextPage != null;
    }

    /**
     * PagesView enables the next or finish button from this; a page that overrides it should send
     * a STATE_CHANGED event when the answer changes.
     */
    public boolean canGoNext() {
        return true;
    }

    /**
     * Returning false vetoes the closing; result is one of PagesView's RESULT_ constants.
     */
    public boolean viewWillClose(int result) {
        return true;
    }

    public void closePage(int result) {
    }

    /**
     * Every PagesView among the ancestors is asked to advance, not only the nearest one.
     */
    public void next() {
        // Bubble up PagesViews and call for next page
        Container c = getParent();
        while (c != null) {
            if (c instanceof PagesView) {
                ((PagesView)c).next();
            }
            c = c.getParent();
        }
    }

    public void addPageEventHandler(PageEventHandler handler) {
        pageEventSupport.addEventHandler(handler);
    }

    public void removePageEventHandler(PageEventHandler handler) {
        pageEventSupport.removeEventHandler(handler);
    }

    /**
     * Only the page on top of a PagesView's stack has that view as a handler.
     */
    protected void dispatchPageEvent(int state) {
        pageEventSupport.dispatchEvent(new PageEvent(this, state));
    }
}
