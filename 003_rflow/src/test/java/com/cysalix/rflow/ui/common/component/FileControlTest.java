/*
 * Creates a folder whose only entry is a symbolic link to another folder holding a file, then
 * deletes the folder through FileControl.
 */
package com.cysalix.rflow.ui.common.component;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Deleting a folder, as an overwrite of a folder does, removes the folder's own entries only.
 */
public class FileControlTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void deletingFolderRemovesLinkButNotLinkedFolder() throws Exception {
		File outside = tmp.newFolder("outside");
		File kept = new File(outside, "data.csv");
		assertTrue(kept.createNewFile());
		File folder = tmp.newFolder("folder");
		Files.createSymbolicLink(new File(folder, "link").toPath(), outside.toPath());

		assertTrue(new FileControl(4096, null).delete_file(folder, false));
		assertFalse(folder.exists());
		// The file behind the link still exists, so the delete removed the link itself rather than
		// following it into outside.
		assertTrue(kept.exists());
	}
}
