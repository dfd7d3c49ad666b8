/*
 * Named colors for backgrounds, selection, find-all marks and table grids, shared as constants.
 */
package com.cysalix.rflow.ui.base;

import java.awt.Color;

public class UIColor {

	public static final Color UNEDITABLE_BACKGROUND = new Color(0xf1f6fa);
	public static final Color WEAK_SELECTION = new Color(220, 220, 220);
	public static final Color OUTPUT_BACKGROUND = new Color(255, 250, 225);
	public static final Color ERROR_BACKGROUND = new Color(255, 230, 230);
	public static final Color INFO_BACKGROUND = new Color(240, 240, 240);
	public static final Color MARK_ALL = new Color(193, 236, 250);
	public static final Color TABLE_GRID = new Color(220, 220, 220);

}
