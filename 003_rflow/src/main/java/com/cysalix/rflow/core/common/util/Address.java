/*
 * Holds a non-null path-like string split into segments by a separator that subclasses may
 * override, with helpers for splitting it and reading its first or last segment. Equality,
 * hashing, ordering and toString all use only the stored string.
 */
package com.cysalix.rflow.core.common.util;

import org.apache.commons.lang3.StringUtils;

/**obj address value type*/
public class Address implements Comparable<Address> {
	
	protected String url;
	
	public Address(String...address){
		setUrl(address);
	}
	public Address(String address){
		setUrl(address);
	}
	
	protected final void setUrl(String... address) {
		// Parts are joined with getSeparator(), e.g. ("a","b") gives "a/b".
		setUrl(StringUtils.join(address, this.getSeparator()));
	}
	protected final void setUrl(String address) {
		if (address==null)throw new IllegalArgumentException();
		url = address;
	}
	
	public String getUrl(){
		return url;
	}

	public String getSeparator(){		return "/";	}
	public String getSeparatorRegex(){return this.getSeparator();}
		
	public String[] split(){
		// String.split treats its argument as a regex, which is why getSeparatorRegex is used
		// here.
		return url.split(this.getSeparatorRegex());
	}
	
	public String first(){
		int index = url.indexOf(this.getSeparator());
		if(index<0) return url;
		else return url.substring(0, index);
	}
	
	public String last(){
		int index = url.lastIndexOf(this.getSeparator());
		if(index<0) return url;
		else return url.substring(index+this.getSeparator().length());
	}
	
	@Override
	public String toString(){
		return getUrl();
	}
	@Override
	public int hashCode() {
		return url.hashCode();
	}
	@Override
	public boolean equals(Object obj){
		if(obj==null || !(obj instanceof Address))return false;
		return url.equals(((Address)obj).url);
	}
	
	@Override
	public int compareTo(Address o) {
		return url.compareTo(o.url);
	}
}
