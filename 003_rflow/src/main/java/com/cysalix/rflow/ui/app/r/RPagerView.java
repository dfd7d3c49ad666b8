/*
 * Shows R pager output by handing the content argument to FileViewer as a file path, reporting the
 * given title.
 */
package com.cysalix.rflow.ui.app.r;

import com.cysalix.rflow.ui.app.file.FileViewer;

import java.io.File;

public class RPagerView extends FileViewer {
	private String title;

	public RPagerView(String content, String language, String title, boolean javaFile) {
		File file = new File(content);
		
		//ファイルを設定
		setFile(file);
		
		this.title = title;
	}
	
	@Override
	public String getTitle() {
		return title;
	}
}
