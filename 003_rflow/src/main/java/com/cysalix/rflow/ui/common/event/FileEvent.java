package com.cysalix.rflow.ui.common.event;

import java.io.File;

/**
 * Sent after the program wrote a file, so views of the file system can refresh.
 */
public class FileEvent extends SimpleEvent {

	/**
	 * The written file as passed in. Handlers reach it through onEvent.
	 */
	private File file;

	public FileEvent(File file) {
		this.file = file;
	}

	public File getFile() {
		return file;
	}
}
