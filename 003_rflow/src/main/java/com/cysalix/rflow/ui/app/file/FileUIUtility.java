/*
 * Static helpers for file-related UI. Icons come from one shared JFileChooser. Hidden files get a
 * half-transparent copy of their icon, kept in a small cache. Invalid files get a cross overlay
 * and link entries a link overlay. Folders, files and URLs are opened through java.awt.Desktop
 * where it supports the action, with an explorer, cmd or open command as fallback on Windows and
 * macOS. getSyntaxStyle maps language names to RSyntaxTextArea style strings.
 */
package com.cysalix.rflow.ui.app.file;

import com.cysalix.rflow.core.base.WorkingDirectory;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.base.Icons;
import com.cysalix.rflow.ui.common.component.AlphaIcon;
import com.cysalix.rflow.ui.util.UIUtility;
import com.cysalix.rflow.ui.view.FileNode;

import java.awt.Desktop;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map.Entry;

import javax.swing.Icon;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import org.apache.commons.lang3.SystemUtils;
import org.fife.ui.rsyntaxtextarea.SyntaxConstants;

public class FileUIUtility {
	/**
	 * A single chooser, created once in the static initializer, serves all icon lookups.
	 */
	private static JFileChooser chooser;
	static {
		chooser = new JFileChooser();
	}

	public static Icon getIcon(File f) {
		return chooser.getIcon(f);
	}
	
	private static final int HIDDEN_ICON_CACHE_SIZE = 10;
	/**
	 * Keyed by the source icon. The map keeps insertion order, so eviction removes the icon cached
	 * earliest, not the one used least recently.
	 */
	private static LinkedHashMap<Icon, Icon> hiddenIconCache = new LinkedHashMap<>();
	
	public static Icon getIcon(FileNode fileNode, Icon defaultIcon) {
		File f = fileNode.getFile();
		Icon icon = fileNode.getIcon();
		if (icon == null && f != null) {
			// Any failure from the chooser is ignored, leaving the default icon to be used.
			try {
				icon = FileUIUtility.getIcon(f);
			} catch (Exception e) {
			}
		}
		if (icon == null) {
			icon = defaultIcon;
		}
		if (f != null && fileNode.isHidden()) {
			Icon hiddenIcon = hiddenIconCache.get(icon);
			// A null icon is never faded or cached.
			if (hiddenIcon == null && icon != null) {
				hiddenIcon = new AlphaIcon(icon, 0.5f);
				hiddenIconCache.put(icon, hiddenIcon);
				// evict the oldest entries once the cache is full
				while (hiddenIconCache.size() > HIDDEN_ICON_CACHE_SIZE) {
					// The iterator's first entry is the earliest insertion, so each pass removes
					// exactly that one.
					Iterator<Entry<Icon, Icon>> it = hiddenIconCache.entrySet().iterator();
					it.next();
					it.remove();
				}
			}
			if (hiddenIcon != null)
				icon = hiddenIcon;
		}
		// An invalid file gets only the cross, even if it is also a link entry.
		if (!fileNode.isFileValid()) {
			if (icon != null) {
				icon = Icons.getOverlaidIcon(icon, "16/cross.png");
			}
		} else if (fileNode.isLinkEntry()) {
			if (icon != null) {
				icon = Icons.getOverlaidIcon(icon, "16/link.png", 10);
			}
		}
		return icon;
	}

	public static void openPath(String path) {
		// Relative paths are resolved against the working directory first.
		openPath(WorkingDirectory.toAbsolutePath(new File(path)));
	}

	public static void openPath(File path) {
		// For a file, its containing folder is opened: /a/b/c.txt opens /a/b. A file with no
		// parent does nothing.
		if (!path.isDirectory()) path = path.getParentFile();

		if (path == null) return;

		if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
			try {
				Desktop.getDesktop().open(path);
				return;
			} catch (Exception e) {
			}
		}

		try {
			// Failure of the Desktop call and the command are both silent. On other platforms
			// nothing happens at all.
			if (SystemUtils.IS_OS_WINDOWS) {
				new ProcessBuilder("explorer", path.getAbsolutePath()).start();
			} else if (SystemUtils.IS_OS_MAC) {
				new ProcessBuilder("open", path.getAbsolutePath()).start();
			}
		} catch (Exception e) {
		}
	}

	public static void openFileWithSystemEditor(Window parent, File path) {

		try {
			// 100*1024*1024 is 104,857,600 bytes. Larger files need the user's OK before opening.
			if (path.length() > 100*1024*1024) {
				// Integer division drops the fraction before formatting, so 110.5 MB shows as
				// "110MB".
				String size = new DecimalFormat("0.#").format(path.length()/1024/1024) + "MB";
				if (JOptionPane.showConfirmDialog(parent, Messages.format("Message.confirm_open_large_file", size), Messages.getString("Error.title.warning"),
						JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.OK_OPTION) {
					return;
				}
			}

			if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
				try {
					Desktop.getDesktop().open(path);
					return;
				} catch (Exception e) {
				}
			}

			if (SystemUtils.IS_OS_WINDOWS) {
				// cmd /c with the file path lets Windows start the application associated with the
				// file.
				new ProcessBuilder("cmd", "/c", path.getAbsolutePath()).start();
				return;
			} else if (SystemUtils.IS_OS_MAC) {
				new ProcessBuilder("open", path.getAbsolutePath()).start();
				return;
			}

			// Reached only when no opener applies, so that the catch shows the error dialog.
			throw new IOException();
		} catch (IOException e) {
			UIUtility.showErrorDialog(parent, Messages.getString("Error.file.run_app"), e);
		}
	}

	public static void browse(Window parent, String uri) {
		if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
			try {
				Desktop.getDesktop().browse(new URL(uri).toURI());
				return;
			} catch (Exception e) {
			}
		}

		try {
			if (SystemUtils.IS_OS_WINDOWS) {
				new ProcessBuilder("start", uri).start();
			} else if (SystemUtils.IS_OS_MAC) {
				new ProcessBuilder("open", uri).start();
			} else {
				// Other platforms raise an error on purpose so the user sees the error dialog with
				// the URL.
				throw new IOException();
			}
		} catch (Exception e) {
			UIUtility.showErrorDialog(parent, "Failed to open URL: " + uri, e);
		}
	}

	/**
	 * Matches exact lowercase names only. Any other name gives SYNTAX_STYLE_NONE, and a null name
	 * throws from the switch. "jshintrc" maps to a literal style string, not a constant.
	 */
	public static String getSyntaxStyle(String language) {
		String style = SyntaxConstants.SYNTAX_STYLE_NONE;
		switch (language) {
			case "actionscript": style = SyntaxConstants.SYNTAX_STYLE_ACTIONSCRIPT; break;
			case "asm": style = SyntaxConstants.SYNTAX_STYLE_ASSEMBLER_X86; break;
			case "bbcode": style = SyntaxConstants.SYNTAX_STYLE_BBCODE; break;
			case "c": style = SyntaxConstants.SYNTAX_STYLE_C; break;
			case "clojure": style = SyntaxConstants.SYNTAX_STYLE_CLOJURE; break;
			case "cpp": style = SyntaxConstants.SYNTAX_STYLE_CPLUSPLUS; break;
			case "cs": style = SyntaxConstants.SYNTAX_STYLE_CSHARP; break;
			case "css": style = SyntaxConstants.SYNTAX_STYLE_CSS; break;
			case "d": style = SyntaxConstants.SYNTAX_STYLE_D; break;
			case "dart": style = SyntaxConstants.SYNTAX_STYLE_DART; break;
			case "delphi": style = SyntaxConstants.SYNTAX_STYLE_DELPHI; break;
			case "dockerfile": style = SyntaxConstants.SYNTAX_STYLE_DOCKERFILE; break;
			case "dtd": style = SyntaxConstants.SYNTAX_STYLE_DTD; break;
			case "fortran": style = SyntaxConstants.SYNTAX_STYLE_FORTRAN; break;
			case "groovy": style = SyntaxConstants.SYNTAX_STYLE_GROOVY; break;
			case "hosts": style = SyntaxConstants.SYNTAX_STYLE_HOSTS; break;
			case "htaccess": style = SyntaxConstants.SYNTAX_STYLE_HTACCESS; break;
			case "html": style = SyntaxConstants.SYNTAX_STYLE_HTML; break;
			case "java": style = SyntaxConstants.SYNTAX_STYLE_JAVA; break;
			case "javascript": style = SyntaxConstants.SYNTAX_STYLE_JAVASCRIPT; break;
			case "jshintrc": style = "text/jshintrc"; break;
			case "json": style = SyntaxConstants.SYNTAX_STYLE_JSON; break;
			case "jsp": style = SyntaxConstants.SYNTAX_STYLE_JSP; break;
			case "latex": style = SyntaxConstants.SYNTAX_STYLE_LATEX; break;
			case "less": style = SyntaxConstants.SYNTAX_STYLE_LESS; break;
			case "lisp": style = SyntaxConstants.SYNTAX_STYLE_LISP; break;
			case "lua": style = SyntaxConstants.SYNTAX_STYLE_LUA; break;
			case "makefile": style = SyntaxConstants.SYNTAX_STYLE_MAKEFILE; break;
			case "mxml": style = SyntaxConstants.SYNTAX_STYLE_MXML; break;
			case "nsis": style = SyntaxConstants.SYNTAX_STYLE_NSIS; break;
			case "perl": style = SyntaxConstants.SYNTAX_STYLE_PERL; break;
			case "php": style = SyntaxConstants.SYNTAX_STYLE_PHP; break;
			case "properties": style = SyntaxConstants.SYNTAX_STYLE_PROPERTIES_FILE; break;
			case "python": style = SyntaxConstants.SYNTAX_STYLE_PYTHON; break;
			case "ruby": style = SyntaxConstants.SYNTAX_STYLE_RUBY; break;
			case "sas": style = SyntaxConstants.SYNTAX_STYLE_SAS; break;
			case "scala": style = SyntaxConstants.SYNTAX_STYLE_SCALA; break;
			case "sql": style = SyntaxConstants.SYNTAX_STYLE_SQL; break;
			case "tcl": style = SyntaxConstants.SYNTAX_STYLE_TCL; break;
			case "typescript": style = SyntaxConstants.SYNTAX_STYLE_TYPESCRIPT; break;
			case "shellscript": style = SyntaxConstants.SYNTAX_STYLE_UNIX_SHELL; break;
			case "bat": style = SyntaxConstants.SYNTAX_STYLE_WINDOWS_BATCH; break;
			case "visualbasic": style = SyntaxConstants.SYNTAX_STYLE_VISUAL_BASIC; break;
			case "xml": style = SyntaxConstants.SYNTAX_STYLE_XML; break;
		}
		return style;
	}
}
