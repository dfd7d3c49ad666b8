package com.cysalix.rflow.core.util;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Snapshot of the files under a folder (path, size and modification time), to tell later whether
 * any of them was added, removed or changed.
 */
public class FileRecord {

    private final File dir;
    private final boolean recursive;
    private final Predicate<File> filter;
    private final Map<File, Long[]> record;

    /**
     * @param filter files and folders it rejects are left out (with all they contain)
     */
    public FileRecord(File dir, boolean recursive, Predicate<File> filter) {
        this.dir = dir;
        this.recursive = recursive;
        this.filter = filter;
        // The baseline is taken once, here; hadChanged always compares against it, never against
        // the last check.
        this.record = scan();
    }

    public boolean hadChanged() {
        Map<File, Long[]> now = scan();
        // A different count means a file was added or removed, without comparing each entry.
        if (now.size() != record.size()) {
            return true;
        }
        for (Map.Entry<File, Long[]> e : now.entrySet()) {
            Long[] old = record.get(e.getKey());
            // With equal counts, a renamed or replaced file shows up as a path with no old entry.
            if (old == null || !old[0].equals(e.getValue()[0]) || !old[1].equals(e.getValue()[1])) {
                return true;
            }
        }
        return false;
    }

    private Map<File, Long[]> scan() {
        Map<File, Long[]> map = new HashMap<>();
        scan(dir, map);
        return map;
    }

    private void scan(File folder, Map<File, Long[]> map) {
        File[] files = folder.listFiles();
        // listFiles gives null when the folder is gone, is not a folder or cannot be read; such a
        // folder adds nothing.
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (!filter.test(f)) {
                continue;
            }
            if (f.isDirectory()) {
                if (recursive) {
                    scan(f, map);
                }
            } else {
                // Only files are recorded, so adding or removing an empty folder does not count as
                // a change.
                map.put(f, new Long[] { f.length(), f.lastModified() });
            }
        }
    }
}
