package com.cysalix.rflow.node.base;

import com.cysalix.rflow.core.app.r.base.RUtility;
import com.cysalix.rflow.core.flow.FlowRunOption;
import com.cysalix.rflow.node.NodeModel;

/**
 * Script node: the user writes its R command directly (one line on the code bar, or more in its
 * view). Flow files older than 0.8 call it SentenceNodeModel.
 */
public class FreeNodeModel extends NodeModel {

	private String command = "";

	public FreeNodeModel() {
	}

	public FreeNodeModel(String command) {
		this.command = command;
	}

	private FreeNodeModel(FreeNodeModel model) {
		super(model);
		this.command = model.command;
	}

	@Override
	public String getCommandImpl(boolean forDebug, FlowRunOption option) {
		return command;
	}

	@Override
	public boolean isEditable() {
		return true;
	}

	@Override
	public void setCommand(String command) {
		if (!this.command.equals(command)) {
			this.command = command;
			fireNodeModelEvent();
		}
	}

	@Override
	public String getDefaultTitle() {
		return RUtility.titleForScript(command);
	}

	@Override
	public NodeModel copy() {
		return new FreeNodeModel(this);
	}
}
