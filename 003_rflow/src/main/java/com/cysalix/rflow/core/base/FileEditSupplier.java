package com.cysalix.rflow.core.base;

/**
 * ファイル編集のサプライヤインターフェース
 *
 */
public interface FileEditSupplier {
    /**
     * 対象のファイル編集インスタンスを取得します
     *
     * @return ファイル編集
     */
    public FileEdit getFileEdit();

    /**
     * ファイル編集をロードします
     *
     * @param protector ファイル編集をアンロードから防止するオブジェクト
     *
     * @see FileEditManager#load(FileEdit, Object)
     */
    public void load(Object protector);

    /**
     * ファイル編集をアンロードします
     *
     * @param protector ファイル編集をアンロードから防止しているオブジェクト
     *
     * @see FileEditManager#unload(FileEdit, Object)
     */
    public void unload(Object protector);

    /**
     * ファイル編集イベントハンドラを追加します
     * <p>
     * ファイル編集クラスが存在する場合直接追加します。存在しない場合はファイル編集クラスに追加されるまで保持し、追加されたタイミングで
     * コールバックを追加します
     *
     * @param handler イベントハンドラ
     */
    public void addFileEditEventHandler(FileEditEventHandler handler);

    /**
     * ファイル編集イベントリスナを除去します
     *
     * @param handler イベントリスナ
     */
    public void removeFileEditEventHandler(FileEditEventHandler handler);
}
