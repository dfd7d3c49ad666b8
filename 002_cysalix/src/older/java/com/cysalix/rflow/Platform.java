package com.cysalix.rflow;

import com.cysalix.rflow.resource.Messages;

import java.io.File;

import javax.swing.JOptionPane;

/**
 * Enum for managing platform information and path Rflow using.
 */
public enum Platform {
	/**
	 * WINDOWS6 means Windows with os.version major 6 or higher. WINDOWS covers the older versions.
	 */
	LINUX, MAC, WINDOWS, WINDOWS6, OTHER;

	/**
	 * Detected on first use and then cached for the rest of the run.
	 */
	private static Platform platform;

	// Base folder names
	private static final String FOLDER_RANALYICFLOW = "RAnalyticFlow";

	private static final String FOLDER_DOT_RANALYICFLOW = ".ranalyticflow";

	/**
	 * Get Platform Rflow is now running
	 * 
	 * @return detected Platform
	 */
	public static Platform getPlatform() {
		if (platform == null) {
			String osname = System.getProperty("os.name");

			if (osname == null) {
				platform = OTHER;
			} else if (osname.startsWith("Windows")) {
				platform = WINDOWS;
				String version = System.getProperty("os.version");
				if (version != null) {
					// For example, "6.1" gives 6, which is WINDOWS6, while "5.1" stays WINDOWS. A
					// version that cannot be parsed also stays WINDOWS.
					String[] versions = version.split("\\.", 2);
					try {
						int major = Integer.parseInt(versions[0]);
						if (major >= 6) {
							platform = WINDOWS6;
						}
					} catch (Exception e) {
					}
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
	
	/**
	 * Get user property directory
	 * @return the user directory for the current minor version
	 */
	public static File getUserDirWithVersion(){
		// This is a subfolder named by Version.getVersionMinor(). If it cannot be created, an
		// error is shown and the JVM exits.
		File f = getUserDir();
		
		File g = new File(f, Version.getVersionMinor());
		
		if(!g.exists()){
			// mkdir creates a single level; the parent already exists because getUserDir created
			// it.
			if(!g.mkdir()){
				JOptionPane.showMessageDialog(null, 
						new FolderCreationFailedException(g).getMessage(),
						Messages.getString("Error.title.error"), 
						JOptionPane.ERROR_MESSAGE);
				System.exit(1);
				return null;
			}
		}
		return g;
	}
	
	/**
	 * Is running on Windows
	 * @return true if the platform is a Windows version
	 */
	public static boolean isWindowsFamily(){
		if(getPlatform()!=Platform.WINDOWS6&&getPlatform()!=Platform.WINDOWS){
			return false;
		}
		return true;
	}
	/** Get Directory which stores Rflow user files
	 * @return the folder path where they put user files
	 */
	public static File getUserDir() {

		// Each level is created separately with mkdir. Any failure shows a dialog and exits the
		// JVM, so null is never used by callers.
		File userHome = new File(System.getProperty("user.home"));
		File dot_rflow;

		// Make rflow directory when user first time open rflow.
		try {
			switch (getPlatform()) {
			case WINDOWS:
				// Windows before version 6: user.home\Application Data\RAnalyticFlow.
				File app = new File(userHome, "Application Data");
				if (!app.exists()) {
					if (!app.mkdir()) {
						throw new FolderCreationFailedException(app);
					}
				}

				File rflow = new File(app, FOLDER_RANALYICFLOW);
				if (!rflow.exists()) {
					if (!rflow.mkdir()) {
						throw new FolderCreationFailedException(rflow);
					}
				}
				return rflow;

			case WINDOWS6:
				// for Windows Vista and later
				File vista_app = new File(userHome, "AppData");
				if (!vista_app.exists()) {
					if (!vista_app.mkdir()) {
						throw new FolderCreationFailedException(vista_app);
					}
				}

				File vista_roaming = new File(vista_app, "Roaming");
				if (!vista_roaming.exists()) {
					if (!vista_roaming.mkdir()) {
						throw new FolderCreationFailedException(vista_roaming);
					}
				}

				File vista_rflow = new File(vista_roaming,FOLDER_RANALYICFLOW);
				if (!vista_rflow.exists()) {
					if (!vista_rflow.mkdir()) {
						throw new FolderCreationFailedException(vista_rflow);
					}
				}
				return vista_rflow;

			default:
				// Linux, Mac and other systems use a hidden folder in the home directory.
				dot_rflow = new File(userHome, FOLDER_DOT_RANALYICFLOW);
				if (!dot_rflow.exists()) {
					if (!dot_rflow.mkdir()) {
						throw new FolderCreationFailedException(dot_rflow);
					}
				}
				return dot_rflow;
			}
		} catch (FolderCreationFailedException e) {
			JOptionPane.showMessageDialog(null, e.getMessage(),
					Messages.getString("Error.title.error"),
					JOptionPane.ERROR_MESSAGE);
			System.exit(1);
			return null;
		}
	}

	/** Get Default directory where Rflow show user at first time
	 * @return the default folder path where Rflow show user at first time 
	 */
	public static File getUserWorkingDir() {

		// Returns the path only; the folder is not created here.
		File userHome = new File(System.getProperty("user.home"));

		switch (getPlatform()) {
		case MAC:
			return new File(userHome, "Documents" + File.separatorChar
					+ FOLDER_RANALYICFLOW);

		case WINDOWS:
			return new File(userHome, "My Documents" + File.separatorChar
					+ FOLDER_RANALYICFLOW);
			
		case WINDOWS6:
			// for Windows Vista and later
			return new File(userHome, "Documents" + File.separatorChar
					+ FOLDER_RANALYICFLOW);
		default:
			return new File(userHome, FOLDER_RANALYICFLOW);
		}
	}


	/**
	 * Documents folder per platform. Linux and other systems use the home directory itself.
	 */
	public static File getUserDocumentDir() {

		File userHome = new File(System.getProperty("user.home"));
		
		switch (getPlatform()) {
		case MAC:
			return new File(userHome, "Documents");
			
		case WINDOWS:
			return new File(userHome, "My Documents");
			
		case WINDOWS6:
			return new File(userHome, "Documents");

		default:
			return userHome;
		}
	}
	
	/**
	 * The message is the localized prefix followed by the absolute path of the folder.
	 */
	private static class FolderCreationFailedException extends Exception {
		public FolderCreationFailedException(File dir) {
			super(Messages.getString("Error.file.create_folder") + ":"
					+ dir.getAbsolutePath());
		}
	}

}
