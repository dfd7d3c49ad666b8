/*
 * Builds R source for a one-argument anonymous function, function(x){...}, whose body is the
 * subclass's boolean formula in x. filterType holds the operator that subclasses place between
 * terms.
 */
package com.cysalix.rflow.util;

public abstract class RObjFilter {

	public static final String FILTERTYPE_OR = "||";
	public static final String FILTERTYPE_AND = "&&";
	
	protected String filterType = FILTERTYPE_OR;
	
	public void setFilterType(String type){
		filterType = type;
	}
	
	public abstract String getEvalFormula(String object);
	
	public String getFilterFunction(){
		
		String obj = "x";
		
		String function  = "function(" + obj + "){";
		
		function += getEvalFormula(obj);
		
		function += "}";
		
		return function;
		
	}
}
