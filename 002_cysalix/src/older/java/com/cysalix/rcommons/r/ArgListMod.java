/*
 * Holds an ordered list of ArgEntry items plus an optional list of default entries, and tells
 * which arguments differ from their defaults. Lookups match entries by parameter. An entry counts
 * as default when an equal entry appears in the default list. list merges own and default entries
 * in either order, and toArgString renders the entries as a parenthesised, comma-separated string.
 */
package com.cysalix.rcommons.r;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.Vector;

public class ArgListMod extends Vector<ArgEntry> {
		
	/**
	 * Holds a shallow clone of the list passed to setDefaultList; getDefaultList creates it empty
	 * on first access, so after that it is non-null.
	 */
	private ArgListMod defaultList;
	
	public ArgListMod(){}
	public ArgListMod(ArgListMod defaultList){
		this.setDefaultList(defaultList);
	}
	
	public boolean isDefaultValue(String param){
		int index = getIndexOfParam(param);
		if(index < 0){
			throw new IllegalArgumentException("param doesn't exist");
		}
		return isDefaultValue(index);
	}
	
	public boolean isDefaultValue(int index){
		if(!isDefaultList())return false;
		// True only when an entry equal to this one, by ArgEntry.equals, is in the default list;
		// with an empty default list no value counts as default.
		return getDefaultList().contains( elementData[index]);
	}
	
	public void setDefaultList(ArgListMod defaultList){
		if(defaultList == null){
			clearDefaultList();
			return;
		}
		this.defaultList = (ArgListMod) defaultList.clone();
	}
	public ArgListMod getDefaultList(){
		if(defaultList == null){
			defaultList = new ArgListMod();
		}
		return defaultList;
	}
	
	public boolean isDefaultList(){		
		return !getDefaultList().isEmpty();
	}
	
	public void clearDefaultList(){
		getDefaultList().clear();
	}
	
	/**
	 * Counts the leading entries whose isParam is false and stops at the first parameter, so
	 * entries [v, v, p, v] give 2.
	 */
	public int getNoParameterCount(){
		int i=0;
		while (i < this.size()) {
			if (get(i).isParam()) {
				break;
			}
			i++;
		}
		return i;
	}
	
	public synchronized int indexOf(Object elem,int index){
		if(elem == null){
			throw new IllegalArgumentException("elem cannot be null");
		}
		for(int i = index; i<elementCount; i++){
			// The search starts at index; elem must be non-null because hashFirstEquals calls
			// hashCode on it.
			if(hashFirstEquals(elem,elementData[i])) return i;
		}
		return -1;
	}
	
	public synchronized int getIndexOfParam(String param){
		int i=0;
		ArgEntry entry;
		while(i < elementCount){
			entry = (ArgEntry)elementData[i];
			if(hashFirstEquals(entry.getParam(),param)) return i;
			i++;
		}
		return -1;
	}
		
	public synchronized String getValue(String param, boolean searchDefault){
		int i=0;
		ArgEntry entry;
		while(i < elementCount){
			entry = (ArgEntry)elementData[i];
			if(hashFirstEquals(entry.getParam(),param)){
				return entry.getValue();
			}
			i++;
		}
		// Own entries win; only a parameter missing here falls through to the defaults, whose own
		// defaults are searched the same way.
		if(searchDefault && isDefaultList()){
			return getDefaultList().getValue(param, searchDefault);
		}
		return null;
	}
	
	public synchronized Set<String> paramSet(){
		Set<String> ret = new LinkedHashSet<String>();
		ArgEntry entry;
		int i=0;
		while(i < elementCount){
			entry = (ArgEntry)elementData[i];
			ret.add(entry.getParam());
			i++;
		}
		return ret;
	}
	
	public synchronized ArgListMod list(boolean defaultOrder, boolean withDefault){
		ArgListMod list = new ArgListMod();
		// Example with defaults a=1, b=2 and own entries c=3, a=5: (true, true) gives a=5, b=2,
		// c=3; (true, false) gives a=5, c=3; (false, true) gives c=3, a=5, b=2.
		if(defaultOrder){
			Set<ArgEntry> rmSet = new HashSet<ArgEntry>();
			for(int i=0;i<getDefaultList().elementCount;i++){
				ArgEntry entry = (ArgEntry)getDefaultList().elementData[i];
				ArgEntry argEntry;
				int index = getIndexOfParam(entry.getParam());
				if(index<0){
					if(withDefault)list.add(entry);
					continue;
				}else{
					argEntry = get(index);
					rmSet.add(argEntry);
					if(withDefault || !isDefaultValue(index))list.add(argEntry);
				}				
			}			
			// Own entries whose parameter has no default are appended afterwards, in their own
			// order.
			ArgListMod clone = (ArgListMod)clone();
			for(ArgEntry entry:rmSet){
				clone.remove(entry);
			}
			for(int i=0;i<clone.elementCount;i++){
				list.add((ArgEntry)clone.elementData[i]);
			}
			
		}else{
			Set<ArgEntry> rmSet = new HashSet<ArgEntry>();
			
			for(int i=0;i<elementCount;i++){
				if(withDefault){
					ArgEntry entry = (ArgEntry)elementData[i];
					int index = getDefaultList().getIndexOfParam(entry.getParam());
					if(index>=0){
						// Defaults whose parameter is set here are collected for removal, so each
						// parameter appears once in the result.
						rmSet.add(getDefaultList().get(index));
					}
					list.add(entry);
				}else{
					if(!isDefaultValue(i))list.add((ArgEntry)elementData[i]);
				}
			}
			
			if(withDefault){
				ArgListMod defClone = (ArgListMod) getDefaultList().clone();
				for(ArgEntry entry:rmSet){
					defClone.remove(entry);
				}
				for(int i=0;i<defClone.elementCount;i++){
					list.add((ArgEntry)defClone.elementData[i]);
				}
			}
		}
		return list;
	}
	
	public synchronized String toArgString(){
		String result = "(";
		if (elementCount > 0){
			for(int i=0;i<elementCount;i++){
				result += get(i).toString() + ", ";
			}
			// Drops the trailing comma and space; an empty list yields ().
			result = result.substring(0,result.length() - 2);
		}
		result += ")";
		return result;
	}
	
	private static boolean hashFirstEquals(Object a, Object b){
		// Compares hash codes first and calls equals only when they match; a must be non-null.
		if(a.hashCode() == b.hashCode()){
			return a.equals(b);
		}else{
			return false;
		}
	}
	public synchronized Object clone() {
		return super.clone();
	}
}
