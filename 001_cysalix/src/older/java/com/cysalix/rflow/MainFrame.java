/*
 * Main application window; setFileName builds its title from the open file and a dirty marker. An
 * unsaved a.rflow gives "R AnalyticFlow  -  *a.rflow", and an unsaved new flow shows a Japanese
 * placeholder name.
 */
package com.cysalix.rflow;

import java.awt.BorderLayout;
import java.awt.GraphicsEnvironment;

import javax.swing.JFrame;

public class MainFrame extends javax.swing.JFrame{
	private static final String TITLE = "R AnalyticFlow";
	private static final String SPACE = "  -  ";
	private static final String DIRTYFLAG = "*";
	public MainFrame() {
		super(TITLE);
		setDefaultCloseOperation( javax.swing.JFrame.DO_NOTHING_ON_CLOSE );
		setIconImage(ImageResource.DESKTOP_16.getImage());
		setSize(800,600);
		int centerY = GraphicsEnvironment.getLocalGraphicsEnvironment().getCenterPoint().y;
		// Places the 600-pixel-tall window so that its middle sits at the height of the screen's
		// centre.
		setLocation(400,centerY - 300);
		setLayout(new BorderLayout());
	}

	public void setFileName( String file, boolean isDirty ){
		if( file == null ){
			if(isDirty)setTitle(TITLE+SPACE+DIRTYFLAG+"新規分析フロー");
			else setTitle(TITLE);
		}else{
			if(isDirty)setTitle(TITLE+SPACE+DIRTYFLAG+file);
			else setTitle(TITLE+SPACE+file);
		}
	}

}
