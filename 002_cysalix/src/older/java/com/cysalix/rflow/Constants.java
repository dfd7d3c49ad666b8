/*
 * Shared string constants, paths fixed once at class load, and helpers that turn values into R
 * source text and back. The static block finds the directory holding the program's code and the
 * user temp directory. quote, unquote, combine and toRBoolean build R literals, and the rest
 * derive variable names and file paths.
 */
package com.cysalix.rflow;

import com.cysalix.rflow.util.ExtensionUtility;

import java.awt.Toolkit;
import java.io.File;
import java.net.URISyntaxException;
import java.util.Locale;

/**
 * 定数定義クラス
 *
 */
public class Constants {
	//このクラスでプログラムディレクトリパスを定義する
	public static final String PROGRAM_DIR;
	public static final String PROGRAM_DIR_SLASH;

	public static final String RFLOW_FILE_EXTENSION = ".rflow";
	public static final String RFILE_EXTENSION = ".R";
	public static final String RDATA_EXTENSION = ".RData";
	public static final String RFLOW_FOLDER = ".raf";
	public static final String CACHE_DIR = "cache";
	public static final String FILE_TEMP_DIR = "tmp";
	public static final File TEMP_DIR;

	//ファイルフォルダ内に名前（日本語含む）を保持したファイル
	public static final String NAME_FILE_PREFIX = "FILE_";

	public static final String RFLOW_ENV = ".RflowEnv";

	public static final char NEWLINE = '\n';
	public static final String NEWLINE_STR = "\n";
	public static final char COMMENT_CHAR = '#';
	public static final String TRUE = "TRUE";
	public static final String FALSE = "FALSE";

	public static final String VAR_PREFIX = "X";
	public static final char FILE_SEPARATOR_CHAR = '/';
	public static final String FILE_SEPARATOR = "" + FILE_SEPARATOR_CHAR;
	public static final String QUOTE = "\"";
	public static final String DELIM = "\b";

	public static final int MENU_KEY_MASK;

	static {
		//プログラムのJarパスを取得する
		File srcPath;
		try {
			 // Directory containing the jar or class folder. If it has no parent or the location
			 // is not a valid URI, the empty path resolves to the working directory through
			 // getAbsolutePath.
			 srcPath = new File(Constants.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			 srcPath = srcPath.getParentFile();
			 if (srcPath == null) srcPath = new File("");
		 }catch (URISyntaxException e) {
			 srcPath = new File("");
		 }

		PROGRAM_DIR = srcPath.getAbsolutePath();
		// Uses '/' on every platform and always ends with '/', so getPath can append a relative
		// path directly.
		PROGRAM_DIR_SLASH = replaceFileSeparator(PROGRAM_DIR) + '/';
		TEMP_DIR = new File(Platform.getUserDirWithVersion(), "temp");
		MENU_KEY_MASK = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
	}

	public static String quote(String s) {
		// Backslashes are doubled before quotes are escaped, because the other order would double
		// the backslash added for each quote. Example: a"b\c becomes "a\"b\\c".
		s = s.replaceAll("\\\\", "\\\\\\\\");
		s = s.replaceAll("\"", "\\\\\"");
		return QUOTE + s + QUOTE;
	}

	public static String unquote(String s) {
		// Strings that do not both start and end with a quote, including a lone quote, are
		// returned unchanged.
		if (s.startsWith(QUOTE) && s.endsWith(QUOTE) && s.length() > 1) {
			//引用符のみの場合は空文字列を返す
			if (s.length() == 2) return "";
			s = s.substring(1, s.length() - 1);
			s = s.replaceAll("\\\\\"", "\"");
			s = s.replaceAll("\\\\\\\\", "\\\\");
			return s;
		} else {
			return s;
		}
	}

	public static boolean toBoolean(String s) {
		// Accepts only the exact forms TRUE, T, FALSE and F; anything else throws
		// IllegalArgumentException.
		if (s.equals(TRUE) || s.equals("T")) {
			return true;
		} else if (s.equals(FALSE) || s.equals("F")) {
			return false;
		} else {
			throw new IllegalArgumentException("can not parse to boolean");
		}

	}

	public static String toRBoolean(boolean b) {
		return b ? TRUE : FALSE;
	}

	public static String combine(String[] objects) {
		// Example: {"a", "b"} gives "c(a, b)"; an empty array gives "c()".
		String ret ="c(";
		for (String o : objects) ret += o + ", ";
		//最後の分は抜き取る
		if (objects.length > 0) ret = ret.substring(0, ret.length() - 2);

		ret += ")";
		return ret;
	}

	/**
	 * 変数として安全に使える文字列に変換する
	 * @param var
	 * @return
	 */
	public static String getVarName(String var) {
		// Example: "1st col" becomes "X1st_col".
		if (var.matches("^\\d.*")) {
			//数字をそのままでは数値として認識される可能性がある
			var = VAR_PREFIX + var;
		}
		//　空白を_に変換する
		var = var.replace(' ', '_');
		return var;
	}

	/**
	 * 対象となるパスファイルを元にロケール対応ファイルを検索する
	 * ロケール対応ファイルとしては例えば "sample_ja.R"のような形式とする
	 * @param file
	 * @return
	 */
	public static File getLocaleFile(File file) {
		String name = ExtensionUtility.removeExtension(file.getName());
		String ext = ExtensionUtility.getExtension(file.getName());
		String lang = Locale.getDefault().getLanguage();
		// Example: with language ja, sample.R is replaced by sample_ja.R in the same directory
		// when that file exists.
		File localFile = new File(file.getParent(), name + '_' + lang + '.' + ext);
		return localFile.exists() ? localFile : file;
	}

	/**
	 * ファイル名を取得する
	 * 親ディレクトリ.rafフォルダからとってくる
	 * @param flowDir
	 * @return
	 */
	public static String getFileName(File flowDir) {
		if (flowDir == null || !flowDir.exists()) return null;

		// Returns the rest of the name of the first entry starting with FILE_, in whatever order
		// listFiles gives.
		for (File f : flowDir.listFiles()) {
			if (f.getName().startsWith(NAME_FILE_PREFIX)) {
				return f.getName().substring(NAME_FILE_PREFIX.length());
			}
		}
		return null;
	}

	public static String getPath(String relativePath) {
		return PROGRAM_DIR_SLASH + relativePath;
	}

	/**
	 * ユーザーフォルダのパスを生成し、ファイルオブジェクトを作成する
	 * @param filename
	 * @return
	 */
	public static File getUserFile(String filename) {
		return new File(Platform.getUserDirWithVersion(), filename);
	}

	public static String replaceFileSeparator(String s) {
		return s.replace(File.separatorChar, '/');
	}

	public static String replaceFileSepR2System(String s) {
		return s.replace('/', File.separatorChar);
	}


}
