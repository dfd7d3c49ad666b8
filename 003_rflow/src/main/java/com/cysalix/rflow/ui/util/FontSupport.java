/*
 * Builds fonts from user settings: code, data and help fonts take their family and size or scale
 * from Rflow settings. The getFont helpers fall back to the base font, or plain 12-point, when
 * reading the setting throws.
 */
package com.cysalix.rflow.ui.util;

import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.core.base.Settings;
import com.cysalix.rflow.core.common.keyvalue.Key;

import java.awt.Component;
import java.awt.Font;

public class FontSupport {

	public static void setCodeFont(Component component) {
		component.setFont(getCodeFont());
	}

	public static void setFont(Component component, Key<Double> key) {
		component.setFont(getFont(component.getFont(), key));
	}

	/**
	 * Returns base unchanged if the setting cannot be read or converted.
	 */
	public static Font getFont(Font base, Key<Double> key) {
		try {
			return base.deriveFont(Rflow.settings().getValue(key).floatValue());

		} catch (Exception e) {
			return base;
		}
	}

	public static Font getFont(String family, Key<Double> key) {
		try {
			float size = Rflow.settings().getValue(key).floatValue();
			// The integer constructor size is replaced by deriveFont with the float size, so
			// fractional sizes survive: a setting of 10.5 gives a 10.5-point font, not 10.
			return new Font(family, Font.PLAIN, (int) size).deriveFont(size);

		} catch (Exception e) {
			return new Font(family, Font.PLAIN, 12);
		}
	}

	public static Font getCodeFont() {
		return getFont(Rflow.settings().getValue(Settings.CODE_FONT_FAMILY), Settings.CODE_FONT_SIZE);
	}

	/**
	 * The help font: SansSerif at the help view's 12 points times the help font scale.
	 */
	public static Font getHelpFont() {
		// This has no fallback, so a failing setting read propagates; for example, a scale of 1.25
		// gives 15.0 points.
		float size = 12 * Rflow.settings().getValue(Settings.HELP_FONT_SCALE).floatValue();
		return new Font("SansSerif", Font.PLAIN, (int) size).deriveFont(size);
	}

	public static Font getDataFont() {
		return getFont("Monospaced", Settings.DATA_FONT_SIZE);
	}
}
