package com.cysalix.rflow.core.util;

import org.xml.sax.SAXException;

/**
 * Thrown from a SAX handler to stop parsing when the user cancels the read.
 */
public class CancelledSaxException extends SAXException {

    public CancelledSaxException() {
        // The message is fixed; callers tell a cancel by the exception type.
        super("cancelled");
    }
}
