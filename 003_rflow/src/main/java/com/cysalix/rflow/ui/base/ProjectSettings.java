/*
 * Holds the project wizard's values and derives defaults from them. The folder follows the name
 * under the default working directory, and the bookmark name follows the project name until the
 * user sets them. The bookmark location is a choice built once, at construction, from the root of
 * the bookmark tree and its direct folder children. Its value is an index into the parallel
 * folders list, which getBookmarkFolder resolves back to a node.
 */
package com.cysalix.rflow.ui.base;

import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.core.base.Project;
import com.cysalix.rflow.core.base.ProjectsManager;
import com.cysalix.rflow.core.base.WorkingDirectory;
import com.cysalix.rflow.core.common.keyvalue.BoolKey;
import com.cysalix.rflow.core.common.keyvalue.ChoiceKey;
import com.cysalix.rflow.core.common.keyvalue.FileKey;
import com.cysalix.rflow.core.common.keyvalue.Key;
import com.cysalix.rflow.core.common.keyvalue.PanelWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.StrKey;
import com.cysalix.rflow.core.common.keyvalue.ValueMap;
import com.cysalix.rflow.core.common.keyvalue.ViewOptions;
import com.cysalix.rflow.core.common.keyvalue.WidgetNode;
import com.cysalix.rflow.resource.Messages;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFileChooser;

/**
 * The values of a project wizard: the project's name and folder, and whether and where it is
 * bookmarked. The folder defaults to the project name under the projects home.
 */
public class ProjectSettings extends ValueMap {
	protected static final StrKey PROJECT_NAME = StrKey.builder("project_name", Messages.getString("Project.project_name"))
			.build();
	protected static final FileKey PROJECT_LOCATION = FileKey.builder("project_location", Messages.getString("Project.location"))
			.setMode(JFileChooser.DIRECTORIES_ONLY).setDynamicDefault(true).setFillDefaultOnFocus(true)
			.setDefaultDirectory(FileKey.DEFAULT_DIRECTORY_PROJECTS_HOME).setAbstractPathEnabled(false).build();
	protected static final BoolKey ADD_TO_BOOKMARK = BoolKey.builder("add_to_bookmark", Messages.getString("StartPage.bookmark"))
			.setDefaultValue(true).build();
	protected static final StrKey BOOKMARK_NAME = StrKey.builder("bookmark_name", Messages.getString("View.Bookmark.bookmark_name"))
			.setDynamicDefault(true).build();

	/**
	 * The bookmark folder: the root or one of its folders, by index into folders.
	 */
	protected final ChoiceKey location;
	private final List<ProjectNode> folders = new ArrayList<ProjectNode>();

	public ProjectSettings() {
		// Only the root's direct children are offered, so deeper folders cannot be picked.
		ProjectNode root = (ProjectNode) ProjectsManager.getInstance().getProjectsTreeModel().getRoot();
		List<String> values = new ArrayList<String>();
		// Values and labels alternate in one list, each index followed by its label; index 0 is
		// the root.
		values.add("0");
		values.add(Messages.getString("View.Bookmark.default_location"));
		folders.add(root);
		for (int i = 0; i < root.getChildCount(); i++) {
			if (root.getChildAt(i) instanceof FolderProjectNode) {
				FolderProjectNode folder = (FolderProjectNode) root.getChildAt(i);
				// The size before the add becomes the new folder's index, so value i selects
				// folders.get(i). For root children [file, A, B], A gets "1" and B gets "2"; the
				// file takes no index.
				values.add(Integer.toString(folders.size()));
				values.add(folder.getName());
				folders.add(folder);
			}
		}
		location = ChoiceKey.builder("location", Messages.getString("View.Bookmark.location"))
				.setValuesAndLabels(values.toArray(new String[values.size()])).setDefaultValue("0").build();
		registerKeys(PROJECT_NAME, PROJECT_LOCATION, ADD_TO_BOOKMARK, BOOKMARK_NAME, location);
	}

	/**
	 * The project's folder, from whichever key holds "project_location".
	 */
	public File getLocation() {
		Object path = getValueOrDefault(getKey(PROJECT_LOCATION.getId()));
		// A null value becomes an empty path before it is resolved against the working directory.
		return WorkingDirectory.toAbsolutePath(new File(path == null ? "" : path.toString()));
	}

	public Project createProject() {
		return Project.createProject(getLocation(), getValue(PROJECT_NAME), null, null, null);
	}

	public boolean isReady() {
		return !isStringEmpty(PROJECT_NAME) && !getLocation().getPath().isEmpty();
	}

	public boolean isBookmarked() {
		return getValue(ADD_TO_BOOKMARK);
	}

	public String getBookmarkName() {
		return getValueOrDefault(BOOKMARK_NAME);
	}

	public ProjectNode getBookmarkFolder() {
		// Parses the stored index; the default "0" gives the root.
		return folders.get(Integer.parseInt(getValue(location)));
	}

	@Override
	public Object getDynamicDefaultValue(Key<?> key) {
		// Matched by id, while BOOKMARK_NAME below is matched by identity.
		if (key.getId().equals(PROJECT_LOCATION.getId())) {
			// With no name yet, the default is empty rather than the working directory itself. A
			// name "demo" gives the folder demo under the default working directory.
			if (isStringEmpty(PROJECT_NAME)) {
				return "";
			}
			return new File(Rflow.settings().getDefaultWorkingDir(), getValue(PROJECT_NAME)).getPath();
		} else if (key == BOOKMARK_NAME) {
			return getValue(PROJECT_NAME);
		}
		return super.getDynamicDefaultValue(key);
	}

	@Override
	public WidgetNode getWidgetNode(ViewOptions viewOptions) {
		// The bookmark name and folder are indented beneath the bookmark checkbox.
		return new PanelWidgetNode().addElements(PROJECT_NAME, PROJECT_LOCATION, ADD_TO_BOOKMARK,
				PanelWidgetNode.indent().addElements(BOOKMARK_NAME, location));
	}
}
