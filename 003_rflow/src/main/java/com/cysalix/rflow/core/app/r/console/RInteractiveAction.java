/*
 * Action that RConsole cancels on stop or when R next reads input.
 */
package com.cysalix.rflow.core.app.r.console;

public interface RInteractiveAction {

    public void cancel();

}
