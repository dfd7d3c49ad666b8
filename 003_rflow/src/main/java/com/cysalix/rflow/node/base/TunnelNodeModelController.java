/*
 * Maps the two tunnel singletons to and from a single io property on save and load. Any model
 * other than inModel is saved as out, and loading fails with ModelCreationFailedException when io
 * is neither value.
 */
package com.cysalix.rflow.node.base;

import com.cysalix.rflow.core.flow.ViewLayout;
import com.cysalix.rflow.node.ModelCreationFailedException;
import com.cysalix.rflow.node.NodeModel;
import com.cysalix.rflow.ui.node.ShortNodeModelController;

import java.util.Properties;

import org.w3c.dom.Element;

/**
 * Saves and reads the in and out tunnel nodes of a subflow; they are never added by the user and
 * have no view.
 */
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
		// The identity test against the in singleton decides the value; every other model,
		// outModel included, is written as out.
		properties.setProperty(KEY_IO, model == TunnelNodeModel.inModel ? IO_IN : IO_OUT);
		return properties;
	}

	@Override
	public NodeModel createModel(Properties properties, Element element, String command,
			ViewLayout[] layouts) throws ModelCreationFailedException {
		String io = properties.getProperty(KEY_IO);
		// Calling equals on the constant lets a missing io fall through to the exception instead
		// of throwing here.
		if (IO_IN.equals(io)) {
			return TunnelNodeModel.inModel;
		} else if (IO_OUT.equals(io)) {
			return TunnelNodeModel.outModel;
		}
		throw new ModelCreationFailedException();
	}

	@Override
	public boolean canOpen() {
		return false;
	}
}
