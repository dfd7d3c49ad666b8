/*
 * Wraps a Swing Popup holding a scrollable JList of candidate strings, placed at fixed screen
 * coordinates when built. SupportControl creates one per showing, refills it through setListModel,
 * moves the selection with selectPrevious and selectNext, and hides it before discarding it.
 */
package com.cysalix.rflow.tool;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.AbstractListModel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.Popup;
import javax.swing.PopupFactory;

/**
 * サポートのPopup
 */
public class SupportPopup {
	// ------------------------------
	// プロパティ
	/**
	 * 表示に使うPopup
	 */
	private Popup popup;

	/**
	 * 表示ためのリスト
	 */
	private JList list = new JList();

	/**
	 * スクロールペイン
	 */
	private JScrollPane scrollPane = new JScrollPane(list);

	/**
	 * コンストラクタ
	 */
	public SupportPopup(Component owner, int x, int y, Dimension size){
		scrollPane.setPreferredSize(size);
		popup = PopupFactory.getSharedInstance().getPopup(owner, scrollPane, x, y);
	}

	/**
	 * パッケージ内からリストを取得する
	 * @return
	 */
	JList getList(){
		return list;
	}

	/**
	 * リストモデルのセット
	 * @param supportList
	 */
	public void setListModel(String[] supportList){
		// Each call installs a fresh model that replaces the whole list; SimpleListModel keeps the
		// given array and fires no change events, so it is never changed in place.
		list.setModel(new SimpleListModel(supportList));
	}

	/**
	 * 一つ前の項目を選択する。
	 */
	public void selectPrevious() {
		// From no selection (index -1) or the first item the target is negative, so nothing
		// happens; selectNext from no selection picks item 0.
		int select = list.getSelectedIndex()-1;
		if(select > -1){
			list.setSelectedIndex(select);
			list.ensureIndexIsVisible(select);
		}
	}

	/**
	 * 選択肢が空かどうか。
	 * @return
	 */
	public boolean isSelectionEmpty() {
		return list.isSelectionEmpty();
	}

	/**
	 * 選択値の取得
	 * @return
	 */
	public String getSelected(){
		// Requires a selected item, since getSelectedValue yields null otherwise.
		return list.getSelectedValue().toString();
	}
	/**
	 * 一つ後の項目を選択する。
	 */
	public void selectNext() {
		int select = list.getSelectedIndex()+1;
		if(select < list.getModel().getSize()){
			list.setSelectedIndex(select);
			list.ensureIndexIsVisible(select);
		}
	}

	/**
	 * ポップアップを隠す。
	 */
	public void hide() {
		popup.hide();
	}

	/**
	 * ポップアップを表示する。
	 */
	public void show() {
		popup.show();
	}


	// ------------------------------
	// クラス
	/**
	 * サポートポップアップ用シンプルリストモデル
	 *
	 */
	private class SimpleListModel extends AbstractListModel{

		// --------------------------
		// プロパティ
		private String[] elements;

		// --------------------------
		// コンストラクタ
		/**
		 * elementsを外部から設定する
		 * @param elements
		 */
		SimpleListModel(String[] elements){ this.elements = elements; }

		// --------------------------
		// リストモデルとして必須機能
		/**
		 * 指定indexの要素を返す
		 */
		public Object getElementAt(int index){ return elements[index]; }

		/**
		 * 要素のサイズを返す
		 */
		public int getSize(){ return elements.length; }
	}
}
