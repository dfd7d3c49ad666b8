/*
 * Feeds rows of string cells into one ColumnInfoBuilder per column position and sorts each cell
 * into empty, integer, decimal or string. Builders take maxValuesStock when they are created, so
 * it should be set before the first row. getColumnInfos builds new snapshots on each call.
 */
package com.cysalix.rflow.core.common.util;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

/**TODO col明確な型が判明してきた時点でそのcolの限定値範囲を自動的にStockしなくなるようにする*/
public class ColumnTypeVerifier{

	private int maxValuesStock=30;
	private List<ColumnInfoBuilder> columns=new ArrayList<>();
	/**
	 * Each pair is (row index where a width starts, width); rows 0, 1 and 2 of widths 3, 3 and 4
	 * give [(0,3),(2,4)].
	 */
	private List<Pair<Integer,Integer>> columnCounts=new ArrayList<>();
	
	public void setMaxValueStock(int value){
		maxValuesStock=value;
	}
	public int getMaxValueStock(){
		return maxValuesStock;
	}
	
	public List<ColumnInfo> getColumnInfos(){
		List<ColumnInfo> infos=new ArrayList<>(columns.size());
		for(ColumnInfoBuilder col:columns) infos.add(col.build());
		return infos;
	}
	
	public List<Pair<Integer,Integer>> getColumnCounts(){
		return columnCounts;
	}
	
	public void verifyRow(int rowIndex, List<String> column){
		if(columnCounts.isEmpty()) columnCounts.add(new ImmutablePair<>(rowIndex, column.size()));
		else if(columnCounts.get(columnCounts.size()-1).getRight()!=column.size()) 
			columnCounts.add(new ImmutablePair<>(rowIndex, column.size()));
		
		//初コール時推定定数はcolumn.size()
		while(columns.size()<column.size()) columns.add(new ColumnInfoBuilder(maxValuesStock));
		
		for(int c=0;c<column.size();c++){
			String data=column.get(c);
			ColumnInfoBuilder col=columns.get(c);
			
			if(data.isEmpty()) col.addEmptyCount(1);
			else{
				// isNumber accepts forms such as hex that parseDouble rejects; those land in the
				// catch and are counted as strings.
				boolean isNumber = NumberUtils.isNumber(data);
				if(isNumber){
					try{
						Double num = Double.parseDouble(data);
						col.updateMinNumber(num).updateMaxNumber(num);
						// E.g. "12" counts as int, while "1.5" or "1e3" count as double.
						if(Utility.isInteger(data)) col.addIntCount(1);
						else col.addDoubleCount(1);
					}catch(NumberFormatException e){
						isNumber=false;
					}
				}
				if(isNumber) col.addNumberValue(data);
				else{
					col.addStringCount(1)
						.updateMinStringLength(data.length())
						.updateMaxStringLength(data.length())
						.addStringValue(data);
				}
			}
		}
	}
}
