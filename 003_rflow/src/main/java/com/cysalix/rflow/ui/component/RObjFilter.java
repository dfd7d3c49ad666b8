/*
 * Base for filters that emit an R predicate, wrapping a subclass's expression in x into function
 * text of the form function(x){...}. filterType holds the joining operator, which is || unless it
 * is set.
 */
package com.cysalix.rflow.ui.component;

public abstract class RObjFilter {
	public static final String FILTERTYPE_OR = "||";
	public static final String FILTERTYPE_AND = "&&";

	protected String filterType = FILTERTYPE_OR;

	public void setFilterType(String filterType) {
		this.filterType = filterType;
	}

	public String getFilterFunction() {
		String v = "x";
		String ret = "function(" + v + "){";
		ret += getEvalFormula(v);
		ret += "}";
		return ret;
	}

	public abstract String getEvalFormula(String v);
}
