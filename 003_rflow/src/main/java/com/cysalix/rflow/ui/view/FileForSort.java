/*
 * Holds a file's name, directory flag and extension for sorting. It is built either from a Path,
 * which also supplies the File, or from a name string, where a trailing "/" marks a directory and
 * the file stays null.
 */
package com.cysalix.rflow.ui.view;

import com.google.common.io.Files;

import java.io.File;
import java.nio.file.Path;

import org.apache.commons.io.FilenameUtils;

class FileForSort {

    private File file;
    private String name;
    private boolean isDirectory;
    private String extension;

    public FileForSort(Path pathToBeSort, boolean isDir) {
        file = pathToBeSort.toFile();
        name = pathToBeSort.getFileName().toString();
        isDirectory = isDir;
        extension = isDir ? "" : Files.getFileExtension(name);
    }

    /**
     * Examples: "lib/" is a directory with extension "", and "data.csv" is a file with extension
     * "csv".
     */
    public FileForSort(String stringName) {
        boolean isDir = stringName.endsWith("/");

        init(stringName, isDir);
    }

    private void init(String stringName, boolean isDir) {
        name = stringName;
        isDirectory = isDir;
        extension = isDir ? "" : getExtensionFromName(stringName);
    }

    private String getExtensionFromName(String stringName) {
        String extension = FilenameUtils.getExtension(stringName);
        return extension == null ? "" : extension;
    }

    public File getFile() {
        return file;
    }

    public String getName() {
        return name;
    }

    public boolean isDirectory() {
        return isDirectory;
    }

    public String getExtension() {
        return extension;
    }

}
