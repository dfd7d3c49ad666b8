/*
 * Holds shared helpers for paths and R literals. The program directory is fixed from the working
 * directory when the class loads. Path helpers join relative paths onto that slash-terminated
 * directory and convert between platform and forward-slash separators. The R helpers build quoted
 * strings, TRUE/FALSE values and c(...) vectors. getLocaleFile prefers a language-suffixed sibling
 * of a file when one exists.
 */
package com.cysalix.rflow;

import com.cysalix.rflow.util.ExtensionUtility;

import java.io.File;
import java.util.Locale;

public class Constants {
	/**
	 * new File("").getAbsolutePath() resolves to the current working directory, so resource paths
	 * depend on where the program was started.
	 */
	public static final String PROGRAM_DIR = new File("").getAbsolutePath();
	public static final String PROGRAM_DIR_SLASH = replaceFileSeparator(PROGRAM_DIR) + '/';

	public static final String RFLOW_FILE_EXTENSION = ".rflow";
	public static final String RFLOW_ENV = ".RflowEnv";

	public static final char NEWLINE = '\n';
	public static final String NEWLINE_STR = "\n";
	public static final char COMMENT_CHAR = '#';
	public static final char FILE_SEPARATOR_CHAR = '/';
	public static final String FILE_SEPARATOR = "/";
	public static final String QUOTE = "\"";

	public static String quote(String s) {
		// Each double quote becomes backslash-quote before wrapping, so a"b becomes "a\"b".
		s = s.replaceAll("\"", "\\\\\"");
		s = QUOTE + s + QUOTE;
		return s;
	}

	public static String unquote(String s) {
		// The length check keeps a lone quote character from counting as both the opening and the
		// closing quote.
		if (s.startsWith(QUOTE) && s.endsWith(QUOTE) && s.length() > 1) {
			if (s.length() == 2) {
				s = "";
			} else {
				s = s.substring(1, s.length() - 1);
			}
			// Reverses quote: the wrapped text "a\"b" comes back as a"b.
			s = s.replaceAll("\\\\\"", "\"");
		}
		return s;
	}

	public static boolean toBoolean(String s) {
		if (s.equals("TRUE") || s.equals("T")) {
			return true;
		} else if (s.equals("FALSE") || s.equals("F")) {
			return false;
		} else {
			throw new IllegalArgumentException("can not parse to boolean");
		}
	}

	public static String toRBoolean(boolean b) {
		return b ? "TRUE" : "FALSE";
	}

	public static String combine(String[] objects) {
		String ret = "c(";
		for (String o : objects) {
			ret += o + ", ";
		}
		// Drops the trailing ", " left by the loop, so {"1", "2"} gives c(1, 2).
		ret = ret.substring(0, ret.length() - 2);
		ret += ")";

		return ret;
	}

	public static File getLocaleFile(File file) {
		String name = ExtensionUtility.removeExtension(file.getName());
		String ext = ExtensionUtility.getExtension(file.getName());
		String lang = Locale.getDefault().getLanguage();
		// Looks for a sibling named with '_' plus the default locale's language code before the
		// extension, and returns the given file when none exists.
		File localFile = new File(file.getParent(), name + '_' + lang + '.' + ext);
		return localFile.exists() ? localFile : file;
	}

	public static String getPath(String relativePath) {
		return PROGRAM_DIR_SLASH + relativePath;
	}

	public static File getUserFile(String filename) {
		return new File(Platform.getUserDir(), filename);
	}

	public static String replaceFileSeparator(String s) {
		return s.replace(File.separatorChar, '/');
	}

	public static String replaceRSep2SystemSep(String s) {
		return s.replace('/', File.separatorChar);
	}
}
