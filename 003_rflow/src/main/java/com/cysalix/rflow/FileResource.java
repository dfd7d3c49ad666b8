/*
 * Resolves the program's resource files and icons when the class loads. The settings and user
 * function files live in the user directory. Function definitions, the sample flow and the help
 * files come from the program directory, and locale-specific versions are chosen when present.
 * prepareFiles can be called again to re-resolve the locale-dependent files.
 */
package com.cysalix.rflow;

import java.io.File;
import java.util.Locale;

import javax.swing.ImageIcon;

public class FileResource {

	/** 設定ファイル */
	public static final File SETTING_FILE = Constants.getUserFile("rflow.settings");

	/** 関数情報ファイル */
	public static File FUNCTION_FILE;

	/** 関数情報ユーザファイル */
	public static final File USER_FUNCTION_FILE = Constants.getUserFile("function.xml");

	/** CHMヘルプファイル */
	public static File CHTML_HELP_FILE;
	/** JHelpのhs */
	public static File JHELP_FILE;

	/** サンプルフローファイル */
	public static File SAMPLE_FILE;

	static {
		prepareFiles();
	}

	public static void prepareFiles() {
		FUNCTION_FILE = Constants.getLocaleFile(new File(Constants.getPath("function.xml")));
		SAMPLE_FILE = Constants.getLocaleFile(new File(Constants.getPath("sample/BostonAnalysis.rflow")));
		CHTML_HELP_FILE = Constants.getLocaleFile(new File(Constants.getPath("help/chtml/htmlhelp.chm")));

		File jhelpFolder = new File(Constants.getPath("help/jhelp"));
		// Falls back to the "default" folder when no subfolder's name equals the default locale's
		// language, so a "ja" subfolder is used under a Japanese locale.
		String folder = "default";
		File[] langs = jhelpFolder.listFiles();
		// When help/jhelp is missing or not a directory, listFiles returns null and JHELP_FILE
		// keeps its earlier value, which is null on first load.
		if (langs != null) {
			for (File f : jhelpFolder.listFiles()) {
				if (f.isDirectory() && f.getName().equals(Locale.getDefault().getLanguage())) {
					folder = f.getName();
				}
			}
			JHELP_FILE = new File(Constants.getPath("help/jhelp/" + folder + "/jhelpset.hs"));
		}
	}

	/**
	 * Icons are loaded from the program directory, and ImageIcon does not throw for a missing
	 * image file.
	 */
	public static final ImageIcon DESKTOP_16 = new ImageIcon(Constants.getPath("img/desktop_16.png"));

	public static final ImageIcon SPLASH = new ImageIcon(Constants.getPath("img/R-flow-splash.png"));

	public static final ImageIcon ACTION_NEW = new ImageIcon(Constants.getPath("img/action/new.png"));

	public static final ImageIcon ACTION_REC = new ImageIcon(Constants.getPath("img/action/rec.png"));

	public static final ImageIcon ACTION_RUN = new ImageIcon(Constants.getPath("img/action/run.png"));

	public static final ImageIcon ACTION_SAVE = new ImageIcon(Constants.getPath("img/action/save.png"));

	public static final ImageIcon ACTION_STOP = new ImageIcon(Constants.getPath("img/action/stop.png"));

}
