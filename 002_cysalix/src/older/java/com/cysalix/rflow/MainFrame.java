package com.cysalix.rflow;

import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.util.SwingUtils;

import java.awt.BorderLayout;
import java.awt.Rectangle;
import java.io.File;

import javax.swing.JFrame;

/**
 * Class for main frame
 */
@SuppressWarnings("serial")
public class MainFrame extends JFrame {
	// Title default of program
	private static final String TITLE = "R AnalyticFlow";
	// separator between title and file name
	private static final String SPACE = "  -  ";
	/**
	 * Put before the file name while there are unsaved changes.
	 */
	private static final String DIRTYFLAG = "*";

	/**
	 * Constructor.
	 */
	public MainFrame() {
		super(TITLE);

		// The window never closes by itself; closing has to be handled explicitly.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		this.setIconImage(FileResource.DESKTOP_16.getImage());

		Rectangle rect = SwingUtils.getScreenBounds();
		// Leaves 100 pixels on every side. For example, a 1920x1080 screen gives a 1720x880 window
		// at (100,100).
		this.setSize(rect.width-200,rect.height-200);
		this.setLocation(100, 100);
		this.setLayout(new BorderLayout());
	}

	/**
	 * Set file name to title.
	 * 
	 * @param file
	 *            the file name
	 * @param isDirty
	 *            dirty flag
	 */
	public void setFileName(File file, boolean isDirty) {

		// A new flow with no changes shows only the bare title.
		if (file == null) {
			if (isDirty) {
				setTitle(TITLE + SPACE + DIRTYFLAG
						+ Messages.getString("MainFrame.new_flow"));
			} else {
				setTitle(TITLE);
			}
		} else {
			if (isDirty) {
				setTitle(TITLE + SPACE + DIRTYFLAG + file.getName());
			} else {
				setTitle(TITLE + SPACE + file.getName());
			}
		}
	}

}
