/*
 * Address variant with '.' between segments; the regex form escapes the dot for split.
 */
package com.cysalix.rflow.core.common.util;

public class DotAddress extends Address{

	public DotAddress(String address) {
		super(address);
	}
	
	@Override
	public String getSeparator() {
		return ".";
	}
	@Override
	public String getSeparatorRegex() {
		return "\\.";
	}

}
