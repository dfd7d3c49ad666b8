/*
 * Keeps a persistent map from a project key, "id;absolute path with forward slashes", to the name
 * of a per-project folder under the user folder's project directory, creating that folder on first
 * lookup. The singleton loads the map lazily in getFolder, from folder.yaml, or from the older
 * folder.xml when no YAML exists, and always saves it as YAML. idMap, built at load time, groups
 * entries by project id, so a project whose location has changed gets a copy of the most recently
 * modified folder with the same id. remove and rflowWillShutdown work on the maps from an earlier
 * load. On shutdown it drops entries whose project path is gone and whose folder is either missing
 * or more than a month old.
 */
package com.cysalix.rflow.core.base;

import com.cysalix.rflow.core.common.xml.XmlUtility;
import com.cysalix.rflow.core.util.YamlEx;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.w3c.dom.Element;

public class UserProjectFolderManager implements RflowEventHandler {

	private static final Logger LOGGER = Logger.getLogger(UserProjectFolderManager.class.getName());
	private static final UserProjectFolderManager instance = new UserProjectFolderManager();

	private static final String DIR_USER_PROJECT = "project";
	/**
	 * The XML file is only read, as a fallback in load. store writes the YAML file.
	 */
	private static final File FILE_FOLDER = UserFolder.getUserDirFile(DIR_USER_PROJECT + "/folder.xml");
	private static final File FILE_YAML_FOLDER = UserFolder.getUserDirFile(DIR_USER_PROJECT + "/folder.yaml");

	/**
	 * map holds key to folder name. idMap holds project id to entries and is filled only in load.
	 */
	private Map<String, String> map = null;
	private Multimap<String, ProjectEntry> idMap = null;

	public static UserProjectFolderManager getInstance() {
		return instance;
	}

	private UserProjectFolderManager() {
	}

	/**
	 * load assigns empty maps before reading, so after a failed read the maps are non-null and
	 * this method does not try again.
	 */
	private void loadMap() {
		if (map == null) {
			try {
				load();
			} catch (IOException ex) {
				LOGGER.log(Level.SEVERE, "Failed to load project folders map.", ex);
			}
		}
	}

	/**
	 * For example "C:\a\b" becomes "C:/a/b", so keys do not depend on the platform separator.
	 */
	private static String pathForKey(File f) {
		return FilenameUtils.separatorsToUnix(f.getAbsolutePath());
	}

	/**
	 * Gives keys such as "p1;/home/u/proj".
	 */
	private static String getProjectKey(Project project) {
		return project.getId() + ";" + pathForKey(project.getLocation());
	}

	public String getFolder(Project project) {
		loadMap();
		String key = getProjectKey(project);
		String v = map.get(key);
		if (v != null) {
			return v;
		}
		// With no exact key, an entry with the same id but another path is used as the source to
		// copy from.
		ProjectEntry pre = null;
		Collection<ProjectEntry> entries = idMap.get(project.getId());
		if (!entries.isEmpty()) {
			if (entries.size() == 1) {
				pre = entries.iterator().next();
			} else {
				// 2つ以上の場合は、最新が最後に来るようにしないとダメ
				List<ProjectEntry> l = new ArrayList<>(entries);
				// compareTo orders by folder modification time in ascending order, so the last
				// element is the newest. Folders whose time cannot be read count as 0.
				Collections.sort(l);
				pre = l.get(l.size() - 1);
			}
		}

		File map = null;
		String defaultName = project.getLocation().getName();
		// Tries "proj", then "proj1", "proj2" and so on, and takes the first name that does not
		// exist and can be created. After i reaches 2001 the loop stops with "proj2001" whether or
		// not it was created.
		for (int i = 0;; i++) {
			map = UserFolder.getUserDirFile(DIR_USER_PROJECT + "/" + defaultName + (i == 0 ? "" : i));
			if (i > 2000) {
				// ここにいくのはフォルダが作れないとき
				break;
			}
			if (!map.exists() && map.mkdirs()) {
				break;
			}
		}
		// The mapping is saved before copying, so it persists even if the copy fails. idMap is not
		// updated here.
		this.map.put(key, map.getName());
		try {
			store();
		} catch (IOException ex) {
			LOGGER.log(Level.SEVERE, "Failed to save project folders map.", ex);
		}
		if (pre != null) {
			File f = new File(UserFolder.getUserDirFile(DIR_USER_PROJECT), pre.getFolder());
			try {
				FileUtils.copyDirectory(f, map);
			} catch (IOException ex) {
				LOGGER.log(Level.SEVERE, "Failed to copy user project folder.", ex);
			}
		}
		return map.getName();
	}

	/**
	 * Matches entries by path alone, whatever their id, so the argument must resolve to the same
	 * absolute location as the stored path. Both maps lose the entries, their folders are deleted,
	 * and the map is saved once, only if anything matched.
	 */
	public void remove(File project) {
		final String key = pathForKey(project);
		final List<ProjectEntry> entries = idMap.values().stream()
				.filter(t -> key.equals(t.getPath()))
				.collect(Collectors.toList());
		if (!entries.isEmpty()) {
			entries.stream().forEach(t -> {
				this.map.remove(t.getKey());
				this.idMap.remove(t.getId(), t);
				FileUtils.deleteQuietly(t.getUserProjectFolder().toFile());
			});
			try {
				store();
			} catch (IOException ex) {
				LOGGER.log(Level.SEVERE, "Failed to save project folders map.", ex);
			}
		}
	}

	/**
	 * Only map is written. idMap is rebuilt from the keys on the next load.
	 */
	private void store() throws IOException {
		new YamlEx().dump(FILE_YAML_FOLDER, map);
	}

	private void load() throws IOException {
		map = new HashMap<>();
		idMap = HashMultimap.create();
		if (FILE_YAML_FOLDER.exists()) {
			Object obj = new YamlEx().load(FILE_YAML_FOLDER);
			Map<?, ?> m = YamlEx.typeCheck(Map.class, obj);
			// The values are taken as strings without checking each one.
			map.putAll((Map<String, String>) m);
		} else if (FILE_FOLDER.exists()) {
			Element nodes = XmlUtility.readXml(FILE_FOLDER).getDocumentElement();
			for (Element e : XmlUtility.getChildren("entry", nodes)) {
				String key = e.getAttribute("key");
				String value = e.getAttribute("name");
				map.put(key, value);
			}
		}
		for (Map.Entry<String, String> t : this.map.entrySet()) {
			// The limit of 2 keeps a path that contains ';' whole. Keys with no ';' stay in map
			// but get no idMap entry.
			String[] a = t.getKey().split(";", 2);
			if (a.length != 2) {
				continue;
			}
			String id = a[0];
			String path = a[1];
			idMap.put(id, new ProjectEntry(id, path, t.getValue()));
		}
	}

	private static class ProjectEntry implements Comparable<ProjectEntry> {

		private String id;
		private String path;
		private String folder;
		/**
		 * -1 means not yet read. The first read is cached, and a failed read stores 0.
		 */
		private long lastModified = -1;

		public ProjectEntry(String id, String path, String folder) {
			this.id = id;
			this.path = path;
			this.folder = folder;
		}

		public String getId() {
			return id;
		}

		public String getPath() {
			return path;
		}

		public String getFolder() {
			return folder;
		}

		public String getKey() {
			return id + ";" + path;
		}

		public Path getUserProjectFolder() {
			return UserFolder.getUserDirFile(DIR_USER_PROJECT).toPath().resolve(folder);
		}

		private long getLastModified() {
			if (lastModified < 0) {
				try {
					lastModified = Files.getLastModifiedTime(getUserProjectFolder()).toMillis();
				} catch (Exception ex) {
					lastModified = 0;
				}
			}
			return lastModified;
		}

		@Override
		public int compareTo(ProjectEntry p) {
			return Long.compare(this.getLastModified(), p.getLastModified());
		}
	}

	/**
	 * The limit is one calendar month before now. Entries whose project path still exists are
	 * kept. A missing folder drops its mapping, and a folder with a readable time older than the
	 * limit is deleted, with its mapping dropped only if deletion succeeded. Any Throwable is
	 * logged so shutdown goes on.
	 */
	@Override
	public void rflowWillShutdown() {
		try {

			final Collection<ProjectEntry> entries = idMap.values();
			Calendar c = Calendar.getInstance();
			c.add(Calendar.MONTH, -1);
			final long limit = c.getTimeInMillis();
			final int length = map.size();

			for (ProjectEntry e : entries) {
				if (Files.exists(Paths.get(e.getPath()))) {
					continue;
				}
				if (!Files.exists(e.getUserProjectFolder())) {
					map.remove(e.getKey());
					continue;
				}
				// A time of 0 means the time could not be read, and such folders are never deleted
				// here.
				if (e.getLastModified() > 0 && e.getLastModified() < limit) {
					if (FileUtils.deleteQuietly(e.getUserProjectFolder().toFile())) {
						map.remove(e.getKey());
					}
				}
			}
			// Entries are only ever removed in the loop, so a change in size means something was
			// removed and the map needs saving.
			if (length != map.size()) {
				store();
			}
		} catch (Throwable t) {
			LOGGER.log(Level.WARNING, "Exception while cleaning up user project folder list", t);
		}
	}

	@Override
	public void rflowProjectWillEnd() {
	}

	@Override
	public void rflowProjectDidStart() {
	}

}
