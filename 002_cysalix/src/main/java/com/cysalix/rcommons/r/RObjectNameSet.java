/*
 * Builds a list of object names, each tagged with the search-path entry it was found in, and can
 * sort that list. The constructor pairs every name with its position and the cleaned name of the
 * matching search entry. Iteration, getNames and getObjectNames expose the entries in their
 * current order, which sort rearranges in place.
 */
package com.cysalix.rcommons.r;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class RObjectNameSet implements Iterable<RObjectName>{
	private static final Comparator<RObjectName> DEFAULT_SORTER = new DefaultSorter();
	private List<RObjectName> objectNames;
	private String[] searchNames;
	
	public RObjectNameSet(String[] names, int[] pos, String[] searchNames){
		// names and pos are parallel arrays; each pos is 1-based into searchNames, so it must lie
		// in 1..searchNames.length.
		if(names.length != pos.length) throw new IllegalArgumentException();
		// Rewrites the caller's array in place: the first entry becomes global, and the others
		// lose the package: prefix, so package:stats becomes stats.
		searchNames[0] = "global";
		for(int i=1;i<searchNames.length;i++){
			searchNames[i] = searchNames[i].replaceFirst("package:", "");
		}
		objectNames = new ArrayList<RObjectName>();
		for(int i=0;i<names.length;i++){
			objectNames.add(new RObjectName(names[i], pos[i], searchNames[pos[i]-1]));
		}
		this.searchNames = searchNames;
	}
		
	@Override
	public Iterator<RObjectName> iterator() {
		return objectNames.iterator();
	}
	
	public String[] getNames(){
		String[] names = new String[getLength()];
		for(int i=0;i<names.length;i++){
			names[i] = objectNames.get(i).getName();
		}
		return names;
	}
	
	public List<RObjectName> getObjectNames() {
		return objectNames;
	}

	public String[] getSearchNames() {
		return searchNames;
	}
	
	public void addObjectName(RObjectName name){
		objectNames.add(name);
	}
	
	public int getLength(){
		return objectNames.size();
	}
	
	public void sort(){
		Collections.sort(objectNames, DEFAULT_SORTER);
	}
	
	private static class DefaultSorter implements Comparator<RObjectName>{
		public int compare(RObjectName o1, RObjectName o2) {
			// Entries at position 1 (global) sort before all others. Within each group the order
			// is by name alone, so non-global names are not grouped by package.
			if(o1.getSearchIndex() == 1){
				if(o2.getSearchIndex() != 1) return -1;
			}else{
				if(o2.getSearchIndex() == 1) return 1;
			}
			return o1.getName().compareTo(o2.getName());
		}
	}
}
