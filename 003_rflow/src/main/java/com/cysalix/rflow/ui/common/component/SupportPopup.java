/*
 * Wraps a scrollable JList of strings in a Swing Popup at fixed screen coordinates. The owning
 * control replaces its list data, moves the selection and shows or hides it.
 */
package com.cysalix.rflow.ui.common.component;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.AbstractListModel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.Popup;
import javax.swing.PopupFactory;

/**
 * サポートポップアップ
 */
public class SupportPopup {
	/** ポップアップウィンドウ */
	private Popup popup;
	/** リストコンポーネント */
	private JList<String> list = new JList<String>();
	/** スクロールペイン */
	private JScrollPane scrollPane;

	/**
	 * コンストラクタ
	 * @param owner オーナーコンポーネント
	 * @param x ポップアップx座標
	 * @param y ポップアップy座標
	 * @param size ポップアップサイズ
	 */
	public SupportPopup(Component owner, int x, int y, Dimension size) {
		scrollPane = new JScrollPane(list);
		scrollPane.setPreferredSize(size);
		// A Popup from PopupFactory cannot be moved, so the position given here is final for this
		// object.
		popup = PopupFactory.getSharedInstance().getPopup(owner, scrollPane, x, y);
	}

	/**
	 * ポップアップコンポーネントを返します.
	 * @return ポップアップコンポーネント
	 */
	JList<String> getList() {
		return list;
	}

	public void setListModel(String[] strs) {
		// A fresh model per call makes the list show the new candidates; SimpleListModel keeps the
		// array as given and fires no change events.
		list.setModel(new SimpleListModel(strs));
	}

	/**
	 * リスト選択を上に移動
	 */
	public void selectPrevious() {
		// With no selection getSelectedIndex is -1, so index is -2 and nothing changes; at the
		// first item the selection stays put.
		int index = list.getSelectedIndex() - 1;
		if(index > -1) {
			list.setSelectedIndex(index);
			list.ensureIndexIsVisible(index);
		}
	}

	public boolean isSelectionEmpty() {
		return list.isSelectionEmpty();
	}

	public String getSelected() {
		// Callers must make sure an item is selected, as getSelectedValue returns null otherwise.
		return list.getSelectedValue().toString();
	}

	/**
	 * リスト選択を下に移動
	 */
	public void selectNext() {
		// With no selection, -1 + 1 selects the first item; at the last item nothing changes.
		int index = list.getSelectedIndex() + 1;
		if(index < list.getModel().getSize()) {
			list.setSelectedIndex(index);
			list.ensureIndexIsVisible(index);
		}
	}

	/**
	 * ウィンドウを隠します
	 */
	public void hide() {
		popup.hide();
	}

	/**
	 * ウィンドウを表示します.
	 */
	public void show() {
		popup.show();
	}

	/**
	 * シンプルリストデータモデル
	 */
	private static class SimpleListModel extends AbstractListModel<String> {
		private String[] elements;

		/**
		 * コンストラクタ
		 * @param strs 文字列配列
		 */
		SimpleListModel(String[] strs) {
			this.elements = strs;
		}

		@Override
		public String getElementAt(int index) {
			return elements[index];
		}

		@Override
		public int getSize() {
			return elements.length;
		}

	}
}
