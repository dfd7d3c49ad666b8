/*
 * Predicate over a ValueMap: accept says whether the map passes, and contains answers for a key
 * name. Both constants answer false to contains; one always accepts, the other never does.
 */
package com.cysalix.rflow.core.common.keyvalue;

public interface KeyTest {
	public static final KeyTest ALWAYS_TRUE = new KeyTest() {
		@Override
		public boolean contains(ValueMap valueMap, String keyName) { return false; }
		@Override
		public boolean accept(ValueMap valueMap) {return true;}
	};
	
	public static final KeyTest ALWAYS_FALSE = new KeyTest() {
		@Override
		public boolean contains(ValueMap valueMap, String keyName) { return false; }
		@Override
		public boolean accept(ValueMap valueMap) {return false;}
	};
	
	boolean contains(ValueMap valueMap, String keyName);
	boolean accept(ValueMap valueMap);
}
