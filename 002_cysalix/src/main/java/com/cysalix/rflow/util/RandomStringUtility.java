/*
 * Returns length random characters drawn from 0-9 and a-z. Because the scaled value 0..35 is
 * rounded, '0' and 'z' come up half as often as the others.
 */
package com.cysalix.rflow.util;

public class RandomStringUtility {
	
	public static String getRandomAlphanumeric(int length){
		
		if(length < 0){
			throw new IllegalArgumentException("length must be >= 0");
		}
		
		String ret = "";
		
		for(int i = 0; i < length; i++){
			int ch = (int)Math.round(Math.random()*('z'-'a'+10));
			
			if(ch >= 10){
				ret += (char)('a'+(ch - 10));
			}else{
				ret += (char)('0'+ch);
			}
		}
		
		return ret;
	}

}
