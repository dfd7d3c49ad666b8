/*
 * Builds an R boolean expression string that tests whether a named R object matches one or more
 * type checks. Each FilterEntry pairs a FilterMethod with a target name and renders one test.
 * RTypeFilter collects entries in insertion order and joins their tests with the inherited
 * filterType string. The shared constants give a filter with no entries, which evaluates to TRUE,
 * and single-entry filters for list and data.frame.
 */
package com.cysalix.rflow.ui.common.component;

import java.util.ArrayList;
import java.util.List;

/**
 * R Type filter
 */
public class RTypeFilter extends RObjFilter {

    public static enum FilterMethod {
        Is("is"),
        Class("class"),
        Mode("mode"),
        Typeof("typeof");

        private String name;
        FilterMethod(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }

        /**
         * Maps the exact lowercase text back to a constant. Any other string returns null, and a
         * null argument throws NullPointerException from equals.
         */
        public static FilterMethod toFilterMethod(String filterMethod) {
            if (filterMethod.equals("is")) {
                return Is;
            } else if (filterMethod.equals("class")) {
                return Class;
            } else if (filterMethod.equals("mode")) {
                return Mode;
            } else if (filterMethod.equals("typeof")) {
                return Typeof;
            } else {
                return null;
            }
        }

        /**
         * Returns the display names in declaration order, so index i matches values()[i].
         */
        public static String[] nameValues() {
            FilterMethod[] values = FilterMethod.values();
            String[] nameValues = new String[values.length];

            for (int i = 0; i < nameValues.length; i++) {
                nameValues[i] = values[i].name;
            }

            return nameValues;
        }
    }

    public static class FilterEntry {
        private FilterMethod method;
        private String target;

        public FilterEntry(FilterMethod method, String target) {
            this.method = method;
            this.target = target;
        }

        public FilterMethod getMethod() {
            return method;
        }

        public String getTarget() {
            return target;
        }

        /**
         * Example with objName x: Is/list gives is.list(x), Class/data.frame gives inherits(x,
         * "data.frame"), and Typeof/double gives typeof(x) == "double". The target is inserted as
         * is.
         */
        public String getEvalFormula(String objName) {
            String result;
            switch (method) {
            case Is:
                result = "is." + target + "(" + objName + ")";
                break;
            case Class:
                result = "inherits(" + objName + ", \"" + target + "\")";
                break;
            case Mode:
                result = "mode(" + objName + ") == \"" + target + "\"";
                break;
            case Typeof:
                result = "typeof(" + objName + ") == \"" + target + "\"";
                break;
            default:
                result = "TRUE";
                break;
            }
            return result;
        }
    }

    public static final RTypeFilter NullFilter = new RTypeFilter();
    public static final RTypeFilter ListFilter = new RTypeFilter(new FilterEntry(FilterMethod.Is, "list"));
    public static final RTypeFilter DataFrameFilter = new RTypeFilter(new FilterEntry(FilterMethod.Is, "data.frame"));

    private List<FilterEntry> entrys;

    public RTypeFilter() {
        entrys = new ArrayList<>();
    }

    public RTypeFilter(FilterEntry entry) {
        this();
        addFilter(entry);
    }

    public void addFilter(FilterEntry entry) {
        entrys.add(entry);
    }

    @Override
    public String getEvalFormula(String objName) {
        // No entries means no constraint, so the expression is the constant TRUE.
        if (entrys.size() < 1) {
            return "TRUE";
        }

        // Appends filterType after every test, then removes the final one. For example, two
        // entries on x give is.list(x) + filterType + inherits(x, "data.frame").
        String evalFormula = "";
        for (int i = 0; i < entrys.size(); i++) {
            FilterEntry entry = entrys.get(i);
            evalFormula += entry.getEvalFormula(objName) + filterType;
        }

        return evalFormula.substring(0, evalFormula.length() - filterType.length());
    }
}
