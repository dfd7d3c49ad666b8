package com.cysalix.rflow.core.util;

/**
 * Failure while writing XML with {@link XMLWriter}: an I/O error (the cause), or a call that
 * does not fit the open elements.
 */
public class XMLException extends Exception {

    /**
     * Without a cause, the failure is a call that does not fit the open elements.
     */
    public XMLException() {
    }

    public XMLException(Throwable cause) {
        super(cause);
    }
}
