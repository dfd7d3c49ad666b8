/*
 * String constants naming R classes, spelled and cased exactly as R gives them, so comparisons
 * must use these exact values. For example, "Date" and "POSIXct" keep their capitals, and
 * "data.frame" keeps its dot.
 */
package com.cysalix.rflow.core.app.r.base;

public class RClass {

    public static final String MATRIX         = "matrix";
    public static final String ARRAY          = "array";
    public static final String FUNCTION       = "function";
    public static final String DATAFRAME      = "data.frame";
    public static final String FACTOR         = "factor";
    public static final String DATE           = "Date";
    public static final String POSIX_CT       = "POSIXct";
    public static final String POSIX_LT       = "POSIXlt";
    public static final String NUMERIC        = "numeric";
    public static final String INTEGER        = "integer";
    public static final String COMPLEX        = "complex";
    public static final String LOGICAL        = "logical";
    public static final String CHARACTER      = "character";
    public static final String LIST           = "list";
    public static final String ENVIRONMENT    = "environment";
    public static final String RAW            = "raw";
}
