/*
 * Singleton file manager storing under a "files" folder in the current project's temp directory,
 * resolved on each getDirectory call so it follows whichever project is current.
 */
package com.cysalix.rflow.core.base;

import com.cysalix.rflow.Rflow;

import java.nio.file.Path;
import java.nio.file.Paths;

public class FileEditBackups extends FileEditFilesManager {
	private static final FileEditBackups instance = new FileEditBackups();

	FileEditBackups() {
	}

	public static FileEditBackups getInstance() {
		return instance;
	}

	@Override
	protected Path getDirectory() {
		return Paths.get(Rflow.project().getTempDir().getPath(), "files");
	}
}
