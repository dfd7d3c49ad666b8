package com.cysalix.rflow.core.util;

/**
 * An operation could not be done; the message is shown to the user, as a warning when
 * {@link #isWarning()} is true, else as an error.
 */
public class OperationFailedException extends Exception {

    private final boolean warning;

    public OperationFailedException(String message) {
        // A failure made with only a message is always shown as an error.
        this(message, false);
    }

    public OperationFailedException(String message, boolean warning) {
        super(message);
        this.warning = warning;
    }

    public boolean isWarning() {
        return warning;
    }
}
