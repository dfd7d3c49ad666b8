package com.cysalix.rflow.util;

/**
 * Joins the formulas of all filters with filterType between them; an empty array yields TRUE.
 */
public class CompoundRObjFilter extends RObjFilter {
	private RObjFilter[] filters;
	
	public CompoundRObjFilter(RObjFilter[] filters) {
		this.filters = filters;
	}
	
	@Override
	public String getEvalFormula(String obj) {
		if (filters.length < 1) return "TRUE";
		
		String formula = "";
		
		for (int i = 0; i < filters.length; ++i) {
			formula += "(" + filters[i].getEvalFormula(obj) + ")" +filterType;
		}
		
		// Drops the separator appended after the last formula, e.g. "(a) & (b) & " becomes "(a) & (b) ".
		formula = formula.substring(0, formula.length() - filterType.length());
		
		return formula;
	}
}
