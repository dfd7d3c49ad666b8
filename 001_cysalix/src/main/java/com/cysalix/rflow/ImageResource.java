/*
 * Loads the program's icons and splash image once, when the class is initialised, as shared
 * ImageIcon constants whose files are resolved under the program directory through
 * Constants.getPath.
 */
package com.cysalix.rflow;

import javax.swing.ImageIcon;

public class ImageResource {
	public static final ImageIcon
	DESKTOP_16		= new ImageIcon(Constants.getPath("img/desktop_16.png")),
	SPLASH = new ImageIcon(Constants.getPath("img/R-flow-splash.png")),
	ACTION_NEW 		= new ImageIcon(Constants.getPath("img/action/new.png")),
	ACTION_REC 		= new ImageIcon(Constants.getPath("img/action/rec.png")),
	ACTION_RUN 		= new ImageIcon(Constants.getPath("img/action/run.png")),
	ACTION_SAVE 	= new ImageIcon(Constants.getPath("img/action/save.png")),
	ACTION_STOP 	= new ImageIcon(Constants.getPath("img/action/stop.png"));

}
