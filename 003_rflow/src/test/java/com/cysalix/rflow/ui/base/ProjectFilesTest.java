/*
 * The bookmarks are a tree of folder and file nodes, stored and loaded through YamlEx. Project
 * settings take their default location from the program-wide settings. The export is inspected
 * with Commons Compress's ZipFile.
 */
package com.cysalix.rflow.ui.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.core.base.Project;
import com.cysalix.rflow.core.base.Settings;
import com.cysalix.rflow.core.util.YamlEx;

import java.io.File;

import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The start page's files: the bookmarks as ProjectsManager stores them, a new project's folder,
 * and an exported project in the layout the project import reads.
 */
public class ProjectFilesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void bookmarksSurviveStoreAndLoad() throws Exception {
		FolderProjectNode root = new FolderProjectNode("root");
		FolderProjectNode folder = new FolderProjectNode("work");
		FileProjectNode project = new FileProjectNode(tmp.newFolder("p1"));
		project.setName("first");
		folder.add(project);
		root.add(folder);
		File file = tmp.newFile("projects.yaml");
		new YamlEx().dumpYamlable(file, root);

		// Loading fills this node's children from the file, and only those children are checked
		// afterwards.
		FolderProjectNode loaded = new FolderProjectNode("");
		new YamlEx().loadYamlable(file, loaded);
		FolderProjectNode loadedFolder = (FolderProjectNode) loaded.getChildAt(0);
		FileProjectNode loadedProject = (FileProjectNode) loadedFolder.getChildAt(0);
		assertEquals("work", loadedFolder.getName());
		assertEquals("first", loadedProject.getName());
		// The loaded file equals the absolute form of the original, so loading yields an absolute
		// path.
		assertEquals(project.getFile().getAbsoluteFile(), loadedProject.getFile());
	}

	@Test
	public void newProjectFolderDefaultsToNameUnderProjectsHome() throws Exception {
		File home = tmp.newFolder("home");
		// The shared settings' default working directory is the home under which new projects are
		// placed.
		Rflow.settings().putValue(Settings.DEFAULT_WORKING_DIRECTORY, home.getPath());
		ProjectSettings settings = new ProjectSettings();
		assertFalse(settings.isReady());
		settings.putValue(ProjectSettings.PROJECT_NAME, "analysis");
		// The settings become ready once a project name is set; the location then defaults to
		// home/analysis, and the bookmark takes the same name.
		assertTrue(settings.isReady());
		assertEquals(new File(home, "analysis"), settings.createProject().getLocation());
		assertEquals("analysis", settings.getBookmarkName());
	}

	@Test
	public void exportHoldsProjectUnderTopFolder() throws Exception {
		File location = tmp.newFolder("proj");
		File projectFile = new File(location, Project.projectFilePath());
		FileUtils.write(projectFile, "name: p\n", "UTF-8");
		// The zip is written inside the folder it exports, so the export must leave out its own
		// output.
		File zip = new File(location, "proj.zip");
		ProjectExportView.export(location, zip);
		try (ZipFile zipFile = new ZipFile(zip)) {
			// Entries sit under a top folder named after the exported folder, here "proj/".
			assertNotNull(zipFile.getEntry("proj/" + Project.projectFilePath()));
			assertTrue(zipFile.getEntry("proj/proj.zip") == null);
		}
	}
}
