/*
 * Generates R type tests and joins a list of entries with the inherited operator. Each entry uses
 * is.*, inherits, mode or typeof. For example, ListFilter.getFilterFunction() yields
 * function(x){is.list(x)}.
 */
package com.cysalix.rflow.util;

import java.util.ArrayList;
import java.util.List;

public class RTypeFilter extends RObjFilter{

	public static enum FilterMethod{

		Is("is"),
		Class("class"),
		Mode("mode"),
		Typeof("typeof");

		private String name;

		private FilterMethod(String name){

			this.name = name;
		}

		@Override
		public String toString() {

			return name;
		}

		/**
		 * Maps a lowercase name back to its constant. Any other string yields null, and a null
		 * name throws NullPointerException.
		 */
		public static FilterMethod toFilterMethod(String name){

			if(name.equals("is")){
				return Is;
			}else if(name.equals("class")){
				return Class;
			}else if(name.equals("mode")){
				return Mode;
			}else if(name.equals("typeof")){
				return Typeof;
			}else{
				return null;
			}
		}

		public static String[] nameValues(){

			FilterMethod[] vals = values();

			String[] names = new String[vals.length];

			for(int i = 0; i< names.length ;i++){
				names[i] = vals[i].name;
			}

			return names;
		}
	}

	/**
	 * NullFilter has no entries, so its formula is TRUE and it accepts any object.
	 */
	public static final RTypeFilter NullFilter = new RTypeFilter();
	public static final RTypeFilter ListFilter = new RTypeFilter(
			new FilterEntry(FilterMethod.Is, "list"));
	public static final RTypeFilter DataFrameFilter = new RTypeFilter(
			new FilterEntry(FilterMethod.Is, "data.frame"));

	public static class FilterEntry {

		private FilterMethod method;
		private String target;

		public FilterEntry(FilterMethod method, String target){

			this.method = method;
			this.target = target;
		}

		public FilterMethod getMethod() {
			return method;
		}

		public String getTarget() {
			return target;
		}
		
		public String getEvalFormula(String object){
			
			switch(method){
			case Is:
				return "is." + target + "(" + object + ")";
			case Class:
				// Class uses inherits, so subclasses also pass; for example, target data.frame
				// gives inherits(x, "data.frame").
				return "inherits(" + object +", \"" + target + "\")";
			case Mode:
				return "mode(" + object +") == \"" + target + "\"";
			case Typeof:
				return "typeof(" + object +") == \"" + target + "\"";
			default:
				return "TRUE";
			}
		}
	}

	private List<FilterEntry> entrys = new ArrayList<FilterEntry>();

	public RTypeFilter(){}

	public RTypeFilter(FilterEntry entry){

		addFilter(entry);
	}

	public void addFilter(FilterEntry entry){

		entrys.add(entry);
	}

	/**
	 * With entries [Is list, Mode numeric] and the default OR operator, this gives
	 * is.list(x)||mode(x) == "numeric". An empty list gives TRUE.
	 */
	public String getEvalFormula(String obj){

		if(entrys.size() < 1){
			return "TRUE";
		}

		String function = "";

		// Each term is followed by the operator, and the trailing operator is cut afterwards. That
		// cut relies on the empty case having returned above.
		for(int i = 0; i < entrys.size();i++){
			FilterEntry entry = entrys.get(i);
			function += entry.getEvalFormula(obj) + filterType;
		}

		// remove last "filterType"
		function = function.substring(0, function.length() - filterType.length());

		return function;
	}
}
