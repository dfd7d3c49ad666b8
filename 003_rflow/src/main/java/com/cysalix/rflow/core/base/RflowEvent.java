/*
 * Carries one of three lifecycle codes and, on dispatch, calls the matching RflowEventHandler
 * method; unknown codes are ignored.
 */
package com.cysalix.rflow.core.base;

import com.cysalix.rflow.ui.common.event.Event;

public class RflowEvent extends Event<RflowEventHandler> {

    public static final int SHUTDOWN = 1;

    public static final int PROJECT_START = 2;

    public static final int PROJECT_END = 3;

    private int type;
    private int priority;

    /**
     * Uses -1 as the priority, which means "no priority".
     */
    public RflowEvent(int type) {
        this(type, -1);
    }

    public RflowEvent(int type, int priority) {
        this.type = type;
        this.priority = priority;
    }

    @Override
    public void dispatch(RflowEventHandler handler) {
        switch (type) {
        case SHUTDOWN:
            handler.rflowWillShutdown();
            break;
        case PROJECT_START:
            // A negative priority calls the no-argument callback; zero or more calls the
            // prioritized overload.
            if (priority < 0) {
                handler.rflowProjectDidStart();
            } else {
                handler.rflowProjectDidStart(priority);
            }
            break;
        case PROJECT_END:
            handler.rflowProjectWillEnd();
            break;
        default:
            break;
        }

    }

}
