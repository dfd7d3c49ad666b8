package com.cysalix.rflow.object;

/**
 * Strings returned by R's typeof(), one per internal SEXP type.
 */
public class RType {

	public static String NILSXP = "NULL";       // NULL
	public static String SYMSXP = "symbol";     // symbols
	public static String LISTSXP = "pairlist";   // "pairlist" nodes (as used for function arguments)
	public static String CLOSXP = "closure";   // closures (functions)
	public static String ENVSXP = "environment"; // environments
	public static String PROMSXP = "promise";   // promises: lazy evaluation objects
	public static String LANGSXP = "language";   // language constructs (special lists)
	public static String SPECIALSXP = "special";  // special functions
	public static String BUILTINSXP = "builtin";  // builtin (internal) functions
	public static String CHARSXP = "char";     // "scalar" string type (internal only)
	public static String LGLSXP = "logical";    // logical vectors
	public static String INTSXP = "integer";    // integer vectors
	public static String REALSXP = "double"; // numeric vectors
	public static String CPLXSXP = "complex";    // complex vectors
	public static String STRSXP = "character";  // character vectors
	public static String DOTSXP = "...";        // dot-dot-dot object
	public static String ANYSXP = "any";        // make "any" args work
	public static String EXPRSXP = "expression";    // expression vectors
	public static String VECSXP = "list";      // list (generic vector)
	public static String EXTPTRSXP = "externalptr"; // external pointer objects
	public static String BCODESXP = "bytecode";   // byte code objects
	public static String WEAKREFSXP = "weakref";   // weak reference objects 
	public static String RAWSXP = "raw";
	public static String S4SXP = "S4";

	/**
	 * Alternate spellings: mode() and class() report "numeric" and "name" where typeof() gives
	 * "double" and "symbol".
	 */
	public static String REALSXPa = "numeric";
	public static String SYMSXPa = "name";
}
