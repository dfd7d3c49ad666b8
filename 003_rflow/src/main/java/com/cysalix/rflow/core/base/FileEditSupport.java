/*
 * Holds the bookkeeping shared by file edit implementations: dirty flags, protector keys, a
 * per-edit lock, the loaded flag, a unique ID and a last-modified stamp. Events are built with the
 * owning edit as their source, so handlers see that edit rather than this helper. The content
 * methods throw UnsupportedOperationException, so the owning class must supply name, file, saving
 * and clearing itself.
 */
package com.cysalix.rflow.core.base;

import com.cysalix.rflow.ui.common.event.EventSupport;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

/**
 * ファイル編集クラスを支援するクラス
 *
 */
public class FileEditSupport implements FileEdit {
    /**
     * Shared by every instance. IDs are only ever added to this set, never removed, so an ID is
     * not reused while the class stays loaded.
     */
    private static Set<String> idSet = new HashSet<>();

    private FileEdit source;

    private boolean loaded;

    /**
     * 変更状態
     * ファイル編集を変更した場合true
     */
    private boolean dirty;

    /**
     * バックアップが必要な変更状態
     * ファイル編集を変更した場合true
     */
    private boolean dirtyForBackup;

    /**
     * 編集の保護状態
     */
    private Set<Object> protects;

    private EventSupport<FileEditEvent, FileEditEventHandler> eventSupport =
                new EventSupport<FileEditEvent, FileEditEventHandler>();

    // ファイル編集クラスのレベルで排他をしておくロック
    private ReentrantLock lock = new ReentrantLock();

    /**
     * 最終更新日時
     */
    private long lastModified;

    /**
     * ファイルエディット識別ID
     */
    private String id;

    /**
     * コンストラクタ
     *
     * @param source サポート対象のファイル編集
     */
    public FileEditSupport(FileEdit source) {
        this.source = source;
    }

    /*
     * (非 Javadoc)
     *
     * @see com.cysalix.rflow.core.base.FileEdit#isDirty()
     */
    @Override
    public boolean isDirty() {
        return dirty;
    }

    /*
     * (非 Javadoc)
     *
     * @see com.cysalix.rflow.core.base.FileEdit#setDirty(boolean)
     */
    @Override
    public void setDirty(boolean dirty) {
        // The backup flag is always set to the same value. The event is sent only on a real
        // change, so calling setDirty(true) twice dispatches once.
        setDirtyForBackup(dirty);
        if (this.dirty != dirty) {
            this.dirty = dirty;
            // 状態変化を通知
            this.dispatchFileEditEvent(2);
        }
    }

    @Override
    public boolean isDirtyForBackup() {
        return dirtyForBackup;
    }

    @Override
    public void setDirtyForBackup(boolean dirty) {
        // Unlike setDirty, this changes the flag without raising an event.
        dirtyForBackup = dirty;
    }

    /*
     * (非 Javadoc)
     *
     * @see com.cysalix.rflow.core.base.FileEdit
     * #addFileEditEventHandler(
     * com.cysalix.rflow.core.base.FileEditEventHandler)
     */
    @Override
    public void addFileEditEventHandler(FileEditEventHandler handler) {
        eventSupport.addEventHandler(handler);
    }

    /*
     * (非 Javadoc)
     *
     * @see com.cysalix.rflow.core.base.FileEdit
     * #removeFileEditEventHandler(
     * com.cysalix.rflow.core.base.FileEditEventHandler)
     */
    @Override
    public void removeFileEditEventHandler(FileEditEventHandler handler) {
        eventSupport.removeEventHandler(handler);
    }

    /*
     * (非 Javadoc)
     *
     * @see
     * com.cysalix.rflow.core.base.FileEdit#dispatchFileEditEvent(int)
     */
    @Override
    public void dispatchFileEditEvent(int type) {
        eventSupport.dispatchEvent(new FileEditEvent(type, source));
    }

    /*
     * (非 Javadoc)
     *
     * @see com.cysalix.rflow.core.base.FileEdit#getFileEditSupport()
     */
    @Override
    public FileEditSupport getFileEditSupport() {
        return this;
    }

    /*
     * (非 Javadoc)
     *
     * @see com.cysalix.rflow.core.base.FileEdit#getFileEditID()
     */
    @Override
    public String getFileEditID() {
        if (id == null) {
            // The ID starts as the owner's identity hash in hex and increases by one until an
            // unused one is found. For example, if "1f" is taken, "20" is tried next. It is
            // computed once and then cached.
            int hash = System.identityHashCode(source);
            for (int i = 0; i < Integer.MAX_VALUE; i++) {
                String hashStr = Integer.toHexString(hash);
                if (idSet.add(hashStr)) {
                    id = hashStr;
                    break;
                }
                hash++;
            }
        }

        return id;
    }

    /*
     * (非 Javadoc)
     *
     * @see com.cysalix.rflow.core.base.FileEdit#protect(java.lang.Object)
     */
    @Override
    public void protect(Object key) {
        if (protects == null) {
            // The set is created lazily. Because it is a set, adding the same key twice counts
            // once, and one unprotect releases it.
            protects = new HashSet<Object>(2);
        }
        protects.add(key);
    }

    /*
     * (非 Javadoc)
     *
     * @see com.cysalix.rflow.core.base.FileEdit#unprotect(java.lang.Object)
     */
    @Override
    public void unprotect(Object key) {
        if (protects != null) {
            protects.remove(key);
        }
    }

    /*
     * (非 Javadoc)
     *
     * @see com.cysalix.rflow.core.base.FileEdit#getProtectKeys()
     */
    @Override
    public Set<?> getProtectKeys() {
        // When the set exists, the live set is returned rather than a copy.
        return protects == null ? new HashSet<>(0) : protects;
    }

    /*
     * (非 Javadoc)
     *
     * @see com.cysalix.rflow.core.base.FileEdit#getLock()
     */
    @Override
    public ReentrantLock getLock() {
        return lock;
    }

    /*
     * (非 Javadoc)
     *
     * @see com.cysalix.rflow.core.base.FileEdit#isProtected()
     */
    @Override
    public boolean isProtected() {
        return protects != null && protects.size() > 0;
    }

    /*
     * (非 Javadoc)
     *
     * @see com.cysalix.rflow.core.base.FileEdit#isLoaded()
     */
    @Override
    public boolean isLoaded() {
        return loaded;
    }

    /*
     * (非 Javadoc)
     *
     * @see com.cysalix.rflow.core.base.FileEdit#loadFileEdit()
     */
    @Override
    public void loadFileEdit() {
        loaded = true;
    }

    /*
     * (非 Javadoc)
     *
     * @see com.cysalix.rflow.core.base.FileEdit#unloadFileEdit(boolean)
     */
    @Override
    public void unloadFileEdit(boolean async) {
        loaded = false;
        // Unloading discards every protector at once.
        protects = null;
    }

    /*
     * (非 Javadoc)
     *
     * @see com.cysalix.rflow.core.base.FileEdit#getFileEditName()
     */
    @Override
    public String getFileEditName() {
        throw new UnsupportedOperationException();
    }

    /*
     * (非 Javadoc)
     *
     * @see com.cysalix.rflow.core.base.FileEdit#getFile()
     */
    @Override
    public File getFile() {
        throw new UnsupportedOperationException();
    }

    /*
     * (非 Javadoc)
     *
     * @see com.cysalix.rflow.core.base.FileEdit#save(java.nio.file.Path)
     */
    @Override
    public void save(Path file) throws IOException {
        throw new UnsupportedOperationException();
    }

    /*
     * (非 Javadoc)
     *
     * @see com.cysalix.rflow.core.base.FileEdit#saveBackup(java.nio.file.Path)
     */
    @Override
    public void saveBackup(Path file) throws IOException {
        throw new UnsupportedOperationException();
    }

    /*
     * (非 Javadoc)
     *
     * @see com.cysalix.rflow.core.base.FileEdit#clearEdit()
     */
    @Override
    public void clearEdit() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void updateLastModified() {
        File file = source.getFile();
        if (file == null) {
            // Storing 0 when there is no file disables change detection in hasLastModifiedChanged.
            lastModified = 0;
        } else {
            lastModified = file.lastModified();
        }
    }

    @Override
    public boolean hasLastModifiedChanged() {
        // A stored stamp of 0 gives false. Stored 1000 against a current 2000 gives true. A
        // current value of 0, which File.lastModified returns for a missing file, gives false.
        if (lastModified <= 0) {
            return false;
        }
        File file = source.getFile();
        if (file == null) {
            return false;
        }
        long newLastModified = file.lastModified();
        if (newLastModified > 0 && lastModified != newLastModified) {
            return true;
        }
        return false;
    }

}
