/*
 * Detects the host OS once from the os.name property and maps it to per-user folders. getUserDir
 * creates and returns the settings folder, while getUserWorkingDir only works out the default
 * working folder and never creates it. The detected platform is cached in a static field, so every
 * later call reuses the first result. A folder that cannot be created is reported through a
 * private exception, shown in an error dialog, and the process then ends.
 */
package com.cysalix.rflow;

import com.cysalix.rflow.resource.Messages;

import java.io.File;

import javax.swing.JOptionPane;

/**
 * フォルダ指定
 */
public enum Platform {

	LINUX, MAC, WINDOWS, WINDOWS_VISTA, OTHER;

	/**
	 * Null until getPlatform first runs, then set once from os.name.
	 */
	private static Platform platform;

	private static final String FOLDER_RANALYICFLOW = "RAnalyticFlow";
	private static final String FOLDER_DOT_RANALYICFLOW = ".ranalyticflow";

	public static Platform getPlatform() {
		if (platform == null) {
			String osname = System.getProperty("os.name");
			if (osname == null) {
				platform = OTHER;
			} else if (osname.startsWith("Windows")) {
				if (osname.contains("Vista")) {
					platform = WINDOWS_VISTA;
				} else {
					platform = WINDOWS;
				}
			} else if (osname.contains("Linux")) {
				platform = LINUX;
			} else if (osname.contains("Mac")) {
				platform = MAC;
			} else {
				platform = OTHER;
			}
		}
		return platform;
	}

	public static File getUserDir() {
		File userHome = new File(System.getProperty("user.home"));
		try {
			File dot_rflow;
			switch (getPlatform()) {
				case WINDOWS:
					// Application Data / RAnalyticFlow
					File app = new File(userHome,"Application Data");
					// Each level is made with mkdir, not mkdirs, so every parent is checked and
					// reported on its own; a folder that already exists is reused as it is.
					if(!app.exists() && !app.mkdir()) throw new FolderCreationFailedException(app);
					File rflow = new File(app,FOLDER_RANALYICFLOW);
					if(!rflow.exists() && !rflow.mkdir()) throw new FolderCreationFailedException(rflow);
					return rflow;

				case WINDOWS_VISTA:
					// AppData / Roaming / RAnalyticFlow
					File vista_app = new File(userHome, "AppData");
					if(!vista_app.exists() && !vista_app.mkdir()) throw new FolderCreationFailedException(vista_app);
					File vista_roaming = new File(vista_app, "Roaming");
					if(!vista_roaming.exists() && !vista_roaming.mkdir()) throw new FolderCreationFailedException(vista_roaming);
					File vista_rflow = new File(vista_roaming,FOLDER_RANALYICFLOW);
					if(!vista_rflow.exists() && !vista_rflow.mkdir()) throw new FolderCreationFailedException(vista_rflow);
					return vista_rflow;

				// Linux, Mac and other systems use the hidden folder .ranalyticflow directly under
				// the home folder.
				default:
					dot_rflow = new File(userHome, FOLDER_DOT_RANALYICFLOW);
					if(!dot_rflow.exists() && !dot_rflow.mkdir()) throw new FolderCreationFailedException(dot_rflow);
					break;
			}
			return dot_rflow;
		} catch (FolderCreationFailedException e) {
			// The null parent centres the dialog on screen. Exit status 1 ends the JVM, and the
			// return only satisfies the compiler.
			JOptionPane.showMessageDialog(null, e.getMessage(), Messages.getString("Error.title.error"), JOptionPane.ERROR_MESSAGE);
			System.exit(1);
			return null;
		}
	}

	public static File getUserWorkingDir() {
		File userHome = new File(System.getProperty("user.home"));
		switch (getPlatform()) {
			case WINDOWS:
				// The folder is only named here; on Windows it resolves to, for example, <home>/My
				// Documents/RAnalyticFlow.
				return new File(userHome, "My Documents"+File.separatorChar+FOLDER_RANALYICFLOW);
			case WINDOWS_VISTA:
				return new File(userHome, "Documents"+File.separatorChar+FOLDER_RANALYICFLOW);
			default:
				return new File(userHome, FOLDER_RANALYICFLOW);
		}
	}

	private static class FolderCreationFailedException extends Exception {
		public FolderCreationFailedException(File dir) {
			// The message is the localized text, then ":", then the absolute path of the folder
			// that could not be made.
			super(Messages.getString("Error.file.create_folder") + ":" +dir.getAbsolutePath());
		}
	}
}
