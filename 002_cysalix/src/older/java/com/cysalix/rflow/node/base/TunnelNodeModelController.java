/*
 * Saves and restores tunnel nodes through one property: io is "in" for the inModel singleton and
 * "out" for any other model. createModel maps "in" back to inModel and every other value to
 * outModel, returning the shared instances and ignoring command and subflows.
 */
package com.cysalix.rflow.node.base;

import com.cysalix.rflow.exception.ModelCreationFailedException;
import com.cysalix.rflow.flow.ViewLayout;
import com.cysalix.rflow.node.NodeModel;
import com.cysalix.rflow.node.ShortNodeModelController;

import java.util.Properties;

public class TunnelNodeModelController extends ShortNodeModelController {
	private static final String KEY_IO = "io";
	private static final String IO_IN = "in";
	private static final String IO_OUT = "out";
	
	@Override
	public Class<? extends NodeModel> getModelClass() {
		return TunnelNodeModel.class;
	}

	@Override
	public Properties getOptionProperties(NodeModel model) {
		Properties properties = new Properties();
		properties.setProperty(KEY_IO, model == TunnelNodeModel.inModel ? IO_IN : IO_OUT);
		return properties;
	}

	@Override
	public NodeModel createModel(Properties properties, String command, ViewLayout[] subflows) throws ModelCreationFailedException {
		String io = properties.getProperty(KEY_IO);
		if (io.equals(IO_IN)) {
			return TunnelNodeModel.inModel;
		}
		return TunnelNodeModel.outModel;
	}

	@Override
	public boolean isAddable() {
		return false;
	}
}
