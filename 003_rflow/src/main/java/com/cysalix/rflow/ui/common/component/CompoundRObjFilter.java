package com.cysalix.rflow.ui.common.component;

/**
 * 複数のフィルタをあてがわれるRObjFilter
 */
public class CompoundRObjFilter extends RObjFilter {

	private RObjFilter[] filters;

	public CompoundRObjFilter(RObjFilter[] filters) {
		this.filters = filters;
	}

	@Override
	public String getEvalFormula(String targetVarName) {
		// An empty array gives "TRUE", so nothing is filtered out.
		if (filters.length < 1) {
			return "TRUE";
		}

		String filt = "";
		for (int i = 0; i < filters.length; i++) {
			String fs = filters[i].getEvalFormula(targetVarName);
			filt += "(" + fs + ")" + filterType;
		}

		// The separator after the last part is removed. For example, with two filters this gives
		// "(a)" + filterType + "(b)".
		return filt.substring(0, filt.length() - filterType.length());
	}
}
