/*
 * Locates an R installation directory on Windows, trying the registry first and then scanning a
 * Program Files folder. Registry values are read by reflectively calling non-public methods of the
 * Preferences implementation: open a key from a zero-terminated byte path, query a named value,
 * then close the handle. Each lookup returns null instead of throwing when a key, value or
 * directory is missing or a reflective call fails. main prints each lookup's result so it can be
 * checked by hand.
 */
package com.cysalix.rflow.core.app.r;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.prefs.Preferences;

/**
 * R.exeなどのパスを特定するためのユーティリティ
 */
public class RFindUtility {

	public static void main(String[] args) {
		System.out.print("getRDirectory() -> ");
		System.out.println(getRDirectoryFromRegistory());

		System.out.print("findRFromProgramFiles() -> ");
		System.out.println(findRFromProgramFiles());

		System.out.print("Preferences.userRoot() -> ");
		System.out.println(Preferences.userRoot().absolutePath());
		// Reads one value under HKEY_CURRENT_USER and then the same value under
		// HKEY_LOCAL_MACHINE, showing whether registry access works on this machine.
		System.out.println(getValueFromHKeyCurrentUser("Software\\JavaSoft\\Java Update\\Policy", "LastUpdateBeginTime"));
		System.out.println(getValueFromHKeyLocalMachine("Software\\JavaSoft\\Java Update\\Policy", "LastUpdateBeginTime"));

	}

	/**
	 * Registry first, then a directory scan; null when neither yields a path.
	 */
	public static String getRDirecotry() {
		String dir = getRDirectoryFromRegistory();
		if (dir != null) {
			return dir;
		}
		dir = findRFromProgramFiles();
		if (dir != null) {
			return dir;
		}
		return null;
	}

	/**
	 * ProgramFiles の下にある R ディレクトリの最後のものを返す
	 */
	private static String findRFromProgramFiles() {
		// The registry value is checked for existence inside getProgramFilesDirectory, so this
		// only fails on null or a missing folder.
		String progFiles = getProgramFilesDirectory();
		if (progFiles == null) {
			return null;
		}
		File progFilesDir = new File(progFiles);
		if (!progFilesDir.exists()) {
			return null;
		}
		File rDir = new File(progFilesDir,"R");
		if(!rDir.exists()) {
			return null;
		}
		// Entries of the R folder are the candidate installs; Arrays.sort orders them by path
		// name.
		File[] rDirs=rDir.listFiles();
		Arrays.sort(rDirs);
		if(rDirs.length==0) {
			return null;
		}
		else {
			// The last entry after sorting wins, e.g. "R-3.6.3" and "R-4.1.0" give
			// ".../R/R-4.1.0".
			return rDirs[rDirs.length-1].getAbsolutePath();
		}
	}

	public static String getRDirectoryFromRegistory() {
		// The machine-wide InstallPath is preferred; the per-user value is read only when that
		// gives null.
		String rpath = getValueFromHKeyLocalMachine("SOFTWARE\\R-core\\R", "InstallPath");
		if (rpath != null) {
			return rpath;
		}
		return getValueFromHKeyCurrentUser("SOFTWARE\\R-core\\R", "InstallPath");
	}

	
	/**
	 * Windowsの「プログラムファイル」ディレクトリを返す
	 */
	private static String getProgramFilesDirectory() {
		// レジストリーから取得する
		String progFiles = getValueFromHKeyLocalMachine("SOFTWARE\\Microsoft\\Windows\\CurrentVersion", "ProgramFilesDir");
		if (progFiles != null && new File(progFiles).exists()) {
			return progFiles;
		}
		
		// Fallback folders are tried in this order when the registry value is absent or names a
		// folder that does not exist.
		if (new File("C:\\Programs").exists()) {
			return "C:\\Programs";
		}
		if (new File("C:\\Program Files").exists()) {
			return "C:\\Program Files";
		}
		return null;
	}
	

	/**
	 * Windows環境だけ使えるLocal Machineレジストリー読み出し。
	 */
	private static String getValueFromHKeyLocalMachine(String pKeyPath, String pKeyName) {
		String keyValue = null;
		// systemRoot is the Preferences node backed by HKEY_LOCAL_MACHINE, so opened keys are
		// relative to that hive.
		Preferences preferences = Preferences.systemRoot();
		Class prefsClass = preferences.getClass();
		try {			
			// getDeclaredMethod plus setAccessible exposes non-public methods; where the
			// Preferences class lacks them, the exception is swallowed and null is returned.
			Method openKey = prefsClass.getDeclaredMethod("openKey", new Class[] {
					byte[].class, int.class, int.class });
			openKey.setAccessible(true);
			Method closeKey = prefsClass.getDeclaredMethod("closeKey", new Class[] {
					int.class });
			closeKey.setAccessible(true);
			Method regQueryValueEx = prefsClass.getDeclaredMethod("WindowsRegQueryValueEx",
					new Class[] { int.class, byte[].class });
			regQueryValueEx.setAccessible(true);
			Method regEnumValue = prefsClass.getDeclaredMethod("WindowsRegEnumValue1",
					new Class[] { int.class, int.class, int.class });
			regEnumValue.setAccessible(true);
			Method regQueryInfoKey = prefsClass.getDeclaredMethod("WindowsRegQueryInfoKey1",new Class[] { int.class });
			regQueryInfoKey.setAccessible(true);


			Object[] objects = new Object[3];
			objects[0] = toByteArray(pKeyPath);
			// The same access value is passed for both int parameters of openKey.
			objects[1] = new Integer(0x20019);
			objects[2] = new Integer(0x20019);
			// The returned Integer is the handle passed to the query and to closeKey.
			Integer integer = (Integer) openKey.invoke(preferences, objects);
			objects = new Object[2];
			objects[0] = integer;
			objects[1] = toByteArray(pKeyName);
			Object object = (byte[]) regQueryValueEx.invoke(preferences, objects);
			// The raw bytes become a String and are trimmed before being returned.
			keyValue = object != null ? new String((byte[]) object).trim() : null;
			objects = new Object[1];
			objects[0] = integer;
			closeKey.invoke(Preferences.userRoot(), objects);
		} catch (Throwable e) {
		}

		return keyValue;
	}

	/**
	 * Windows環境だけ使えるCurrent Userレジストリー読み出し。
	 * 同じが上にあるメソッドとは HKEY_CURRENT_USERか、HKEY_LOCAL_MACHINEを
	 * 読み出しての違いだけ。
	 */
	private static String getValueFromHKeyCurrentUser(String pKeyPath, String pKeyName) {
		String keyValue = null;
		// userRoot is the Preferences node backed by HKEY_CURRENT_USER; the steps below follow the
		// same open, query and close order as the local machine reader.
		Preferences preferences = Preferences.userRoot();
		Class prefsClass = preferences.getClass();
		try {			
			Method openKey = prefsClass.getDeclaredMethod("openKey", new Class[] {
					byte[].class, int.class, int.class });
			openKey.setAccessible(true);
			Method closeKey = prefsClass.getDeclaredMethod("closeKey", new Class[] {
					int.class });
			closeKey.setAccessible(true);
			Method regQueryValueEx = prefsClass.getDeclaredMethod("WindowsRegQueryValueEx",
					new Class[] { int.class, byte[].class });
			regQueryValueEx.setAccessible(true);
			Method regEnumValue = prefsClass.getDeclaredMethod("WindowsRegEnumValue1",
					new Class[] { int.class, int.class, int.class });
			regEnumValue.setAccessible(true);
			Method regQueryInfoKey = prefsClass.getDeclaredMethod("WindowsRegQueryInfoKey1",new Class[] { int.class });
			regQueryInfoKey.setAccessible(true);


			Object[] objects = new Object[3];
			objects[0] = toByteArray(pKeyPath);
			objects[1] = new Integer(0x20019);
			objects[2] = new Integer(0x20019);
			Integer integer = (Integer) openKey.invoke(preferences, objects);
			objects = new Object[2];
			objects[0] = integer;
			objects[1] = toByteArray(pKeyName);
			Object object = (byte[]) regQueryValueEx.invoke(preferences, objects);
			keyValue = object != null ? new String((byte[]) object).trim() : null;
			objects = new Object[1];
			objects[0] = integer;
			closeKey.invoke(Preferences.userRoot(), objects);
		} catch (Throwable e) {
		}

		return keyValue;

	}

	/**
	 * Builds the zero-terminated byte string the registry methods expect, e.g. "R" becomes {0x52,
	 * 0x00}.
	 */
	private static byte[] toByteArray(String pStr) {
		byte[] buf = new byte[pStr.length() + 1];
		for (int i = 0; i < pStr.length(); i++) {
			// Each char keeps only its low 8 bits.
			buf[i] = (byte) pStr.charAt(i);
		}
		// The extra trailing zero byte terminates the string.
		buf[pStr.length()] = 0x00;
		return buf;
	}
}
