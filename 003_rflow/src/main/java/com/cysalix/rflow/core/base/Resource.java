package com.cysalix.rflow.core.base;

import java.io.File;

/**
 * プロジェクト上でのResource情報を取得するインタフェース.
 */
public interface Resource {

	/**
	 * リソース名を取得する。.
	 * @return リソース名
	 */
	public String getResourceName();

	/**
	 * リソースファイルを取得する。.
	 * @return リソースファイル
	 */
	public File getFile();

	/**
	 * ダーティーフラグを判定する。.
	 * @return ダーティーフラグ
	 */
	public boolean isDirty();

	/**
	 * ダーティーフラグを設定する。.
	 * @param dirty ダーティーフラグ
	 */
	public void setDirty(boolean dirty);

	/**
	 * リソースを読み込む。
	 */
	public void resourceLoad();

	/**
	 * リソースをアンロードする。
	 * @param store フローの場合、保存せずに閉じる場合false
	 */
	public void resourceUnload(boolean store);

	/**
	 * リソース追加
	 * @param handler リソースハンドラ
	 */
	public void addResourceEventHandler(ResourceEventHandler handler);

	/**
	 * リソース削除
	 * @param handler リソースハンドラ
	 */
	public void removeResourceEventHandler(ResourceEventHandler handler);

	/**
	 * イベント
	 * @param type タイプ
	 */
	public void dispatchResourceEvent(int type);

}
