/*
 * Keeps a single shared registry that maps file extensions to ResourceView classes and their
 * icons. add stores a view class under the given extensions, or under those from the class's
 * static extensions() method, and stores the icon from its static icon() method. getView then
 * builds a view for a file's extension through a constructor that takes a File.
 */
package com.cysalix.rflow.ui.app.file;

import com.cysalix.rflow.ui.view.ResourceView;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Icon;

import org.apache.commons.io.FilenameUtils;

public class EditableFileViewFactory {
	private static final Logger LOGGER = Logger.getLogger(EditableFileViewFactory.class.getName());

	private static final EditableFileViewFactory instance = new EditableFileViewFactory();

	public static EditableFileViewFactory getInstance() {
		return instance;
	}

	private Map<String, Class<? extends ResourceView>> extToViews;
	private Map<String, Icon> extToIcons;

	private EditableFileViewFactory() {
		extToViews = new HashMap<>();
		extToIcons = new HashMap<>();
	}

	@SuppressWarnings("unchecked")
	public void add(
			Class<? extends ResourceView> viewClass, String... extensions) {

		// With no extensions passed, they come from a public static extensions() method; any
		// failure logs and returns, so nothing is registered.
		if (extensions.length == 0) {
			try {
				Method method = viewClass.getMethod("extensions");
				extensions = (String[])method.invoke(null);
			}
			catch (Exception e) {
				LOGGER.log(Level.SEVERE,
						"Failed to get extensions from ResourceView.", e);
				return;
			}
		}

		// A later add for the same extension replaces the earlier class.
		for (String ext: extensions) {
			extToViews.put(ext, viewClass);
		}

		// An icon failure only logs a warning; the view mappings above stay in place.
		try {
			Method method = viewClass.getMethod("icon");
			Icon icon = (Icon)method.invoke(null);

			for (String ext: extensions) {
				extToIcons.put(ext, icon);
			}
		}
		catch (Exception e) {
			LOGGER.log(Level.WARNING,
					"Failed to get a icon from ResourceView.", e);
		}
	}

	public ResourceView getView(File file) {
		String ext = FilenameUtils.getExtension(file.getName());

		// HashMap keys match exactly, so extension case must agree; a file with no extension looks
		// up "".
		Class<? extends ResourceView> viewClass = extToViews.get(ext);
		if (viewClass == null)
			return null;

		try {
			@SuppressWarnings("unchecked")
			Constructor<ResourceView> constructor =
				(Constructor<ResourceView>)viewClass.getConstructor(File.class);

			return constructor.newInstance(file);
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Failed to create ResourceView.", e);
			return null;
		}
	}

	public Icon getIcon(String ext) {
		return extToIcons.get(ext);
	}
}
