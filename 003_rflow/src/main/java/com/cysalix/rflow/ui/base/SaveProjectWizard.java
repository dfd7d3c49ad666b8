/*
 * Handles closing of a save-as wizard: on confirmation it builds a project at the chosen absolute
 * location, copies the open project into it and loads it in place of the original. The original is
 * unloaded before the import, and is loaded again if any later step throws.
 */
package com.cysalix.rflow.ui.base;

import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.core.base.Project;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.util.UIUtility;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SaveProjectWizard extends ProjectWizard {

	private static final Logger LOGGER = Logger.getLogger(SaveProjectWizard.class.getName());

	private Project originalProject;

	public SaveProjectWizard(Project project) {
		originalProject = project;
	}

	@Override
	protected boolean viewWillClose(int retCode) {
		// Any return code other than 1 closes the wizard without saving.
		if (retCode != 1)
			return true;

		boolean isOriginalProjectUnloaded = false;
		try {
			Project newProject = projectName.createProject();
			if (!newProject.getLocation().isAbsolute()) {
				throw new Exception(Messages.getString("Error.abs_path") + ": " + newProject.getLocation());
			}

			try {
				newProject.createLocation();
			}
			catch (IOException e) {
				throw new IOException(Messages.getString("Error.file.create_folder") + ": " + newProject.getLocation(), e);
			}

			// The original is flagged as being saved to a new location while it is unloaded and
			// its files are imported.
			originalProject.setNewProjectSaveMode(true);
			Rflow.getInstance().unloadProject();
			isOriginalProjectUnloaded = true;
			try {
				newProject.importProject(originalProject);
			}
			catch (IOException e) {
				throw new IOException("Failed to move files to new project location.", e);
			}
			originalProject.setNewProjectSaveMode(false);

			originalProject.unload();
			Rflow.getInstance().loadProject(newProject, false, true);

			// A failure here is only logged; the new project stays loaded and the save still
			// counts as succeeded.
			try {
				createDefaultFileConfig(newProject);
			}
			catch (IOException e) {
				LOGGER.log(Level.WARNING, "Failed to save project's file config.", e);
			}

			addProjectBookmark(newProject);

			setSucceeded(true);
		}
		catch (Exception e) {
			UIUtility.showErrorDialog(this, e);

			// Reloads only if the unload happened; failures in the path check or folder creation
			// leave the original loaded.
			if (isOriginalProjectUnloaded)
				Rflow.getInstance().loadProject(originalProject, false, true);

			setSucceeded(false);
			return false;
		}

		return true;
	}

}
