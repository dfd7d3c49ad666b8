/*
 * Builds an R type test from a list of entries, each pairing a method (is, class, mode or typeof)
 * with a target name. Each entry renders its own expression, and getEvalFormula joins them with
 * the inherited operator. With no entries the filter yields TRUE and passes everything. Three
 * shared instances cover the no-filter, list and data frame cases.
 */
package com.cysalix.rflow.ui.component;

import java.util.ArrayList;
import java.util.List;

public class RTypeFilter extends RObjFilter {
	/** Method and target string
	 *
	 */
	public static enum FilterMethod {
		Is {
			public String toString() {
				return "is";
			}
		},
		Class {
			public String toString() {
				return "class";
			}
		},
		Mode {
			public String toString() {
				return "mode";
			}
		},
		Typeof {
			public String toString() {
				return "typeof";
			}
		};

		/**
		 * Maps the text from toString back to a constant. Unknown text gives null, and a null
		 * argument throws NullPointerException.
		 */
		public static FilterMethod toFilterMethod(String str) {
			if (str.equals("is")) {
				return Is;
			}else if (str.equals("class")) {
				return Class;
			}else if (str.equals("mode")) {
				return Mode;
			}else if (str.equals("typeof")) {
				return Typeof;
			}else {
				return null;
			}
		}

		/**
		 * Returns the R-facing names in declaration order: is, class, mode, typeof.
		 */
		public static String[] nameValues() {
			FilterMethod[] confs = FilterMethod.values();
			String[] ret = new String[confs.length];
			for (int i=0; i<ret.length; i++) {
				ret[i] = confs[i].toString();
			}
			return ret;
		}
	}

	/** Filter-Method and target
	 * 
	 */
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
		 * For target "list" and v "x", Is gives is.list(x) and Class gives inherits(x, "list").
		 * Mode and Typeof compare mode(x) or typeof(x) with "list".
		 */
		public String getEvalFormula(String v) {
			String ret = "";
			switch (method) {
			case Is:
				ret = "is." + target + "(" + v + ")";
				break;
			case Class:
				ret = "inherits(" + v + ", \"" + target + "\")";
				break;
			case Mode:
				ret = "mode(" + v + ") == \"" + target + "\"";
				break;
			case Typeof:
				ret = "typeof(" + v + ") == \"" + target + "\"";
				break;
			default:
				ret = "TRUE";
			}
			return ret;
		}
	}

	/**
	 * These are static instances shared by all callers, so addFilter or setFilterType on one of
	 * them changes it everywhere.
	 */
	public static final RTypeFilter NullFilter = new RTypeFilter();
	public static final RTypeFilter ListFilter = new RTypeFilter(new FilterEntry(FilterMethod.Is, "list"));
	public static final RTypeFilter DataFrameFilter = new RTypeFilter(new FilterEntry(FilterMethod.Is, "data.frame"));

	private List<FilterEntry> entrys = new ArrayList<FilterEntry>();

	public RTypeFilter() {
	}

	public RTypeFilter(FilterEntry entry) {
		addFilter(entry);
	}

	public void addFilter(FilterEntry entry) {
		entrys.add(entry);
	}

	@Override
	public String getEvalFormula(String v) {
		if (entrys.size() < 1) {
			return "TRUE";
		}

		String ret = "";
		for (int i=0; i<entrys.size(); i++) {
			FilterEntry entry = entrys.get(i);
			// Appends the operator after every entry, and the line below trims the final one. For
			// example, is.list(x) and is.data.frame(x) joined with || become
			// is.list(x)||is.data.frame(x).
			ret += entry.getEvalFormula(v) + filterType;
		}
		ret = ret.substring(0, ret.length() - filterType.length());
		return ret;
	}
}
