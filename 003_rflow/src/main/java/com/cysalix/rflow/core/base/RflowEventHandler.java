/*
 * Callbacks for shutdown and project start or end; the prioritized start callback defaults to
 * doing nothing.
 */
package com.cysalix.rflow.core.base;

import com.cysalix.rflow.ui.common.event.EventHandler;

public interface RflowEventHandler extends EventHandler {

    void rflowWillShutdown();

    void rflowProjectDidStart();

    default void rflowProjectDidStart(int priority) {
    }

    void rflowProjectWillEnd();

}
