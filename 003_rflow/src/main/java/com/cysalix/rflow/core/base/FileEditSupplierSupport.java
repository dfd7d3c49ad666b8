/*
 * Lets a supplier whose FileEdit may be absent or replaced keep loads and event handlers attached
 * to whichever edit it currently returns. load and addFileEditEventHandler record the protector or
 * handler first, then apply it to the current edit if there is one. fileEditChanged replays every
 * recorded handler and protector from the old edit onto the new one.
 */
package com.cysalix.rflow.core.base;

import java.util.ArrayList;
import java.util.List;

/**
 * ファイル編集クラスのサプライヤを支援するクラス
 *
 */
public class FileEditSupplierSupport implements FileEditSupplier {
    private FileEditSupplier supplier;
    /**
     * Protectors passed to load and not yet unloaded. Being a list, a protector loaded twice stays
     * until it has been unloaded twice.
     */
    private List<Object> loadKeys = new ArrayList<>(4);

    private List<FileEditEventHandler> handlers = new ArrayList<>(4);

    /**
     * コンストラクタ
     *
     * @param supplier ファイル編集を提供する対象のサプライヤ
     */
    public FileEditSupplierSupport(FileEditSupplier supplier) {
        this.supplier = supplier;
    }

    /*
     * (非 Javadoc)
     *
     * @see com.cysalix.rflow.core.base.FileEditSupplier#getFileEdit()
     */
    @Override
    public FileEdit getFileEdit() {
        return this.supplier.getFileEdit();
    }

    /*
     * (非 Javadoc)
     *
     * @see com.cysalix.rflow.core.base.FileEditSupplier#load(
     * java.lang.Object)
     */
    @Override
    public void load(Object protector) {
        // The key is kept even when there is no edit yet, so fileEditChanged can load the edit
        // with it later.
        this.loadKeys.add(protector);

        FileEdit fileEdit = getFileEdit();
        if (fileEdit != null) {
            FileEditManager.getInstance().load(fileEdit, protector);
        }
    }

    /*
     * (非 Javadoc)
     *
     * @see com.cysalix.rflow.core.base.FileEditSupplier#unload(
     * java.lang.Object)
     */
    @Override
    public void unload(Object protector) {
        this.loadKeys.remove(protector);

        FileEdit fileEdit = getFileEdit();
        if (fileEdit != null) {
            FileEditManager.getInstance().unload(fileEdit, protector);
        }
    }

    /*
     * (非 Javadoc)
     *
     * @see com.cysalix.rflow.core.base.FileEditSupplier
     * #addFileEditEventHandler(
     * com.cysalix.rflow.core.base.FileEditEventHandler)
     */
    @Override
    public void addFileEditEventHandler(FileEditEventHandler handler) {
        this.handlers.add(handler);

        FileEdit fileEdit = getFileEdit();
        if (fileEdit != null) {
            fileEdit.addFileEditEventHandler(handler);
        }
    }

    /*
     * (非 Javadoc)
     *
     * @see com.cysalix.rflow.core.base.FileEditSupplier
     * #removeFileEditEventHandler(
     * com.cysalix.rflow.core.base.FileEditEventHandler)
     */
    @Override
    public void removeFileEditEventHandler(FileEditEventHandler handler) {
        this.handlers.remove(handler);

        FileEdit fileEdit = getFileEdit();
        if (fileEdit != null) {
            fileEdit.removeFileEditEventHandler(handler);
        }
    }

    /**
     * サプライヤのFileEditが変化した場合に呼び出します
     *
     * @param oldFileEdit 変更前のファイル編集
     * @param newFileEdit 変更後のファイル編集
     */
    public void fileEditChanged(FileEdit oldFileEdit, FileEdit newFileEdit) {
        // イベントハンドラの反映
        for (FileEditEventHandler handler : this.handlers) {
            // Handlers move first, then protectors, so the new edit's load notice already reaches
            // the moved handlers.
            if (oldFileEdit != null) {
                oldFileEdit.removeFileEditEventHandler(handler);
            }
            if (newFileEdit != null) {
                newFileEdit.addFileEditEventHandler(handler);
            }
        }

        // ロード/アンロードの保持
        for (Object protector : this.loadKeys) {
            if (oldFileEdit != null) {
                // Each protector is released on the old edit, which is unloaded once its last
                // protector goes, and is then applied to the new edit.
                FileEditManager.getInstance().unload(oldFileEdit, protector);
            }
            if (newFileEdit != null) {
                FileEditManager.getInstance().load(newFileEdit, protector);
            }
        }
    }
}
