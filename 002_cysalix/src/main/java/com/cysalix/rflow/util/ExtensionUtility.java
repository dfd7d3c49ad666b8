/*
 * Makes sure a file name ends in one of the accepted extensions, appending a fallback one
 * otherwise, and strips or reads the last extension; the array, Collection and File forms of
 * addExtension all reduce to the String-and-array one.
 */
package com.cysalix.rflow.util;

import java.io.File;
import java.util.Collection;

public class ExtensionUtility {
	public static String addExtension(String file, String[] extension, String delegateExtension) {
		boolean hit = false;
		
		//search
		for (int i = 0; i < extension.length; ++i) {
			// Extensions match with or without a leading dot and in any case, so "Data.CSV"
			// matches "csv".
			String ext = extension[i].startsWith(".") ? extension[i] : "." +extension[i];
			if (file.toLowerCase().endsWith(ext.toLowerCase())) {
				hit = true;
				break;
			}
		}
		
		if (!hit) {
			// For example ("report", {"csv", "txt"}, "csv") gives "report.csv", while "report.TXT"
			// is returned unchanged.
			file += delegateExtension.startsWith(".") ? delegateExtension : "." +delegateExtension;
		}
		
		return file;
	}
	
	public static String addExtension(String file, String extension) {
		return addExtension(file, new String[]{extension}, extension);
	}
	
	public static String addExtension(String file, Collection<String> extension, String delegateExtension) {
		return addExtension(file, extension.toArray(new String[extension.size()]), delegateExtension);
	}
	
	public static File addExtension(File file, String extension) {
		// Built from the absolute path, so a relative File comes back absolute.
		String s = addExtension(file.getAbsolutePath(), extension);
		return new File(s);
	}
	
	public static File addExtension(File file, String[] extension, String delegateExtension) {
		String s = addExtension(file.getAbsolutePath(), extension, delegateExtension);
		return new File(s);
	}
	
	public static File addExtension(File file, Collection<String> extension, String delegateExtension) {
		String s = addExtension(file.getAbsolutePath(), extension, delegateExtension);
		return new File(s);
	}
	
	public static String removeExtension(File file) {
		return removeExtension(file.getName());
	}
	
	/**
	 * Cuts at the last dot, so "a.tar.gz" gives "a.tar"; a dot in a parent folder name does not
	 * count.
	 */
	public static String removeExtension(String file) {
		int index = file.lastIndexOf('.');
		int separator = Math.max(file.lastIndexOf('/'), file.lastIndexOf(File.separatorChar));
		if (index < 0 || index < separator) return file;
		return file.substring(0, index);
	}
	
	public static String getExtension(String file) {
		// Returns the text after the last dot, so "a.tar.gz" gives "gz"; a name with no dot gives
		// an empty string.
		int index = file.lastIndexOf('.');
		if (index < 0) return "";
		return file.substring(index + 1, file.length());
	}
}
