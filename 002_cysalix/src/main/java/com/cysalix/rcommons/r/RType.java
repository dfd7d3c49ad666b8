package com.cysalix.rcommons.r;

/**
 * Type names as R's typeof() reports them, under the C-level SEXPTYPE constant names, so strings
 * returned from R can be compared against these constants.
 */
public class RType {

	public static final String NILSXP = "NULL";
	public static final String SYMSXP = "symbol"; /* R variable names */
	public static final String LISTSXP = "pairlist"; /* Dotted pair lists */
	public static final String CLOSXP = "closure"; /* Closures */
	public static final String ENVSXP = "environment"; /* Environments */
	public static final String PROMSXP = "promise"; /* Promises: [un]evaluated closure arguments */
	public static final String LANGSXP = "language"; /* Language constructs (special lists) */
	public static final String SPECIALSXP = "special"; /* Special forms */
	public static final String BUILTINSXP = "builtin"; /* Builtin non-special forms */
	public static final String CHARSXP = "char"; /* "scalar" string type (internal only) */
	public static final String LGLSXP = "logical"; /* Logical vectors */
	public static final String INTSXP = "integer"; /* Integer vectors */
	public static final String REALSXP = "double"; /* Real variables */
	public static final String CPLXSXP = "complex"; /* Complex variables */
	public static final String STRSXP = "character"; /* String vectors */
	public static final String DOTSXP = "..."; /* Dot-dot-dot object */
	public static final String ANYSXP = "any"; /* Make "any" args work. Used in specifying types for symbol registration to mean anything is okay */
	public static final String EXPRSXP = "expression"; /* Expression vector */
	public static final String VECSXP = "list"; /* Generic Vector object */
	public static final String EXTPTRSXP = "externalptr"; /* External pointer object */
	public static final String BCODESXP = "bytecode"; /* Byte code object */
	public static final String WEAKREFSXP = "weakref"; /* Weak reference object */
	public static final String RAWSXP = "raw"; /* Raw byte object */
	public static final String S4SXP = "S4";
	
	/**
	 * mode() and class() report double vectors as "numeric", so a check may need this as well as
	 * REALSXP.
	 */
	public static final String REALSXPa = "numeric";

	/**
	 * mode() and class() report symbols as "name" rather than "symbol".
	 */
	public static final String SYMSXPa = "name";
}
