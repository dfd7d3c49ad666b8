/*
 * A Task that holds a NodeModel under the "model" key of its value map and runs it by calling the
 * model's run with this task. The title starts as the model's default title. Results and the
 * primary result are fetched from the model on first use and then cached. Copies of the task get a
 * copy of the model. Flow nodes built from the task also get a model copy, and they keep a changed
 * title.
 */
package com.cysalix.rflow.core.task;

import com.cysalix.rflow.core.common.keyvalue.Key;
import com.cysalix.rflow.core.common.keyvalue.YamlableKey;
import com.cysalix.rflow.core.flow.FlowNode;
import com.cysalix.rflow.core.flow.FlowRunOption;
import com.cysalix.rflow.node.NodeModel;
import com.cysalix.rflow.node.base.FreeNodeModel;
import com.cysalix.rflow.node.ui.UINodeModel;
import com.cysalix.rflow.ui.common.item.ItemName;

import java.util.List;

import javax.swing.Icon;

/**
 * A task which runs {@link NodeModel} object.
 * 
 *
 */
public class NodeModelTask extends Task
{
	/**
	 * Chooses the class used to restore the stored model: "ui" gives UINodeModel, while "script"
	 * and any other tag give FreeNodeModel.
	 */
	private static final YamlableKey KEY_MODEL = YamlableKey.builder("model", "model", null)
			.setDefaultClass(FreeNodeModel.class)
			.addClass("script", FreeNodeModel.class)
			.addClass("ui", UINodeModel.class)
			.build();
	
	private List<ItemName> results;
	private ItemName result;
	
	public NodeModelTask()
	{
		// Registers only the model key; the base Task() constructor registers the title, state,
		// time, error and warning keys.
		registerKeys(new Key[]{KEY_MODEL});
	}
	
	public NodeModelTask(FlowRunOption option, NodeModel model)
	{
		super(option);
		putValueQuietly(KEY_MODEL, model);
		// `model` must be non-null because its default title is read here.
		setTitle(model.getDefaultTitle());
	}
	
	protected NodeModelTask(NodeModelTask copyFrom)
	{
		super(copyFrom);
		putValueQuietly(KEY_MODEL, copyFrom.getModel().copy());
	}
	
	@Override
	public NodeModel getModel()
	{
		return (NodeModel) getValue(KEY_MODEL);
	}
	
	@Override
	public Icon getIcon()
	{
		return getModel().getSmallIcon();
	}
	
	@Override
	public List<ItemName> getResults()
	{
		// Once a non-null list is fetched it is cached, so later changes to the model's results
		// are not seen. A null result is fetched again on the next call.
		if (results == null)
			results = getModel().getResults();
		
		return results;
	}
	
	@Override
	public ItemName getPrimaryResult()
	{
		if (result == null)
			result = getModel().getPrimaryResult();
		
		return result;
	}
	
	@Override
	public FlowNode createFlowNode()
	{
		FlowNode node = new FlowNode(getModel().copy());
		
		// The title goes onto the node only when it differs from the model's default, so an
		// unchanged title keeps following the model.
		if (!getModel().getDefaultTitle().equals(getTitle()))
			node.getProperty().setTitle(getTitle());
		
		return node;
	}
	
	@Override
	protected void runImpl() throws Exception
	{
		getModel().run(this);
	}
	
	@Override
	public Task copyTask()
	{
		return new NodeModelTask(this);
	}
}
