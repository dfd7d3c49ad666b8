/*
 * Loads a view's content once, on first request or first display, and holds back refresh calls
 * until the content is loaded and the view is showing. A held-back refresh runs the next time the
 * view is shown.
 */
package com.cysalix.rflow.ui.common.view;

public abstract class LazyLoadView extends View {
    private boolean isContentLoaded;
    private boolean refreshRequested;

    public boolean isContentLoaded() {
        return isContentLoaded;
    }
    
    protected abstract void loadContent();
    
    public void doLoadContent() {
        if (!isContentLoaded()) {
            loadContent();
            isContentLoaded = true;
        }
    }

    @Override
    protected void viewShown() {
        doLoadContent();
        if (refreshRequested) {
            refresh();
            refreshRequested = false;
        }
        super.viewShown();
    }

    @Override
    public void refresh() {
        // A refresh before loading, or while hidden, only sets the flag, so viewShown can run it
        // once later.
        if (!isContentLoaded() || !isShowing()) {
            refreshRequested = true;
            return;
        }
        super.refresh();
    }
    
}
