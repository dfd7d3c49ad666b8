/*
 * Presents the entries of a ZIP archive as a lazily expanded tree in which each node keeps the
 * archive file and its own path inside it. A node is a directory when that path ends with a slash.
 * Expanding it reopens the archive and lists only its direct children, collapsing deeper entries
 * into one node for their first-level subdirectory.
 */
package com.cysalix.rflow.ui.view;

import com.cysalix.rflow.core.app.file.ZipFileUtility;
import com.cysalix.rflow.core.app.file.ZipInfo;
import com.cysalix.rflow.ui.base.Icons;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.Icon;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

/**
 * For ZIP file tree.
 */
public class ZipFileNode extends BasicFileNode {

    private File zipFile;
    private String inZipPath;
    private boolean isDirectory;

    public ZipFileNode(File file, File zipFile, String inZipPath) {
        super(file);
        this.zipFile = zipFile;
        this.inZipPath = inZipPath;
        // Whether a node is a directory depends only on the trailing slash, so inZipPath must not
        // be null.
        this.isDirectory = inZipPath.endsWith("/");
    }

    @Override
    public boolean getAllowsChildren() {
        return isDirectory;
    }

    @Override
    public boolean isLeaf() {
        return !isDirectory;
    }

    @Override
    public boolean isHidden() {
        return false;
    }

    /**
     * Every entry is reported valid and not hidden, whatever its File object points at.
     */
    @Override
    public boolean isFileValid() {
        return true;
    }

    @Override
    public Icon getIcon() {
        if (isDirectory) {
            return Icons.getIcon("16/folder.png");
        }
        return super.getIcon();
    }

    @Override
    public List<FileNode> retrieveChildren() {

        if (!getAllowsChildren()) {
            return new ArrayList<>(0);
        }
        String dirInZipPath = inZipPath;
        try (ZipFile zip = ZipInfo.get(zipFile).createZipFile()) {

            Enumeration<ZipArchiveEntry> entries = zip.getEntries();
            List<FileForSort> files = new ArrayList<>();
            Set<String> addedInZipPaths = new HashSet<>();
            while (entries.hasMoreElements()) {
                ZipArchiveEntry entry = entries.nextElement();
                String path = ZipFileUtility.path(entry.getName());
                // Skips entries outside this directory, and the directory's own entry, whose path
                // equals the prefix.
                if (!path.startsWith(dirInZipPath) || path.length() == dirInZipPath.length()) {
                    continue;
                }
                // entries deeper than one level are collapsed into their direct sub directory
                int slashIdx = path.indexOf('/', dirInZipPath.length());
                // With prefix "a/", the path "a/b/c.txt" has a slash at index 3, before its last
                // character, so it becomes "a/b/". A later "a/b/d.txt" is then skipped. "a/e.txt"
                // has no further slash and is kept as a file.
                if (slashIdx >= 0 && slashIdx < path.length() - 1) {
                    String dirPath = path.substring(0, slashIdx + 1);
                    if (addedInZipPaths.contains(dirPath)) {
                        continue;
                    }
                    entry = new ZipArchiveEntry(dirPath);
                    path = dirPath;
                }
                addedInZipPaths.add(path);
                files.add(new FileForSort(path));

            }

            // sort
            Collections.sort(files, comparator);

            // create list
            List<FileNode> nodes = new ArrayList<>(files.size());
            for (FileForSort file : files) {
                // The child's File joins the archive's absolute path with the in-zip name, so
                // entries in different archives get distinct paths.
                File child = new File(zipFile.getAbsolutePath(), file.getName());
                ZipFileNode node = new ZipFileNode(child, zipFile, file.getName());
                node.setParent(this);
                nodes.add(node);
            }
            return nodes;

        } catch (IOException e) {
        }
        return new ArrayList<>(0);
    }

    @Override
    protected boolean watchChildren() {
        return false;
    }
}
