/*
 * Holds program-wide settings and text styles as static fields: the working directory under the
 * program folder, the MRU list that Config saves and restores, the console line limit, the code
 * fonts, and attribute sets for console input, output and code.
 */
package com.cysalix.rflow;

import com.cysalix.rflow.util.SizeLimitVector;

import java.awt.Color;
import java.awt.Font;
import java.io.Serializable;

import javax.swing.text.AttributeSet;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

public class Prefs implements Serializable{
	public static String WORKING_DIRECTORY = Constants.getPath("data");
	public static SizeLimitVector<String> MRU_LIST =  new SizeLimitVector<String>(5);
	public static int CONSOLE_LINE_MAX = 1000;
	public static final Font CODE_FONT = new Font( "Monospaced", Font.PLAIN, 12);
	public static final Font CODE_FONT_12 = new Font( "Monospaced", Font.PLAIN, 12);
	static public final AttributeSet
	SIMPLE_ATTR = new SimpleAttributeSet();

	public static final MutableAttributeSet INPUT_ATTR = new SimpleAttributeSet();
	public static final MutableAttributeSet OUTPUT_ATTR = new SimpleAttributeSet();
	public static final MutableAttributeSet ERROR_ATTR = new SimpleAttributeSet();
	static{
		// Input is red and output is dark blue; ERROR_ATTR gets no style here.
		StyleConstants.setForeground( INPUT_ATTR, Color.RED );
		StyleConstants.setForeground( OUTPUT_ATTR, new Color(0,0,128) );
	}
	public static MutableAttributeSet CODE_ATTR = new SimpleAttributeSet();
	static{
		// Code paragraphs get a 3-point indent on both sides.
		StyleConstants.setLeftIndent( CODE_ATTR, 3 );
		StyleConstants.setRightIndent( CODE_ATTR, 3 );

	}
}
