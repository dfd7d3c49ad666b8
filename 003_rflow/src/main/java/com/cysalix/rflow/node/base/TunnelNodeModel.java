/*
 * Defines the two shared tunnel models that mark where a subflow's nested graph starts and ends.
 * The constructor is private, so inModel and outModel are the only instances and callers compare
 * them by identity. Both add no script, cannot be edited or disabled, and keep their identity
 * through copy.
 */
package com.cysalix.rflow.node.base;

import com.cysalix.rflow.core.flow.FlowRunOption;
import com.cysalix.rflow.node.NodeModel;
import com.cysalix.rflow.ui.flow.rendering.NodeShape;

import java.awt.Shape;
import java.awt.geom.Ellipse2D;

public class TunnelNodeModel extends NodeModel {
	private static final int SIZE = 14;
	/**
	 * Offsets of minus half the size center the 14x14 circle on the node point, from -7 to 7 on
	 * both axes.
	 */
	private static final Shape CIRCLE_SHAPE = new Ellipse2D.Double(-SIZE / 2d, -SIZE / 2d, SIZE, SIZE);

	private static final int IN = 0;
	private static final int OUT = 1;

	public static final TunnelNodeModel inModel = new TunnelNodeModel(IN);
	public static final TunnelNodeModel outModel = new TunnelNodeModel(OUT);

	private final int type;

	private TunnelNodeModel(int type) {
		this.type = type;
	}

	@Override
	public String getCommandImpl(boolean forDebug, FlowRunOption option) {
		return "";
	}

	@Override
	public String getDefaultTitle() {
		return type == IN ? "in" : "out";
	}

	@Override
	public Shape getShape() {
		return CIRCLE_SHAPE;
	}

	@Override
	protected NodeShape getNodeShape() {
		return NodeShape.CIRCLE;
	}

	@Override
	public boolean hasCommand() {
		return false;
	}

	/**
	 * Tunnels belong to their subflow: they are never deleted, cut or pasted on their own.
	 */
	@Override
	public boolean isModifiable() {
		return false;
	}

	@Override
	public boolean canBeDisabled() {
		return false;
	}

	@Override
	public NodeModel copy() {
		// Returning this keeps node.getModel() == inModel true in every copied graph.
		return this;
	}

	@Override
	public int hashCode() {
		return System.identityHashCode(this);
	}

	/**
	 * Equal only to itself (both tunnels have the same empty command).
	 */
	@Override
	public boolean equals(Object obj) {
		return this == obj;
	}
}
