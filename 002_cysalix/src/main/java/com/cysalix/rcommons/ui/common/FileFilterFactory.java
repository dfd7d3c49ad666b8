/*
 * Builds file-chooser filters for the supported formats. Each call returns a new MyFileFilter with
 * its lower-cased extensions and a description read from the message resources by key.
 */
package com.cysalix.rcommons.ui.common;

import com.cysalix.rcommons.resource.Messages;

public class FileFilterFactory{
	public static MyFileFilter createRFileFilter(){
		MyFileFilter ff = new MyFileFilter();
		// This is stored as "r", and accept lower-cases file names as well, so both .R and .r
		// files match.
		ff.addExtention("R");
		ff.setDescription(Messages.getString("FileFilter.rsource"));
		return ff;
	}

	public static MyFileFilter createRflowFileFilter(){
		MyFileFilter ff = new MyFileFilter();
		ff.addExtention("rflow");
		ff.setDescription(Messages.getString("FileFilter.rflow"));
		return ff;
	}

	public static MyFileFilter createPngFileFilter(){
		MyFileFilter ff = new MyFileFilter();
		ff.addExtention("png");
		ff.setDescription(Messages.getString("FileFilter.png"));
		return ff;
	}

	public static MyFileFilter createJpegFileFilter(){
		MyFileFilter ff = new MyFileFilter();
		// The sorted set puts jpeg before jpg. The description therefore reads "(*.jpeg, *.jpg)",
		// and jpeg becomes the default delegate extension.
		ff.addExtention("jpg");
		ff.addExtention("jpeg");
		ff.setDescription(Messages.getString("FileFilter.jpeg"));
		return ff;
	}
	
	public static MyFileFilter createEmfFileFilter(){
		MyFileFilter ff = new MyFileFilter();
		ff.addExtention("emf");
		ff.setDescription(Messages.getString("FileFilter.emf"));
		return ff;
	}
	
	public static MyFileFilter createSvgFileFilter(){
		MyFileFilter ff = new MyFileFilter();
		ff.addExtention("svg");
		ff.setDescription(Messages.getString("FileFilter.svg"));
		return ff;
	}
	
	public static MyFileFilter createEpsFileFilter(){
		MyFileFilter ff = new MyFileFilter();
		ff.addExtention("eps");
		ff.setDescription(Messages.getString("FileFilter.eps"));
		return ff;
	}
}
