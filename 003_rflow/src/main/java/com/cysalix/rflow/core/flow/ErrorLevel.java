/*
 * Severity ranking for flow errors, compared by numeric level.
 */
package com.cysalix.rflow.core.flow;

public enum ErrorLevel {
	
	ERROR(100),
	WARNING(90), 
	INFO(50), 
	NONE(0);
	
	private int level;
	
	private ErrorLevel(int l){
		level = l;
	}
	
    /**
     * A tie keeps this; for example, WARNING.getMaxLevel(INFO) returns WARNING.
     */
    public ErrorLevel getMaxLevel(ErrorLevel l) {
		return level >= l.level ? this : l;
	}
	
    public boolean isHigherThan(ErrorLevel l) {
		return level > l.level;
	}
}
