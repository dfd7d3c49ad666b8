/*
 * Picks keyboard settings that differ on Mac: Backspace serves as the delete key, and the Alt mask
 * also includes the Meta bit.
 */
package com.cysalix.rflow.ui.util;

import com.cysalix.rflow.core.util.Platform;

import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

public class PlatformUtility {

	public static KeyStroke getDeleteKeyStroke() {
		return KeyStroke.getKeyStroke(getDeleteVirtualKeyCode(), 0);
	}

	public static int getDeleteVirtualKeyCode() {
		return Platform.isMac() ? KeyEvent.VK_BACK_SPACE : KeyEvent.VK_DELETE;
	}

	public static int getAltMask() {
		// On Mac both modifier bits are combined in one mask; whether either key alone matches
		// depends on how callers test the mask.
		return Platform.isMac() ? KeyEvent.ALT_DOWN_MASK | KeyEvent.META_DOWN_MASK : KeyEvent.ALT_DOWN_MASK;
	}

}
