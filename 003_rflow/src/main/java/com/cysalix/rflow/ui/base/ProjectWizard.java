package com.cysalix.rflow.ui.base;

import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.core.base.FileManager;
import com.cysalix.rflow.core.base.Project;
import com.cysalix.rflow.core.base.ProjectsManager;
import com.cysalix.rflow.core.common.keyvalue.ValueChangeEvent;
import com.cysalix.rflow.core.common.keyvalue.ValueChangeEventHandler;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.common.keyvalue.WidgetFactory;
import com.cysalix.rflow.ui.common.view.Page;
import com.cysalix.rflow.ui.common.view.PageEvent;
import com.cysalix.rflow.ui.common.view.PagesView;
import com.cysalix.rflow.ui.util.UIUtility;

import java.awt.BorderLayout;
import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Creates a new project from the values of its view model and loads it; subclasses save or
 * import a project instead.
 */
@SuppressWarnings("serial")
public class ProjectWizard extends PagesView {
	private static final Logger LOGGER = Logger.getLogger(ProjectWizard.class.getName());

	/**
	 * The view model; set while the super constructor builds the page, so it has no initializer.
	 */
	protected ProjectSettings projectName;
	protected boolean succeeded;

	protected ProjectSettings createViewModel() {
		return new ProjectSettings();
	}

	@Override
	protected Page buildInitialPage() {
		// SettingsPage reads projectName in its constructor, so the model must exist before the
		// page is built.
		projectName = createViewModel();
		return new SettingsPage();
	}

	/**
	 * The finish button is enabled while the view model is ready.
	 */
	private class SettingsPage extends Page implements ValueChangeEventHandler {
		SettingsPage() {
			setLayout(new BorderLayout());
			add(WidgetFactory.getInstance().create(projectName), BorderLayout.CENTER);
			// The page listens to the model so the wizard asks canGoNext again after each edit.
			projectName.addEventHandler(this);
		}

		@Override
		public boolean canGoNext() {
			return projectName.isReady();
		}

		@Override
		public void valueChanged(ValueChangeEvent event) {
			dispatchPageEvent(PageEvent.STATE_CHANGED);
		}
	}

	@Override
	protected boolean viewWillClose(int retCode) {
		// Any result other than OK closes the dialog without creating anything.
		if (retCode != RESULT_OK) {
			return true;
		}
		try {
			Project project = projectName.createProject();
			// This check runs before createLocation, so no folder is made for a rejected location.
			if (!project.getLocation().isAbsolute()) {
				throw new Exception(Messages.getString("Error.abs_path") + ": " + project.getLocation());
			}
			try {
				project.createLocation();
			} catch (IOException e) {
				throw new IOException(Messages.getString("Error.file.create_folder") + ": " + project.getLocation(), e);
			}
			// The project is loaded before the config is written, because createDefaultFileConfig
			// stores the file explorer entries of the loaded project.
			Rflow.getInstance().loadProject(project, true, null);
			// A failed config write only logs a warning. The project stays loaded and the wizard
			// still succeeds.
			try {
				createDefaultFileConfig(project);
			} catch (IOException e) {
				LOGGER.log(Level.WARNING, "Failed to save project's file config.", e);
			}
			addProjectBookmark(project);
			setSucceeded(true);
		} catch (Exception e) {
			UIUtility.showErrorDialog(this, e);
			setSucceeded(false);
			return false;
		}
		return true;
	}

	/**
	 * Writes the file explorer's entries of the loaded project into the project's config.
	 */
	protected void createDefaultFileConfig(Project project) throws IOException {
		FileManager.getInstance().storeYaml(new File(project.getConfDir(), FileManager.CONFIG_YAML_FILE));
	}

	/**
	 * Bookmarks the project in the chosen folder when the user asked for it.
	 */
	protected void addProjectBookmark(Project project) {
		if (!projectName.isBookmarked()) {
			return;
		}
		FileProjectNode node = new FileProjectNode(project.getLocation());
		node.setName(projectName.getBookmarkName());
		ProjectsManager.getInstance().addNode(node, projectName.getBookmarkFolder());
	}

	public boolean isSucceeded() {
		return succeeded;
	}

	protected void setSucceeded(boolean succeeded) {
		this.succeeded = succeeded;
	}
}
