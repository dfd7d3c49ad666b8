/*
 * Holds application-wide settings for the console and code editor: fonts, text attribute sets for
 * input and output, tab width, and a settable default working folder. The static blocks fill the
 * attribute sets once, when the class loads, after the fields they change have been created.
 */
package com.cysalix.rflow;

import java.awt.Color;
import java.awt.Font;
import java.io.File;
import java.io.Serializable;

import javax.swing.text.AttributeSet;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * 設定データ
 */
public class Prefs implements Serializable {

	/** 作業フォルダ */
	public static File WORKING_DIRECTORY = new File(Constants.getPath(""));

	public static final int CONSOLE_CHAR_MAX = 65000;

	// フォント
	public static final Font CODE_FONT = new Font("Monospaced", Font.PLAIN, 12);

	public static final Font CODE_FONT_12 = new Font("Monospaced",Font.PLAIN,12);

	// フォント属性
	public static final AttributeSet SIMPLE_ATTR = new SimpleAttributeSet();
	public static final MutableAttributeSet INPUT_ATTR = new SimpleAttributeSet(), OUTPUT_ATTR = new SimpleAttributeSet(), ERROR_ATTR = new SimpleAttributeSet();
	static {
		// Typed input is drawn in red and output in dark blue (RGB 0, 0, 128).
		StyleConstants.setForeground(INPUT_ATTR, Color.RED);
		StyleConstants.setForeground(OUTPUT_ATTR, new Color(0, 0, 128));
	}

	public static final int CHAR_PER_TAB = 4;
	public static final MutableAttributeSet CODE_ATTR = new SimpleAttributeSet();
	static {
		// Adds 3-point margins on both the left and right sides of code paragraphs.
		StyleConstants.setLeftIndent(CODE_ATTR, 3);
		StyleConstants.setRightIndent(CODE_ATTR, 3);
	}
}
