/*
 * File chooser filter that accepts directories and files whose last extension is in a sorted
 * lower-case set, and builds a description that lists those extensions.
 */
package com.cysalix.rflow.ui.common.component;

import java.io.File;
import java.util.Collections;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.swing.filechooser.FileFilter;

public class MyFileFilter extends FileFilter {

    SortedSet<String> extension = new TreeSet<String>();
    String delegateExtension;
    String description = "file";

    public MyFileFilter() {
        this.delegateExtension = null;
    }

    @Override
    public boolean accept(File f) {
        if (f == null) {
            return false;
        }

        // Directories always pass so the user can browse into them.
        if (f.isDirectory()) {
            return true;
        }

        String fileName = f.getName();
        // Only the part after the last dot counts: data.tar.gz gives gz, and a name with no dot is
        // rejected.
        int i = fileName.lastIndexOf('.');
        if (i == -1) {
            return false;
        }
        String ext = fileName.substring(i + 1).toLowerCase();
        return this.extension.contains(ext);
    }

    @Override
    public String getDescription() {
        StringBuilder builder = new StringBuilder();

        builder.append(this.description).append(" (");

        for (String ext : this.extension) {
            builder.append("*.").append(ext).append(", ");
        }

        // Trims the trailing comma and space, so description file with csv and txt gives file
        // (*.csv, *.txt).
        builder.delete(builder.length() - 2, builder.length());
        builder.append(")");

        return builder.toString();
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
        // Stored in lower case to match the lower-cased name in accept, so matching ignores case.
        ext = ext.toLowerCase();
        this.extension.add(ext);
    }

    public SortedSet<String> getExtension() {
        return Collections.unmodifiableSortedSet(this.extension);
    }

    public String getDelegateExtension() {
        // Without an explicit delegate this falls back to the alphabetically first extension;
        // TreeSet.first throws if none has been added.
        if (this.delegateExtension == null) {
            return this.extension.first();
        }
        return this.delegateExtension;
    }

    /**
     * By default the alphabetically first extension is returned as the
     * delegate extension. This methos gives a possibility to change this behavior.
     *
     * @param delegateExtension
     */
    public void setDelegateExtension(String delegateExtension) {
        this.delegateExtension = delegateExtension;
    }
}
