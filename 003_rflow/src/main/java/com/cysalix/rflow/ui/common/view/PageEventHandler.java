/*
 * Callback that a PageEvent delivers itself to.
 */
package com.cysalix.rflow.ui.common.view;

import com.cysalix.rflow.ui.common.event.EventHandler;

public interface PageEventHandler extends EventHandler {
    void onPageEvent(PageEvent e);
}
