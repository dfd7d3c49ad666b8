/*
 * Accumulates one column's statistics through chainable add and update calls, and build() freezes
 * them into a ColumnInfo. The min and max fields start at opposite extremes so the first update
 * replaces them. The two bags count how often each value occurs, but each keeps at most
 * maxValuesStock distinct values.
 */
package com.cysalix.rflow.core.common.util;

import org.apache.commons.collections.bag.HashBag;

public class ColumnInfoBuilder{

	private int maxValuesStock;
	private int intCount;
	private int doubleCount;
	private double minNumber=Double.MAX_VALUE;
	/**
	 * This is -Double.MAX_VALUE rather than Double.MIN_VALUE, which is the smallest positive
	 * double, so an all-negative column still updates the maximum.
	 */
	private double maxNumber=-Double.MAX_VALUE;

	private int stringCount;
	private int emptyCount;
	private int minStringLength=Integer.MAX_VALUE;
	/**
	 * Starts at 0, which every string length reaches.
	 */
	private int maxStringLength;

	private HashBag numberValues=new HashBag();
	private HashBag stringValues=new HashBag();
	
	public ColumnInfoBuilder(int maxValuesStock){
		this.maxValuesStock=maxValuesStock;
	}
	
	public ColumnInfo build(){
		// ColumnInfo reads everything through the getters below.
		return new ColumnInfo(this);
	}

	public int getIntCount(){
		return intCount;
	}
	public int getDoubleCount(){
		return doubleCount;
	}
	public double getMinNumber(){
		return minNumber;
	}
	public double getMaxNumber(){
		return maxNumber;
	}
	public int getStringCount(){
		return stringCount;
	}
	public int getEmptyCount(){
		return emptyCount;
	}
	public int getMinStringLength(){
		return minStringLength;
	}
	public int getMaxStringLength(){
		return maxStringLength;
	}
	public HashBag getNumberValues(){
		return numberValues;
	}
	public HashBag getStringValues(){
		return stringValues;
	}

	public ColumnInfoBuilder addIntCount(int count){
		intCount+=count;
		return this;
	}
	
	public ColumnInfoBuilder addDoubleCount(int count){
		doubleCount+=count;
		return this;
	}
	public ColumnInfoBuilder updateMinNumber(double val){
		if(minNumber>val) minNumber=val;
		return this;
	}
	public ColumnInfoBuilder updateMaxNumber(double val){
		if(maxNumber<val) maxNumber=val;
		return this;
	}

	public ColumnInfoBuilder addStringCount(int count){
		stringCount+=count;
		return this;
	}
	
	public ColumnInfoBuilder addEmptyCount(int count){
		emptyCount+=count;
		return this;
	}
	public ColumnInfoBuilder updateMinStringLength(int val){
		if(minStringLength>val) minStringLength=val;
		return this;
	}
	public ColumnInfoBuilder updateMaxStringLength(int val){
		if(maxStringLength<val) maxStringLength=val;
		return this;
	}
	public ColumnInfoBuilder addNumberValue(String val){
		addValue(numberValues, val);
		return this;
	}
	public ColumnInfoBuilder addStringValue(String val){
		addValue(stringValues, val);
		return this;
	}
	/**once the bag holds maxValuesStock distinct values, only already known values are counted*/
	private void addValue(HashBag stocks, String val){
		// E.g. with maxValuesStock 2 and bag {a, b}, adding c is dropped while adding a raises its
		// count to 2; with 0 nothing is ever stored.
		if(stocks.uniqueSet().size()>=maxValuesStock){
			if(stocks.contains(val)) stocks.add(val);
		}else stocks.add(val);
	}

	public boolean isInteger(){
		// Same classification as ColumnInfo, usable before build().
		return stringCount==0 && doubleCount==0 && intCount>0;
	}
	public boolean isDouble(){
		return stringCount==0 && doubleCount>0;
	}
	public boolean isString(){
		return stringCount>0;
	}
	
}
