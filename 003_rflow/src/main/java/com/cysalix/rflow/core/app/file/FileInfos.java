/*
 * Keeps one shared FileInfo per absolute path, so callers see the same cached facts for a file
 * whether they pass its relative or absolute form.
 */
package com.cysalix.rflow.core.app.file;

import com.cysalix.rflow.core.base.WorkingDirectory;

import java.io.File;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.HashMap;
import java.util.Map;

public class FileInfos {
    private static FileInfos instance;

    /**
     * Returned for a null file; it has an empty extension and no type.
     */
    private static final FileInfo NULL_INFO = new FileInfo(null);

    /**
     * Created lazily on first use.
     */
    public static FileInfos getInstance() {
        if (instance == null) instance = new FileInfos();
        return instance;
    }

    private Map<File, FileInfo> files = new HashMap<>();

    public synchronized FileInfo getFileInfo(File file) {
        if (file == null) return NULL_INFO;
        file = WorkingDirectory.toAbsolutePath(file);
        FileInfo fi = files.get(file);
        if (fi == null) {
            fi = new FileInfo(file);
            files.put(file, fi);
        }
        return fi;
    }

    /**
     * Always builds a fresh entry from the given attributes and replaces any cached entry for that
     * path.
     */
    public synchronized FileInfo getFileInfo(File file, BasicFileAttributes attributes) {
        if (file == null) return NULL_INFO;
        file = WorkingDirectory.toAbsolutePath(file);
        FileInfo fi = new FileInfo(file, attributes);
        files.put(file, fi);
        return fi;
    }

    public synchronized FileInfo refreshFileInfo(File file) {
        FileInfo fi = getFileInfo(file);
        fi.refresh();
        return fi;
    }
}
