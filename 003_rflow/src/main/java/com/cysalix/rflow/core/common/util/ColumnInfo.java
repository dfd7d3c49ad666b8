/*
 * Read-only view of one column's statistics as collected by ColumnInfoBuilder. The constructor
 * copies the builder's counters and takes its two value bags by reference, and the is* methods
 * classify the column.
 */
package com.cysalix.rflow.core.common.util;

import org.apache.commons.collections.bag.HashBag;

public class ColumnInfo{
	
	private int intCount;
	private int doubleCount;
	private double minNumber;
	private double maxNumber;

	private int stringCount;
	private int emptyCount;
	private int minStringLength;
	private int maxStringLength;

	private HashBag numberValues;
	private HashBag stringValues;
	
	public ColumnInfo(ColumnInfoBuilder builder){
		intCount = builder.getIntCount();
		doubleCount = builder.getDoubleCount();
		minNumber = builder.getMinNumber();
		maxNumber = builder.getMaxNumber();
		
		stringCount = builder.getStringCount();
		emptyCount = builder.getEmptyCount();
		minStringLength = builder.getMinStringLength();
		maxStringLength = builder.getMaxStringLength();
		
		numberValues = builder.getNumberValues();
		stringValues = builder.getStringValues();
	}
	
	public int getNumberCount(){
		return getIntCount()+getDoubleCount();
	}
	public int getIntCount(){
		return intCount;
	}
	public int getDoubleCount(){
		return doubleCount;
	}
	
	public Double getMinNumber(){
		// With no numeric cells the builder still holds its Double.MAX_VALUE start value, so null
		// is returned instead.
		if(getNumberCount()==0) return null;
		return minNumber;
	}
	public Double getMaxNumber(){
		if(getNumberCount()==0) return null;
		return maxNumber;
	}
	
	public int getStringCount(){
		return stringCount;
	}
	
	public int getEmptyCount(){
		return emptyCount;
	}
	
	public Integer getMinStringLength(){
		// Same guard for lengths, whose builder minimum starts at Integer.MAX_VALUE.
		if(getStringCount()==0) return null;
		return minStringLength;
	}

	public Integer getMaxStringLength(){
		if(getStringCount()==0) return null;
		return maxStringLength;
	}
	
	public HashBag getNumberValues(){
		return numberValues;
	}

	public HashBag getStringValues(){
		return stringValues;
	}

	public boolean isInteger(){
		// Empty cells are ignored: any string cell makes the column a string, otherwise any
		// decimal makes it a double, otherwise it is an integer; a column of only empty cells
		// matches none of the three.
		return stringCount==0 && doubleCount==0 && intCount>0;
	}
	public boolean isDouble(){
		return stringCount==0 && doubleCount>0;
	}
	public boolean isString(){
		return stringCount>0;
	}

}
