/*
 * Combines several KeyTests. accept applies AND or OR over them and stops at the first deciding
 * result. contains ignores the mode and is true as soon as any test contains the key.
 */
package com.cysalix.rflow.core.common.keyvalue;

public class MultipleKeyTest implements KeyTest {
	public static final int AND = 0;
	public static final int OR = 1;
	
	public static MultipleKeyTest and(KeyTest... tests) {
		return new MultipleKeyTest(AND, tests);
	}
	
	public static MultipleKeyTest or(KeyTest... tests) {
		return new MultipleKeyTest(OR, tests);
	}
	
	private KeyTest tests[];
	private int logical;
	
	public MultipleKeyTest(int logical, KeyTest... tests) {
		this.tests = tests;
		this.logical = logical;
	}

	@Override
	public boolean contains(ValueMap valueMap, String keyName) {
		for(KeyTest test: tests) {
			if(test.contains(valueMap, keyName)) {
				return true;
			}
		}
		
		return false;
	}
	
	@Override
	public boolean accept(ValueMap valueMap) {
		// Any logical value other than OR takes the AND branch. With no tests, OR rejects and AND
		// accepts.
		if(logical == OR) {
			for(KeyTest test: tests) {
				if(test.accept(valueMap)) {
					return true;
				}
			}
			
			return false;
		}
		else {
			for(KeyTest test: tests) {
				if( !test.accept(valueMap) ) {
					return false;
				}
			}
			
			return true;
		}
	}
}
