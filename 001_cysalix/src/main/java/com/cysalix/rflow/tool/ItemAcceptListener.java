package com.cysalix.rflow.tool;

import javax.swing.text.JTextComponent;

/**
 * コード選択機能のアクションを定義するためのインタフェース。
 */
public interface ItemAcceptListener {

	/**
	 * このメソッドがコールされた段階で、項目の選択が行われたとみなす。
	 * @param source 選択リストにフォーカスされ、選択したコンポーネント。
	 * @param accepts 選択された項目。
	 */
	void itemAccepted(JTextComponent source, String accepts);

}
