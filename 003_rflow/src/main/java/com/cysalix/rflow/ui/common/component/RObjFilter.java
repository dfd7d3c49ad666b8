/*
 * Base for element filters that build function source text from a subclass's formula.
 */
package com.cysalix.rflow.ui.common.component;

/**
 *
 * 요소 필터링 용.
 *
 */
public abstract class RObjFilter {
    public static final String FILTERTYPE_OR = "||";
    public static final String FILTERTYPE_AND = "&&";

    /**
     * Defaults to the OR operator string.
     */
    protected String filterType = FILTERTYPE_OR;

    public void setFilterType(String filterType) {
        this.filterType = filterType;
    }

    public String getFilterFunction() {
        String arg = "x";
        // With the formula x > 1 the result is function(x){x > 1}.
        String prev = "function(" + arg + "){";
        String code = prev + getEvalFormula(arg);
        code += "}";
        return code;
    }

    public abstract String getEvalFormula(String arg);
}
