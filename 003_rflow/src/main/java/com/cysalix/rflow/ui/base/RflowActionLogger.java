/*
 * Logs executed actions at FINE level through a single shared instance. Each message is the
 * action's class name without the package prefix, followed by the optional "logparameter" value of
 * the action.
 */
package com.cysalix.rflow.ui.base;

import com.cysalix.rflow.ui.common.component.ActionLogger;

import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.swing.Action;

public class RflowActionLogger implements ActionLogger {
    
    private static final Logger LOGGER = Logger.getLogger(RflowActionLogger.class.getName());
    private static final RflowActionLogger INSTANCE = new RflowActionLogger();
    private static final String RFLOW_PREFIX = "com.cysalix.rflow.";
    
    public static RflowActionLogger getInstance() {
        return INSTANCE;
    }
    
    private RflowActionLogger() {
    }
    
    @Override
    public void logAction(Action action) {
        // Uses the runtime class name, so the name of an inner action class includes its enclosing
        // class; the parameter must be a String or null.
        log(action.getClass().getName(), (String) action.getValue("logparameter"));
    }

    public void log(String actionName, String param) {
        // A null name logs nothing.
        if (actionName == null)
            return;
        
        String msg = actionName;
        // The package prefix is dropped to shorten messages, e.g. "com.cysalix.rflow.X" becomes
        // "X".
        if (msg.startsWith(RFLOW_PREFIX)) {
            msg = msg.substring(RFLOW_PREFIX.length());
        }
        // With a parameter, the message is name, a space, then the parameter, for example "X p";
        // without one it is the name alone.
        if (param != null) {
            StringBuilder sb = new StringBuilder();
            sb.append(msg);
            sb.append(" ");
            sb.append(param);
            msg = sb.toString();
        }
        LogRecord rec = new LogRecord(Level.FINE, msg);
        // Setting the source class name explicitly stops the record from inferring the calling
        // method itself.
        rec.setSourceClassName("");
        LOGGER.log(rec);
    }

    /**
     * Nothing to release; the method has no effect.
     */
    public void close() {
    }
}
