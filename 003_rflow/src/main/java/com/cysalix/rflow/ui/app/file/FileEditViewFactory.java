/*
 * Singleton registry that maps file extensions to FileEditView classes and their icons. add
 * registers a class under the extensions it is given. With no extensions it uses the class's
 * static extensions() method, and it also records the class's static icon(). getViewClass and
 * getView look a file up by its extension. Unregistered text files fall back to
 * RScriptFileEditView for extension "R" and to TextFileEditView otherwise. canEdit checks the same
 * two routes for an existing file.
 */
package com.cysalix.rflow.ui.app.file;

import com.cysalix.rflow.core.app.file.FileInfo;
import com.cysalix.rflow.core.app.file.FileInfos;
import com.cysalix.rflow.core.app.file.TextFile;
import com.cysalix.rflow.ui.app.r.RScriptFileEditView;
import com.cysalix.rflow.ui.view.FileEditView;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Icon;

import org.apache.commons.io.FilenameUtils;

public class FileEditViewFactory {
	private static final Logger LOGGER = Logger.getLogger(FileEditViewFactory.class.getName());
	private static final FileEditViewFactory instance = new FileEditViewFactory();

	public static FileEditViewFactory getInstance() { return instance; }

	/**
	 * Keys are compared exactly as HashMap strings, so case matters. A later add for the same
	 * extension replaces the earlier class.
	 */
	private Map<String, Class<? extends FileEditView>> extToViews = new HashMap<>();
	private Map<String, Icon> extToIcons = new HashMap<>();

	private FileEditViewFactory() {
	}

	public void add(Class<? extends FileEditView> viewClass, String... extensions) {
		if (extensions.length == 0) {
			try {
				// The method is looked up as a public static method and invoked with a null
				// receiver.
				Method editExtensions = viewClass.getMethod("extensions");
				extensions = (String[]) editExtensions.invoke(null);
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Failed to get extensions from ResourceView.", e); //$NON-NLS-1$
				// If the extensions cannot be read, nothing is registered for this class.
				return;
			}
		}

		for (String ext: extensions) {
			extToViews.put(ext, viewClass);
		}

		try {
			// The icon is optional. If it fails, the extension mappings made above are kept and
			// getIcon returns null for them.
			Method editIcon = viewClass.getMethod("icon");
			Icon icon = (Icon) editIcon.invoke(null);
			for (String ext: extensions) {
				extToIcons.put(ext, icon);
			}
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Failed to get a icon from ResourceView.", e); //$NON-NLS-1$
		}
	}

	/**
	 * Returns true if we have any FileEditView corresponding to given file.
	 */
	public boolean canEdit(File file) {
		// A null or missing file returns false without any lookup.
		if (file != null && file.exists()) {
			String ext = FilenameUtils.getExtension(file.getName());
			if (extToViews.get(ext) != null)
				return true;
			FileInfo fileInfo = FileInfos.getInstance().getFileInfo(file);
			if (fileInfo.isText())
				return true;
		}
		return false;
	}

	public Class<? extends FileEditView> getViewClass(Path file) {
		// Unlike canEdit, this does not check that the file exists before looking it up.
		String ext = FilenameUtils.getExtension(file.getFileName().toString());
		Class<? extends FileEditView> viewClass = extToViews.get(ext);
		if (viewClass == null) {
			FileInfo fileInfo = FileInfos.getInstance().getFileInfo(file.toFile());
			if (fileInfo.isText()) {
				if (fileInfo.isExtension("R")) {
					return RScriptFileEditView.class;
				}
				return TextFileEditView.class;
			}
		} else {
			return viewClass;
		}
		// Reached only for files that are neither registered nor text.
		return null;
	}

	public FileEditView getView(File file) {
		String ext = FilenameUtils.getExtension(file.getName());
		Class<? extends FileEditView> viewClass = extToViews.get(ext);
		if (viewClass == null) {
			FileInfo fileInfo = FileInfos.getInstance().getFileInfo(file);
			if (fileInfo.isText()) {
				// Both text editors are built on the TextFile from TextFile.get.
				TextFile tf = TextFile.get(file);

				if (fileInfo.isExtension("R")) {
					return new RScriptFileEditView(tf);
				}

				return new TextFileEditView(tf);
			} else {
				return null;
			}
		}

		try {
			// Registered classes need a public constructor taking a File. Without one, this logs
			// SEVERE and returns null.
			Constructor c = viewClass.getConstructor(File.class);
			return (FileEditView) c.newInstance(file);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Failed to create ResourceView.", e); //$NON-NLS-1$
			return null;
		}
	}

	public Icon getIcon(String ext) {
		return extToIcons.get(ext);
	}
}
