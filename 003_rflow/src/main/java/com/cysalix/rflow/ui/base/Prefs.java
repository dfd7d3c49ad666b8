package com.cysalix.rflow.ui.base;

import com.cysalix.rflow.core.common.util.Utility;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.io.File;
import java.io.Serializable;

import javax.swing.text.AttributeSet;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * Class for managing static setting values for Rflow
 */
public class Prefs implements Serializable{
	/**
	 * default working directory, initially set to rflow local directory
	 */
	public static File WORKING_DIRECTORY = new File(Utility.getPathStr(""));

	/**
	 * maximum length of line for output console
	 */
	public static final int CONSOLE_CHAR_MAX = 65000;

	/**
	 * font for code, such as function list
	 */
	public static final Font CODE_FONT = new Font(Font.MONOSPACED, Font.PLAIN, 12);
	/**
	 * Same family, style and size as CODE_FONT, but a separate instance.
	 */
	public static final Font CODE_FONT_12 = new Font(Font.MONOSPACED, Font.PLAIN, 12);

	/**
	 * attribute set for general purpose
	 */
	public static final AttributeSet SIMPLE_ATTR = new SimpleAttributeSet();

	/**
	 * attribute set for input string
	 */
	public static final MutableAttributeSet INPUT_ATTR = new SimpleAttributeSet();
	static {
		// Static blocks run in textual order, each right after the field above it is initialized.
		StyleConstants.setForeground(INPUT_ATTR, Color.RED);
	}

	/**
	 * attribute set for output line
	 */
	public static final MutableAttributeSet OUTPUT_ATTR = new SimpleAttributeSet();
	static {
		// RGB (0, 0, 128), a dark blue.
		StyleConstants.setForeground(OUTPUT_ATTR, new Color(0, 0, 128));
	}

	/**
	 * atribute set for error line
	 */
	public static final MutableAttributeSet ERROR_ATTR = new SimpleAttributeSet();

	/**
	 * number of space addition for Tab in editor
	 */
	public static final int CHAR_PER_TAB = 4;

	/**
	 * attribute set for code,
	 */
	public static final MutableAttributeSet CODE_ATTR = new SimpleAttributeSet();
	static {
		// Both indents are 3 points; the attribute set carries no other style.
		StyleConstants.setLeftIndent(CODE_ATTR, 3);
		StyleConstants.setRightIndent(CODE_ATTR, 3);
	}

	/**
	 * default size for buttons
	 */
	public static final Dimension BUTTON_SIZE = new Dimension(100, 25);
	
}
