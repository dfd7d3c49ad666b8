/*
 * Static holder for a single RCommonsUIInterface; get returns null until setUIInterface has been
 * called.
 */
package com.cysalix.rcommons.ui.common;

public class RCommonsUI{
	private static RCommonsUIInterface uiInterface;
	public static void setUIInterface(RCommonsUIInterface uiInterface){
		RCommonsUI.uiInterface = uiInterface;
	}
	
	public static RCommonsUIInterface get(){
		return uiInterface;
	}
}
