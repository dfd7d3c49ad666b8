/*
 * Accepts directories, and files whose lower-cased text after the last dot is a registered
 * extension. Its description lists the extensions in sorted order.
 */
package com.cysalix.rflow.ui.common.util;

import java.io.File;
import java.util.Collections;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.swing.filechooser.FileFilter;

/**
 * 확장자 기반 파일 필터
 *  * 여러 확장자를 추가할 수 있으며, 대표 확장자가 설정되지 않으면
 *    정렬상 첫 번째 확장자가 대표 확장자로 사용된다.
 */
public class MyFileFilter extends FileFilter {

	/**
	 * Entries are stored in lower case, and the sort order decides the default delegate extension
	 * and the order in the description.
	 */
	SortedSet<String> extension = new TreeSet<String>();
	String delegateExtension = null;
	String description = "file";

	@Override
	public boolean accept(File f) {
		if (f == null) {
			return false;
		}
		if (f.isDirectory()) {
			return true;
		}

		String strFileName = f.getName();
		int i = strFileName.lastIndexOf('.');

		if (i == -1) {
			return false;
		}

		// Example: "Data.tar.GZ" gives "gz", and a name ending in a dot gives the empty string.
		String ext = strFileName.substring(i + 1).toLowerCase();
		return this.extension.contains(ext);
	}

	@Override
	public String getDescription() {
		StringBuilder sb = new StringBuilder();
		sb.append(this.description);
		sb.append(" (");
		for (String ext : this.extension) {
			sb.append("*.");
			sb.append(ext);
			sb.append(", ");
		}
		// Removes the trailing ", ", so "Images" with gif and png becomes "Images (*.gif, *.png)".
		sb.delete(sb.length() - 2, sb.length());
		sb.append(")");
		return sb.toString();
	}

	public void setDescription(String description) {
		if (description == null) {
			return;
		}

		this.description = description;
	}

	public void addExtention(String ext) {
		if (ext == null) {
			return;
		}

		ext = ext.toLowerCase();
		this.extension.add(ext);
	}

	/** 등록된 모든 확장자 */
	public SortedSet<String> getExtension() {
		return Collections.unmodifiableSortedSet(this.extension);
	}

	public String getDelegateExtension() {
		if (this.delegateExtension == null) {
			// Falls back to the alphabetically first extension; with none registered, first()
			// throws NoSuchElementException.
			return this.extension.first();
		}
		return this.delegateExtension;
	}
	
	/**
	 * 대표 확장자를 설정함.
	 * @param ext 확장자 String
	 */
	public void setDelegateExtension(String ext) {
		// Stored as given, without lower-casing, and returned in place of the fallback.
		this.delegateExtension = ext;
	}
	
}
