/*
 * File-chooser filter that accepts directories and any file whose last extension, compared in
 * lower case, is in a sorted extension set. The same set builds the displayed description and
 * supplies the default extension.
 */
package com.cysalix.rcommons.ui.common;

import java.io.File;
import java.util.Collections;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.swing.filechooser.FileFilter;

public class MyFileFilter extends FileFilter{

	SortedSet<String> extension = new TreeSet<String>();
	String description = "file";

	String delegateExtension;
	
	public MyFileFilter(){
		delegateExtension = null;
	}
	
	@Override
	public boolean accept(File f){
		if(f == null)return false;
		if(f.isDirectory()){
			// Directories always pass, so the user can still move through folders in the chooser.
			return true;
		}
		String name = f.getName();
		int pos = name.lastIndexOf('.');
		if(pos == -1) return false;
		// Only the text after the last dot counts: "a.tar.GZ" gives "gz", and a name with no dot
		// is rejected.
		String ext = name.substring(pos + 1).toLowerCase();
		return extension.contains(ext);
	}

	@Override
	public String getDescription(){
		StringBuilder d = new StringBuilder();
		d.append(description);
		d.append(" (");
		for(String ex: extension){
			d.append("*.");
			d.append(ex);
			d.append(", ");
		}
		// Removes the trailing ", " after the last entry.
		d.delete(d.length() - 2, d.length());
		d.append(")");
		return d.toString();
	}

	public void setDescription(String description){
		if(description == null) return;
		this.description = description;
	}

	public void addExtention(String ext){
		if(ext == null) return;
		String lowExt = ext.toLowerCase();
		extension.add(lowExt);
	}

	public SortedSet<String> getExtension(){
		return Collections.unmodifiableSortedSet(extension);
	}
	
	public String getDelegateExtension(){
		// Falls back to the alphabetically first extension; if there are no extensions and no
		// delegate, first() throws NoSuchElementException.
		if(delegateExtension == null)return extension.first();
		return delegateExtension;
	}
	
	public void setDelegateExtension(String delegateExtension){
		this.delegateExtension = delegateExtension;
	}
}
