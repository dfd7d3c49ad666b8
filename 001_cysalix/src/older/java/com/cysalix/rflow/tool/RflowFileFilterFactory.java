package com.cysalix.rflow.tool;

import com.cysalix.util.swing.file.MyFileFilter;

public class RflowFileFilterFactory {
	
	/**
	 * Each call returns a new filter matching one extension, so callers can change it
	 * independently.
	 */
	public static MyFileFilter createRFileFilter() {
		MyFileFilter f = new MyFileFilter();
		f.addExtention("R");
		f.setDescription("Rソースファイル(*.R)");
		return f;
	}

	public static MyFileFilter createRflowFileFilter() {
		MyFileFilter f = new MyFileFilter();
		f.addExtention("rflow");
		f.setDescription("R AnalyticFlow形式(*.rflow)");
		return f;
	}

}
