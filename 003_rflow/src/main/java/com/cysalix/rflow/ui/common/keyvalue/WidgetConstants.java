package com.cysalix.rflow.ui.common.keyvalue;

import com.cysalix.rflow.core.common.keyvalue.ValueError;

import java.awt.Color;

/**
 * Colours shared by the widgets.
 */
public interface WidgetConstants {

	/**
	 * Text of values the program fills in (defaults, linked auto values).
	 */
	public static final Color AUTO_FONT_COLOR = new Color(0, 110, 200);

	/**
	 * Hints and descriptions shown next to or inside an input.
	 */
	public static final Color INFO_FONT_COLOR = Color.GRAY;

	/**
	 * The mark colour of an error by its level: red for errors, orange for warnings, blue below.
	 */
	public static Color getErrorColor(ValueError error) {
		// Any level at or above ERROR is red. Only the exact WARNING level is orange, and every
		// other level falls through to blue.
		if (error.getLevel() >= ValueError.ERROR) {
			return Color.RED;
		} else if (error.getLevel() == ValueError.WARNING) {
			return Color.ORANGE;
		}
		return Color.BLUE;
	}
}
