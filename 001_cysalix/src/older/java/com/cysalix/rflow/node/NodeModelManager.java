/*
 * Static registry mapping model classes to their controllers, shared by every caller. A
 * LinkedHashMap keeps entries in registration order, so the controller list follows that order.
 * Controllers can be looked up by class object or by canonical class name.
 */
package com.cysalix.rflow.node;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * ノードモデルの一元管理を行います。
 *
 */
public class NodeModelManager {
	/**
	 * Registering a class again replaces its controller but keeps the class's original position in
	 * the order.
	 */
	private static final Map<Class<? extends NodeModel>, NodeModelController> modelMap = new LinkedHashMap<>();
	
	public static List<NodeModelController> getModelControllerList() {
		ArrayList<NodeModelController> list = new ArrayList<>();
		for (NodeModelController getter : modelMap.values()) {
			// A class registered with a null controller is left out of this list, yet
			// containsModel still reports it.
			if (getter != null) {
				list.add(getter);
			}
		}
		
		return list;
	}
	
	/**
	 * modelClassとgetterを紐づけし、マネージャに登録します。
	 * 
	 * @param modelClass	モデルのクラス
	 * @param getter		対応するゲッター
	 */
	public static void addNodeModel(Class<? extends NodeModel> modelClass, NodeModelController getter) {
		modelMap.put(modelClass, getter);
	}
	
	/**
	 * 指定したモデルクラスから紐づけされたゲッターを返します。
	 * 
	 * @param modelClass				モデルのクラス	nullは不可
	 * @return							登録されていたゲッター
	 */
	public static NodeModelController getModelController(Class<? extends NodeModel> modelClass) {
		NodeModelController getter	= modelMap.get(modelClass);
		if (getter == null) {
			return null;
		}
		return getter;
	}
	
	/**
	 * Linear scan that returns the first class whose canonical name matches; for nested classes
	 * that name uses dots, as in "a.Outer.Inner".
	 */
	public static NodeModelController getModelController(String className) {
		for (Class<? extends NodeModel> modelClass : modelMap.keySet()) {
			if (modelClass.getCanonicalName().equals(className)) {
				return modelMap.get(modelClass);
			}
		}
		
		return null;
	}
	
	/**
	 * 指定したモデルがモデルマネージャに登録されているかどうかを返します。
	 * 
	 * @param modelClass	モデルのクラス	nullは不可
	 * @return				登録されている場合はtrue
	 */
	public static boolean containsModel(Class<? extends NodeModel> modelClass) {
		return modelMap.containsKey(modelClass);
	}
}
