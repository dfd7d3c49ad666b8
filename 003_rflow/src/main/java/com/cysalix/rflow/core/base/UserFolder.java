/*
 * Resolves and creates the per-user data folder, which is a platform-dependent base folder plus a
 * subfolder named after the major version, and derives the settings, temp, log and custom UI
 * locations from it. getUserDirWithVersion computes the folder lazily, or setUserDir sets it ahead
 * of time. Both go through checkUserDir, which, after the user confirms, can fall back to a new
 * folder under the system temp directory and records that in isTempUserDir so clearTempDirs can
 * remove it later. Everything is held in static fields, so setUserDir and setUserSettings must run
 * before the getters cache their results; a relative settings path already resolves against
 * whatever folder is current.
 */
package com.cysalix.rflow.core.base;

import com.cysalix.rflow.core.app.file.FileUtility;
import com.cysalix.rflow.core.util.Platform;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.util.UIUtility;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JOptionPane;

import org.apache.commons.io.FileUtils;

public class UserFolder {

	private static final String FOLDER_RANALYICFLOW = "RAnalyticFlow";
	private static final String FOLDER_DOT_RANALYICFLOW = ".ranalyticflow";

	private static File userDir;
	private static boolean isTempUserDir = false;

	private static File userSettings;

	/**
	 * The major version is appended to the given path. If checkUserDir returns null, the previous
	 * value is kept, and if it is still null the platform default is computed on first use.
	 */
	public static void setUserDir(String specifiedUserDir) {
		final File result = checkUserDir(new File(specifiedUserDir, RflowVersion.get().getVersionMajor()));
		if (result != null) {
			userDir = result;
		}
	}

	/**
	 * A relative path such as "s.yaml" is resolved against the versioned user folder at the time
	 * of this call.
	 */
	public static void setUserSettings(String specifiedPath) {
		File file = new File(specifiedPath);
		if (file.isAbsolute())
			userSettings = file;
		else
			userSettings = getUserDirFile(specifiedPath);
	}

	public static File getUserSettings() {
		if (userSettings == null) {
			userSettings = getDefaultUserSettings();
		}
		return userSettings;
	}

	public static File getDefaultUserSettings() {
			return getUserDirFile("settings.yaml");
	}

	public static File getOldUserSettings() {
		return getUserDirFile("rflow.settings");
	}

	/**
	 * Returns userdir if it exists or can be created. Otherwise it offers a temp folder through an
	 * OK/Cancel dialog: OK marks the folder as temporary, and Cancel returns null. If not even a
	 * temp folder can be made, it shows an error and returns null.
	 */
	private static File checkUserDir(File userdir) {
		if (userdir.exists() || userdir.mkdirs()) {
			return userdir;
		}
		File rflowUserTempDir = null;

		try {
			// Creates a new folder with a "rflowuser" prefix and a generated suffix under the
			// system temp directory.
			Path tempDirPath = Files.createTempDirectory("rflowuser");
			rflowUserTempDir = new File(tempDirPath.toFile(), RflowVersion.get().getVersionMajor());
			rflowUserTempDir.mkdirs();
		} catch (IOException ex) {
			//use rflowUserTempDir = null
		}
		if (rflowUserTempDir != null && rflowUserTempDir.exists()) {
			int r = JOptionPane.showConfirmDialog(null,
					Messages.getString("Error.file.create_folder") + ":\n" + userdir.getAbsolutePath() + "\n\n"
							+ Messages.getString("Error.no_user_home"),
					Messages.getString("Error.title.error"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.ERROR_MESSAGE);
			if (r == JOptionPane.OK_OPTION) {
				isTempUserDir = true;
				return rflowUserTempDir;
			} else {
				return null;
			}
		}
		UIUtility.showErrorDialog(null, Messages.getString("Error.file.create_folder") + ":\n"
				+ userdir.getAbsolutePath());
		return null;
	}

	/**
	 * Strips the major-version level, so "<base>/<major>" becomes "<base>".
	 */
	public static File getUserDir() {
		return getUserDirWithVersion().getParentFile();
	}

	public static File getUserDirWithVersion() {
		if (userDir == null) {
			File dir = null;
			final File h = new File(System.getProperty("user.home"));
			switch (Platform.getPlatform()) {
			case WINDOWS:
				dir = new File(h, "Application Data" + File.separator + FOLDER_RANALYICFLOW);
				break;
			case WINDOWS6:
				dir = new File(h, "AppData" + File.separator +  "Roaming" + File.separator + FOLDER_RANALYICFLOW);
				break;
			case MAC:
			default:
				dir = new File(h, FOLDER_DOT_RANALYICFLOW);
				break;
			}
			File result = checkUserDir(new File(dir, RflowVersion.get().getVersionMajor()));
			if (result == null) {
				// System.exit ends the JVM, so the assignment below only ever stores a non-null
				// folder.
				System.exit(1);
			}
			userDir = result;
		}
		return userDir;
	}

	public static File getUserWorkingDir() {
		return new File(getUserDocumentsDir(), FOLDER_RANALYICFLOW);
	}

	/**
	 * Only builds the path; it neither checks that the folder exists nor creates it.
	 */
	public static File getUserDocumentsDir() {
		final File h = new File(System.getProperty("user.home"));
		File s = null;
		switch (Platform.getPlatform()) {
		case WINDOWS:
			s = new File(h, "My Documents");
			break;
		case WINDOWS6:
			s = new File(h, "Documents");
			break;
		case MAC:
			s = new File(h, "Documents");
			break;
		default:
			s = h;
			break;
		}
		return s;
	}

	public static File getTempDir() {
		return getUserDirFile("tmp");
	}

	public static File getLogDir() {
		return getUserDirFile("log");
	}

	public static File getCustomUIDir() {
		return getUserDirFile("custom_ui");
	}

	public static File getUserDirFile(String fileName) {
		return new File(getUserDirWithVersion(), fileName);
	}

	/**
	 * Always deletes the tmp subfolder. The whole user folder is deleted as well only when it was
	 * a temp fallback.
	 */
	public static void clearTempDirs() {
		FileUtils.deleteQuietly(getTempDir());
		if (isTempUserDir) {
			File dir = getUserDir();
			if (FileUtility.isChild(FileUtils.getTempDirectory(), dir)) {
				// わざわざユーザーが指定した場所でなく、テンポラリフォルダ以下の場合だけ消す
				FileUtils.deleteQuietly(dir);
			}
		}
	}

}
