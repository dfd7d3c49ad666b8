package com.cysalix.rflow.node;

import com.cysalix.rflow.exception.CanceledException;
import com.cysalix.rflow.exception.ModelCreationFailedException;

import org.w3c.dom.Document;

/**
 * Builds, edits, saves and restores one kind of node model.
 */
public interface NodeModelController {
	public String getModelName();
	
	/**
	 * このコントローラで新規にノードを作る際に呼ばれます。
	 * 
	 * @return						ノード	nullは不可
	 * @throws CanceledException	ユーザーがノード作成をキャンセルした場合
	 */
	public abstract NodeModel createNewModel() throws CanceledException;

	/**
	 * モデルを編集するためのダイアログを表示します。
	 * 
	 * @param orgModel			元となるモデル
	 * 
	 * @return					編集後のノード	nullは不可
	 * 
	 * @throws CanceledException	ユーザーが編集をキャンセルした場合
	 */
	public abstract NodeModel getNodeModel(NodeModel orgModel) throws CanceledException;
	
	/**
	 * ノードモデルに関する情報を保持するための
	 * DOM生成を行います。
	 * 
	 * @param model		対象のノードモデル
	 * @return			生成したドキュメント
	 */
	public abstract Document getOptionDocument(NodeModel model);
	
	/**
	 * 元になるモデルからこのモデルコントローラが製造するモデルの情報を作成します。
	 * 
	 * @param root					ドキュメント	nullは不可
	 * @param title					タイトル		nullは不可
	 * @param command				コマンド文字列	nullは不可
	 * @return						ノードモデル
	 * @throws ModelCreationFailedException	生成失敗	原因はModelCreationFailedException#getCauseで
	 */
	public abstract NodeModel createModel(Document root, String title, String command)
		throws ModelCreationFailedException;
	
	/**
	 * 引数が、このモデルコントローラが生成するモデルと同型かどうかをチェックします。
	 * AppearanceGroupやProperty等、本体以外のプロパティについては無視します。
	 * 
	 * @param model 対象のモデル
	 * @return		同型かどうか
	 */
	public abstract boolean checkModelClass(NodeModel model);
	
	/**
	 * このノードモデルが、モデル一覧から追加可能かどうかを返します。
	 * @return	追加可能かどうか
	 */
	public boolean isAddable();
}
