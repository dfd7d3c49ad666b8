/*
 * Pairs a KeyTest with a type string saying whether the test governs visibility or editability.
 * accept and contains pass straight to the wrapped test, so a KeyLink can stand wherever a KeyTest
 * is expected.
 */
package com.cysalix.rflow.core.common.keyvalue;

public class KeyLink implements KeyTest {
	public static final String VISIBLE_ON = "VISIBLE_ON";
	public static final String VISIBLE_OFF = "VISIBLE_OFF";
	/**
	 * The enabled constants hold the strings EDITABLE_ON and EDITABLE_OFF, so code matching on
	 * type text must use those words.
	 */
	public static final String ENABLED_ON = "EDITABLE_ON";
	public static final String ENABLED_OFF = "EDITABLE_OFF";
	
	public static KeyLink visible(KeyTest keyTest) {
		return new KeyLink(VISIBLE_ON, keyTest);
	}
	
	public static KeyLink invisible(KeyTest keyTest) {
		return new KeyLink(VISIBLE_OFF, keyTest);
	}
	
	public static KeyLink enabled(KeyTest keyTest) {
		return new KeyLink(ENABLED_ON, keyTest);
	}
	
	public static KeyLink disabled(KeyTest keyTest) {
		return new KeyLink(ENABLED_OFF, keyTest);
	}
	
	private String type;
	private KeyTest test;
	
	public KeyLink(String type, KeyTest test) {
		this.type = type;
		this.test = test;
	}
	
	public String getType() {
		return type;
	}
	
	public KeyTest getTest() {
		return test;
	}

	@Override
	public boolean accept(ValueMap valueMap) {
		return test.accept(valueMap);
	}

	@Override
	public boolean contains(ValueMap valueMap, String keyName) {
		return test.contains(valueMap, keyName);
	}
}
