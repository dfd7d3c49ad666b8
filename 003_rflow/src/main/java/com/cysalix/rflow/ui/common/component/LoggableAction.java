/*
 * Base class for Swing actions that reports each run to one shared logger and shows a wait cursor
 * while the subclass's action runs.
 */
package com.cysalix.rflow.ui.common.component;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 *
 * ActionEvent를 기록할 수 있는 액션.
 *
 */
public abstract class LoggableAction extends AbstractAction {
    public static final String PARAMETER = "logparameter";
    /**
     * Static, so the logger given to setLogger serves every LoggableAction; while it is null
     * nothing is logged.
     */
    private static ActionLogger logger;

    public static void setLogger(ActionLogger logger) {
        LoggableAction.logger = logger;
    }

    public LoggableAction() {
    }

    public LoggableAction(String name) {
        super(name);
    }

    public void doAction() {
        actionPerformed(new ActionEvent(this, 0, ""));
    }

    /**
     * Passes param to the action through the PARAMETER value and puts the previous value back
     * afterwards.
     */
    public void doAction(String param) {
        Object old = getValue(PARAMETER);
        putValue(PARAMETER, param);
        actionPerformed(new ActionEvent(this, 0, ""));
        putValue(PARAMETER, old);
    }

    public void prepareLog(ActionEvent e) {
    }

    public abstract void action(ActionEvent e);

    @Override
    public void actionPerformed(ActionEvent e) {
        // prepareLog runs first so a subclass can update its state before the logger is called.
        prepareLog(e);
        if (logger != null) {
            logger.logAction(this);
        }
        Component comp = null;
        Cursor old = null;
        // doAction uses the action itself as the source, so only events from a Component get the
        // wait cursor; the finally block restores it even if action throws.
        if (e.getSource() instanceof Component) {
            comp = (Component) e.getSource();
            old = comp.getCursor();
            comp.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        }
        try {
            action(e);
        }
        finally {
            if (comp != null) {
                comp.setCursor(old);
            }
        }
    }
}
