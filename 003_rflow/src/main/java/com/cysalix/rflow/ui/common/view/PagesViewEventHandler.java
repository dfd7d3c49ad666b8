/*
 * Callback run when a PagesView closes.
 */
package com.cysalix.rflow.ui.common.view;

import com.cysalix.rflow.ui.common.event.EventHandler;

public interface PagesViewEventHandler extends EventHandler {
    void pagesViewDone(PagesViewEvent e);
}
