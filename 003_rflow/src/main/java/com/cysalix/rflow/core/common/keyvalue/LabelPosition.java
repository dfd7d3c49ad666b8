package com.cysalix.rflow.core.common.keyvalue;

/**
 * String constants used as label placement values.
 */
public class LabelPosition {
	
	public static final String NONE = "none";
	
	public static final String EMPTY ="empty";
	
	public static final String LEFT = "left";
	
	public static final String TOP ="top";
}
