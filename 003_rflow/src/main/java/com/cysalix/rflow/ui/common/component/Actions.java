package com.cysalix.rflow.ui.common.component;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

/**
 * アクション発動／登録／インストールをサポートするクラス。
 */
public class Actions extends ActionMap {
	/** アクション用の ActionEvent */
	private ActionEvent event = new ActionEvent(this, 0, "");

	/**
	 * アクションを登録。
	 * アクションのクラス（<code>Object.getClass()</code>）がキーとして使用される。
	 * @param action アクション
	 */
	public void put(Action action) {
		// The class is the key, so registering a second action of the same class replaces the
		// first.
		put(action.getClass(), action);
	}

	/**
	 * アクションを発動。
	 * @param key アクションのキー（クラス）
	 */
	public void doAction(Object key) {
		// An unknown key does nothing rather than failing.
		Action action = get(key);
		// Every action fired this way receives the same shared event, with this map as source and
		// an empty command.
		if (action != null) action.actionPerformed(event);
	}

	/**
	 * アクションをコンポーネントにインストール。
	 * アクションのクラスと同名のキーでコンポーネントに登録される。
	 * コンポーネントの InputMap, ActionMap も選択。
	 * @param comp コンポーネント
	 * @param selectMap InputMap, ActionMap を登録先のものに選択
	 */
	public void installActions(JComponent comp, boolean selectMap) {
		installActions(comp, selectMap, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
	}

	/**
	 * アクションをコンポーネントにインストール。
	 * アクションのクラスと同名のキーでコンポーネントに登録される。
	 * コンポーネントの InputMap, ActionMap も選択。
	 * @param comp コンポーネント
	 * @param selectMap InputMap, ActionMap を登録先のものに選択
	 * @param inputCondition InputMap の条件（JComponent.WHEN_...）
	 */
	public void installActions(JComponent comp, boolean selectMap, int inputCondition) {
		// With selectMap the component's own maps are replaced, so any actions it already had are
		// dropped; otherwise entries are merged into its existing maps.
		if (selectMap) {
			comp.setActionMap(this);
			comp.setInputMap(inputCondition, createInputMap());
		} else {
			installActions(comp.getActionMap());
			installToInputMap(comp.getInputMap(inputCondition));
		}
	}

	/**
	 * アクションを指定ComponentのActionMap/InputMapにインストール。
	 * @param key アクションマップ・登録キー
	 * @param comp 対象componet
	 * @param inputCondition InputMap の条件（JComponent.WHEN_...）
	 */
	public void installAction(Object key, JComponent comp, int inputCondition) {
		// The key must be registered: a missing key makes action null and the accelerator lookup
		// below throws.
		Action action = get(key);
		comp.getActionMap().put(key, action);
		KeyStroke ks = (KeyStroke)action.getValue(Action.ACCELERATOR_KEY);
		if (ks != null) comp.getInputMap(inputCondition).put(ks, key);
	}

	/**
	 * アクションマップにインストール。
	 */
	public void installActions(ActionMap map) {
		for (Object key : keys()) {
			map.put(key, get(key));
		}
	}

	/**
	 * 指定コンポーネントに対してアクセラレータのみを登録。
	 * @param comp コンポーネント
	 * @param inputCondition InputMap の条件（JComponent.WHEN_...）
	 * @param keys キー
	 */
	public void installAcceleratorKeys(JComponent comp, int inputCondition, Object... keys) {
		InputMap im = comp.getInputMap(inputCondition);
		for (Object key : keys) {
			// Each key must be registered, or the accelerator lookup throws on a null action.
			Action action = get(key);
			KeyStroke ks = (KeyStroke)action.getValue(Action.ACCELERATOR_KEY);
			if (ks != null) im.put(ks, key);
		}
	}

	/**
	 * アクションをコンポーネントからアンインストール。
	 * @param comp コンポーネント
	 */
	public void uninstallActions(JComponent comp) {
		ActionMap am = comp.getActionMap();
		for (Object key : keys()) am.remove(key);
		// Only the WHEN_FOCUSED input map is cleaned here, so accelerators installed under another
		// condition stay bound.
		InputMap im = comp.getInputMap();
		// keys() of a fresh InputMap with no entries can be null, hence the check.
		KeyStroke[] strokes = createInputMap().keys();
		if (strokes != null) {
			for (KeyStroke ks : strokes) im.remove(ks);
		}
	}

	/**
	 * 登録アクションから入力マップ作成。
	 */
	public InputMap createInputMap() {
		InputMap map = new InputMap();
		// allKeys includes entries from a parent map, and every key must map to a non-null action.
		for (Object key : allKeys()) {
			KeyStroke ks = (KeyStroke)get(key).getValue(Action.ACCELERATOR_KEY);
			// Actions without an ACCELERATOR_KEY get no keystroke binding.
			if (ks != null) map.put(ks, key);
		}
		return map;
	}

	/**
	 * 登録アクションから InputMap へインストール。
	 */
	public void installToInputMap(InputMap map) {
		InputMap installing = createInputMap();
		KeyStroke[] keys = installing.keys();
		if (keys != null) {
			for (KeyStroke key : keys) {
				map.put(key, installing.get(key));
			}
		}
	}
}
