package com.cysalix.rflow.ui.common.util;

import com.cysalix.rflow.core.util.Platform;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

/**
 * OS Platform에 대한 utility class
 */
public class PlatformUtility {

	/** Plain Delete key stroke */
	public static KeyStroke getDeleteKeyStroke() {
		return KeyStroke.getKeyStroke(getDeleteVirtualKeyCode(), 0);
	}
	
	/** Plain Delete key code */
	public static int getDeleteVirtualKeyCode() {
		// Mac에서는 Backspace 키를 삭제 키로 사용
		if (Platform.isMac()) {
			return KeyEvent.VK_BACK_SPACE;
		} else {
			return KeyEvent.VK_DELETE;
		}
	}

	/** Alt Mask key code */
	public static int getAltMask() {
		if (Platform.isMac()) {
			// ALT + META
			return InputEvent.ALT_DOWN_MASK + InputEvent.META_DOWN_MASK;
		} else {
			return InputEvent.ALT_DOWN_MASK;
		}
	}

}
