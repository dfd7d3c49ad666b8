/*
 * Lets a view produce a session entry and push it into the current project's history. It also
 * reports the view's position, defaulting to the main position.
 */
package com.cysalix.rflow.core.base;

import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.ui.common.view.View;
import com.cysalix.rflow.ui.common.view.ViewTabbedPane;
import com.cysalix.rflow.ui.view.ViewPosition;

public interface SessionEntrySupplier {

    SessionEntry getSessionEntry(boolean isEnabledCheck);

    default void saveSessionEntryToHistory() {
        // The true argument is passed through to the implementation; a null result means nothing
        // is recorded.
        SessionEntry sessionEntry = getSessionEntry(true);
        if (sessionEntry != null) {
            Rflow.project().getSessionEntryHistory().add(sessionEntry);
        }
    }

    default ViewPosition getViewPosition() {
        // Only a View placed in a tabbed pane has its position looked up; anything else reports
        // the main position.
        if (this instanceof View) {
            ViewTabbedPane pane = ((View) this).getParentTabbedPane();
            if (pane != null) {
                return Rflow.mainView().getPosition(pane, ViewPosition.MAIN);
            }
        }
        return ViewPosition.MAIN;
    }

}
