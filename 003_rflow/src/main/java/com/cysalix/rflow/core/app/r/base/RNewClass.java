package com.cysalix.rflow.core.app.r.base;

/***
 * <p>
 * Additional R class name constants.
 * </p>
 */
public class RNewClass { 

    /**
     * Has the same value as RClass.ENVIRONMENT.
     */
    public static final String ENVIRONMENT = "environment";
    
    public static final String REF_OBJECT  = "refObject";
}
