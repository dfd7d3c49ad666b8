/*
 * Event RConsole dispatches whenever its interactive action changes, carrying the new action,
 * which is null when the action was cleared.
 */
package com.cysalix.rflow.core.app.r.console;

import com.cysalix.rflow.ui.common.event.SimpleEvent;

public class RInteractiveActionEvent extends SimpleEvent {

    private RInteractiveAction rInteractiveAction;

    public RInteractiveActionEvent(RInteractiveAction rInteractiveAction) {
        this.rInteractiveAction = rInteractiveAction;
    }

    public RInteractiveAction getRInteractiveAction() {
        return this.rInteractiveAction;
    }
}
