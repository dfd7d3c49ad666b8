package com.cysalix.rflow.core.base;

import com.cysalix.rflow.core.app.file.FileUtility;
import com.cysalix.rflow.core.app.r.base.R;
import com.cysalix.rflow.core.app.r.base.RUtility;
import com.cysalix.rflow.core.common.util.Utility;
import com.cysalix.rflow.core.util.OSUtility;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.nio.file.Path;

import org.apache.commons.io.FilenameUtils;

/**
 * Holds the process-wide working directory and keeps R, the OS current directory and the
 * "user.dir" property in step with it, notifying listeners on each change.
 */
public class WorkingDirectory {

	public static final String PROPERTY_WORKING_DIRECTORY = "WORKING_DIRECTORY";

	private static File workingDirectory = new File(Utility.PROGRAM_DIR);

	/**
	 * The dummy source object means listeners must not rely on the event source; only the property
	 * name and values matter.
	 */
	private static PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(new Object());

	public static boolean setWorkingDirectory(File dir) {

		// A null directory is treated as a no-op success, leaving the current directory unchanged.
		if (dir == null)
			return true;

		// Relative input resolves against the current working directory, so "sub" becomes a child
		// of it.
		dir = toAbsolutePath(dir);
		if (dir.exists() && dir.isDirectory()) {
			// R only needs updating when it is embedded or connected; otherwise the change is
			// accepted without asking R.
			boolean setWD = (R.client().isEmbedded() || R.client().isConnected()) ? setRWorkingDirectory(dir) : true;
			// Listeners fire only when R accepted the change and the directory actually differs,
			// so re-setting the same directory sends no event.
			if (setWD && !dir.equals(workingDirectory)) {
				File oldWorkingDirectory = workingDirectory;

				workingDirectory = dir;
				String pathString = workingDirectory.getAbsolutePath();

				// Update all other objects with notion of a working directory
				if (!R.client().isEmbedded())
					OSUtility.setCurrentDirectory(pathString);
				// Set after the field so code that reads "user.dir" sees the same directory as
				// getWorkingDirectory().
				System.setProperty("user.dir", pathString);

				propertyChangeSupport.firePropertyChange(PROPERTY_WORKING_DIRECTORY, oldWorkingDirectory, workingDirectory);
			}

			// Returns true even when the directory was already current, as long as R accepted it.
			return setWD;
		}

		// A missing path, or one naming a file, is rejected without touching any state.
		return false;
	}

	public static boolean setRWorkingDirectory(File dir) {

		// The path is converted to R's form before being sent, since R may expect different
		// separators.
		String rPath = RUtility.path(dir.getAbsolutePath());

		return R.client().setWD(rPath);

	}

	public static File getWorkingDirectory() {
		return workingDirectory;
	}

	public static File toAbstractPath(File absPath) {
		return FileUtility.makeAbstractPath(getWorkingDirectory(), absPath);
	}

	/**
	 * Return the absolute path represented by the specified file name, resolving any
	 * relative path
	 * 
	 * @param path
	 * @return the computed absolute path
	 */
	public static String toAbsolutePath(String path) {
		// An empty prefix means the path is relative, so it is resolved against the working
		// directory and returned with forward slashes; absolute input is returned unchanged.
		if (FilenameUtils.getPrefix(path).isEmpty()) {
			return FilenameUtils.separatorsToUnix(new File(workingDirectory, path).getAbsolutePath());
		}
		return path;
	}

	/**
	 * Return the absolute path represented by the specified file, resolving any
	 * relative path
	 * 
	 * @param file
	 * @return the computed absolute path
	 */
	public static File toAbsolutePath(File file) {
		if (!file.isAbsolute())
			return new File(workingDirectory, file.getPath());
		return file;
	}

	/**
	 * Return the absolute path represented by the specified path, resolving any
	 * relative path
	 * 
	 * @param file
	 * @return the computed absolute path
	 */
	public static Path toAbsolutePath(Path file) {
		if (!file.isAbsolute())
			return workingDirectory.toPath().resolve(file);
		return file;
	}

	public static void addPropertyChangeListener(PropertyChangeListener listener) {
		propertyChangeSupport.addPropertyChangeListener(listener);

	}

	public static void removePropertyChangeListener(PropertyChangeListener listener) {
		propertyChangeSupport.removePropertyChangeListener(listener);

	}

}
