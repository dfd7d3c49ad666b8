/*
 * Picks the delete key and the Alt modifier per platform, choosing by Platform.isMac().
 */
package com.cysalix.rcommons.ui.common;

import com.cysalix.rflow.core.util.Platform;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

public class PlatformUtility{
	public static KeyStroke getDeleteKeyStroke(){
		return KeyStroke.getKeyStroke(getDeleteVirtualKeyCode(), 0);
	}
	
	public static int getDeleteVirtualKeyCode(){
		if(Platform.isMac()){
			// On Mac, the delete key reports the Backspace key code.
			return KeyEvent.VK_BACK_SPACE;
		}else{
			return KeyEvent.VK_DELETE;
		}
	}

	public static int getAltMask(){
		if(Platform.isMac()){
			// On Mac the mask combines the Meta and Alt bits; other platforms get the Alt bit
			// only.
			return InputEvent.META_DOWN_MASK | InputEvent.ALT_DOWN_MASK;
		}else{
			return InputEvent.ALT_DOWN_MASK;
		}
	}
}
