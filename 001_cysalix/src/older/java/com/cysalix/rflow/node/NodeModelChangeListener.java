package com.cysalix.rflow.node;

import com.cysalix.rflow.flow.model.FlowNode;

/**
 * モデルの内容が更新されたことを監視するリスナです。
 *
 */
public interface NodeModelChangeListener {
	/**
	 * モデルが変更された際に呼ばれます。
	 * 
	 * @param model		変更されたノード
	 * @param oldModel	変更前のモデルオブジェクト
	 * @param newModel	変更後のモデルオブジェクト
	 */
	public void nodeModelChanged(FlowNode model, NodeModel oldModel, NodeModel newModel);
}
