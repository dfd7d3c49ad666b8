/*
 * Holds R's names for its internal SEXP kinds as string constants, each constant named after the
 * SEXP kind it stands for. Code can compare a type name reported by R against these constants.
 */
package com.cysalix.rflow.core.app.r.base;

/**
 * Definitions for R variable type
 *
 */
public class RType {
    /*
     * Type names for R
     */
    public static final String NILSXP = "NULL";
    public static final String SYMSXP = "symbol";
    public static final String LISTSXP = "pairlist";
    public static final String CLOSXP = "closure";
    public static final String ENVSXP = "environment";
    public static final String PROMSXP = "promise";
    public static final String LANGSXP = "language";
    public static final String SPECIALSXP = "special";
    public static final String BUILTINSXP = "builtin";
    public static final String CHARSXP = "char";
    public static final String LGLSXP = "logical";
    public static final String INTSXP = "integer";
    public static final String REALSXP = "double";
    public static final String CPLXSXP = "complex";
    public static final String STRSXP = "character";
    public static final String DOTSXP = "...";
    public static final String ANYSXP = "any";
    public static final String EXPRSXP = "expression";
    public static final String VECSXP = "list";
    public static final String EXTPTRSXP = "externalptr";
    public static final String BCODESXP = "bytecode";
    public static final String WEAKREFSXP = "weakref";
    public static final String RAWSXP = "raw";
    public static final String S4SXP = "S4";

    /*
     * Alternative names for REALSXP and SYMSXP
     */
    public static final String REALSXPa = "numeric";
    /**
     * R's mode() reports "name" for a symbol and "numeric" for a double vector, so a type may
     * arrive in either spelling.
     */
    public static final String SYMSXPa = "name";
}
