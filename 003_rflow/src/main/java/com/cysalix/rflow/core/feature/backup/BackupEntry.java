/*
 * Holds one backup zip as the backup manager lists it: its file name, whether it sits in the
 * temporary backup folder, and an optional tag. Only permanent entries with a tag are written to
 * the config file.
 */
package com.cysalix.rflow.core.feature.backup;

public class BackupEntry {

    private String fileName;

    private boolean isTemporary;

    private String tag;

    public BackupEntry(String fileName, boolean isTemporary) {
        this(fileName, isTemporary, null);
    }

    public BackupEntry(String fileName, boolean isTemporary, String tag) {
        this.fileName = fileName;
        this.isTemporary = isTemporary;
        this.tag = tag;
    }

    public String getFileName() {
        return this.fileName;
    }

    public boolean isTemporary() {
        return this.isTemporary;
    }

    /**
     * Any non-null tag, even an empty string, counts as protected. saveToBackup never prunes a zip
     * whose name has a config tag.
     */
    public boolean isProtected() {
        return tag != null;
    }

    public String getTag() {
        return this.tag;
    }

    public void setTemporary(boolean isTemporary) {
        this.isTemporary = isTemporary;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }
}
