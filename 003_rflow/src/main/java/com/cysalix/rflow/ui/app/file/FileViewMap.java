/*
 * Keeps a process-wide registry that decides which FileView classes can show a given file.
 * Registrations go into an extension-keyed multimap, and a second multimap holds per-extension
 * exclusions; the constructor fills both with the built-in views. get() merges the views for the
 * file's exact extension with those registered under the wildcard "*", removes the excluded ones,
 * and then asks each class's static isViewable(FileInfo) by reflection. Directories skip all of
 * this and get the fixed folder view list. View classes must declare static extensions() and
 * isViewable(FileInfo) methods, because both are looked up by name.
 */
package com.cysalix.rflow.ui.app.file;

import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.core.app.file.FileInfo;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FilenameUtils;

public class FileViewMap {
	private static final Logger LOGGER = Logger.getLogger(FileViewMap.class.getName());

	public static String EXT_ALL = "*";
	public static String[] EXT_ALL_ARRAY = new String[] { EXT_ALL };
	private static final FileViewMap instance = new FileViewMap();;

	/**
	 * Extension string to registered view classes, keeping registration order per key. Duplicates
	 * are allowed here and are collapsed later in get().
	 */
	private ListMultimap<String, Class<? extends FileView>> classToViewMap;
	/**
	 * Extension string to view classes that must be dropped for that exact extension, even if they
	 * came in through the "*" wildcard.
	 */
	private ListMultimap<String, Class<? extends FileView>> classToViewMapFilter;
	/**
	 * Returned (as a copy) for every directory, without the extension lookup, the exclusions or
	 * the isViewable check.
	 */
	private List<Class<? extends FileView>> folderViews;

	private FileViewMap() {
		classToViewMap = ArrayListMultimap.create();
		classToViewMapFilter = ArrayListMultimap.create();

		//Default.
		add(PlainTextView.class);
		add(DataTextView.class);
		if(Rflow.isDevel()) {
			add(RandomAccessTextView.class);
		}
		add(TextSettingsView.class);

		add(ZipFolderView.class);
		add(ExcelView.class);
		add(ImageView.class);
		add(RScriptFileView.class);
		add(PropertyFileView.class);
		add(HtmlView.class);

		// "R" files lose only the three default text views, so TextSettingsView can still apply.
		// "afp" and "rflow" also lose TextSettingsView. Keys match case-sensitively, so "x.r" is
		// not affected.
		hideDefaultTextViews("R");
		hideAllTextViews("afp", "rflow");

		//Folder.
		folderViews = Lists.newArrayList(FolderView.class, PropertyFileView.class);
	}

	public static FileViewMap getInstance() {
		return instance;
	}

	/////////////////////////////////////////////////////////////////////////
	public void add(String extension, Class<? extends FileView> cls) {
		classToViewMap.put(extension, cls);
	}

	/**
	 * With no extensions given, the class's static extensions() supplies them. If that reflective
	 * call fails, the error is logged and the class is not registered at all.
	 */
	public void add(Class<? extends FileView> cls, String... extensions) {
		if (extensions.length == 0) {
			try {
				String[] cExtensions = (String[]) cls.getMethod("extensions").invoke(null);
				extensions = cExtensions;
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, e.getMessage(), e);
				return;
			}
		}
		for (String ext : extensions) {
			classToViewMap.put(ext, cls);
		}
	}

	public void hideDefaultTextViews(String... extensions) {
		hide(PlainTextView.class, extensions);
		hide(DataTextView.class, extensions);
		hide(RandomAccessTextView.class, extensions);
	}

	public void hideAllTextViews(String... extensions) {
		hide(PlainTextView.class, extensions);
		hide(DataTextView.class, extensions);
		hide(RandomAccessTextView.class, extensions);
		hide(TextSettingsView.class, extensions);
	}

	public void hide(Class<? extends FileView> cls, String... extensions) {
		for (String ext : extensions) {
			classToViewMapFilter.put(ext, cls);
		}
	}

	/**
	 * Builds a new list on each call, so callers may modify the result. Example: for "a.afp",
	 * every view registered under "afp" or "*" is collected, the four text views are removed, and
	 * the rest are kept only if their isViewable returns true.
	 */
	public List<Class<? extends FileView>> get(FileInfo fileInfo) {
		File file = fileInfo.getFile();
		if (file == null) {
			return new ArrayList<Class<? extends FileView>>(0);
		}

		if (fileInfo.isDirectory()) {
			return new ArrayList<Class<? extends FileView>>(folderViews);
		}
		// Returns the text after the last dot, or "" when there is none, so files without an
		// extension only match views registered under "" or "*".
		String ext = FilenameUtils.getExtension(file.getName());

		List<Class<? extends FileView>> c1 = classToViewMap.get(ext);
		List<Class<? extends FileView>> c2 = classToViewMap.get(EXT_ALL);

		// Extension-specific views come first, then wildcard views. The set keeps that order and
		// drops a class registered under both.
		LinkedHashSet<Class<? extends FileView>> all = new LinkedHashSet<Class<? extends FileView>>();
		all.addAll(c1);
		all.addAll(c2);

		all.removeAll(classToViewMapFilter.get(ext));

		//Check isViewable
		for (Iterator<Class<? extends FileView>> it = all.iterator(); it.hasNext();) {
			Class<? extends FileView> cls = it.next();
			if (!isViewable(cls, fileInfo)) {
				it.remove();
			}
		}
		return new ArrayList<Class<? extends FileView>>(all);
	}

	/**
	 * Any reflection failure, such as a missing static isViewable(FileInfo), is logged and counts
	 * as not viewable, so that class is silently left out.
	 */
	private static boolean isViewable(Class<? extends FileView> cls, FileInfo fileInfo) {
		try {
			Method m = cls.getMethod("isViewable", FileInfo.class);
			return ((Boolean) m.invoke(null, fileInfo)).booleanValue();
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
			return false;
		}
	}

	//Whether a view other than PropertyFileView and ExcelView is available.
	public boolean hasSupportedView(FileInfo fileInfo) {
		// get() returns a fresh copy, so removing entries here does not touch the registry. Since
		// get() de-duplicates, each remove takes out the only occurrence.
		List<Class<? extends FileView>> classes = get(fileInfo);
		classes.remove(PropertyFileView.class); //Treat as unsupported view.
		classes.remove(ExcelView.class);
		if (classes.isEmpty()) {
			return false;
		}
		return true;
	}
}
