/*
 * Describes one file or directory and caches what is costly to learn about it: the attributes, the
 * lower-case extension, a type looked up from the extension, whether the content is text, and, for
 * a path that lies inside an Excel or zip file, that container. Cached answers live in fields and
 * in a small map. refresh re-reads the attributes and drops the cached answers, so they are
 * computed again on demand. Paths that do not exist on disk are treated as entries inside their
 * nearest existing ancestor, which is looked up through the shared FileInfos registry.
 */
package com.cysalix.rflow.core.app.file;

import com.google.common.net.MediaType;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.DosFileAttributes;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;

public class FileInfo {
    public static final String TYPE = "TYPE";

    public static final String CONTAINER = "CONTAINER";

    public static final String RFLOW = "RFLOW";

    public static final String R = "R";

    public static final String ZIP_DIR = "ZIP_DIR";

    /**
     * Types for known extensions are Guava media type strings; RFLOW and R are plain tags.
     */
    public static final String TEXT = MediaType.ANY_TEXT_TYPE.toString();
    public static final String ZIP = MediaType.ZIP.toString();
    public static final String GZIP = MediaType.GZIP.toString();
    public static final String PNG = MediaType.PNG.toString();
    public static final String JPEG = MediaType.JPEG.toString();
    public static final String EXCEL = MediaType.MICROSOFT_EXCEL.toString();

    /**
     * Keyed by lower-case extension without the dot; an extension not listed gives a null type.
     */
    private static final Map<String, String> EXTENSION_MAP = new HashMap<>();

    static {
        EXTENSION_MAP.put("rflow", RFLOW);
        EXTENSION_MAP.put("r", R);
        EXTENSION_MAP.put("txt", TEXT);
        EXTENSION_MAP.put("zip", ZIP);
        EXTENSION_MAP.put("gz", GZIP);
        EXTENSION_MAP.put("gzip", GZIP);
        EXTENSION_MAP.put("png", PNG);
        EXTENSION_MAP.put("jpeg", JPEG);
        EXTENSION_MAP.put("jpg", JPEG);
        EXTENSION_MAP.put("xls", EXCEL);
        EXTENSION_MAP.put("xlsx", EXCEL);
    }

    private File file;
    private boolean isDirectory;
    private BasicFileAttributes attributes = null;
    private String ext;
    private Map<String, Object> map = new HashMap<>(4);
    private Boolean isText;
    /**
     * Holds whatever a view last selected in this file; refresh resets it to null.
     */
    private Object lastViewSelection;

    public FileInfo(File file) {
        this.file = file;
        refresh();
    }

    /**
     * Uses attributes the caller already read, avoiding another file system call; null attributes
     * fall back to a full refresh.
     */
    public FileInfo(File file, BasicFileAttributes attributes) {
        this.file = file;
        if (attributes != null) {
            this.attributes = attributes;
            isDirectory = this.attributes.isDirectory();
            if (isDirectory) {
                ext = "";
            }
            else {
                ext = FilenameUtils.getExtension(file.getName()).toLowerCase();
                refreshType();
            }
        }
        else {
            refresh();
        }
    }

    public void refresh() {
        if (file != null) {
            try {
                attributes = Files.readAttributes(file.toPath(), BasicFileAttributes.class);
                isDirectory = attributes.isDirectory();
            }
            catch (IOException ex) {
                attributes = null;
                isDirectory = file.isDirectory();
            }
            if (isDirectory) {
                ext = "";
            }
            else {
                ext = FilenameUtils.getExtension(file.getName()).toLowerCase();
                refreshType();
            }
        }
        else {
            ext = "";
        }

        // Clearing the map also drops the type just stored by refreshType, so getType recomputes
        // it on its next call.
        isText = null;
        map.clear();
        lastViewSelection = null;
    }

    public File getFile() { return file; }

    public boolean exists() { return attributes != null; }

    public boolean isDirectory() { return isDirectory; }

    /**
     * Only DOS attributes carry a hidden flag; any other attributes report not hidden.
     */
    public boolean isHidden() {
        return (attributes instanceof DosFileAttributes) ? ((DosFileAttributes) attributes).isHidden() : false;
    }

    public boolean isText() {
        if (file == null || isDirectory) return false;
        // The result is cached after the first read. A read error returns false without caching,
        // so the next call tries again.
        if (isText == null) {
            try {
                isText = detectText();
            }
            catch (IOException ex) {
                return false;
            }
        }
        return isText;
    }

    /**
     * @return the settings of the text file (type, encoding, ...), shared with the views
     */
    public TextFile getTextInfo() {
        return TextFile.get(file);
    }

    /**
     * An empty file counts as text unless it sits inside an Excel or zip container. Otherwise at
     * most the first 512 bytes are read, and any zero byte among them marks the file as binary. A
     * read that returns no bytes also counts as binary.
     */
    private boolean detectText() throws IOException {
        if (file.length() == 0) {
            if (!isContainer(EXCEL) && !isContainer(ZIP)) return true;
        }
        if (isZipDirectory()) return false;

        try (InputStream in = FileUtility.createInputStream(file)) {
            byte[] content = new byte[512];
            int count = in.read(content, 0, content.length);
            if (count <= 0) return false;
            for (int i = 0; i < count; i++) {
                if (content[i] == 0) return false;
            }
            return true;
        }
    }

    public String getExtension() { return ext; }

    public boolean isExtension(String ext) {
        // The argument is lower-cased, so isExtension("XLSX") matches a stored "xlsx".
        return this.ext.equals(ext.toLowerCase());
    }

    public boolean isExtensionAny(String... extensions) {
        for (String e : extensions) {
            if (isExtension(e)) return true;
        }
        return false;
    }

    public boolean isRflow() { return is(RFLOW); }

    public boolean isZip() { return is(ZIP); }

    public boolean isZipDirectory() {
        // Only paths inside a zip container can be zip directories; a read error counts as not
        // one.
        if (!isContainer(ZIP)) return false;
        Boolean isZipDirectory = (Boolean) map.get(ZIP_DIR);
        if (isZipDirectory == null) {
            try {
                isZipDirectory = FileUtility.isZipDirectory(file);
            }
            catch (IOException ex) {
                isZipDirectory = false;
            }
        }
        return isZipDirectory;
    }

    public boolean is(String type) {
        // Passing a null type asks whether the extension is unknown.
        if (type == null) return getType() == null;
        else return type.equals(getType());
    }

    public boolean isContainer(String container) {
        if (container == null) return getContainer() == null;
        else return container.equals(getContainer());
    }

    public String getType() {
        String type = (String) map.get(TYPE);
        if (type == null) {
            type = refreshType();
        }
        return type;
    }

    private String refreshType() {
        String type = EXTENSION_MAP.get(ext);
        map.put(TYPE, type);
        return type;
    }

    public String getContainer() {
        String container = (String) map.get(CONTAINER);
        if (container == null) {
            container = refreshContainer();
        }
        return container;
    }

    private String refreshContainer() {
        // An existing path is never inside a container. For "data.zip/a/b.txt", where only
        // data.zip exists, the loop climbs to data.zip and the container is ZIP.
        if (file == null || file.exists()) return null;
        File f = file;
        while (f != null && !f.exists()) {
            f = f.getParentFile();
        }
        if (f == null) return null;

        String container = null;
        FileInfo fi = FileInfos.getInstance().getFileInfo(f);
        if (fi.is(EXCEL)) container = EXCEL;
        else if (fi.isZip()) container = ZIP;

        // Only a found container is cached, so a path with none is checked again on every call.
        if (container != null) {
            map.put(CONTAINER, container);
        }
        return container;
    }

    public void setLastViewSelection(Object selection) { lastViewSelection = selection; }

    public Object getLastViewSelection() { return lastViewSelection; }
}
