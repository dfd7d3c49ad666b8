/*
 * String constants naming R object classes, spelled as R reports them: matrix, array, function,
 * data frame, factor, the numeric, integer, logical and character types, list and environment.
 */
package com.cysalix.rcommons.r;

public class RClass {
	public static final String MATRIX = "matrix";
	public static final String ARRAY = "array"; 
	public static final String FUNCTION = "function";
	public static final String DATAFRAME = "data.frame";
	public static final String FACTOR = "factor";
	public static final String NUMERIC = "numeric";
	public static final String INTEGER = "integer";
	public static final String LOGICAL = "logical";
	public static final String CHARACTER = "character";
	public static final String LIST = "list";
	public static final String ENVIRONMENT = "environment";
}
