/*
 * Singleton file manager rooted at a "files" folder under the project's state directory. Its
 * cleanup gathers the file IDs a ProjectSession still references and passes that set to the
 * inherited cleanup.
 */
package com.cysalix.rflow.core.base;

import com.cysalix.rflow.Rflow;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public class FileEditFiles extends FileEditFilesManager {
	private static final FileEditFiles instance = new FileEditFiles();

	FileEditFiles() {
	}

	public static FileEditFiles getInstance() {
		return instance;
	}

	@Override
	protected Path getDirectory() {
		return Paths.get(Rflow.project().getStateDir().getPath(), "files");
	}

	/**
	 * cleanup unused ID in directory and remove them.
	 */
	public void cleanup(ProjectSession session) {
		// Entries with no file ID are dropped and the set collapses duplicates; an empty session
		// yields an empty set.
		Set<String> referencedIDs = session.getEntries().stream()
				.map(entry -> entry.getFileID()).filter(Objects::nonNull)
				.collect(Collectors.toSet());
		cleanup(referencedIDs);
	}
}
