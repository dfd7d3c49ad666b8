/*
 * Keeps a project's settings as a key/value map saved to a YAML file under a dot-prefixed program
 * directory inside the project location, and derives the project's directory layout from that
 * location. Static helpers detect a project by the presence of that file and search upward from a
 * file for its home. New projects live under a per-user "quick_start" folder and are guarded by a
 * lock file. The usual order is: create through a factory, call load() to lock a new project,
 * migrate an older layout, assign an id, write the file and create the base directories, use the
 * getters, then call unload(). Paths kept in the map are stored relative to the location and
 * resolved when read.
 */
package com.cysalix.rflow.core.base;

import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.core.app.file.FileUtility;
import com.cysalix.rflow.core.app.file.TextFile;
import com.cysalix.rflow.core.common.keyvalue.ChoiceKey;
import com.cysalix.rflow.core.common.keyvalue.StrKey;
import com.cysalix.rflow.core.common.keyvalue.ValueMap;
import com.cysalix.rflow.core.util.FileRecord;
import com.cysalix.rflow.core.util.Version;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.common.component.LockFile;
import com.google.common.hash.Hashing;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public class Project extends ValueMap
{
	public static final String LAUNCH_FILE_EXT = "afp"; //$NON-NLS-1$
	public static final String LAUNCH_FILE = "project." + LAUNCH_FILE_EXT; //$NON-NLS-1$

	private static final Logger LOGGER = Logger.getLogger(Project.class
			.getName());

	/**
	 * Shared generator that supplies the random half of the seed in setId.
	 */
	private static final Random RANDOM = new Random();

	private static final String NEW_PROJECT = "New Project";

	/**
	 * Written into the map on every load; files whose stored version is older than 1.0.2 get
	 * encoding and newline migrated in loadProjectFile.
	 */
	private static final Version VERSION = new Version(1, 0, 2);
	private static final StrKey KEY_VERSION = StrKey.builder("version")
			.setDefaultValue(VERSION.toString()).build();
	private static final StrKey KEY_ID = StrKey.builder("id").build();
	public static final StrKey KEY_NAME = StrKey.builder("name",
			Messages.getString("Project.project_name")).build();
	private static final StrKey KEY_WORKING_DIRECTORY = StrKey
			.builder("work_dir").build();
	private static final StrKey KEY_FLOW_DIRECTORY = StrKey
			.builder("flow_dir").build();
	public static final ChoiceKey ENCODING = ChoiceKey.builder("encoding",
			Messages.getString("Project.encoding")).setChoices(TextFile.ENCODING_CHOICES)
			.setDefaultValue(Charset.defaultCharset().name()).build();
	/**
	 * The default follows the running system: a separator of "\r\n" gives "CRLF", anything else
	 * gives "LF". The "<system_default>" value is resolved only when read, in getNewline.
	 */
	public static final ChoiceKey NEWLINE = ChoiceKey
			.builder("newline", Messages.getString("Project.newline"))
			.setValuesAndLabels(
					"<system_default>",
					"(" + Messages.getString("File.TextSettings.system_default") + ")", //$NON-NLS-1$ //$NON-NLS-2$
					"LF", "", //$NON-NLS-1
					"CRLF", "").setDefaultValue(System.lineSeparator().equals("\r\n") ? "CRLF" : "LF").build();
	
	/**
	 * Resolves to ".afp"; the project file and the default flow, conf, app, output and log
	 * directories all sit beneath it.
	 */
	private static final String DIR_PROGRAM = "." + LAUNCH_FILE_EXT;

	private static final String PROJECT_YAML = "project.yaml";
	private static final String PROJECT_XML = "project.xml";

	private static final String DIR_APP = "app";
	private static final String DIR_CONF = "conf";
	private static final String DIR_OUTPUT = "output";
	private static final String DIR_LOG = "log";

	/**
	 * Parent of all new projects; each one gets a subdirectory whose name starts with
	 * DIR_NEW_PROJECT.
	 */
	private static final File DIR_USER_NEW = UserFolder
			.getUserDirFile("quick_start");
	private static final String DIR_NEW_PROJECT = "new_project";
	
	private static final String DIR_USER = "user";
	private static final String DIR_USER_PROJECT = "project";
	
	private static final String DIR_USER_PROJECT_TEMP = "tmp";
	private static final String DIR_STORE = "store";
	private static final String DIR_STATE = "state";

	public static Project createEmptyProject()
	{
		return new Project(null, null, null, null, null);
	}

	public static Project createProject(File location)
	{
		return new Project(location, null, null, null, null);
	}

	public static Project createProject(File location, String name,
			String workingDirectory, String encoding, String newline)
	{
		return new Project(location, name, workingDirectory, encoding, newline);
	}

	/**
	 * Only the .afp/project.yaml layout counts, so an older layout with project.yaml at the top
	 * level is not recognized until load() migrates it.
	 */
	public static boolean isProject(File location)
	{
		File programDir = new File(location, projectFilePath());
		return programDir.exists();
	}

	public static String projectFilePath()
	{
		return DIR_PROGRAM + "/" + PROJECT_YAML;
	}

	/**
	 * Checks at most 20 ancestors, starting at the parent of target rather than target itself, and
	 * returns the nearest project or null. For example, for /a/b/c.txt it checks /a/b first, then
	 * /a.
	 */
	public static File getProjectHome(File target)
	{
		File projectHome = null;
		File currentDir = target.getParentFile();
		for (int i = 0; currentDir != null && i++ < 20; currentDir = currentDir
				.getParentFile())
		{
			if (isProject(currentDir))
			{
				projectHome = currentDir;
				break;
			}
		}
		return projectHome;
	}

	/**
	 * Returns true when some ancestor within 20 levels is a project.
	 */
	public static boolean isInProjectFlowFile(File target)
	{
		File projectHome = getProjectHome(target);
		if (null == projectHome)
		{
			return false;
		}
		return isProject(projectHome);
	}

	public static boolean isNewProject(File location)
	{
		return FileUtility.isChild(DIR_USER_NEW, location);
	}

	/**
	 * Finds the display name without fully loading the project: a location under the new-project
	 * folder gives NEW_PROJECT, and otherwise a stored name in a non-empty YAML file takes
	 * precedence over the directory name.
	 */
	public static String getName(File location) throws IOException
	{
		if (isNewProject(location))
		{
			return NEW_PROJECT;
		}

		Project project = createProject(location);
		// Reached here only for a null location, because locations under the new-project folder
		// already returned above.
		if (project.isNewProject())
		{
			return project.getName();
		}

		File projectFile = project.getProjectFile();
		if (projectFile.exists() && projectFile.length() > 0)
		{
			try
			{
				project.loadProjectFile();
			}
			catch (IOException e)
			{
				throw new IOException("Failed to read "
						+ projectFile.getName(), e);
			}
		}
		return project.getName();
	}

	/**
	 * Directories with the new-project prefix that are still projects are returned, and the rest
	 * are deleted. Plain files and directories with other names are left alone.
	 */
	public static List<File> getAndCleanUpNewProjects()
	{
		List<File> result = new ArrayList<>();
		File[] projects = DIR_USER_NEW.listFiles();
		if (projects != null)
		{
			for (File project : projects)
			{
				if (project.isDirectory()
						&& project.getName().startsWith(DIR_NEW_PROJECT))
				{
					if (isProject(project))
					{
						result.add(project);
					}
					else
					{
						FileUtils.deleteQuietly(project);
					}
				}
			}
		}
		return result;
	}

	public static File getTempDirInNewProject(File projectDir)
	{
		return new File(projectDir, DIR_PROGRAM + File.separatorChar
				+ DIR_USER + File.separatorChar
				+ DIR_USER_PROJECT_TEMP);
	}

	public static void cleanUpNewProjects()
	{
		// Every returned entry already passed isProject, so this only deletes one that stopped
		// being a project after the scan.
		for (File project : Project.getAndCleanUpNewProjects())
		{
			if (!isProject(project))
			{
				FileUtils.deleteQuietly(project);
			}
		}
	}
	
	private boolean unloading;

	private boolean isNewProject;
	/**
	 * When set, unload keeps a new project's location and the temp directory instead of deleting
	 * them.
	 */
	private boolean newProjectSaveMode;
	private File location;
	/**
	 * Name of this project's folder under the per-user "project" directory, fetched lazily from
	 * UserProjectFolderManager; it stays null while the project is new.
	 */
	private String userFolder;
	/**
	 * Lock on a new project's directory, held from load until unload.
	 */
	private LockFile newProjectLock;
	/**
	 * Snapshot of the files under location, taken by saveFileRecord and compared in checkDirty.
	 */
	private FileRecord fileRecord;
	private SessionEntryHistory sessionEntryHistory;

	/**
	 * Null arguments leave the key defaults in place. The working directory is made relative to
	 * location, so location must be assigned first.
	 */
	private Project(File location, String name, String workingDirectory,
			String encoding, String newline)
	{
		// A project is new when it has no location or when its location lies under the new-project
		// folder.
		isNewProject = location == null || isNewProject(location);

		this.location = location;
		registerKeys(KEY_VERSION, KEY_ID, KEY_NAME, KEY_WORKING_DIRECTORY,
				KEY_FLOW_DIRECTORY, ENCODING, NEWLINE);

		if (name != null)
		{
			putValueQuietly(KEY_NAME, name);
		}
		if (workingDirectory != null)
		{
			String abstractPath = toProjectAbstractPath(new File(workingDirectory));
			putValueQuietly(KEY_WORKING_DIRECTORY, abstractPath);
		}
		if (encoding != null)
		{
			putValueQuietly(ENCODING, encoding);
		}
		if (newline != null)
		{
			putValueQuietly(NEWLINE, newline);
		}
	}

	public void createLocation() throws IOException
	{
		if (location == null)
		{
			return;
		}
		FileUtils.forceMkdir(location);
	}

	private boolean dirtyQuickStart = false;

	public void setDirtyQuickStart(boolean dirty)
	{
		this.dirtyQuickStart = dirty;
	}

	public void load() throws IOException
	{
		if (isNewProject())
		{
			if (location == null)
			{
				// With no location, a fresh locked directory is obtained under DIR_USER_NEW, and
				// the location becomes the lock file's parent directory.
				newProjectLock = LockFile.getDirWithLock(
						DIR_USER_NEW, DIR_NEW_PROJECT);
				location = newProjectLock.getFile().getParentFile();
			}
			else
			{
				newProjectLock = LockFile.createLockFile(location);
				newProjectLock.tryLock();
			}
		}

		File projectFile = getProjectFile();
		// Migration: when the .afp file is missing but a top-level project.yaml or project.xml
		// exists, the YAML file and the standard subdirectories are moved into .afp and the XML
		// file is deleted.
		if (!projectFile.exists()
				&& (getOldProjectFile().exists() || getOldXmlProjectFile()
						.exists()))
		{
			if (getOldProjectFile().exists())
			{
				FileUtils.moveFileToDirectory(getOldProjectFile(),
						getProgramDir(), true);
			}
			for (String dirName : new String[] { DIR_CONF, DIR_FLOW, DIR_OUTPUT,
					DIR_LOG, DIR_APP })
			{
				File target = new File(location, dirName);
				if (target.exists())
				{
					FileUtils.moveDirectoryToDirectory(target,
							getProgramDir(), true);
				}
			}
			if (getOldXmlProjectFile().exists())
			{
				FileUtils.deleteQuietly(getOldXmlProjectFile());
			}
		}

		// A zero-length file is treated as absent, so the defaults stay.
		if (projectFile.exists() && projectFile.length() > 0)
		{
			try
			{
				loadProjectFile();
			}
			catch (IOException e)
			{
				throw new IOException("Failed to read "
						+ projectFile.getName(), e);
			}
		}
		// A missing id or missing file marks a first load: an id is assigned, the version is
		// stamped and the file is written, after which isProject returns true.
		if (isStringEmpty(KEY_ID) || !projectFile.exists())
		{
			if (isStringEmpty(KEY_ID))
			{
				setId();
			}
			putValue(KEY_VERSION, VERSION.toString());
			try
			{
				saveProjectFile();
			}
			catch (IOException e)
			{
				throw new IOException("Failed to write "
						+ projectFile.getName(), e);
			}
		}
		// Stamped again so the in-memory version is current even when an older file was loaded;
		// that file is not rewritten here.
		putValue(KEY_VERSION, VERSION.toString());

		// Only saved projects resolve a per-user folder; new projects keep their user data under
		// the program directory.
		if (!isNewProject() && userFolder == null)
		{
			userFolder = UserProjectFolderManager.getInstance()
					.getFolder(this);
		}
		
		// The workspace may lie outside .afp when a working directory is configured.
		for (File dir : new File[] { getWorkspaceDir(), getConfDir(), getLogDir() })
		{
			if (!dir.exists())
			{
				dir.mkdirs();
			}
		}
	}

	public void unload()
	{
		if (newProjectLock != null)
		{
			// The lock is released before the location is deleted.
			newProjectLock.release();
		}
		if (isNewProject && !newProjectSaveMode)
		{
			FileUtils.deleteQuietly(location);
		}

		if (!newProjectSaveMode)
		{
			FileUtils.deleteQuietly(getTempDir());
		}

		if (sessionEntryHistory != null)
		{
			sessionEntryHistory.removeAll();
		}
	}

	/**
	 * The id is the hex SHA-1 of the current milliseconds plus a random long, giving 40 hex
	 * characters.
	 */
	private void setId()
	{
		long unixTime = new Date().getTime();
		long random = RANDOM.nextLong();
		String hash = Hashing.sha1().newHasher().putLong(unixTime).putLong(random).hash().toString();
		putValue(KEY_ID, hash);
	}

	public void saveProjectFile() throws IOException
	{
		if (!getProgramDir().exists())
		{
			FileUtils.forceMkdir(getProgramDir());
		}
		storeToYaml(getProjectFile());
	}

	public void loadProjectFile() throws IOException
	{
		if (getProjectFile().exists())
		{
			loadFromYaml(getProjectFile());

			// The version is read from the loaded file before load() overwrites it, and an
			// unparsable version counts as current, so no migration runs. Old files that lack the
			// keys get "<system_default>" instead of the key defaults.
			Version version = Version.parseOrDefault(getValue(KEY_VERSION), VERSION);
			if (version.isOlderThan("1.0.2"))
			{
				if (!contains(ENCODING))
				{
					putValue(ENCODING, "<system_default>");
				}
				if (!contains(NEWLINE))
				{
					putValue(NEWLINE, "<system_default>");
				}
			}
		}
	}

	private static final String DIR_FLOW = "flow";
	
	public boolean isNewProject()
	{
		return isNewProject;
	}

	public File getLocation()
	{
		return location;
	}

	public boolean isDummyProject()
	{
		return location == null;
	}

	public String getId()
	{
		return getValue(KEY_ID);
	}

	public void setNewProjectSaveMode(boolean newProjectSaveMode)
	{
		this.newProjectSaveMode = newProjectSaveMode;
	}

	public boolean isNewProjectSaveMode()
	{
		return newProjectSaveMode;
	}

	/**
	 * An empty stored name falls back to the name of the location directory.
	 */
	public String getName()
	{
		if (isNewProject())
		{
			return NEW_PROJECT;
		}
		else
		{
			if (isStringEmpty(KEY_NAME))
			{
				return location.getName();
			}
			else
			{
				return getValue(KEY_NAME);
			}
		}
	}

	public String getEncoding()
	{
		return getValue(ENCODING);
	}
	
	/**
	 * Reads the encoding of Rflow.project(), the current project, which need not be this instance.
	 * Any failure, such as an unknown charset name, returns defaultCharset.
	 */
	public Charset getCharset(Charset defaultCharset)
	{
		try
		{
			String encoding = Rflow.project().getEncoding();
			if (encoding.equals("<system_default>"))
			{
				return Charset.defaultCharset();
			}
			else
			{
				return Charset.forName(encoding);
			}
		}
		catch (Exception e)
		{
			return defaultCharset;
		}
	}

	/**
	 * For example, "<system_default>" becomes "CRLF" on a system whose line separator is "\r\n".
	 */
	public String getNewline()
	{
		String value = getValue(NEWLINE);
		if (value.equals("<system_default>"))
		{
			value = System.lineSeparator().equals("\r\n") ? "CRLF" : "LF";
		}
		return value;
	}

	/**
	 * Stored as given, unlike in the constructor, which makes the path relative. The file is saved
	 * immediately, and a write failure is only logged.
	 */
	public void setWorkingDirectory(String workingDirectory)
	{
		putValue(KEY_WORKING_DIRECTORY, workingDirectory);
		try
		{
			saveProjectFile();
		}
		catch (IOException e)
		{
			LOGGER.log(Level.WARNING, "Failed to write "
					+ getProjectFile().getName(), e);
		}
	}

	private File getProgramDir()
	{
		return new File(location, DIR_PROGRAM);
	}

	private File getOldXmlProjectFile()
	{
		return new File(location, PROJECT_XML);
	}

	private File getOldProjectFile()
	{
		return new File(location, PROJECT_YAML);
	}

	public File getProjectFile()
	{
		return new File(getProgramDir(), PROJECT_YAML);
	}

	/**
	 * With no configured flow directory the default is .afp/flow; a configured path is resolved
	 * against location.
	 */
	public File getFlowDir()
	{
		if (isStringEmpty(KEY_FLOW_DIRECTORY))
		{
			return new File(getProgramDir(), DIR_FLOW);
		}
		else
		{
			String abstractPath = getValue(KEY_FLOW_DIRECTORY);
			String absolutePath = toProjectAbsolutePath(abstractPath);
			return new File(absolutePath);
		}
	}

	public File getAppDir()
	{
		return new File(getProgramDir(), DIR_APP);
	}

	public File getConfDir()
	{
		return new File(getProgramDir(), DIR_CONF);
	}

	public File getWorkspaceDir()
	{
		if (isStringEmpty(KEY_WORKING_DIRECTORY))
		{
			return getDefaultWorkspaceDir();
		}
		else
		{
			String abstractPath = getValue(KEY_WORKING_DIRECTORY);
			String absolutePath = toProjectAbsolutePath(abstractPath);
			return new File(absolutePath);
		}
	}

	public File getDefaultWorkspaceDir()
	{
		return location;
	}

	public File getOutputDir()
	{
		return new File(getProgramDir(), DIR_OUTPUT);
	}

	public File getLogDir()
	{
		return new File(getProgramDir(), DIR_LOG);
	}

	public File getTempOutputDir()
	{
		return new File(getTempDir(), DIR_OUTPUT);
	}

	/**
	 * New projects keep user data inside the project. Saved projects use the per-user folder named
	 * by userFolder, which load, move or importProject must set first.
	 */
	public File getUserProjectDir()
	{
		if (isNewProject())
		{
			return new File(getProgramDir(), DIR_USER);
		}
		else
		{
			return UserFolder.getUserDirFile(DIR_USER_PROJECT + "/" + userFolder);
		}
	}

	public File getStoreDir()
	{
		return new File(getUserProjectDir(), DIR_STORE);
	}

	public File getStateDir()
	{
		return new File(getUserProjectDir(), DIR_STATE);
	}
	
	/**
	 * Deleted by unload unless save mode is set.
	 */
	public File getTempDir()
	{
		return new File(getUserProjectDir(), DIR_USER_PROJECT_TEMP);
	}

	public String getVersion()
	{
		return getValue(KEY_VERSION);
	}

	public File createTempDir() throws IOException
	{
		return FileUtility.createTempDir(getTempDir());
	}

	/**
	 * For a new project, user data is moved to the per-user folder, which is resolved after the
	 * project stops being new; then the location directory is moved.
	 */
	public void move(File newLocation) throws IOException
	{
		// This must be read while isNewProject still holds; otherwise it would already point to
		// the per-user folder.
		File oldUserProjectDir = getUserProjectDir();
		File oldLocation = location;
		boolean wasNewProject = isNewProject();
		location = newLocation;
		isNewProject = false;
		if (wasNewProject && oldUserProjectDir.exists())
		{
			if (userFolder == null)
			{
				userFolder = UserProjectFolderManager.getInstance()
						.getFolder(this);
			}
			// The folder is resolved only after location and the flag change, so the manager sees
			// the moved, saved project.
			FileUtils.moveDirectory(oldUserProjectDir, getUserProjectDir());
		}
		FileUtils.moveDirectory(oldLocation, location);
	}

	/**
	 * Moves another project's files into this location, plus its user data if it is new, removes
	 * its emptied user directory, and then writes this project's values to its own project file.
	 */
	public void importProject(Project project) throws IOException
	{
		if (userFolder == null)
		{
			userFolder = UserProjectFolderManager.getInstance()
					.getFolder(this);
		}
		if (project.isNewProject())
		{
			FileUtility.moveDirectoryContents(project.getUserProjectDir(),
					getUserProjectDir());
			project.getUserProjectDir().delete();
		}
		FileUtility.moveDirectoryContents(project.getLocation(), location);
		saveProjectFile();
	}

	/**
	 * FileUtility turns the file into a path relative to location, and separators are forced to
	 * '/', the form stored in the map.
	 */
	public String toProjectAbstractPath(File absoluteFile)
	{
		return FilenameUtils.separatorsToUnix(FileUtility.makeAbstractPath(location,
				absoluteFile).getPath());
	}

	/**
	 * A path with no prefix resolves against location; for example, "data" with location /p gives
	 * "/p/data". A path with a prefix, such as "/x" or "C:\x", is returned unchanged.
	 */
	public String toProjectAbsolutePath(String abstractPath)
	{
		if (FilenameUtils.getPrefix(abstractPath).isEmpty())
		{
			return FilenameUtils.separatorsToUnix(new File(location, abstractPath).getAbsolutePath());
		}
		else
		{
			// abstractPathはそのままの値がabsoluteのパスが与えられるべき
			//  細かい場合分けはしない
			return abstractPath;
		}
	}

	public boolean isOutput(File absoluteFile)
	{
		return FileUtility.isChild(getOutputDir(), absoluteFile);
	}

	/**
	 * The predicate leaves out the state and temp directories, so session saves and temp files do
	 * not make the project dirty.
	 */
	public void saveFileRecord()
	{
		fileRecord = new FileRecord(location, true, new Predicate<File>()
		{

			@Override
			public boolean test(File file)
			{
				return !(FileUtility.isChild(getStateDir(), file)
						|| FileUtility.isChild(getTempDir(), file));
			}
		});
	}

	/**
	 * The quick-start flag forces true; with no snapshot taken, the result is false.
	 */
	public boolean checkDirty()
	{
		if (dirtyQuickStart) return true;
		if (fileRecord != null)
		{
			return fileRecord.hadChanged();
		}
		else
		{
			return false;
		}
	}

	/**
	 * Returns a detached copy, so callers can edit settings without changing the project.
	 */
	public ValueMap getProjectProperties()
	{
		ValueMap copy = new ValueMap();
		copy.copyValues(this);
		return copy;
	}

	/**
	 * YAML keys that are not registered here are kept, so they survive a load and save cycle.
	 */
	@Override
	protected boolean keepUnknownYamlEntries()
	{
		return true;
	}

	public boolean isUnloading()
	{
		return unloading;
	}
	
	public void setUnloading(boolean unloading)
	{
		this.unloading = unloading;
	}
	
	/**
	 * Created lazily; unload removes all of its entries.
	 */
	public SessionEntryHistory getSessionEntryHistory()
	{
		if (sessionEntryHistory == null)
		{
			sessionEntryHistory = new SessionEntryHistory();
		}
		return sessionEntryHistory;
	}
}
