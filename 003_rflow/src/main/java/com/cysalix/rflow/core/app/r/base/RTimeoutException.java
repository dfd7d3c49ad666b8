/*
 * Reports an R request that exceeded its timeout, stated in milliseconds.
 */
package com.cysalix.rflow.core.app.r.base;

public class RTimeoutException extends Exception {
    public RTimeoutException(long timeout){
        super("The request to R did not complete within timeout period."+" :"+timeout+"msec");
    }
}
